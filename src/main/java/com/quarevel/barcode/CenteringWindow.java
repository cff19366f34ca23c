/*
 * A plain holder of a window's upper-left and lower-right corner coordinates.
 */
package com.quarevel.barcode;

// The part of the image to decode in, sent by setDecodeCenteringWindow.
public class CenteringWindow {
	public int upperLeftX;
	public int upperLeftY;
	public int lowerRightX;
	public int lowerRightY;
}
