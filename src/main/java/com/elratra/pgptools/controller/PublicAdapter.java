/*
 * Key spinner adapter type that only passes its arguments to the base class.
 */
package com.elratra.pgptools.controller;

import android.content.Context;

import com.elratra.pgptools.model.KeyBean;

import java.util.List;

public class PublicAdapter extends KeySpinnerArrayAdapter {

    public PublicAdapter(Context context, List<KeyBean> beanList) {
        super(context, beanList);
    }
}
