package com.elratra.pgptools.controller;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Tells a user's pick in a spinner from one made by code: a touch sets userSelect, and
 * onItemSelected, which the subclasses call last through super, clears it again.
 */
public class SpinnerInteractionListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {

    protected boolean userSelect = false;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        userSelect = true;
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        userSelect = false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
