/*
 * Keeps two in-memory maps for the life of the process: saved fragment state keyed by fragment
 * class, and passwords keyed by key fingerprint; nothing here writes them to storage.
 */
package com.elratra.pgptools.controller;

import com.elratra.pgptools.fragments.FragmentsBean;

import java.util.HashMap;

public class AppManager implements AppManagerI {

    private HashMap<String, String> passwords;
    private HashMap<Class, FragmentsBean> fragmentBeans;

    public AppManager() {
        this.passwords = new HashMap<>();
        this.fragmentBeans = new HashMap<>();
    }

    @Override
    public void setFragmentsBean(Class clazz, FragmentsBean fragmentsBean) {
        this.fragmentBeans.put(clazz, fragmentsBean);
    }

    @Override
    public FragmentsBean getFragmentsBean(Class clazz) {
        FragmentsBean fragmentsBean = this.fragmentBeans.get(clazz);
        // A missing entry yields a fresh empty bean that is not stored, so changes to it are kept
        // only after setFragmentsBean.
        if(fragmentsBean == null)
            fragmentsBean = new FragmentsBean();
        return fragmentsBean;
    }

    @Override
    public void addPassword(String fingerprint, String password) {
        this.passwords.put(fingerprint, password);
    }

    @Override
    public String getPassword(String fingerprint) {
        // Null when no password was added for that fingerprint.
        return this.passwords.get(fingerprint);
    }

}
