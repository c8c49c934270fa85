package com.elratra.pgptools.activities;

import android.widget.TextView;

import com.elratra.pgptools.R;
import com.elratra.pgptools.fragments.FaqItemFragment;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start: StartActivity on a fresh app data folder, printing what its screens show.
 * Not a test (surefire's default names leave it out); run it with -Dtest=AppStart.
 */
public class AppStart extends AppTestBase {
    @Test
    public void start() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class);
        List<String> screens = recordScreens(controller.get());
        StartActivity activity = controller.setup().get();
        waitFor("the FAQ", () -> fragment(activity, FaqItemFragment.class) != null);
        TextView title = fragment(activity, FaqItemFragment.class).getView().findViewById(R.id.fragment_faq_name_tv);
        TextView text = fragment(activity, FaqItemFragment.class).getView().findViewById(R.id.fragment_faq_text_tv);
        TextView next = activity.findViewById(R.id.fragment_faq_next_tv);
        System.out.println("Screens shown: " + screens);
        System.out.println("FAQ page 1: " + title.getText() + " - " + text.getText() + " [" + next.getText() + "]");
    }
}
