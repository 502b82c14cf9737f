/*
 * Plain holder for a residential community, with its region and address.
 */
package com.mellatra.model;

/**
 * 社区（小区）
 */
public class ECell {
	public int CellID;
	public String CellName;
	public int RegionID;
	public String RegionName;
	public String Address;

	public ECell() {
	}
}
