package com.mellatra.adapter;

import android.support.v4.app.Fragment;

/**
 * Holds the fragment entries of a paged menu screen.
 */
public class SlidingMenuFragmentTabAdapter {

	/**
	 * A fragment of the menu; the id names its menu entry.
	 */
	public static class EFragment {
		private Fragment fragment;

		public EFragment(int id, Fragment fragment) {
			this.fragment = fragment;
		}

		public Fragment getFragment() {
			return fragment;
		}
	}
}
