/*
 * Stand-in for Google Play services (not rebuilt here): Play services need an update.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
