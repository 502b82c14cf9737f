/*
 * Holds a URL together with a width and a height as plain public fields.
 */
package com.mellatra.adapter;

class WebViewItem {
	public String url;
	public int width;
	public int height;

}
