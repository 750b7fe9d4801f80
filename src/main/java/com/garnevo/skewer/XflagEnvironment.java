/*
 * Holds the settings an app passes to the account code. The client id, signing key and flavor are
 * fixed at construction, while debug, locale and the account redirect scheme change through
 * setters that return the same object for chaining. XflagAccountProvider.init reads its client id,
 * signing key and debug flag.
 */
package com.garnevo.skewer;

import java.util.Locale;

public class XflagEnvironment {
    protected final String clientId;
    protected final byte[] signingKey;
    protected final Flavor flavor;
    private String accountRedirectScheme;
    protected boolean debug = false;
    protected Locale locale;

    /**
     * Defaults the flavor to PRODUCTION.
     */
    public XflagEnvironment(String clientId, byte[] signingKey) {
        this(clientId, signingKey, Flavor.PRODUCTION);
    }

    public XflagEnvironment(String clientId, byte[] signingKey, Flavor flavor) {
        this.clientId = clientId;
        this.signingKey = signingKey;
        // The locale starts as the device default at construction time; a later change of the
        // default does not reach this object.
        this.locale = Locale.getDefault();
        this.flavor = flavor;
    }

    public XflagEnvironment setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public boolean isDebug() {
        return debug;
    }

    public XflagEnvironment setLocale(Locale locale) {
        this.locale = locale;
        return this;
    }

    public String getAccountRedirectScheme() {
        return accountRedirectScheme;
    }

    public XflagEnvironment setAccountRedirectScheme(String accountRedirectScheme) {
        this.accountRedirectScheme = accountRedirectScheme;
        return this;
    }

    public String getClientId() {
        return clientId;
    }

    public byte[] getSigningKey() {
        return signingKey;
    }

    public Flavor getFlavor() {
        return flavor;
    }

    public Locale getLocale() {
        return locale;
    }
}
