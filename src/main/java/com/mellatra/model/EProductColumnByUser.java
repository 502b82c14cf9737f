/*
 * Plain holder for a product column as seen by a user, with boxed-Long accessors over the
 * primitive columnId.
 */
package com.mellatra.model;

/**
 * 用户端的产品栏目
 */
public class EProductColumnByUser {
	public long columnId;
	/**
	 * 0 为顶级栏目
	 */
	public long parentID;
	public String name;
	public String SearchLawColumnIds;

	public EProductColumnByUser() {
	}

	public Long getColumnId() {
		return columnId;
	}

	/**
	 * Unboxing means a null argument throws NullPointerException.
	 */
	public void setColumnId(Long columnId) {
		this.columnId = columnId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
