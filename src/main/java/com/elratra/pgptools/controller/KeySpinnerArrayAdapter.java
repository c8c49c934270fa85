package com.elratra.pgptools.controller;

import android.content.Context;

import com.elratra.pgptools.model.KeyBean;

import java.util.List;

/**
 * Spinner rows showing each key's name.
 */
public class KeySpinnerArrayAdapter extends BeanSpinnerAdapter<KeyBean> {

    public KeySpinnerArrayAdapter(Context context, List<KeyBean> beanList) {
        super(context, beanList);
    }

    @Override
    protected String rowText(KeyBean bean) {
        return bean.getName();
    }
}
