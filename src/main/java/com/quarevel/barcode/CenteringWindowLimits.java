/*
 * A plain holder of the lowest upper-left and highest lower-right corner coordinates.
 */
package com.quarevel.barcode;

// The bounds a centering window must lie in, filled by getCenteringWindowLimits.
public class CenteringWindowLimits {
	public int upperLeftXMin;
	public int upperLeftYMin;
	public int lowerRightXMax;
	public int lowerRightYMax;
}
