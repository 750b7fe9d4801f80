/*
 * Builds a language tag from a Locale: the platform's own conversion from Lollipop on, and a
 * hand-made language-country join before it.
 */
package com.garnevo.skewer.locale;

import android.os.Build;

import java.util.Locale;

/**
 * Locale.toLanguageTag exists only from API 21; older devices get the tag built by hand.
 */
public class LocaleCompat {

    public static String toLanguageTag(Locale locale) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return locale.toLanguageTag();
        }
        // Fallback: language en and country US give en-US, an empty country gives just en, and an
        // empty language becomes und, so a country-only US gives und-US; variants and scripts are
        // dropped.
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if (language.isEmpty()) {
            language = "und";
        }
        return country.isEmpty() ? language : language + "-" + country;
    }
}
