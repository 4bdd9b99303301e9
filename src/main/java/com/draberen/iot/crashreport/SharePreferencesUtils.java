/*
 * Wraps one Android SharedPreferences file per name and stores or reads String and boxed primitive
 * values by checking the value's runtime class. getInstance caches one wrapper per preference name
 * for the process, built on the ReportApp context, so callers that use the same name share one
 * editor. Every write or clear is committed synchronously before the method returns.
 */
package com.draberen.iot.crashreport;

import android.content.Context;
import android.content.SharedPreferences;

import com.draberen.iot.crashreport.util.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 描述:  用户sharepreference保存不同的状态信息
 */
public class SharePreferencesUtils {
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    private static SharePreferencesUtils instance;
    private static ConcurrentHashMap<String, SharePreferencesUtils> instanceMaps;

    /**
     * Synchronized so two first calls for the same name cannot both build a wrapper. The map is
     * created lazily on the first call.
     */
    public static synchronized SharePreferencesUtils getInstance(String preferenceName) {
        if (instanceMaps == null) {
            instanceMaps = new ConcurrentHashMap<String, SharePreferencesUtils>();
        }
        instance = instanceMaps.get(preferenceName);
        if (instance == null) {
            Logger.getLogger().d(" new preferencesutils for " + preferenceName);
             instance = new SharePreferencesUtils(ReportApp.getInstance(),
                    preferenceName);
            instanceMaps.put(preferenceName, instance);

        }
        Logger.getLogger().d(" return preferencesutils for " + preferenceName);
        return instance;
    }

    /**
     * Opens the file in private mode and keeps a single editor that every later write reuses.
     */
    public SharePreferencesUtils(Context context, String name) {
        sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        editor = sp.edit();
    }

    /**
     * 描述:   保存信息
     */
    public void setParam(String key, Object object) {

        // Dispatch is on the simple class name, so only String, Integer, Boolean, Float and Long
        // are stored. Any other type writes nothing but still commits, and a null value throws.
        String type = object.getClass().getSimpleName();
        if ("String".equals(type)) {
            editor.putString(key, (String) object);
        } else if ("Integer".equals(type)) {
            editor.putInt(key, (Integer) object);
        } else if ("Boolean".equals(type)) {
            editor.putBoolean(key, (Boolean) object);
        } else if ("Float".equals(type)) {
            editor.putFloat(key, (Float) object);
        } else if ("Long".equals(type)) {
            editor.putLong(key, (Long) object);
        } 
       
        editor.commit();
    }

    /**
     * 描述:   获取保存的数据
     */
    public Object getParam(String key, Object defaultObject) {
        // The default decides both the stored type that is read and the returned type. getParam(k,
        // 0) reads an int and getParam(k, "") reads a String. A default of any other type returns
        // null without reading.
        String type = defaultObject.getClass().getSimpleName();
        if ("String".equals(type)) {
            return sp.getString(key, (String) defaultObject);
        } else if ("Integer".equals(type)) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if ("Boolean".equals(type)) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if ("Float".equals(type)) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if ("Long".equals(type)) {
            return sp.getLong(key, (Long) defaultObject);
        } 
        return null;
    }

    /**
     * 描述:   获取保存的数据
     */
    public Map<String, ?> getAll() {
        return sp.getAll();
    }

    /**
     * 描述:   清除保存的数据
     */
    public void clear() {
        editor.clear();
        editor.commit();

    }
}
