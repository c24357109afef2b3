/*
 * Shows and hides a loading overlay that the activity's own layout must contain, found by the
 * loading_layout id, with an optional loading_text label. A null activity makes every method do
 * nothing.
 */
package com.torteria.daijia.util;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torteria.daijia.R;


public class ProgressBarUtil {

	/**
	 * The layout must contain loading_layout; findViewById returns null otherwise, and this call
	 * throws.
	 */
	public final static void showProgress(final Activity activity) {
		if (activity != null) {
			((RelativeLayout) activity.findViewById(R.id.loading_layout)).setVisibility(
					View.VISIBLE);
		}
	}

	public final static void showProgress(final Activity activity,
			final String msg) {
		if (activity != null) {
			RelativeLayout progressLayout = (RelativeLayout) activity
					.findViewById(R.id.loading_layout);
			TextView textView = (TextView) activity
					.findViewById(R.id.loading_text);
			textView.setText(msg);
			progressLayout.setVisibility(View.VISIBLE);
		}

	}

	public final static void hideProgress(Activity activity) {
		if (activity != null) {
			RelativeLayout progressLayout = (RelativeLayout) activity
					.findViewById(R.id.loading_layout);
			// Only a view that is currently shown is hidden. isShown is also false when an
			// ancestor is hidden, and then the visibility is left as it was.
			if (progressLayout != null && progressLayout.isShown()) {
				progressLayout.setVisibility(View.GONE);
			}
		}
	}
}
