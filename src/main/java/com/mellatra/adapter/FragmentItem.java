/*
 * Plain record describing one page section: type, layouts, sizes, payload and state flags.
 */
package com.mellatra.adapter;

public class FragmentItem {
	public String key, title, entry, layout, item_layout;
	public int type, height, columns, iconsize;
	public Object data;
	public boolean enabled = true, inited = false;
	public Border margin, padding;
}
