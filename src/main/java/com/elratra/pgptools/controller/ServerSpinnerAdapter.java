package com.elratra.pgptools.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elratra.pgptools.R;
import com.elratra.pgptools.model.KeyServerBean;

import java.util.List;

/**
 * Spinner rows showing each key server's url.
 */
public class ServerSpinnerAdapter extends ArrayAdapter<KeyServerBean> {
    private List<KeyServerBean> beanList;

    public ServerSpinnerAdapter(Context context, List<KeyServerBean> beanList) {
        super(context, R.layout.keylist_spinner_item, beanList);
        this.beanList = beanList;
    }

    public void setBeanList(List<KeyServerBean> beanList) {
        this.beanList = beanList;
    }

    @Override
    public int getCount() {
        return beanList.size();
    }

    @Override
    public KeyServerBean getItem(int position) {
        return beanList.get(position);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        return row(R.layout.keylist_spinner_item, R.id.keylist_spinner_item_tv, position, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return row(R.layout.keylist_spinner_dropdown_item, R.id.keylist_spinner_dropdown_item_tv, position, parent);
    }

    private View row(int layout, int textViewId, int position, ViewGroup parent) {
        View view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        ((TextView) view.findViewById(textViewId)).setText(getItem(position).getUrl());
        return view;
    }
}
