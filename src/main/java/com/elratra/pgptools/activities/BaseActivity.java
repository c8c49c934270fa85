package com.elratra.pgptools.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.Toast;

import com.elratra.pgptools.controller.AppManagerI;
import com.elratra.pgptools.controller.Core;
import com.elratra.pgptools.controller.DataCallback;
import com.elratra.pgptools.controller.DbManagerI;
import com.elratra.pgptools.controller.GPGManagerI;
import com.elratra.pgptools.controller.SettingsManagerI;
import com.elratra.pgptools.fragments.BaseFragment;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Common base for activities. Core injects the managers when the activity registers in onCreate.
 * The toast, dialog and fragment helpers may be called from the executor's threads: they post their
 * work to the main thread.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected static final String TAG = BaseActivity.class.getSimpleName();

    protected ThreadPoolExecutor executor;
    protected GPGManagerI gpgManager;
    protected AppManagerI appManager;
    protected SettingsManagerI settingsManager;
    protected DbManagerI dbManager;
    /**
     * True from onCreate until onDestroy.
     */
    protected boolean alive;
    private Core core;
    private ProgressDialog progressDialog;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void setExecutor(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    public void setGpgManager(GPGManagerI gpgManager) {
        this.gpgManager = gpgManager;
    }

    public void setAppManager(AppManagerI appManager) {
        this.appManager = appManager;
    }

    public void setSettingsManager(SettingsManagerI settingsManager) {
        this.settingsManager = settingsManager;
    }

    public void setDbManager(DbManagerI dbManager) {
        this.dbManager = dbManager;
    }

    public boolean isAlive() {
        return alive;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, so restored fragments already find the managers and a
        // live activity.
        core = (Core) getApplicationContext();
        core.addToBaseActivityMap(this);
        alive = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        core.setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        alive = false;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    public void showToast(final String str) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, str, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void showProgressDialog(final String str) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (alive && progressDialog == null) {
                    progressDialog = ProgressDialog.show(BaseActivity.this, null, str, true, false);
                }
            }
        });
    }

    public void hideProgressDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    /**
     * Asks for one line of text. OK hands the text to the callback; cancel does nothing.
     */
    public void showInputDialog(final String str, final DataCallback<String> callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final EditText editText = new EditText(BaseActivity.this);
                new AlertDialog.Builder(BaseActivity.this)
                        .setTitle(str)
                        .setView(editText)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.success(editText.getText().toString());
                            }
                        }).create().show();
            }
        });
    }

    /**
     * The same transactions as BaseFragment's, on this activity's fragment manager.
     */
    protected void fragmentsReplacer(final int id, final BaseFragment fragment) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                getSupportFragmentManager().beginTransaction().replace(id, fragment).commitAllowingStateLoss();
            }
        });
    }

    protected void fragmentAdd(final int id, final Fragment fragment, final boolean addToBackStack) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    String tag = fragment.getClass().getSimpleName();
                    Fragment oldFragment = fragmentManager.findFragmentByTag(tag);
                    if (oldFragment != null) {
                        fragmentTransaction.remove(oldFragment);
                        fragmentManager.popBackStack();
                    }
                    if (addToBackStack) {
                        fragmentTransaction.add(id, fragment, tag).addToBackStack(tag);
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
                    getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                    getSupportFragmentManager().popBackStack();
                } catch (Exception e) {
                    Core.writeLogError(TAG, e);
                }
            }
        });
    }
}
