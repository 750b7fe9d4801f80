/*
 * OkHttp interceptor that adds an accept-language header when the request lacks one. The header
 * lists the explicitly set locale first, then the JVM default locale, joined by commas.
 */
package com.garnevo.skewer.net;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import com.garnevo.skewer.locale.LocaleCompat;
import com.garnevo.skewer.util.TextUtilsCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class AcceptLanguageInterceptor implements Interceptor {

    private static final String TAG = "a";

    private Locale locale;

    @Override
    public Response
    intercept(Chain chain)
            throws IOException {
        Request request = chain.request();
        // A header the caller supplied is left untouched. OkHttp header lookup ignores case, so
        // any capitalization counts.
        if (request.header("accept-language") != null) {
            return chain.proceed(request);
        }
        List<Locale> locales = getLocales();
        List<String> languageTags = toLanguageTags(locales);
        Request newRequest = request.newBuilder()
                .addHeader("accept-language", TextUtilsCompat.join(",", languageTags))
                .build();
        return chain.proceed(newRequest);
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * The default locale is read again on every request, so later changes to it take effect. When
     * it equals the set locale it is listed only once, and with no set locale the list holds just
     * the default.
     */
    protected List<Locale> getLocales() {
        List<Locale> locales = new ArrayList<>();
        if (locale != null) {
            locales.add(locale);
        }
        Locale systemLocale = Locale.getDefault();
        if (!systemLocale.equals(this.locale)) {
            locales.add(systemLocale);
        }
        return locales;
    }

    private List<String> toLanguageTags(List<Locale> locales) {
        List<String> languageTags = new ArrayList<>();
        for (Locale locale : locales) {
            languageTags.add(LocaleCompat.toLanguageTag(locale));
        }
        return languageTags;
    }
}
