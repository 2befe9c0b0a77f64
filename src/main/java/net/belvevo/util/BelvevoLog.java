/*
 * Wraps android.util.Log so each call logs under a tag made of a fixed prefix plus the caller's
 * class name, and is dropped while a shared static switch is off. The switch starts off, so
 * nothing is logged until show() is called. hide() silences every instance at once. A suppressed
 * call returns 0 instead of the value that Log returns.
 */
package net.belvevo.util;

import android.util.Log;

public final class BelvevoLog {
    private static final String prefix = "BelvevoAdNetworkSDK:";
    /**
     * Static, so show() and hide() affect all loggers together; the initial true keeps logging
     * silent by default.
     */
    private static boolean disable = true;

    private final String tag;

    public BelvevoLog(Class<?> clazz) {
        // For example, the AdBanner logger gets the tag
        // BelvevoAdNetworkSDK:net.belvevo.view.AdBanner.
        tag = prefix + clazz.getName();
    }

    public static void show() {
        disable = false;
    }

    public static void hide() {
        disable = true;
    }

    public int v(String msg) {
        return (disable) ? 0 : Log.v(tag, msg);
    }

    public int v(String msg, Throwable tr) {
        return (disable) ? 0 : Log.v(tag, msg, tr);
    }

    public int d(String msg) {
        return (disable) ? 0 : Log.d(tag, msg);
    }

    public int d(String msg, Throwable tr) {
        return (disable) ? 0 : Log.d(tag, msg, tr);
    }

    public int d(Throwable tr) {
        // The trace is turned into the message text because Log.d has no overload that takes only
        // a tag and a Throwable.
        return (disable) ? 0 : Log.d(tag, Log.getStackTraceString(tr));
    }

    public int i(String msg) {
        return (disable) ? 0 : Log.i(tag, msg);
    }

    public int i(String msg, Throwable tr) {
        return (disable) ? 0 : Log.i(tag, msg, tr);
    }

    public int w(String msg) {
        return (disable) ? 0 : Log.w(tag, msg);
    }

    public int w(String msg, Throwable tr) {
        return (disable) ? 0 : Log.w(tag, msg, tr);
    }

    public int w(Throwable tr) {
        return (disable) ? 0 : Log.w(tag, tr);
    }

    public int e(String msg) {
        return (disable) ? 0 : Log.e(tag, msg);
    }

    public int e(String msg, Throwable tr) {
        return (disable) ? 0 : Log.e(tag, msg, tr);
    }
}
