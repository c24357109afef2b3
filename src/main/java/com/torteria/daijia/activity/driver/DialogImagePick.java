/*
 * Small activity that offers two sources for an image and returns the choice to its caller. Each
 * button calls pick, which puts the mode in the result intent, sets RESULT_OK and closes. Leaving
 * without pressing a button gives the caller the activity's default canceled result and no extra.
 */
package com.torteria.daijia.activity.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torteria.daijia.R;
import com.umeng.analytics.MobclickAgent;

/**
 * Dialog that asks where a paper's image comes from and hands the choice back as
 * MODE_IMAGE_SELECT: 1 the gallery, 2 the camera (DriverCameraPreview's AUTH_MODE).
 */
public class DialogImagePick extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_imagepick);
		findViewById(R.id.popup_pick).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pick(1);
			}
		});
		findViewById(R.id.popup_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pick(2);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private final void pick(int mode) {
		Intent intent = new Intent();
		// Callers read the choice under this key.
		intent.putExtra("MODE_IMAGE_SELECT", mode);
		setResult(RESULT_OK, intent);
		finish();
	}
}
