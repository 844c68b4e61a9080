/*
 * Reports the user's preferred locales as language tags. On Android N and later, when an activity
 * is available, it returns the activity configuration's LocaleList in order. Otherwise it returns
 * a one-element array built from the default Locale.
 */
package com.zf3.localization;

import android.app.Activity;
import android.os.LocaleList;

import java.util.Locale;

import services.Services;

public class SystemLocale {
    private String[] defaultLanguageTags() {
        String[] languages = new String[1];
        // toLanguageTag is only used from Lollipop on; older versions join language and country
        // with a hyphen, for example "en" and "US" give "en-US".
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            languages[0] = Locale.getDefault().toLanguageTag();
        } else {
            Locale locale = Locale.getDefault();
            languages[0] = locale.getLanguage() + "-" + locale.getCountry();
        }

        return languages;
    }

    public String[] getPreferredLocales() {
        // On Android N and above, use the new locale list to provide suggestions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Activity activity = Services.instance().activity();
            if (activity != null) {
                LocaleList locales = activity.getResources().getConfiguration().getLocales();
                // The array has exactly one entry per locale in the list, in the list's order.
                String[] languages = new String[locales.size()];
                for (int i = 0; i < locales.size(); i++) {
                    languages[i] = locales.get(i).toLanguageTag();
                }
                return languages;
            }
        }

        // Reached below N or when no activity is available yet.
        return defaultLanguageTags();
    }
}
