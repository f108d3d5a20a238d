package com.pelnotra.data.sdk.utils;

import android.content.Context;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Layouts and views are looked up by name in the host app's resources, where the SDK's resources
 * are merged.
 */
public final class DTUtils {

    /**
     * Inflates the layout of that name with no parent.
     */
    public static View getView(String layoutName, Context context) {
        int id = context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
        return LayoutInflater.from(context).inflate(id, null);
    }

    /**
     * Finds the view with the id of that name under parent; null when there is none.
     */
    public static View getView(View parent, String idName, Context context) {
        int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
        return parent.findViewById(id);
    }

    public static boolean isEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void closeKeybord(View view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
