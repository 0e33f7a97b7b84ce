package com.dalbelio.doodledevil_hd_pay;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
