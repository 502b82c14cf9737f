/*
 * Stand-in for the Umeng social SDK: the request type passed to UMServiceFactory.
 */
package com.umeng.socialize.bean;

public enum RequestType {
	SOCIAL
}
