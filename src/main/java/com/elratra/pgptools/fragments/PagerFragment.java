/*
 * Abstract base for pager fragments, with TEXT, NAME and PICTURE_ID key constants and an empty
 * selected hook.
 */
package com.elratra.pgptools.fragments;

public abstract class PagerFragment extends BaseFragment {

    public final static String TEXT = "TEXT";
    public final static String NAME = "NAME";
    public final static String PICTURE_ID = "PICTURE_ID";

    void selected() {

    }


}
