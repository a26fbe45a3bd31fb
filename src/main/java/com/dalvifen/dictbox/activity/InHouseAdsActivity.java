/*
 * Shows a full-screen promotional popup with a bitmap cached in DictBoxApp. Tapping the image
 * opens targetUrl when one is given, or else the store page for bundleId, logs an event for
 * whichever action was taken and then finishes. The close button leaves through onBackPressed. The
 * ad's fields come from the intent extras and default to empty strings.
 */
package com.dalvifen.dictbox.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;

import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.R;

public class InHouseAdsActivity extends BaseActivity {

	String title = "";
	String description = "";
	String iconUrl = "";
	String bundleId = "";
	String imageUrl = "";
	String fileUrl = "";
	String targetUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar is hidden and the window made full-screen before setContentView.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_inhouse_ads);

		try {
			if (getIntent().getExtras() != null) {
				// getString with a default gives "" when a key is absent, so these fields hold
				// strings unless the whole read throws.
				title = getIntent().getExtras().getString("title", "");
				description = getIntent().getExtras().getString("description", "");
				iconUrl = getIntent().getExtras().getString("icon-url", "");
				bundleId = getIntent().getExtras().getString("bundleid", "");
				imageUrl = getIntent().getExtras().getString("imgurl", "");
				fileUrl = getIntent().getExtras().getString("fileurl", "");
				targetUrl = getIntent().getExtras().getString("targeturl", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		ImageView imageView = (ImageView) findViewById(R.id.imageView);

		// The picture comes only from the app-wide cached bitmap; when there is none, the view
		// shows only what the layout provides.
		if (DictBoxApp.getInstance().cachedBitmap != null) {
			imageView.setImageBitmap(DictBoxApp.getInstance().cachedBitmap);
		}

		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (targetUrl != null && targetUrl.length() > 0) {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(targetUrl));
						startActivity(i);

						// The event is logged only if startActivity does not throw; any exception,
						// such as having no app for the link, is silently dropped.
						DictBoxApp.logEvent("popup_tap_targeturl", 1.0);
					} catch (Exception e) {

					}
				} else {
					// target app
					try {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri
								.parse("market://details?id=" + bundleId));
						startActivity(i);

						DictBoxApp.logEvent("popup_tap_app", 1.0);
					} catch (Exception ex) {

					}
				}
				// The popup closes after a tap in either branch, even when the link could not be
				// opened.
				finish();
			}
		});

		ImageButton closeButton = (ImageButton) findViewById(R.id.button_close);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
