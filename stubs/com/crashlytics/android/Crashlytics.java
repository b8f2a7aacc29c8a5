/*
 * Stand-in for the Crashlytics kit of the Fabric SDK (a crash-reporting service, not rebuilt
 * here): a plain kit that the manifest names.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Empty here, whereas the real Crashlytics kit records crashes and reports them to its service.
 */
public class Crashlytics extends Kit<Void> {
}
