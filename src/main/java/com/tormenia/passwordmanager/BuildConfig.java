package com.tormenia.passwordmanager;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
