/*
 * A plain holder of a region's upper-left corner, width and height.
 */
package com.quarevel.barcode;

// The region of the last image that getIQImage copies.
public class IQImagingProperties {
	public int x;
	public int y;
	public int width;
	public int height;
}
