/*
 * Contract for the shared in-memory store of per-fragment state and of passwords keyed by key
 * fingerprint.
 */
package com.elratra.pgptools.controller;

import com.elratra.pgptools.fragments.FragmentsBean;

public interface AppManagerI {

    void setFragmentsBean(Class clazz, FragmentsBean fragmentsBean);

    FragmentsBean getFragmentsBean(Class clazz);

    void addPassword(String fingerprint, String password);

    String getPassword(String fingerprint);

}
