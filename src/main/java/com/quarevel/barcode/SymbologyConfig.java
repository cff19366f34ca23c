/*
 * A plain holder of one symbology's ID, its on or off state and its allowed message length range.
 */
package com.quarevel.barcode;

// The settings of one symbology, read and written by getSymbologyConfig and setSymbologyConfig.
public class SymbologyConfig {
	public int symbologyID;
	public boolean enabled;
	public int minLength;
	public int maxLength;
}
