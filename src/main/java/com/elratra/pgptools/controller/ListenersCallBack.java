/*
 * Carries an explicit Class token because generic types are erased; Core matches listeners with it
 * through isInstance.
 */
package com.elratra.pgptools.controller;

import java.util.List;

public abstract class ListenersCallBack<T> {
    private Class<T> type;

    public ListenersCallBack(Class<T> type){
        this.type = type;
    }

    public Class<T> getGenericType(){
        return type;
    }
    public abstract void success(List<T> t);

}
