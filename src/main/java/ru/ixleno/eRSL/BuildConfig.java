package ru.ixleno.eRSL;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
