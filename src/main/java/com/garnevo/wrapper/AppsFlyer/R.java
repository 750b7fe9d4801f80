package com.garnevo.wrapper.AppsFlyer;

public final class R {
    private R() {}

}
