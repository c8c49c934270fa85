/*
 * Common base for the app's fragments. It receives its managers and executor through setters and
 * registers itself with the Core application object in onCreate. It gives subclasses helpers for
 * the header bar, clipboard paste, child fragment transactions, toasts, dialogs, popups and file
 * sharing. Most UI work is posted to a Handler created in onCreate, so these helpers work from
 * background threads, but only after onCreate has run. getCurrentActivity picks the activity to
 * use: the attached context first, then Core's current activity, then any live activity Core still
 * references.
 */
package com.elratra.pgptools.fragments;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elratra.pgptools.R;
import com.elratra.pgptools.activities.BaseActivity;
import com.elratra.pgptools.controller.AppManagerI;
import com.elratra.pgptools.controller.Core;
import com.elratra.pgptools.controller.DataCallback;
import com.elratra.pgptools.controller.DbManagerI;
import com.elratra.pgptools.controller.GPGManagerI;
import com.elratra.pgptools.controller.ListenersCallBack;
import com.elratra.pgptools.controller.SettingsManagerI;

import java.lang.ref.SoftReference;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class BaseFragment extends Fragment {

    protected static final String TAG = BaseFragment.class.getSimpleName();

    /**
     * This field and the managers below are set only through the public setters and stay null
     * until the creator calls them.
     */
    protected ThreadPoolExecutor executor;
    protected AppManagerI appManager;
    protected DbManagerI dbManager;
    protected GPGManagerI gpgManager;
    protected SettingsManagerI settingsManager;
    protected ClipboardManager clipboardManager;
    protected TextView clipboard_paste_left_bt;
    protected TextView clipboard_paste_right_bt;
    protected ImageView header_left_iv;
    protected ImageView header_right_iv;
    /**
     * True from onCreate until onDestroy.
     */
    protected boolean alive;
    private FragmentManager fragmentManager;
    private Core core;
    private TextView header_name_tv;
    private Context context;
    protected Handler handler;

    /**
     * Argument key whose string value must name a ShowingState constant; onCreate parses it with
     * valueOf.
     */
    public static final String SHOWING_STATE = "SHOWING_STATE";
    protected ShowingState showingState;

    @Override
    public void onAttach(Context context) {
        // Stored so getCurrentActivity can prefer the attaching activity when it is a live
        // BaseActivity.
        this.context = context;
        super.onAttach(context);
    }


    public void setDbManager(DbManagerI dbManager) {
        this.dbManager = dbManager;
    }

    public void setSettingsManager(SettingsManagerI settingsManager) {
        this.settingsManager = settingsManager;
    }

    public void setAppManager(AppManagerI appManager) {
        this.appManager = appManager;
    }

    /**
     * The view must contain both paste buttons. Their clicks go to the two overridable hooks
     * below, which do nothing unless a subclass overrides them.
     */
    protected void initClipboardPanel(View view) {
        clipboardManager = (ClipboardManager) getCurrentActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard_paste_left_bt = view.findViewById(R.id.clipboard_paste_left_bt);
        clipboard_paste_left_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clipboardLeftBtnPressed();
            }
        });
        clipboard_paste_right_bt = view.findViewById(R.id.clipboard_paste_right_bt);
        clipboard_paste_right_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clipboardRightBtnPressed();
            }
        });
    }

    protected void pasteFromClipboard(final EditText editText) {
        final ClipData.Item item;
        try {
            // Takes the last item of the primary clip. With no clip or an empty one, the call
            // throws; the exception is caught and its message is toasted instead.
            item = clipboardManager.getPrimaryClip().getItemAt(clipboardManager.getPrimaryClip().getItemCount() - 1);
        } catch (Exception e) {
            showToast(e.getMessage());
            return;
        }
        // Setting the text is posted to the handler, so background callers can use this method.
        handler.post(new Runnable() {
            @Override
            public void run() {
                editText.setText(item.getText());
            }
        });
    }

    protected void clipboardLeftBtnPressed() {

    }

    protected void clipboardRightBtnPressed() {

    }

    public void setGpgManager(GPGManagerI gpgManager) {
        this.gpgManager = gpgManager;
    }

    public void setExecutor(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    public BaseActivity getCurrentActivity() {
        // Fallback order: the attached context if it is a live BaseActivity, then Core's current
        // activity if live, then the first live activity the soft-reference map yields, and
        // finally getActivity(), which is null when detached.
        if (context instanceof BaseActivity && ((BaseActivity) context).isAlive()) {
            return (BaseActivity) context;
        } else if (core.getCurrentActivity() != null && core.getCurrentActivity().isAlive()) {
            return core.getCurrentActivity();
        }
        BaseActivity baseActivity;
        for (SoftReference ref : core.getBaseActivityHashMap().values()) {
            if (ref.get() != null) {
                baseActivity = (BaseActivity) ref.get();
                if (baseActivity.isAlive()) {
                    return baseActivity;
                }
            }
        }
        return (BaseActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The application context is cast to Core, and getActivity must be non-null at this point.
        core = (Core) getActivity().getApplicationContext();
        handler = new Handler();
        core.addToBaseFragmentsMap(this);
        alive = true;
        // Child manager, so fragmentsReplacer, fragmentAdd and fragmentRemove nest fragments
        // inside this one rather than in the activity.
        fragmentManager = getChildFragmentManager();
        Bundle bundle = getArguments();
        if (bundle != null) {
            String showingState = bundle.getString(SHOWING_STATE);
            // Missing or empty values leave showingState null. An unknown name makes valueOf throw
            // IllegalArgumentException, which is not caught here.
            if (showingState != null && !showingState.isEmpty()) {
                this.showingState = ShowingState.valueOf(showingState);
            }
        }
        super.onCreate(savedInstanceState);
    }

    public void setHeaderNameTv(final String name) {
        // Does nothing until initHeader has found the title view, so calls made before the view is
        // built are ignored.
        if (header_name_tv != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    header_name_tv.setText(name);
                }
            });
        }
    }

    /**
     * The three ints are View visibility constants for the left icon, the title and the right
     * icon; the title's visibility is the middle argument.
     */
    protected void initHeader(View view, int header_left, int bold_tv, int header_right, String header) {
        header_left_iv = view.findViewById(R.id.header_left_iv);
        header_left_iv.setVisibility(header_left);
        header_right_iv = view.findViewById(R.id.header_right_iv);
        header_right_iv.setVisibility(header_right);
        header_name_tv = view.findViewById(R.id.header_name_tv);
        header_name_tv.setVisibility(bold_tv);
        header_name_tv.setText(header);
        header_left_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLeftButtonPressed();
            }
        });
        header_right_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRightButtonPressed(view);
            }
        });
    }

    public void onRightButtonPressed(View view) {

    }

    /**
     * Default left press passes this fragment to every BaseFragmentListener so the receiver knows
     * which one asked. SingleEncryptionFragment overrides this.
     */
    protected void onLeftButtonPressed() {
        getListeners(new ListenersCallBack<BaseFragmentListener>(BaseFragmentListener.class) {
            @Override
            public void success(List<BaseFragmentListener> listeners) {
                for (BaseFragmentListener baseFragmentListener : listeners) {
                    baseFragmentListener.baseFragmentOnLeftButtonPressed(BaseFragment.this);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        alive = false;
        super.onDestroy();
    }

    public void getListeners(ListenersCallBack<?> listenersCallBack) {
        core.getListeners(listenersCallBack);
    }

    protected void fragmentsReplacer(final int id, final BaseFragment fragment) {
        // Committing with state loss allowed means the transaction does not throw after
        // onSaveInstanceState, but the change may not be restored afterwards.
        handler.post(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(id, fragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
        });
    }

    protected void hideKeyboard() {
        try {
            InputMethodManager inputManager =
                    (InputMethodManager) getActivity().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = getActivity().getCurrentFocus();
            if (v != null) {
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Core.writeLogError(TAG, e);
        }
    }

    protected void fragmentAdd(final int id, final Fragment fragment, final boolean addToBackStack) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // The class's simple name is the tag. Adding a second fragment of the same
                    // class first removes the one found under that tag and pops the back stack
                    // once.
                    String tag = fragment.getClass().getSimpleName();
                    Fragment oldFragment = fragmentManager.findFragmentByTag(tag);
                    if (oldFragment != null) {
                        fragmentTransaction.remove(oldFragment);
                        fragmentManager.popBackStack();
                    }
                    // With the back stack, the fragment is added on top and Back undoes it.
                    // Without it, the fragment replaces whatever is in the container.
                    if (addToBackStack) {
                        fragmentTransaction.add(id, fragment, tag);
                        fragmentTransaction.addToBackStack(tag);
                    } else {
                        fragmentTransaction.replace(id, fragment, tag);
                    }
                    fragmentTransaction.commitAllowingStateLoss();
                } catch (Exception e) {
                    Core.writeLogError(TAG, e);
                }
            }
        });
    }

    protected void fragmentRemove(final Fragment fragment) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.remove(fragment);
                    fragmentTransaction.commitAllowingStateLoss();
                    // Also pops the latest back-stack entry, matching fragments that fragmentAdd
                    // put on the back stack.
                    fragmentManager.popBackStack();
                } catch (Exception e) {
                    Core.writeLogError(TAG, e);
                }
            }
        });
    }

    protected void showToast(String str) {
        // Each call resolves the activity again, and the check covers the getActivity fallback
        // returning null.
        if (getCurrentActivity() != null) {
            getCurrentActivity().showToast(str);
        }
    }

    protected void showProgressDialog(String str) {
        if (getCurrentActivity() != null) {
            getCurrentActivity().showProgressDialog(str);
        }
    }

    protected void hideProgressDialog() {
        if (getCurrentActivity() != null) {
            getCurrentActivity().hideProgressDialog();
        }
    }

    /**
     * Calls straight into the resolved activity, so an activity must be available when this runs.
     */
    void showInputDialog(String str, final DataCallback<String> callback) {
        getCurrentActivity().showInputDialog(str, callback);
    }

    protected void showPopup(final View button, final int resource, final DataCallback<PopupBean> dataCallback) {
        handler.post(new Runnable() {
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void run() {
                // The popup is placed 20 px left of and 50 px below the anchor's top-left screen
                // corner: an anchor at (100, 300) shows the popup at (80, 350).
                final int OFFSET_X = -20;
                final int OFFSET_Y = 50;
                int[] location = new int[2];
                button.getLocationOnScreen(location);
                Point point = new Point();
                point.x = location[0];
                point.y = location[1];
                Context mContext = getCurrentActivity();
                LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = layoutInflater.inflate(resource, null);
                PopupWindow changeStatusPopUp = new PopupWindow(mContext);
                changeStatusPopUp.setContentView(layout);
                changeStatusPopUp.setWidth(RadioGroup.LayoutParams.WRAP_CONTENT);
                changeStatusPopUp.setHeight(RadioGroup.LayoutParams.WRAP_CONTENT);
                changeStatusPopUp.setFocusable(true);

                changeStatusPopUp.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                float scale = getCurrentActivity().getResources().getDisplayMetrics().density;
                // Elevation is 20 dp converted to pixels, so a density of 2.0 gives 40 px. It is
                // applied only on Lollipop and later, where setElevation exists.
                int dpAsPixels = (int) (20 * scale);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    changeStatusPopUp.setElevation(dpAsPixels);
                }

                changeStatusPopUp.showAtLocation(layout, Gravity.NO_GRAVITY, point.x + OFFSET_X, point.y + OFFSET_Y);
                PopupBean popupBean = new PopupBean();
                popupBean.layout = layout;
                popupBean.changeStatusPopUp = changeStatusPopUp;
                // The callback receives the window and its inflated layout, so the caller can wire
                // the layout's views and dismiss the popup. It runs inside the posted runnable.
                dataCallback.success(popupBean);
            }
        });
    }

    /**
     * Holder handed to showPopup callbacks.
     */
    protected class PopupBean {
        PopupWindow changeStatusPopUp;
        View layout;
    }

    public void sendFile(String filePath, int key) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("*/*");
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
        startActivityForResult(Intent.createChooser(emailIntent, ""), key);
    }
}
