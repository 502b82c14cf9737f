package com.mellatra.core.interfaces;

/**
 * 选中某一项时回调
 */
public interface OnSelectedListener {
	public abstract void OnSelected(Object sender, int position);
}
