/*
 * Plain holder for one album image: its local path, URL, thumbnail path and owning user.
 */
package com.mellatra.model;

/**
 * 相册图片
 */
public class EAlbumItem {
	public String ImagePath;
	public String Url;
	public String ThumbnailPath;
	public int UserID;

	public EAlbumItem() {
	}
}
