/*
 * Stand-in for the iFlytek speech SDK's settings: the log levels.
 */
package com.iflytek.cloud;

public class Setting {
	public enum LOG_LEVEL {
		none, normal, all
	}
}
