/*
 * Contract with a boolean CanBack check and a void Reload action.
 */
package com.mellatra.lawyer;

public interface CommonInterface {
	boolean CanBack();

	void Reload();
}
