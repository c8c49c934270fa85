/*
 * Application class that, when the process starts, builds one thread pool and one each of the
 * settings, database, GPG and app managers, then injects them into every activity and fragment
 * that registers itself. Registered activities, fragments and services are held by soft reference
 * in three maps keyed by class. getListeners scans these maps to find live objects that implement
 * a given listener interface. The most recently registered activity becomes the current one.
 */
package com.elratra.pgptools.controller;

import android.app.Application;
import android.util.Log;

import com.elratra.pgptools.activities.BaseActivity;
import com.elratra.pgptools.fragments.BaseFragment;
import com.elratra.pgptools.services.BaseService;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Core extends Application {

    private static final String TAG = Core.class.getSimpleName();

    private ThreadPoolExecutor executor;
    /**
     * Keyed by class, so a new instance of the same class replaces the earlier entry; soft
     * references let the objects be reclaimed without unregistering.
     */
    private HashMap<String, SoftReference> baseActivityHashMap;
    private HashMap<String, SoftReference> baseFragmentHashMap;
    private HashMap<String, SoftReference> baseServiceHashMap;
    private BaseActivity currentActivity;
    private AppManager appManager;
    private boolean appLoaded;
    private SettingsManager settingsManager;
    private DbManager dbManager;
    private GPGManager gpgManager;

    public boolean isAppLoaded() {
        return appLoaded;
    }

    public HashMap<String, SoftReference> getBaseActivityHashMap() {
        return baseActivityHashMap;
    }

    @Override
    public void onCreate() {
        // The maps and app manager exist before super.onCreate, and the executor is built before
        // the three managers, whose constructors take it.
        this.baseActivityHashMap = new HashMap<>();
        this.baseFragmentHashMap = new HashMap<>();
        this.baseServiceHashMap = new HashMap<>();
        this.appManager = new AppManager();
        super.onCreate();
        int numberOfCores = Runtime.getRuntime().availableProcessors();
        // Core and maximum size are equal and the queue is unbounded, so the pool stays at a fixed
        // size and extra tasks wait instead of being rejected; for example, 4 cores gives 16
        // threads.
        this.executor = new ThreadPoolExecutor(numberOfCores * 4, numberOfCores * 4, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        this.settingsManager = new SettingsManager(getApplicationContext(), executor);
        this.dbManager = new DbManager(getApplicationContext(), executor);
        this.gpgManager = new GPGManager(getApplicationContext(), executor);
    }

    public static void writeLog(String tag, String text) {
        Log.d(tag, text);
    }

    public static void writeLogError(String tag, Exception e) {
        Log.e(tag, String.valueOf(e), e);
    }

    public BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(BaseActivity currentActivity) {
        this.currentActivity = currentActivity;
    }

    /**
     * Also makes this activity current, so the latest registration wins.
     */
    public void addToBaseActivityMap(BaseActivity baseActivity) {
        baseActivity.setExecutor(executor);
        baseActivity.setGpgManager(gpgManager);
        baseActivity.setAppManager(appManager);
        baseActivity.setSettingsManager(settingsManager);
        baseActivity.setDbManager(dbManager);
        baseActivityHashMap.put(baseActivity.getClass().toString(), new SoftReference(baseActivity));
        setCurrentActivity(baseActivity);
    }

    public void addToBaseFragmentsMap(BaseFragment baseFragment) {
        baseFragment.setExecutor(executor);
        baseFragment.setGpgManager(gpgManager);
        baseFragment.setAppManager(appManager);
        baseFragment.setSettingsManager(settingsManager);
        baseFragment.setDbManager(dbManager);
        baseFragmentHashMap.put(baseFragment.getClass().toString(), new SoftReference(baseFragment));
    }

    /**
     * Services are only registered; no managers are injected.
     */
    public void addToBaseServicesMap(BaseService baseService) {
        baseServiceHashMap.put(baseService.getClass().toString(), new SoftReference(baseService));
    }

    private List<?> getList(Class listener) {
        List<Object> arrayList = new ArrayList<>();
        iter(arrayList, baseFragmentHashMap.entrySet().iterator(), listener);
        iter(arrayList, baseActivityHashMap.entrySet().iterator(), listener);
        iter(arrayList, baseServiceHashMap.entrySet().iterator(), listener);
        return arrayList;
    }

    /**
     * Cleared soft references yield null and are skipped, as are objects not of the listener type.
     */
    private void iter(List arrayList, Iterator<?> iterator, Class listener) {
        while (iterator.hasNext()) {
            Map.Entry pair = (Map.Entry) iterator.next();
            Object abstractListener = ((SoftReference) pair.getValue()).get();
            if (abstractListener != null && listener.isInstance(abstractListener))
                arrayList.add(abstractListener);
        }
    }

    /**
     * Runs synchronously on the caller's thread: fragments come first in the list, then
     * activities, then services; an empty list is passed when nothing matches.
     */
    public void getListeners(ListenersCallBack listenersCallBack) {
        listenersCallBack.success(getList(listenersCallBack.getGenericType()));
    }
}
