/*
 * Reports each lifecycle step (create, start, resume, pause, stop, destroy) of its subclasses to
 * the DictBoxApp singleton. It applies the saved theme mode in onCreate and rebuilds the banner ad
 * inside the ad_container view on every resume. In onResume, updateAdBanner runs first and
 * hidePremiumBanner second, so the container ends up hidden whenever canShowFullAds is true. The
 * resumed and nightMode fields are read by other code; nightMode changes only when updateNightMode
 * is called.
 */
package com.dalvifen.dictbox;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.dalvifen.dictbox.newiap.UpgradedToPremiumActivity;

abstract public class BaseActivity extends AppCompatActivity {
    /**
     * True from onResume until onPause; it is set before the app is told of the resume.
     */
    public boolean resumed = false;
    protected boolean nightMode = false;
    protected ViewGroup adContainer;
    protected boolean adHidden;

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        DictBoxApp.getInstance().onMainActivityResumed(this);

        updateAdBanner();
        hidePremiumBanner();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mode 1 forces light and 2 forces dark, while 0 follows the system. Any other value
        // leaves the current default untouched. setDefaultNightMode is static on
        // AppCompatDelegate, so the choice applies app-wide.
        switch (AppSettings.getThemeMode(getApplicationContext())) {
            case 1:
                getDelegate().setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case 2:
                getDelegate().setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case 0:
                getDelegate().setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }

        DictBoxApp.getInstance().onMainActivityAttached(this);
        DictBoxApp.logSelectContent("activity", this.getClass().getSimpleName(), "oncreate");

    }

    public ViewGroup findAdContainer() {
        return (ViewGroup) findViewById(R.id.ad_container);
    }

    /**
     * Fills the ad container with the banner view when ads are allowed, otherwise hides it.
     */
    void updateAdBanner() {
        Log.d("text", "checkToShowHideAdbanner:" + DictBoxApp.getInstance().adBannerStatus);
        ViewGroup container = findAdContainer();
        adContainer = container;
        if (container != null) {
            container.removeAllViews();
            // The banner is added only when full ads are not allowed, the subclass has not set
            // adHidden, and banner ads are enabled. Otherwise the container is set to GONE.
            if (!DictBoxApp.canShowFullAds() && !adHidden && DictBoxApp.getInstance().bannerAdsEnabled) {
                adContainer.setBackgroundColor(Color.BLACK);
                View adView = DictBoxApp.getInstance().getBannerAdView(this);
                // With no view available, the container is left empty and black, and its earlier
                // visibility is kept.
                if (adView == null) {
                    return;
                }
                // The banner view can still be attached to another activity's container. A view
                // that has a parent cannot be added again, because addView throws
                // IllegalStateException.
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The 1px top and bottom margins leave thin strips of the black background showing
                // above and below the ad.
                params.setMargins(0, 1, 0, 1);
                adView.setLayoutParams(params);
                adContainer.addView(adView);
                adContainer.setVisibility(View.VISIBLE);
                Log.d("text", "checkToShowHideAdbanner_now");
            } else {
                adContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        DictBoxApp.getInstance().onMainActivityDetached(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        DictBoxApp.getInstance().onMainActivityPaused(this);
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        DictBoxApp.getInstance().onMainActivityStarted(this);
    }

    @Override
    protected void onStop() {
        DictBoxApp.getInstance().onMainActivityStopped(this);
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public float convertPxToDp(int px) {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        // The result is px divided by screen density; for example, 300 px at density 2.0 gives 150
        // dp.
        float dp = px / density;
        return dp;
    }

    public void hidePremiumBanner() {
        if (DictBoxApp.getInstance().canShowFullAds()) {
            try {
                LinearLayout adLayout = findViewById(R.id.ad_container);
                if (adLayout != null) {
                    adLayout.setVisibility(View.GONE);
                }
                // This flag is set only when finding the layout and hiding it raised no exception.
                // Any such exception is swallowed.
                DictBoxApp.getInstance().adsFlagK = true;
            } catch (Exception ex) {

            }
        }
    }

    public void updateNightMode() {
        // check current mode
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // If the masked uiMode is undefined, neither case matches and nightMode keeps its old
        // value.
        switch (nightModeFlags) {

            case Configuration.UI_MODE_NIGHT_YES:
                nightMode = true;
                break;

            case Configuration.UI_MODE_NIGHT_NO:
                nightMode = false;
                break;
        }
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public void openPremiumPage() {
        Intent premiumPage = new Intent(BaseActivity.this,
                UpgradedToPremiumActivity.class);
        this.startActivity(premiumPage);
        // The transition override must come right after startActivity for it to apply to that
        // launch.
        overridePendingTransition(R.anim.fui_slide_in_right,
                R.anim.fui_slide_out_left);
    }
}
