/*
 * Five environments: production and staging, a sandbox, and separate China staging and production.
 */
package com.garnevo.skewer;

/**
 * Which platform environment the SDK talks to; Environment.init picks the endpoints from it.
 */
public enum Flavor {
    PRODUCTION,
    STAGING,
    SANDBOX,
    CHINA_STAGING,
    CHINA_PRODUCTION
}
