/*
 * Decodes the resource with inScaled off, so the bitmap keeps the file's pixel size on every
 * screen density. RGB_565 uses half the memory of ARGB_8888 but has no alpha, so transparent areas
 * come out opaque.
 */
package com.selvoro.talking;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.widget.ImageView;

/**
 * Shows a background image without density scaling, at 2 bytes per pixel.
 */
public class Background {

	public static void setResource(ImageView imageView, int resource) {
		Options options = new Options();
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		imageView.setImageBitmap(BitmapFactory.decodeResource(imageView.getResources(), resource, options));
	}
}
