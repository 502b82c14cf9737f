/*
 * Stand-in for the iFlytek speech SDK's result codes.
 */
package com.iflytek.cloud;

public class ErrorCode {
	public static final int SUCCESS = 0;
}
