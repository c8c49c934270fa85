package com.elratra.pgptools.controller;

import android.content.Context;

import com.elratra.pgptools.model.KeyServerBean;

import java.util.List;

/**
 * Spinner rows showing each key server's url.
 */
public class ServerSpinnerAdapter extends BeanSpinnerAdapter<KeyServerBean> {

    public ServerSpinnerAdapter(Context context, List<KeyServerBean> beanList) {
        super(context, beanList);
    }

    /**
     * The url's hash, so that a reload that puts another server at the selected position reports
     * a new selection.
     */
    @Override
    public long getItemId(int position) {
        return getItem(position).getUrl().hashCode();
    }

    @Override
    protected String rowText(KeyServerBean bean) {
        return bean.getUrl();
    }
}
