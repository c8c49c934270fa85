package com.elratra.pgptools.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elratra.pgptools.R;

import java.util.List;

/**
 * Spinner rows over a list of beans that setBeanList can swap; each row shows rowText of its bean.
 */
public abstract class BeanSpinnerAdapter<T> extends ArrayAdapter<T> {
    private List<T> beanList;

    public BeanSpinnerAdapter(Context context, List<T> beanList) {
        super(context, R.layout.keylist_spinner_item, beanList);
        this.beanList = beanList;
    }

    protected abstract String rowText(T bean);

    public void setBeanList(List<T> beanList) {
        this.beanList = beanList;
    }

    @Override
    public int getCount() {
        return beanList.size();
    }

    @Override
    public T getItem(int position) {
        return beanList.get(position);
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
        ((TextView) view.findViewById(textViewId)).setText(rowText(getItem(position)));
        return view;
    }
}
