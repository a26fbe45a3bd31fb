// Stand-in for com.google.android.gms.ads.initialization.InitializationStatus (Google Mobile
// Ads): the per-adapter state after initialisation; no ad adapters exist in this build.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
