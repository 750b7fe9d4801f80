package com.garnevo.wrapper.unity;

public final class R {
    private R() {}

    public static final class string {
        public static final int xflag_account_scheme_for_unity = 2131427375;
        private string() {}
    }
}
