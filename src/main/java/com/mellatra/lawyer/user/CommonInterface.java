/*
 * Lets a screen be asked to reload and asked, through CanBack, whether it can go back.
 */
package com.mellatra.lawyer.user;

public interface CommonInterface {

	public void Reload();
	public boolean CanBack();
}
