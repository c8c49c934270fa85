/*
 * Builds a four-page ViewPager of child fragments above a row of icon buttons, and keeps the
 * header, the right button and the icon highlight in step with the page shown. initFields creates
 * one PagerFragmentItemBean per page, holding a new fragment instance, its icon views, header text
 * and right-button visibility. The adapter and the page listener both index that same list by
 * position. Selecting a page updates the header, right button and icons, and saves the index
 * through settingsManager; after layout the saved index is restored. Right-button presses go to
 * the fragment of the current page.
 */
package com.elratra.pgptools.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratra.pgptools.R;
import com.elratra.pgptools.controller.Core;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class MainFragment extends BaseFragment {

    static private final String TAG = MainFragment.class.getSimpleName();

    private CustomFragmentPagerAdapter customFragmentPagerAdapter;

    private ViewPager fragment_main_vp;
    private ArrayList<PagerFragmentItemBean> pagerFragmentItemBeanList;

    private TextView fragment_main_generation_icon_tv;
    private TextView fragment_main_database_icon_tv;
    private TextView fragment_main_encryption_icon_tv;
    private TextView fragment_main_key_list_icon_tv;
    private ImageView fragment_main_generation_icon_iv;
    private ImageView fragment_main_database_icon_iv;
    private ImageView fragment_main_encryption_icon_iv;
    private ImageView fragment_main_key_list_icon_iv;
    private LinearLayout fragment_main_buttons_ll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, null, false);

        initFields(view);

        return view;
    }

    @Override
    public void onRightButtonPressed(View v) {
        try {
            pagerFragmentItemBeanList.get(fragment_main_vp.getCurrentItem()).baseFragment.onRightButtonPressed(v);
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    private void initFields(View view) {
        initActions();
        // The header starts with an empty title; the first onPageSelected call fills it in from
        // the selected bean.
        initHeader(view, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, "");

        fragment_main_buttons_ll = view.findViewById(R.id.fragment_main_buttons_ll);

        fragment_main_generation_icon_tv = view.findViewById(R.id.fragment_main_generation_icon_tv);
        fragment_main_database_icon_tv = view.findViewById(R.id.fragment_main_database_icon_tv);
        fragment_main_encryption_icon_tv = view.findViewById(R.id.fragment_main_encryption_icon_tv);
        fragment_main_key_list_icon_tv = view.findViewById(R.id.fragment_main_key_list_icon_tv);
        fragment_main_generation_icon_iv = view.findViewById(R.id.fragment_main_generation_icon_iv);
        fragment_main_database_icon_iv = view.findViewById(R.id.fragment_main_database_icon_iv);
        fragment_main_encryption_icon_iv = view.findViewById(R.id.fragment_main_encryption_icon_iv);
        fragment_main_key_list_icon_iv = view.findViewById(R.id.fragment_main_key_list_icon_iv);

        /*
        The order of fragments depends on this list.
         */
        pagerFragmentItemBeanList = new ArrayList<>();

        // One Bundle instance is shared by all four pages, and each of them receives
        // ShowingState.INSIDE under SHOWING_STATE.
        Bundle bundle = new Bundle();
        bundle.putString(SHOWING_STATE, ShowingState.INSIDE.name());
        // List index equals page position, so this first bean is page 0; setImageView also makes
        // the icon's parent a tap target that switches to this page.
        pagerFragmentItemBeanList.add(new PagerFragmentItemBean()
                .setBaseFragment(AfterFaqFragment.class, bundle)
                .setHeaderText(getCurrentActivity().getString(R.string.key_menegment))
                .setImageView(fragment_main_generation_icon_iv)
                .setIconResource(R.drawable.generation_icon)
                .setColoredIconResource(R.drawable.generation_incolor_icon)
                .setRightButtonVisibility(View.INVISIBLE)
                .setTextView(fragment_main_generation_icon_tv));

        pagerFragmentItemBeanList.add(new PagerFragmentItemBean()
                .setBaseFragment(ServerListFragment.class, bundle)
                .setHeaderText(getCurrentActivity().getString(R.string.server_list))
                .setImageView(fragment_main_database_icon_iv)
                .setIconResource(R.drawable.database_icon)
                .setColoredIconResource(R.drawable.database_incolor_icon)
                .setRightButtonVisibility(View.INVISIBLE)
                .setTextView(fragment_main_database_icon_tv));

        // The encryption page is the only one of the four whose right button is VISIBLE, so only
        // this page's fragment gets presses that can be seen.
        pagerFragmentItemBeanList.add(new PagerFragmentItemBean()
                .setBaseFragment(EncryptionFragment.class, bundle)
                .setHeaderText(getCurrentActivity().getString(R.string.encryption))
                .setImageView(fragment_main_encryption_icon_iv)
                .setIconResource(R.drawable.encryption_icon)
                .setColoredIconResource(R.drawable.encryption_incolor_icon)
                .setRightButtonVisibility(View.VISIBLE)
                .setTextView(fragment_main_encryption_icon_tv));

        pagerFragmentItemBeanList.add(new PagerFragmentItemBean()
                .setBaseFragment(KeyListFragment.class, bundle)
                .setHeaderText(getCurrentActivity().getString(R.string.key_list))
                .setImageView(fragment_main_key_list_icon_iv)
                .setIconResource(R.drawable.key_list_icon)
                .setColoredIconResource(R.drawable.keylist_incolor_icon)
                .setRightButtonVisibility(View.INVISIBLE)
                .setTextView(fragment_main_key_list_icon_tv));

        fragment_main_vp = view.findViewById(R.id.fragment_main_vp);
        // The adapter is created only after the list is filled, because getCount and getItem read
        // pagerFragmentItemBeanList.
        customFragmentPagerAdapter = new CustomFragmentPagerAdapter(getChildFragmentManager());
        fragment_main_vp.setAdapter(customFragmentPagerAdapter);

        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The position from ViewPager is used directly as an index into the list, so the
                // list order must match the page order.
                setHeaderNameTv(pagerFragmentItemBeanList.get(position).headerText);
                setOptionsVisibility(pagerFragmentItemBeanList.get(position));
                buttonSwitcher(pagerFragmentItemBeanList.get(position));
                // The index is saved on every selection, so the next launch's startup runnable
                // reopens this page.
                settingsManager.saveLastSelectedPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        fragment_main_vp.addOnPageChangeListener(pageChangeListener);

        // Posting defers the restore until the pager has been laid out with its adapter.
        fragment_main_vp.post(new Runnable() {
            @Override
            public void run() {
                int page = settingsManager.loadLastSelectedPage();
                // ViewPager does not report a selection of the page already shown, so for page 0
                // the listener is called directly to set up the header and icons; for example, a
                // saved 2 calls setCurrentItem(2, false), which fires onPageSelected(2) and shows
                // the encryption header with the right button visible.
                if (page != 0) {
                    fragment_main_vp.setCurrentItem(page, false);
                } else {
                    pageChangeListener.onPageSelected(fragment_main_vp.getCurrentItem());
                }
            }
        });
    }

    private void setOptionsVisibility(final PagerFragmentItemBean pagerFragmentItemBean) {
        // The visibility change is posted to handler and runs after the current work;
        // header_right_iv belongs to the header set up by initHeader.
        handler.post(new Runnable() {
            @Override
            public void run() {
                header_right_iv.setVisibility(pagerFragmentItemBean.rightButtonVisibility);
            }
        });
    }

    /**
     * Every bean is first reset to its plain icon and white text, then the chosen one gets its
     * colored icon and accent text; for example, selecting page 1 leaves only the database icon
     * colored.
     */
    private void buttonSwitcher(PagerFragmentItemBean incolorPagerFragmentItemBean) {
        int colorWhite = getCurrentActivity().getResources().getColor(R.color.color_white);
        int colorAccent = getCurrentActivity().getResources().getColor(R.color.accent);

        for (PagerFragmentItemBean pagerFragmentItemBean : pagerFragmentItemBeanList) {
            pagerFragmentItemBean.imageView.setImageResource(pagerFragmentItemBean.iconResource);
            pagerFragmentItemBean.textView.setTextColor(colorWhite);
        }

        incolorPagerFragmentItemBean.imageView.setImageResource(incolorPagerFragmentItemBean.coloredIconResource);
        incolorPagerFragmentItemBean.textView.setTextColor(colorAccent);
    }

    private void initActions() {

    }

    /**
     * FragmentPagerAdapter calls getItem only when the child FragmentManager has no fragment for
     * that position. The instance built in the list is then used. The default getItemId is the
     * position, so fragments already stored are matched to pages by index, and instantiateItem
     * puts the one shown back into the list, so the header's right button reaches it.
     */
    private class CustomFragmentPagerAdapter extends FragmentPagerAdapter {

        public CustomFragmentPagerAdapter(FragmentManager fm) {
            // Built with getChildFragmentManager, so the page fragments are nested in this
            // fragment and stored in its own manager.
            super(fm);
        }

        @Override
        public BaseFragment getItem(int position) {
            return pagerFragmentItemBeanList.get(position).baseFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            pagerFragmentItemBeanList.get(position).baseFragment = (BaseFragment) super.instantiateItem(container, position);
            return pagerFragmentItemBeanList.get(position).baseFragment;
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Four pages, one per bean added in initFields.
            return pagerFragmentItemBeanList.size();
        }
    }

    /**
     * One record per page, with setters returning this so initFields can chain them; it is a
     * non-static inner class, so the click listener can reach fragment_main_vp and the list.
     */
    private class PagerFragmentItemBean {
        BaseFragment baseFragment;
        int iconResource;
        TextView textView;
        ImageView imageView;
        int coloredIconResource;
        int rightButtonVisibility;
        String headerText;

        PagerFragmentItemBean setBaseFragment(Class fragmentClass, Bundle bundle) {
            try {
                // Reflection needs a public no-argument constructor on each page class; a failure
                // is written to the log.
                Constructor constructor = fragmentClass.getConstructor();
                baseFragment = (BaseFragment) constructor.newInstance();
            } catch (Exception e) {
                Core.writeLogError(TAG, e);
            }
            // Arguments are set here, before the fragment is handed to the pager and added to a
            // FragmentManager.
            baseFragment.setArguments(bundle);
            return this;
        }

        PagerFragmentItemBean setIconResource(int iconResource) {
            this.iconResource = iconResource;
            return this;
        }

        PagerFragmentItemBean setColoredIconResource(int coloredIconResource) {
            this.coloredIconResource = coloredIconResource;
            return this;
        }

        PagerFragmentItemBean setImageView(ImageView imageView) {
            this.imageView = imageView;
            ((View) imageView.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // indexOf relies on equals, which compares headerText only, so two pages with
                    // the same header text would both jump to the first match.
                    fragment_main_vp.setCurrentItem(pagerFragmentItemBeanList.indexOf(PagerFragmentItemBean.this), true);
                }
            });
            return this;
        }

        PagerFragmentItemBean setTextView(TextView textView) {
            this.textView = textView;
            return this;
        }

        PagerFragmentItemBean setHeaderText(String headerText) {
            this.headerText = headerText;
            return this;
        }

        PagerFragmentItemBean setRightButtonVisibility(int rightButtonVisibility) {
            this.rightButtonVisibility = rightButtonVisibility;
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PagerFragmentItemBean that = (PagerFragmentItemBean) o;

            // Equality and hashCode use headerText alone, so headerText must be set before the
            // bean is compared or put in a hash-based collection.
            return headerText.equals(that.headerText);

        }

        @Override
        public int hashCode() {
            return headerText.hashCode();
        }
    }
}
