/*
 * Declares a single callback receiving a target object, a ButtonItem and an int.
 */
package com.mellatra.core.interfaces;

import com.mellatra.core.domain.ButtonItem;

public interface OnButtonOnClickListener {
	public abstract void onClick(Object target, ButtonItem button, int i); 
}
