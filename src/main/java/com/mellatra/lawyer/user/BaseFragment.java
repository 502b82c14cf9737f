/*
 * Empty subclass, so this package's fragments inherit everything from the lawyer BaseFragment.
 */
package com.mellatra.lawyer.user;

public class BaseFragment extends com.mellatra.lawyer.BaseFragment {

	
}
