/*
 * Stores and reads string, boolean and int values in one private SharedPreferences file named
 * "preUtil". Each call looks the file up by name. Writes use commit, which blocks until the value
 * is stored; its success flag is ignored.
 */
package com.jalvelio.agentwebformui.util;

import android.content.Context;

public class PreUtil {

    public static final String DEF_NAME = "preUtil";

    /**
     * Returns null when the key is absent.
     */
    public static String getString(Context context, String key){
        return context.getSharedPreferences(DEF_NAME, Context.MODE_PRIVATE).getString(key,null);
    }

    public static void saveString(Context context, String key, String value){
        context.getSharedPreferences(DEF_NAME, Context.MODE_PRIVATE).edit().putString(key,value).commit();
    }

    public static void removeString(Context context, String key){
        context.getSharedPreferences(DEF_NAME, Context.MODE_PRIVATE).edit().remove(key).commit();
    }

    /**
     * Returns false when the key is absent, so a stored false looks the same as no value.
     */
    public static boolean getBoolean(Context context, String key){
        return context.getSharedPreferences(DEF_NAME, Context.MODE_PRIVATE).getBoolean(key,false);
    }

    public static void saveBoolean(Context context, String key, boolean value){
        context.getSharedPreferences(DEF_NAME, Context.MODE_PRIVATE).edit().putBoolean(key,value).commit();
    }

    public static void saveInt(Context context, String key,int value){
        context.getSharedPreferences(DEF_NAME,Context.MODE_PRIVATE).edit().putInt(key,value).commit();
    }

    /**
     * Returns -1 when the key is absent, so a stored -1 cannot be told apart from a missing key.
     */
    public static int getInt(Context context, String key){
        return context.getSharedPreferences(DEF_NAME,Context.MODE_PRIVATE).getInt(key,-1);
    }
}
