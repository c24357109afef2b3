/*
 * Hosts one child activity at a time in a container view chosen by a subclass. The subclass
 * registers its radio buttons through initRadioBtn and, on a checked change, calls
 * setContainerView to swap children.
 */
package com.torteria.daijia.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

public abstract class AbstractMyActivityGroup extends ActivityGroup implements
		CompoundButton.OnCheckedChangeListener {
	private ViewGroup container;
	protected int index = 1;

	@Override
	protected void onPause() {
		super.onPause();
	}

	abstract protected void setTabChecked();

	protected abstract ViewGroup getContainer();

	abstract protected void initRadioBtns();

	protected void initRadioBtn(int id) {
		RadioButton rb = (RadioButton) findViewById(id);
		rb.setOnCheckedChangeListener(this);
	}

	private Intent initIntent(
			Class<?> activityClass) {
		return new Intent(this, activityClass)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	/**
	 * Removes all views and destroys every child before starting the new one, so one child lives
	 * at a time; the container is looked up once.
	 */
	protected void setContainerView(int index, String activityName,
			Class<?> activityClassTye) {
		this.index = index;
		if (container == null) {
			container = getContainer();
		}
		container.removeAllViews();
		this.getLocalActivityManager().removeAllActivities();
		container.addView(getLocalActivityManager()
				.startActivity(activityName,
						initIntent(activityClassTye))
				.getDecorView(), ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
	}

}
