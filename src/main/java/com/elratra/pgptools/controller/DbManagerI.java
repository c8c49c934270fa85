/*
 * Asynchronous keyserver storage: list all or by URL, insert-or-replace a batch, remove by URL,
 * with results through DataCallback.
 */
package com.elratra.pgptools.controller;

import com.elratra.pgptools.model.KeyServerBean;

import java.util.List;

public interface DbManagerI {

    void getKeyserversList(final String url, final DataCallback<List<KeyServerBean>> listDataCallback);

    void insertOrReplaceKeyServer(final List<KeyServerBean> keyServerBeanlist, final DataCallback<?> dataCallback);

    void removeKeyServer(final String url, final DataCallback<Void> dataCallback);
}
