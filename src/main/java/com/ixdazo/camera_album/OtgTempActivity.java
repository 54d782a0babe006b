/*
 * Activity that finishes itself as soon as it is created and shows no content.
 */
package com.ixdazo.camera_album;

import android.app.Activity;
import android.os.Bundle;

/**
 * 中转 Activity：创建后立即结束。
 */
public class OtgTempActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
