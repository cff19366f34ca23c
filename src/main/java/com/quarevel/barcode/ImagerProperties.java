/*
 * A plain holder of the frame width, frame height and bits per pixel.
 */
package com.quarevel.barcode;

// The imager's frame size and depth, filled by getImagerProperties.
public class ImagerProperties {
	public int width;
	public int height;
	public int bitsPerPixel;
}
