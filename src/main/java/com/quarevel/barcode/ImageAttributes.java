/*
 * A plain holder of an image's width and height, written by the callee.
 */
package com.quarevel.barcode;

// The size of the image that getLastImage returns, filled by it.
public class ImageAttributes {
	public int width;
	public int height;
}
