/*
 * Exposes the image loader library's circle displayer under this package, with no change in
 * behaviour.
 */
package cn.quavobex.utils;

/**
 * Shows a loaded image cropped to a circle: Universal Image Loader's own displayer of that name.
 */
public class CircleBitmapDisplayer extends com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer {

	public CircleBitmapDisplayer() {
		super();
	}
}
