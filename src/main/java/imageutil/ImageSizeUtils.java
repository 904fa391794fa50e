/*
 * Computes downscaling factors that fit an image to a target area, and caps every integer divisor
 * with a maximum bitmap dimension read from OpenGL once, when the class loads. computeInSampleSize
 * picks a divisor for FIT_INSIDE or CROP and then hands it to fitSampleSize to enforce that cap.
 * computeScale gives a float factor for the same two modes. resolveTargetSize fills unset target
 * sides from a fallback.
 */
package imageutil;

import android.opengl.GLES10;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public abstract class ImageSizeUtils {
	private static final int DEFAULT_MAX_BITMAP_DIMENSION = 2048;
	private static ImageSize sMaxTextureSize;
	static {
		int[] maxTextureSize = new int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
		// Taking the maximum keeps the cap at 2048 or more, even when the query leaves 0 in the
		// array.
		int maxBitmapDimension = Math.max(maxTextureSize[0], DEFAULT_MAX_BITMAP_DIMENSION);
		sMaxTextureSize = new ImageSize(maxBitmapDimension, maxBitmapDimension);
	}

	public static int computeInSampleSize(ImageSize srcSize, ImageSize targetSize, ViewScaleType scaleType, boolean powerOf2Scale) {
		int srcWidth = srcSize.getWidth();
		int srcHeight = srcSize.getHeight();
		int targetWidth = targetSize.getWidth();
		int targetHeight = targetSize.getHeight();

		int scale = 1;
		switch (scaleType) {
			case FIT_INSIDE:
				if (powerOf2Scale) {
					final int halfWidth = srcWidth / 2;
					final int halfHeight = srcHeight / 2;
					// FIT_INSIDE doubles while either half side still exceeds the target:
					// 4000x3000 into 500x500 goes 1, 2, 4 and stops when 2000/4=500 and 1500/4=375
					// no longer exceed it.
					while ((halfWidth / scale) > targetWidth || (halfHeight / scale) > targetHeight) {
						scale *= 2;
					}
				} else {
					// Whole-ratio mode: 4000x3000 into 500x500 gives max(8,6)=8 here, and
					// min(8,6)=6 for CROP below.
					scale = Math.max(srcWidth / targetWidth, srcHeight / targetHeight);
				}
				break;
			case CROP:
				if (powerOf2Scale) {
					final int halfWidth = srcWidth / 2;
					final int halfHeight = srcHeight / 2;
					// CROP uses && instead, so doubling stops as soon as either half side fits the
					// target.
					while ((halfWidth / scale) > targetWidth && (halfHeight / scale) > targetHeight) {
						scale *= 2;
					}
				} else {
					scale = Math.min(srcWidth / targetWidth, srcHeight / targetHeight);
				}
				break;
		}

		// Any other scale type leaves 1, and a source smaller than the target makes the divisions
		// yield 0, so the divisor is clamped to at least 1 before the cap is applied.
		if (scale < 1) scale = 1;
		scale = fitSampleSize(srcWidth, srcHeight, scale, powerOf2Scale);
		return scale;
	}

	public static float computeScale(ImageSize srcSize, ImageSize targetSize, ViewScaleType viewScaleType, boolean stretch) {
		int srcWidth = srcSize.getWidth();
		int srcHeight = srcSize.getHeight();
		int targetWidth = targetSize.getWidth();
		int targetHeight = targetSize.getHeight();

		float scale;
		float widthScale = srcWidth/((float)targetWidth);
		float heightScale = srcHeight/((float)targetHeight);
		
		// FIT_INSIDE follows the larger ratio and CROP the smaller. The other target side is then
		// recomputed to keep the source aspect ratio: for 1000x500 into 200x200, FIT_INSIDE gives
		// 200x100 and returns 0.2, while CROP gives 400x200 and returns 0.4.
		if ((viewScaleType == ViewScaleType.FIT_INSIDE && widthScale >= heightScale) || 
			(viewScaleType == ViewScaleType.CROP && widthScale < heightScale)) {
			scale = widthScale;
			targetHeight = (int) (srcHeight / scale);
		} else {
			scale = heightScale;
			targetWidth = (int) (srcWidth / scale);
		}
	
		// Without stretch only a shrink on both sides counts, so 100x100 into 200x200 returns 1;
		// with stretch the same call returns 2.0.
		if ((!stretch && (targetWidth < srcWidth && targetHeight < srcHeight)) || 
			(stretch && (targetWidth != srcWidth && targetHeight != srcHeight))) {
			return (targetWidth / (float)srcWidth);
		} else {
			return 1;
		}
	}
	
	public static int calculateMaxSampleSize(ImageSize srcSize) {
		int srcWidth = srcSize.getWidth();
		int srcHeight = srcSize.getHeight();
		int destWidth = sMaxTextureSize.getWidth();
		int destHeight = sMaxTextureSize.getHeight();
		// Divides each side by the cap, rounds up and keeps the larger result, e.g. 5000x1000
		// against 2048 gives max(3,1)=3.
		return Math.max((int)Math.ceil((float)srcWidth/destWidth), (int)Math.ceil((float)srcHeight/destHeight));
	}

	private static int fitSampleSize(int srcWidth, int srcHeight, int scale, boolean powerOf2Scale) {
		int destWidth = sMaxTextureSize.getWidth();
		int destHeight = sMaxTextureSize.getHeight();

		// Raises the divisor until both divided sides fit the cap, by doubling or by adding 1: a
		// 5000-wide source with cap 2048, starting from 1, reaches 4 when doubling or 3 when
		// incrementing.
		while (true) {
			if ((srcWidth / scale) > destWidth || (srcHeight / scale) > destHeight) {
				if (powerOf2Scale) {
					scale *= 2;
				} else {
					scale++;
				}
			} else {
				break;
			}
		}
		return scale;
	}

	public static ImageSize resolveTargetSize(ImageAware source, ImageSize fallbackSize) {
		// Width and height fall back independently, whenever the source reports zero or less.
		int width = source.getWidth();
		if (width <= 0) width = fallbackSize.getWidth();

		int height = source.getHeight();
		if (height <= 0) height = fallbackSize.getHeight();

		return new ImageSize(width, height);
	}
}
