/*
 * Drives fragment switching from a RadioGroup: a checked button's child index picks the fragment
 * at the same index. That fragment is shown while all others are hidden in one transaction with a
 * direction-dependent slide. The first fragment is added when the adapter is built, matching
 * currentTab's initial 0, and prevId keeps the tab shown before the last switch.
 */
package com.mellatra.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.mellatra.lawyer.R;

import java.util.List;

/**
 * Bottom tabs: the n-th child of the RadioGroup shows the n-th fragment in the container.
 */
public class FragmentTabAdapter implements RadioGroup.OnCheckedChangeListener {
	private FragmentActivity activity;
	private List<Fragment> fragments;
	private int containerId;
	private RadioGroup rgs;
	private int currentTab;
	/** The tab shown before the current one. */
	public int prevId;

	public FragmentTabAdapter(FragmentActivity activity, List<Fragment> fragments,
			int containerId, RadioGroup rgs) {
		this.activity = activity;
		this.fragments = fragments;
		this.containerId = containerId;
		this.rgs = rgs;
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		ft.add(containerId, fragments.get(0));
		ft.commitAllowingStateLoss();
		rgs.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		for (int i = 0; i < rgs.getChildCount(); i++) {
			// The checked id is mapped back to its child position, so buttons need distinct ids.
			if (rgs.getChildAt(i).getId() == checkedId) {
				showTab(i);
				break;
			}
		}
	}

	/**
	 * Checks the index-th button, which shows its fragment.
	 */
	public void SetIndex(int index) {
		// Checking a button that is already checked fires no change event, so nothing is shown
		// again.
		rgs.check(rgs.getChildAt(index).getId());
	}

	public int getCurrentTab() {
		return currentTab;
	}

	private void showTab(int idx) {
		// Buttons beyond the fragment count, and the tab already shown, do nothing.
		if (idx == currentTab || idx >= fragments.size()) {
			return;
		}
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		// Moving right slides left; moving back slides right.
		if (idx > currentTab) {
			ft.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out);
		} else {
			ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out);
		}
		Fragment fragment = fragments.get(idx);
		if (fragment.isAdded()) {
			// Show and hide do not run lifecycle callbacks, so an already added fragment has
			// onResume called directly to refresh it.
			fragment.onResume();
		} else {
			ft.add(containerId, fragment);
		}
		for (int i = 0; i < fragments.size(); i++) {
			if (i == idx) {
				ft.show(fragments.get(i));
			} else {
				ft.hide(fragments.get(i));
			}
		}
		ft.commitAllowingStateLoss();
		// prevId moves only when the tab actually changes.
		prevId = currentTab;
		currentTab = idx;
	}
}
