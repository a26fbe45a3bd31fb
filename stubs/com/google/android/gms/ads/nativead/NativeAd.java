// Stand-in for com.google.android.gms.ads.nativead.NativeAd (play-services-ads 20+, whose API
// artifact no registry here serves). No ads are loaded in this build, so no instance is ever made.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
}
