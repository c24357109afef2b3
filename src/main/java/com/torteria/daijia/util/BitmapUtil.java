/*
 * Bitmap helpers that scale an image to fit a bounding box or to exact sizes, pick a decode sample
 * factor from a width, rotate every pixel's hue, and overlay one bitmap on another's bottom-right
 * corner. Each method is static and independent of the others. The hue path runs from adjustHue to
 * adjustedHue, which calls hueChange once per pixel. Only mergeBitmap recycles an input, so the
 * bitmap passed second there must not be used after the call.
 */
package com.torteria.daijia.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;

public class BitmapUtil {

	/**
	 * Scales by width first, then by height, keeping the aspect ratio. A size equal to the limit
	 * counts as too big, and a scaled bitmap is created even when nothing shrinks. Example:
	 * 1000x3000 into 800x800 first becomes 800x2400 by the width ratio 1.25, then the height ratio
	 * 3 gives 266x800.
	 */
	public static Bitmap resizeIfBiggerThan(final Bitmap originalBitmap,
			int maxWidth, int maxHeight) {
		int orgWidth = originalBitmap.getWidth();
		int orgHeight = originalBitmap.getHeight();
		float ratio = 0.0f;
		Log.i("foxd", "bitmap width--->" + originalBitmap.getWidth());
		Log.i("foxd", "bitmap getHeight--->" + originalBitmap.getHeight());
		if (orgWidth >= maxWidth) {
			ratio = orgWidth / (float) maxWidth;
			orgWidth = maxWidth;
			orgHeight = (int) (orgHeight / ratio);
		}
		if (orgHeight >= maxHeight) {
			ratio = orgHeight / (float) maxHeight;
			orgHeight = maxHeight;
			orgWidth = (int) (orgWidth / ratio);
			if (orgWidth >= maxWidth) {
				ratio = orgWidth / (float) maxWidth;
				orgWidth = maxWidth;
				orgHeight = (int) (orgHeight / ratio);
			}
		}
		Bitmap result = Bitmap.createScaledBitmap(originalBitmap, orgWidth,
				orgHeight, true);
		Log.i("foxd", "bitmap resize width--->" + result.getWidth());
		Log.i("foxd", "bitmap resize getHeight--->" + result.getHeight());
		return result;
	}

	public static Bitmap resize(final Bitmap originalBitmap, int maxWidth,
			int maxHeight) {
		return Bitmap.createScaledBitmap(originalBitmap, maxWidth,
				maxHeight, true);
	}

	/**
	 * Truncating quotient of the two widths, never below 1, so 1000 against 300 gives 3.
	 */
	public final static int getInSampleSizeByWidth(double optionsWidth,
			int width) {
		int inSampleSize = 1;
		if (optionsWidth > width) {
			inSampleSize = (int) (optionsWidth / width);
		}
		return inSampleSize;
	}

	public static Bitmap adjustHue(Bitmap bitmap, int dh) {
		return adjustedHue(bitmap, dh);
	}

	/**
	 * Works on a mutable ARGB_8888 copy, so the input bitmap is left unchanged. getPixel and
	 * setPixel run once per pixel, so cost grows with width times height.
	 */
	private static Bitmap adjustedHue(Bitmap bitmap, int deg) {
		Bitmap bmpout = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		for (int i = 0; i < bmpout.getWidth(); i++) {
			for (int j = 0; j < bmpout.getHeight(); j++) {
				int startpixel = bmpout.getPixel(i, j);
				int resultpixel = hueChange(startpixel, deg);
				bmpout.setPixel(i, j, resultpixel);
			}
		}
		return bmpout;
	}

	private static int hueChange(int startpixel, int deg) {
		float[] hsv = new float[3];
		Color.colorToHSV(startpixel, hsv);
		// Wraps the shifted hue back into range, so 350 plus 30 is 380, which becomes 20. The
		// original alpha is carried over on the next line.
		hsv[0] += deg;
		hsv[0] %= 360f;
		return Color.HSVToColor(Color.alpha(startpixel), hsv);
	}

	// Draws the second bitmap onto the bottom-right corner of the first one.
	public final static Bitmap mergeBitmap(Bitmap firstBitmap,
			Bitmap secondBitmap) {
		int firstBitmapWidth = firstBitmap.getWidth();
		int firstBitmapHeight = firstBitmap.getHeight();
		int secondBitmapWidth = secondBitmap.getWidth();
		int secondBitmapHeight = secondBitmap.getHeight();
		// RGB_565 keeps no alpha channel, so transparent areas of either image lose their
		// transparency in the result.
		Bitmap newMergeBitmap = Bitmap.createBitmap(firstBitmapWidth,
				firstBitmapHeight, Bitmap.Config.RGB_565);
		Canvas cv = new Canvas(newMergeBitmap);
		cv.drawBitmap(firstBitmap, new Matrix(), null);
		// The offsets align the right and bottom edges. A second bitmap larger than the first gets
		// negative offsets and is drawn partly outside the canvas.
		cv.drawBitmap(secondBitmap, firstBitmapWidth - secondBitmapWidth,
				firstBitmapHeight - secondBitmapHeight, null);
		cv.save(Canvas.ALL_SAVE_FLAG);
		cv.restore();
		// The second bitmap is recycled here but the first is not, so the caller keeps ownership
		// of the first.
		secondBitmap.recycle();
		return newMergeBitmap;
	}
}
