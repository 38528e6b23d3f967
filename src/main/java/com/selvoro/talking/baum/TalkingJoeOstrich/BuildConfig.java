package com.selvoro.talking.baum.TalkingJoeOstrich;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
