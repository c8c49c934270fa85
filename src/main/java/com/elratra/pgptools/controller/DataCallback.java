/*
 * Result callback for async work: success must be implemented, while error only logs unless
 * overridden.
 */
package com.elratra.pgptools.controller;

public abstract class DataCallback<T> {
    private static final String TAG = DataCallback.class.getSimpleName();

    public abstract void success(T t);

    public void error(Exception e) {
        Core.writeLogError(TAG, e);
    }
}
