package vn.pelsabex.sdk.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives the SDK screens a context in the SDK language (PelsaBexSDK.lang). A null or empty
 * language leaves the device language.
 */
public class PelsaBexLocaleHelper {

    public static Context onAttach(Context context, String lang) {
        if (lang == null || lang.isEmpty()) {
            return context;
        }
        return setLocale(context, lang);
    }

    public static Context setLocale(Context context, String lang) {
        if (lang == null || lang.isEmpty()) {
            return context;
        }
        Locale locale = new Locale(lang);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
