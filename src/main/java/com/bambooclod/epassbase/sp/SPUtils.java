package com.bambooclod.epassbase.sp;

import android.content.Context;

/**
 * Reads the settings that the library keeps in the app's SharedPreferences file "bambooclound".
 */
public class SPUtils {
    public static final String FILE_NAME = "bambooclound";

    /**
     * 取保存的值，没有时返回默认值
     */
    public static Object get(Context context, String key, Object defaultObject) {
        Object value = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getAll().get(key);
        return value != null ? value : defaultObject;
    }
}
