package com.elratra.pgptools.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.elratra.pgptools.R;
import com.elratra.pgptools.controller.DataCallback;
import com.elratra.pgptools.fragments.AfterFaqFragment;
import com.elratra.pgptools.fragments.FaqFragment;
import com.elratra.pgptools.fragments.LoadingFragment;
import com.elratra.pgptools.model.KeyServerBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTestBase {

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Job 1: loading, the library installed, servers seeded, four FAQ pages, the first step. */
    @Test
    public void firstStartShowsFaqThenFirstStep() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class);
        List<String> screens = recordScreens(controller.get());
        StartActivity activity = controller.setup().get();
        View faq = shown(activity, FaqFragment.class);
        assertEquals("LoadingFragment", screens.get(0));
        assertTrue(new File(LIBA, "bin/gpg").canExecute());
        String[] titles = {"Your keys", "Key servers", "Encryption", "Decryption"};
        ViewPager pager = faq.findViewById(R.id.fragment_faq_vp);
        for (int page = 0; page < 4; page++) {
            final int current = page;
            waitFor("page " + page, () -> pager.getCurrentItem() == current && (current == 3) == "DONE".equals(text(faq, R.id.fragment_faq_next_tv)));
            Fragment item = (Fragment) pager.getAdapter().instantiateItem(pager, page);
            assertEquals(titles[page], text(item.getView(), R.id.fragment_faq_name_tv));
            faq.findViewById(R.id.fragment_faq_next_tv).performClick();
        }
        View afterFaq = shown(activity, AfterFaqFragment.class);
        assertEquals("First step", text(afterFaq, R.id.header_name_tv));
        List<KeyServerBean> servers = new ArrayList<>();
        activity.dbManager.getKeyserversList(null, new DataCallback<List<KeyServerBean>>() {
            @Override
            public void success(List<KeyServerBean> list) {
                servers.addAll(list);
            }
        });
        waitFor("servers", () -> servers.size() == 5);
    }
}
