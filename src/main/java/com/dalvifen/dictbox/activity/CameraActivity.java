/*
 * Shows the camera layout; beyond setting the content view it adds no behaviour of its own.
 */
package com.dalvifen.dictbox.activity;

import android.os.Bundle;

import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.R;

public class CameraActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);

    }
}
