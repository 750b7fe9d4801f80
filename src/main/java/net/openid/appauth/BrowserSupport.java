/*
 * findBrowserPackage must run first: it stores the chosen package, which applyBrowserPackage and
 * createViewIntent then set on their intents. Before it has run the package is null, and
 * setPackage(null) leaves the intent open to any matching app.
 */
package net.openid.appauth;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;

import com.garnevo.skewer.token.XflagTokenException;

import java.util.List;

/**
 * Browser support for the login: finds a browser that can show the login page and aims the login
 * intents at it.
 */
public class BrowserSupport {
    private final Context context;
    private String browserPackage;

    public BrowserSupport(Context context) {
        this.context = context;
    }

    /**
     * Takes the first app that views http pages from a BROWSABLE link. With none there is nowhere
     * to show the login page, so it fails with 107.
     */
    public String findBrowserPackage() throws XflagTokenException {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> browsers = context.getPackageManager().queryIntentActivities(browserIntent, 0);
        if (browsers.isEmpty()) {
            throw new XflagTokenException(107, "no browser to show the login page");
        }
        // Takes whatever comes first in the PackageManager's list, with no preference given to a
        // default browser.
        browserPackage = browsers.get(0).activityInfo.packageName;
        return browserPackage;
    }

    public void applyBrowserPackage(CustomTabsIntent tabIntent) {
        // Changes the Custom Tabs intent in place, so launching it opens the chosen browser.
        tabIntent.intent.setPackage(browserPackage);
    }

    public Intent createViewIntent(Uri uri) {
        return new Intent(Intent.ACTION_VIEW, uri).setPackage(browserPackage);
    }
}
