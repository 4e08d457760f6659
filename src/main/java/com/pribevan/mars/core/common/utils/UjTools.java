package com.pribevan.mars.core.common.utils;

import android.content.Context;

import com.pribevan.mars.core.MarsMain;

public class UjTools {

    /**
     * The app's string resource of that name, or null when the app has none.
     */
    public static String GetStringResource(String name) {
        Context context = MarsMain.Instance().GetContext();
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (id == 0) {
            UjLog.LogErr("[UjTools] no string resource " + name);
            return null;
        }
        return context.getString(id);
    }
}
