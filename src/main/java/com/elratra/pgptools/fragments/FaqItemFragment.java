/*
 * Fills one help page with an image, a title and a text, taking their resource ids from the
 * arguments set by FaqFragment's pager. Without arguments the views are left as inflated.
 */
package com.elratra.pgptools.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elratra.pgptools.R;

public class FaqItemFragment extends PagerFragment implements FaqItemFragmentI {
    protected ImageView fragment_faq_item_iv;
    private TextView fragment_faq_name_tv;
    private TextView fragment_faq_text_tv;
    private int nameId;
    private int pictureId;
    private int textId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_faq_item, null, false);
        initFields(rootView);
        return rootView;
    }

    private void initFields(View rootView) {
        // PICTURE_ID, NAME and TEXT are PagerFragment keys holding resource ids. The name and text
        // ids are resolved to strings through the current activity's resources.
        Bundle bundle = getArguments();
        if (bundle != null) {
            pictureId = bundle.getInt(PICTURE_ID);
            nameId = bundle.getInt(NAME);
            textId = bundle.getInt(TEXT);
            fragment_faq_item_iv = rootView.findViewById(R.id.fragment_faq_item_iv);
            fragment_faq_item_iv.setImageResource(pictureId);

            fragment_faq_name_tv = rootView.findViewById(R.id.fragment_faq_name_tv);
            fragment_faq_name_tv.setText(getCurrentActivity().getResources().getString(nameId));

            fragment_faq_text_tv = rootView.findViewById(R.id.fragment_faq_text_tv);
            fragment_faq_text_tv.setText(getCurrentActivity().getResources().getString(textId));
        }
    }
}
