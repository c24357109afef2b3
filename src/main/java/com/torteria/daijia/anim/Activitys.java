/*
 * Static helpers that start or close an activity and then apply a slide transition: forward moves
 * slide the new screen in from the right, while animFinish slides back the other way. Each
 * starting helper calls startActivity first, then finish where asked, and only then
 * overridePendingTransition, which Android expects to follow those calls.
 */
package com.torteria.daijia.anim;

import android.app.Activity;
import android.content.Intent;

import com.torteria.daijia.R;

public class Activitys {

	public final static void animToActivity(final Activity source, Class<?> desAtyClass) {
		Intent intent = new Intent(source, desAtyClass);
		source.startActivity(intent);
		Anims.activityIn(source);
	}

	/**
	 * Finishing the source after starting the target removes it from the back stack, so Back does
	 * not return to it.
	 */
	public final static void animToActivityFinish(final Activity source, Class<?> desAtyClass) {
		Intent intent = new Intent(source, desAtyClass);
		source.startActivity(intent);
		source.finish();
		Anims.activityIn(source);
	}

	/**
	 * The flag goes through setFlags before starting, so callers combine several launch flags with
	 * | into one value.
	 */
	public final static void animToActivityFlag(final Activity source, Class<?> desAtyClass, int flag) {
		Intent intent = new Intent(source, desAtyClass);
		intent.setFlags(flag);
		source.startActivity(intent);
		Anims.activityIn(source);
	}

	public final static void animToActivityFinishFlag(final Activity source, Class<?> desAtyClass, int flag) {
		Intent intent = new Intent(source, desAtyClass);
		intent.setFlags(flag);
		source.startActivity(intent);
		source.finish();
		Anims.activityIn(source);
	}

	public final static void animToActivity(final Activity source, Intent intent) {
		// A null intent does nothing: no activity starts and no transition is applied.
		if (intent != null) {
			source.startActivity(intent);
			Anims.activityIn(source);
		}
	}

	public final static void animToActivityFinish(final Activity source, Intent intent) {
		if (intent != null) {
			source.startActivity(intent);
			source.finish();
			Anims.activityIn(source);
		}
	}

	public final static void animFinish(final Activity source) {
		source.finish();
		Anims.activityOut(source);
	}

	public static class Anims {
		public final static void activityIn(Activity activity) {
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}

		public final static void activityOut(Activity activity) {
			activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}
}
