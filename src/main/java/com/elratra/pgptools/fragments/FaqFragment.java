/*
 * Runs a four-page help walkthrough in a ViewPager, with a radio button per page and prev/next
 * buttons. Each page is described by a FaqFragmentItemBean. The bean builds its radio button,
 * holds the page arguments and decides how prev, next and selection behave for the first, middle
 * or last page. The pager adapter makes each page fragment by reflection from the bean's fragment
 * class and gives it the bean's bundle. Page changes call the bean's selected(). That call syncs
 * the radio group, the prev button's visibility and the next button's label. "Done" on the last
 * page notifies every FaqFragmentListener.
 */
package com.elratra.pgptools.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elratra.pgptools.R;
import com.elratra.pgptools.controller.Core;
import com.elratra.pgptools.controller.ListenersCallBack;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FaqFragment extends BaseFragment {
    private static final String TAG = FaqFragment.class.getSimpleName();
    private ViewPager fragment_faq_vp;
    private RadioGroup fragment_faq_rg;
    private TextView fragment_faq_prev_tv;
    private TextView fragment_faq_next_tv;

    /**
     * Index in this list equals pager position and radio button order, because beans are added in
     * order with positions 0 to 3.
     */
    private ArrayList<FaqFragmentItemBean> faqItemFragments;
    private CustomFragmentPagerAdapter customFragmentPagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_faq, null, false);
        initFields(rootView);
        return rootView;
    }

    /**
     * The views must be found before any bean is built, because each bean's constructor adds its
     * radio button to fragment_faq_rg and writes to fragment_faq_prev_tv.
     */
    private void initFields(View rootView) {
        fragment_faq_vp = rootView.findViewById(R.id.fragment_faq_vp);
        fragment_faq_rg = rootView.findViewById(R.id.fragment_faq_rg);
        fragment_faq_prev_tv = rootView.findViewById(R.id.fragment_faq_prev_tv);
        fragment_faq_next_tv = rootView.findViewById(R.id.fragment_faq_next_tv);

        faqItemFragments = new ArrayList<>();
        int counter = 0;
        // The first bean hides prev, the middle ones show it, and the last one turns next into
        // done and ends the walkthrough.
        faqItemFragments.add(new FirstFaqFragmentItemBean().setBundle(R.drawable.faq1, R.string.faq1_name, R.string.faq1_text).setFragmentClass(FaqItemFragment.class).setPosition(counter++));
        faqItemFragments.add(new MiddleFaqFragmentItemBean().setBundle(R.drawable.faq2, R.string.faq2_name, R.string.faq2_text).setFragmentClass(FaqItemFragment.class).setPosition(counter++));
        faqItemFragments.add(new MiddleFaqFragmentItemBean().setBundle(R.drawable.faq3, R.string.faq3_name, R.string.faq3_text).setFragmentClass(FaqItemFragment.class).setPosition(counter++));
        faqItemFragments.add(new LastFaqFragmentItemBean().setBundle(R.drawable.faq4, R.string.faq4_name, R.string.faq4_text).setFragmentClass(FaqItemFragment.class).setPosition(counter++));

        customFragmentPagerAdapter = new CustomFragmentPagerAdapter(getChildFragmentManager());
        fragment_faq_vp.setAdapter(customFragmentPagerAdapter);

        // Only onPageSelected matters. Selecting a page tells its bean, which updates the radio
        // group and the buttons.
        final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                faqItemFragments.get(position).selected();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        fragment_faq_vp.addOnPageChangeListener(pageChangeListener);
        // The listener only reports later page changes. The state of the page already showing is
        // applied once, after layout, by calling the listener directly.
        fragment_faq_vp.post(new Runnable() {
            @Override
            public void run() {
                pageChangeListener.onPageSelected(fragment_faq_vp.getCurrentItem());
            }
        });

        // Prev and next delegate to the bean of the current page, so page 0 ignores prev and page
        // 3 finishes instead of moving on.
        fragment_faq_prev_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                faqItemFragments.get(fragment_faq_vp.getCurrentItem()).prevClicked();
            }
        });

        fragment_faq_next_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                faqItemFragments.get(fragment_faq_vp.getCurrentItem()).nextClicked();
            }
        });
    }


    /**
     * Describes one page: its radio button, the label for the next button, the arguments for the
     * page fragment, the fragment class to build, and its position.
     */
    private abstract class FaqFragmentItemBean {
        RadioButton rb;
        String nextText;
        Bundle bundle;
        Class fragmentClass;
        int position;

        public FaqFragmentItemBean setPosition(int position) {
            this.position = position;
            return this;
        }

        /**
         * Builds and adds the radio button at construction time, so the order the beans are
         * created is the order of the buttons. Padding is 5dp in pixels, rounded: at density 2.0,
         * 5*2+0.5=10.5, which becomes 10 px.
         */
        FaqFragmentItemBean() {
            rb = new RadioButton(getCurrentActivity());
            final float scale = getCurrentActivity().getResources().getDisplayMetrics().density;
            int padding_in_px = (int) (5 * scale + 0.5f);
            rb.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
            rb.setButtonDrawable(R.drawable.custom_radio_button);
            fragment_faq_rg.addView(rb);
            rb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setSelectedRb();
                }
            });
            bundle = new Bundle();

            fragment_faq_prev_tv.setText(getCurrentActivity().getResources().getString(R.string.prev).toUpperCase());
        }

        /**
         * Subclasses set prev's visibility first and then call this. The next label is uppercased
         * and set through handler.
         */
        void selected() {
            setSelectedRb();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fragment_faq_next_tv.setText(nextText.toUpperCase());
                }
            });
        }

        /**
         * Posts the visibility change through handler rather than applying it at once.
         */
        void setVisibility(final TextView textView, final int visibility) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    textView.setVisibility(visibility);
                }
            });
        }

        abstract void prevClicked();

        abstract void nextClicked();

        FaqFragmentItemBean setFragmentClass(Class fragmentClass) {
            this.fragmentClass = fragmentClass;
            return this;
        }

        /**
         * Checks this page's radio button and scrolls the pager to its index. A radio click goes
         * through here, and the pager then calls selected(), which runs this again with no further
         * effect.
         */
        void setSelectedRb() {
            fragment_faq_rg.check(rb.getId());
            // indexOf relies on equals, which compares class and position, so each bean needs a
            // distinct position for this to find it.
            fragment_faq_vp.setCurrentItem(faqItemFragments.indexOf(this), true);
        }

        /**
         * Stores the resource ids under PagerFragment's keys; FaqItemFragment reads them back as
         * arguments.
         */
        FaqFragmentItemBean setBundle(int pictureID, int name, int text) {
            bundle.putInt(PagerFragment.PICTURE_ID, pictureID);
            bundle.putInt(PagerFragment.NAME, name);
            bundle.putInt(PagerFragment.TEXT, text);
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FaqFragmentItemBean that = (FaqFragmentItemBean) o;

            return position == that.position;
        }

        @Override
        public int hashCode() {
            return position;
        }
    }

    /**
     * Page 0: prev is made invisible (its space is kept) and does nothing, while next moves
     * forward one page.
     */
    private class FirstFaqFragmentItemBean extends FaqFragmentItemBean {
        FirstFaqFragmentItemBean() {
            super();
            nextText = getCurrentActivity().getResources().getString(R.string.next);
        }


        @Override
        void selected() {
            setVisibility(fragment_faq_prev_tv, View.INVISIBLE);
            super.selected();
        }

        @Override
        void prevClicked() {
        }

        @Override
        void nextClicked() {
            fragment_faq_vp.setCurrentItem(fragment_faq_vp.getCurrentItem() + 1);
        }
    }

    /**
     * Inner pages: prev and next each move the pager by one.
     */
    private class MiddleFaqFragmentItemBean extends FaqFragmentItemBean {
        MiddleFaqFragmentItemBean() {
            super();
            nextText = getCurrentActivity().getResources().getString(R.string.next);
        }

        @Override
        void selected() {
            setVisibility(fragment_faq_prev_tv, View.VISIBLE);
            super.selected();
        }

        @Override
        void prevClicked() {
            fragment_faq_vp.setCurrentItem(fragment_faq_vp.getCurrentItem() - 1);
        }

        @Override
        void nextClicked() {
            fragment_faq_vp.setCurrentItem(fragment_faq_vp.getCurrentItem() + 1);
        }
    }

    /**
     * Final page: next is labelled done and, instead of paging, calls faqFragmentDoneClicked on
     * every FaqFragmentListener.
     */
    private class LastFaqFragmentItemBean extends FaqFragmentItemBean {
        LastFaqFragmentItemBean() {
            super();
            nextText = getCurrentActivity().getResources().getString(R.string.done);
        }

        @Override
        void selected() {
            setVisibility(fragment_faq_prev_tv, View.VISIBLE);
            super.selected();
        }

        @Override
        void prevClicked() {
            fragment_faq_vp.setCurrentItem(fragment_faq_vp.getCurrentItem() - 1);
        }

        @Override
        void nextClicked() {
            getListeners(new ListenersCallBack<FaqFragmentListener>(FaqFragmentListener.class) {
                @Override
                public void success(List<FaqFragmentListener> listeners) {
                    for (FaqFragmentListener faqFragmentListener : listeners) {
                        faqFragmentListener.faqFragmentDoneClicked();
                    }
                }
            });
        }
    }

    /**
     * Builds pages on demand and keeps the live fragments in pagerMap by position, removing them
     * when the pager destroys them.
     */
    private class CustomFragmentPagerAdapter extends FragmentStatePagerAdapter {
        HashMap<Integer, PagerFragment> pagerMap = new HashMap<>();

        public CustomFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public PagerFragment getItem(int position) {
            FaqFragmentItemBean faqFragmentItemBean = faqItemFragments.get(position);

            PagerFragment fragment = null;
            try {
                Constructor<?> ctor = faqFragmentItemBean.fragmentClass.getConstructor();
                fragment = (PagerFragment) ctor.newInstance();
            } catch (Exception e) {
                Core.writeLogError(TAG, e);
            }
            pagerMap.put(position, fragment);
            fragment.setArguments(faqFragmentItemBean.bundle);

            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            pagerMap.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return faqItemFragments.size();
        }
    }
}
