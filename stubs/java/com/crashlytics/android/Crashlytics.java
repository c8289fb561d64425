/*
 * Stand-in for Crashlytics (a crash reporting service, not rebuilt here): the kit that
 * RadioApp hands to Fabric.with, doing nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
