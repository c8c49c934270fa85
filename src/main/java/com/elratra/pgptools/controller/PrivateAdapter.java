/*
 * Key spinner adapter that adds nothing to its base class but a distinct type.
 */
package com.elratra.pgptools.controller;

import android.content.Context;

import com.elratra.pgptools.model.KeyBean;

import java.util.List;

public class PrivateAdapter extends KeySpinnerArrayAdapter {

    public PrivateAdapter(Context context, List<KeyBean> beanList) {
        super(context, beanList);
    }
}
