/*
 * Plain holder for a region, with its index letters and a display kind.
 */
package com.mellatra.model;

/**
 * 地区；kind 1 组内最后一项，4 分组标题
 */
public class ERegion {
	public int RegionID;
	public String Name;
	public String Alif;
	public String ShortAlif;
	public int kind;

	public ERegion() {
	}
}
