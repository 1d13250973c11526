/*
 * Applies the app language. getLang reads the saved tag from the shared settings file.
 * attachBaseContext and changeLanguage put the tag's locale, or the system locale for an empty
 * tag, into a new context or into the existing resources.
 */
package com.lordetor.rmcontrol.tools;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

/**
 * App language: the saved language tag (e.g. "en", "zh-CN"); none saved follows the system.
 */
public class LangUtils {

    private static final String KEY_LANG = "lang";

    /**
     * 已保存的语言, 未保存时为 ""(跟随系统)
     */
    public static String getLang(Context context) {
        return context.getSharedPreferences(SpUtil.FILE_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LANG, "");
    }

    public static Context attachBaseContext(Context context, String lang) {
        // The configuration is copied, so the resources of the context passed in stay unchanged.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(toLocale(lang));
        return context.createConfigurationContext(config);
    }

    public static void changeLanguage(Context context, String lang) {
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(toLocale(lang));
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    private static Locale toLocale(String lang) {
        if (TextUtils.isEmpty(lang)) {
            return Resources.getSystem().getConfiguration().locale;
        }
        // A tag such as "zh-CN" gives Chinese with region CN.
        return Locale.forLanguageTag(lang);
    }
}
