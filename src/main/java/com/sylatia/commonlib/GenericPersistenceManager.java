/*
 * Stores settings and Gson-serialized objects in one private SharedPreferences file through a
 * lazily created singleton. initInstance must be called with a Context before any read or write,
 * because every accessor opens the preferences through that context. set writes an object as JSON
 * and get parses it back into a caller-given Type. The primitive helpers wrap the matching
 * SharedPreferences getters and putters, and each write commits synchronously.
 */
package com.sylatia.commonlib;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class GenericPersistenceManager {

    public static final String USER = "USER";
    public static final String VALID_SUBSCRIPTIONS = "VALID_SUBSCRIPTIONS";
    public static final String APPS_SUPPORTED = "APPS_SUPPORTED";
    public static final String TRIGGERING_GAME_APP_SDK_KEY = "TRIGGERING_GAME_APP_SDK_KEY";
    public static final String TRIGGERING_GAME_APP_PACKAGE_ID = "TRIGGERING_GAME_APP_PACKAGE_ID";
    public static String KEY_ENVIRONMENT = "KEY_ENVIRONMENT"; // string environment name
    private static GenericPersistenceManager INSTANCE = null;
    private Context context;
    private Gson gson = new Gson();

    public GenericPersistenceManager(){
    }

    /**
     * Creates the instance on first use without a context, so initInstance must follow before any
     * storage call.
     */
    public static GenericPersistenceManager getInstance() {
        if(INSTANCE == null){
            INSTANCE = new GenericPersistenceManager();
        }
        return INSTANCE;
    }

    public void initInstance(Context context){
        this.context = context;
    }

    public void set(String key, Object value){
        // A null value puts a null string, which SharedPreferences treats as removing the key, so
        // a later get returns null.
        String storeObj = (value == null ? null : gson.toJson(value));
        putString(key, storeObj);
    }

    public <T> T get(String key, Type type){
        String value = getString(key, null);
        // A missing key returns null without calling Gson. Otherwise the JSON is parsed into the
        // requested type, as in get(SDK_CREDENTIALS, SDKCredentialsInfo.class).
        return value == null || value == "" ? null : gson.fromJson(value, type);
    }

    /**
     * SharedPreferences keeps listeners only weakly, so callers must hold their own reference for
     * the listener to stay registered.
     */
    public void registerChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        getPreferences().registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        getPreferences().unregisterOnSharedPreferenceChangeListener(listener);
    }


    private SharedPreferences getPreferences(){
        // Every call opens the same named file.
        return context.getSharedPreferences("GenericPersistenceManager", Context.MODE_PRIVATE);
    }
    private SharedPreferences.Editor getEditor(){
        return getPreferences().edit();
    }
    public String getString(String key, String defaultValue){
        return getPreferences().getString(key, defaultValue);
    }
    public void putString(String key, String value){
        // commit writes on the calling thread before returning, and its success flag is ignored.
        getEditor().putString(key, value).commit();
    }
    public boolean getBoolean(String key, boolean defaultValue){
        return getPreferences().getBoolean(key, defaultValue);
    }
    public void putBoolean(String key, boolean value){
        getEditor().putBoolean(key, value).commit();
    }
    public int getInt(String key, int defaultValue){
        return getPreferences().getInt(key, defaultValue);
    }
    public void putInt(String key, int value){
        getEditor().putInt(key, value).commit();
    }

    public float getFloat(String key, float defaultValue){
        return getPreferences().getFloat(key, defaultValue);
    }
    public void putFloat(String key, float value){
        getEditor().putFloat(key, value).commit();
    }
    public long getLong(String key, long defaultValue){
        return getPreferences().getLong(key, defaultValue);
    }
    public void putLong(String key, long value){
        getEditor().putLong(key, value).commit();
    }

    /**
     * Only TEST and PRODUCTION are written; any other value, including null, leaves the stored
     * environment unchanged.
     */
    public void setEnvironment(Environment env) {
        if (env == Environment.TEST) {
            putString(KEY_ENVIRONMENT, CommonNetworkBroker.ENV_TEST.toString());
        } else if (env == Environment.PRODUCTION) {
            putString(KEY_ENVIRONMENT, CommonNetworkBroker.ENV_PROD.toString());
        }
    }
}
