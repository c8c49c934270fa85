/*
 * Shows two buttons whose clicks are sent to every AfterFaqFragmentListener that Core returns: one
 * calls the generation callback and the other the import callback. With showing state INSIDE the
 * fragment hides its header and first text and removes its background. Otherwise it builds a
 * header titled with the first-step string, with only the title visible.
 */
package com.elratra.pgptools.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elratra.pgptools.R;
import com.elratra.pgptools.controller.ListenersCallBack;

import java.util.List;

public class AfterFaqFragment extends BaseFragment {
    private Button fragment_after_faq_gen_key_bt;
    private Button fragment_after_faq_import_key_bt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_after_faq, null, false);

        initFields(view);
        return view;
    }

    private void initFields(View view) {
        // showingState is parsed from the SHOWING_STATE argument in BaseFragment.onCreate. It is
        // null when that argument is missing, which takes the else branch.
        if (showingState == ShowingState.INSIDE) {
            view.findViewById(R.id.header_main_ll).setVisibility(View.GONE);
            view.findViewById(R.id.fragment_after_faq_tv1).setVisibility(View.GONE);
            view.findViewById(R.id.fragment_after_faq_main_rl).setBackground(null);
        } else {
            // The side icons are INVISIBLE rather than GONE, so they keep their layout space but
            // cannot be tapped.
            initHeader(view, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, getCurrentActivity().getString(R.string.first_step));
        }
        fragment_after_faq_gen_key_bt = view.findViewById(R.id.fragment_after_faq_gen_key_bt);
        fragment_after_faq_import_key_bt = view.findViewById(R.id.fragment_after_faq_import_key_bt);
        initActions();
    }

    private void initActions() {
        fragment_after_faq_gen_key_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh listener lookup is requested on every click rather than cached, and each
                // returned listener is called in list order.
                getListeners(new ListenersCallBack<AfterFaqFragmentListener>(AfterFaqFragmentListener.class) {
                    @Override
                    public void success(List<AfterFaqFragmentListener> listeners) {
                        for (AfterFaqFragmentListener listener : listeners) {
                            listener.afterFaqFragmentGenerationClicked();
                        }
                    }
                });
            }
        });
        fragment_after_faq_import_key_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getListeners(new ListenersCallBack<AfterFaqFragmentListener>(AfterFaqFragmentListener.class) {
                    @Override
                    public void success(List<AfterFaqFragmentListener> listeners) {
                        for (AfterFaqFragmentListener listener : listeners) {
                            listener.afterFaqFragmentImportClicked();
                        }
                    }
                });
            }
        });
    }
}
