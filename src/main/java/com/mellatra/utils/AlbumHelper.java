/*
 * Resizes the image at a file path through DrawingHelper; the constructor does not keep the
 * Context it receives.
 */
package com.mellatra.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;

public class AlbumHelper {

	public AlbumHelper(Context context) {
	}

	public Bitmap revitionImageSize(String path) throws IOException {
		return DrawingHelper.revitionImageSize(path);
	}
}
