/*
 * Looks up the string resource ids of manifest labels through the package manager, trying the
 * named screen first and then the app. getAppName turns such an id into text.
 */
package com.rentabex.techwolvessongs;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Ids for the names of the app and of its screens. An id is the string resource of a manifest label.
 */
public class AppIdResolver {

    /** The app's label. */
    public static int resolve(Context context) {
        // labelRes is 0 when the app's label is written as literal text rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    /** The label of screen className; the app's label when the screen has none or is not declared. */
    public static int resolve(Context context, String className) {
        try {
            ActivityInfo info = context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, className), 0);
            // A screen whose label is literal text also has labelRes 0, so it falls through to the
            // app's label too.
            if (info.labelRes != 0) {
                return info.labelRes;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not a declared screen: the app's label
        }
        return resolve(context);
    }

    public static String getAppName(Context context, int id) {
        return context.getString(id);
    }
}
