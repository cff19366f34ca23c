/*
 * A plain holder of one read's text, its bytes, its symbology and AIM identifier bytes, and its
 * length.
 */
package com.quarevel.barcode;

// One read, filled by the native library in waitForDecodeTwo.
public class DecodeResult {
	public String barcodeData;
	public byte[] byteBarcodeData;
	public byte codeID;
	public byte aimID;
	public byte aimModifier;
	public int length;
}
