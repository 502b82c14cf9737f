/*
 * Stand-in for the pull-to-refresh library (com.handmark.pulltorefresh): the label setters of the
 * header/footer shown while pulling and refreshing.
 */
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {
	void setLastUpdatedLabel(CharSequence label);

	void setRefreshingLabel(CharSequence label);

	void setReleaseLabel(CharSequence label);
}
