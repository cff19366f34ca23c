/*
 * Wraps the HSMDecoderAPI native library for Android in a Java class. A static initializer loads
 * the library when the class is initialized. Nearly every public method logs its own name at debug
 * level, forwards its arguments to a matching private native method and returns that method's
 * result unchanged. Holder objects such as SymbologyConfig, ImagerProperties,
 * CenteringWindowLimits, ImageAttributes and DecodeResult are passed straight through to native
 * code. Two fields hold state that outlives a single call: cancelDecode clears both, and the two
 * wait methods re-arm the int field before calling into native code.
 */
package com.quarevel.barcode;

import android.graphics.Bitmap;
import android.util.Log;

public class Decoder {
	/**
	 * Log tag shared by every debug message in this class; the wrappers log under it before each
	 * native call.
	 */
	private static final String TAG = "Decoder.java";
	
	static {
		// Runs once, when the class is first initialized, so the library is loaded before any
		// instance's native method can be called.
		try {
			System.loadLibrary("HSMDecoderAPI");
			Log.d(TAG, "HSMDecoderAPI.so loaded");
		}
		catch (Exception e) {
			// A failure here is only printed; the class still finishes initializing.
			e.printStackTrace();
		}
	}
	
	/**
	 * Each native declaration is bound by name to a function in the loaded library, so renaming
	 * one or changing its parameter types breaks that binding.
	 */
	private native int     Connect();
	private native int     Disconnect();
	private native String  GetErrorMessage(int errorCode);
	private native int     GetMaxMessageLength();
	private native int     GetEngineID();
	private native int     GetPSOCMajorRev();
	private native int     GetPSOCMinorRev();
	private native String  GetEngineSerialNumber();
	private native int     GetEngineType();
	private native String  GetAPIRevision();
	private native String  GetDecoderRevision();
	private native String  GetSecondaryDecoderRevision();
	private native String  GetControlLogicRevision();
	private native String  GetDecThreadsRevision();
	private native String  GetScanDriverRevision();
	private native void    GetImagerProperties(ImagerProperties imgProp);
	private native byte[]  GetLastImage(ImageAttributes imgAtt);
	private native int     GetIQImage(IQImagingProperties IQParams, Bitmap bitmap);
	private native int     GetCenteringWindowLimits(CenteringWindowLimits limits);
	private native int     SetCenteringWindow(boolean useDefaults, CenteringWindow window);
	private native int     EnableCenteringWindow(boolean enable);
	private native int     EnableSymbology(int symbologyID);
	private native int     DisableSymbology(int symbologyID);
	private native int     SetSymbologyDefaults(int symbologyID);
	private native int     GetSymbologyConfig(SymbologyConfig symConfig, boolean DefaultValues);
	private native int     SetSymbologyConfig(SymbologyConfig symConfig);	
	private native int     GetSymbologyMinRange(int symbologyID);
	private native int     GetSymbologyMaxRange(int symbologyID);
	private native int     SetLightsMode(int Mode);
	private native int     SetScanMode(int Mode);
	private native int     SetExposureMode(int Mode);
	private native int     SetDecodeSearchLimit(int limit);
	private native int     SetDecodeAttemptLimit(int limit);
	private native int     SetOCRTemplates(int templates);
	private native int     SetOCRUserTemplate(int mode, byte[] template);
	private native int     SetOCRMode(int mode);
	private native int     WaitForDecode(int timeOut);
	private native byte[]  GetBarcodeByteData();
	private native byte    GetBarcodeCodeID();
	private native byte    GetBarcodeAimID();
	private native byte    GetBarcodeAimModifier();
	private native int     GetBarcodeLength();
	/**
	 * This native method is public, so callers can reach it directly as well as through
	 * getDecodeData.
	 */
	public native String   GetBarcodeData();
	private native int     GetLastDecodeTime();
	private native int     WaitForDecodeTwo(int timeOut, DecodeResult result);
	private native int     GetSingleFrame(Bitmap bitmap);
	private native int     GetPreviewFrame(Bitmap bitmap);
	private native int     StartScanning();
	private native int     StopScanning();
	private native int     GetImageWidth();
	private native int     GetImageHeight();
	private native int     SetExposureSettings(int[] expSettings);
	private native int     SetProperty(int property, int value);
	private native int     GetProperty(int property);
	private native String  GetStringProperty(int property);
	
	/**
	 * Set to 4 before each wait call and to 0 by cancelDecode. No Java code in this class reads
	 * it, and it is the only field the wait methods reset.
	 */
	private int mMayContinueDoDecode = 4;
	
	/**
	 * Public flag that starts true and is set to false by cancelDecode. No method in this class
	 * sets it back to true.
	 */
	public boolean mayContinue = true;

	
	/**
	 * Clears both cancel fields without calling native code, so any effect on a decode already in
	 * progress depends on something reading these fields.
	 */
	public void cancelDecode() {
		Log.d(TAG, "cancelDecode");
		mMayContinueDoDecode = 0;
		mayContinue = false;
	}

	
    public int connectToDecoder() {
   	 	Log.d(TAG, "connectToDecoder");
    	return Connect();  
    }
    
    public int disconnectFromDecoder() {
    	Log.d(TAG, "disconnectFromDecoder");
    	return Disconnect();
    }
    
    /**
     * Takes an int code and returns the native library's text for that code.
     */
    public String getErrorMessage(int error) {
    	Log.d(TAG, "getErrorMEssage");
    	return(GetErrorMessage(error));
    }
    
    public int getMaxMessageLength() {
    	Log.d(TAG, "getMaxMessageLength");
    	return(GetMaxMessageLength());
    }
    
    public int getPSOCMajorRev() {
    	Log.d(TAG, "getPSOCMajorRev");
    	return(GetPSOCMajorRev());
    }
    
    public int getPSOCMinorRev() {
    	Log.d(TAG, "getPSOCMinorRev");
    	return(GetPSOCMinorRev());
    }
   
    public String getEngineSerialNumber() {
    	Log.d(TAG, "getEngineSerialNumber");
    	return(GetEngineSerialNumber());
    }
    
    public int getEngineID() {
    	Log.d(TAG, "getEngineID");
    	return(GetEngineID());
    }
    
    public int getEngineType() {
    	Log.d(TAG, "getEngineType");
    	return(GetEngineType());
    }
    
    public String getAPIRevision() {
    	Log.d(TAG, "getAPIRevision");
    	return(GetAPIRevision());
    }
    
    public String getDecoderRevision() {
    	Log.d(TAG, "getDecoderRevision");
    	return(GetDecoderRevision());
    }
    
    public String getSecondaryDecoderRevision() {
    	Log.d(TAG, "getSecondaryDecoderRevision");
    	return(GetSecondaryDecoderRevision());
    }
    
    public String getControlLogicRevision() {
    	Log.d(TAG, "getControlLogicRevision");
    	return(GetControlLogicRevision());
    }
    
    public String getDecThreadsRevision() {
    	Log.d(TAG, "getDecThreadsRevision");
    	return(GetDecThreadsRevision());
    }
    
    public String getScanDriverRevision() {
    	Log.d(TAG, "getScanDriverRevision");
    	return(GetScanDriverRevision());
    }
    
    public int enableSymbology(int symbologyID) {
    	Log.d(TAG, "enableBarcode");
    	return(EnableSymbology(symbologyID));
    }
    
    public int disableSymbology(int symbologyID) {
    	Log.d(TAG, "disableBarcode");
    	return(DisableSymbology(symbologyID));
    }
    
    public int setSymbologyDefaults(int symbologyID)  {
    	Log.d(TAG, "setSymbologyDefaults");
    	return(SetSymbologyDefaults(symbologyID));
    }
    
    public int getSymbologyConfig(SymbologyConfig symConfig, boolean DefaultValues) {
    	Log.d(TAG, "getSymbologyConfig");
    	return(GetSymbologyConfig(symConfig, DefaultValues));
    }
    
    public int setSymbologyConfig(SymbologyConfig symConfig) {
    	Log.d(TAG, "setSymbologyConfig");
    	return(SetSymbologyConfig(symConfig));
    }
        
    public int getSymbologyMinRange(int symbologyID) {
    	Log.d(TAG, "GetSymbologyMinRange");
    	return GetSymbologyMinRange(symbologyID);
    }
    
    public int getSymbologyMaxRange(int symbologyID) {
    	Log.d(TAG, "getSymbologyMaxRange");
    	return GetSymbologyMaxRange(symbologyID);
    }
    
    public void getImagerProperties(ImagerProperties imgProp) {
    	Log.d(TAG, "getImagerProperties");
    	GetImagerProperties(imgProp);
    }
    
    public int setLightsMode(int Mode) {
    	Log.d(TAG, "setLightsMode");
    	return (SetLightsMode(Mode));
    }
        
    public int setScanMode(int Mode) {
    	Log.d(TAG, "setScanMode");
    	return (SetScanMode(Mode));
    }
        
    public int setExposureMode(int Mode) {
    	Log.d(TAG, "setExposureMode");
    	return (SetExposureMode(Mode));
    }
        
    /**
     * Unlike the other setters, this wrapper discards the native status code, so callers cannot
     * see whether the limit was accepted.
     */
    public void setDecodeSearchLimit(int limit) {
    	Log.d(TAG, "setDecodeSearchLimit");
    	SetDecodeSearchLimit(limit);
    }
    
    public int setDecodeAttemptLimit(int limit) {
    	Log.d(TAG, "setDecodeAttemptLimit");
    	return (SetDecodeAttemptLimit(limit));
    }
    
    public int getCenteringWindowLimits(CenteringWindowLimits limits) {
    	Log.d(TAG, "GetCenteringWindowLimits");
        return GetCenteringWindowLimits(limits);
    }
    
    /**
     * Always passes useDefaults as false, so the caller's window is sent rather than the library's
     * defaults. Callers can use getCenteringWindowLimits to learn the allowed bounds first.
     */
    public int setDecodeCenteringWindow(CenteringWindow window) {
    	Log.d(TAG, "setDecodeCenteringWindow");
    	return (SetCenteringWindow(false, window));
    }
    
    public int enableDecodeCenteringWindow(boolean enable) {      // Send false to disable centering window
    	Log.d(TAG, "EnableDecodeCenteringWindow");
    	return (EnableCenteringWindow(enable));
    }
    
    public byte[] getLastImage(ImageAttributes imgAtt) {
    	Log.d(TAG, "getLastImage");
    	return GetLastImage(imgAtt);
    }
    
    public byte[] getBarcodeByteData() {
    	Log.d(TAG, "getBarcodeByteData");
        return GetBarcodeByteData();
    }
    
    /**
     * Logs each decode field and then the payload. It always returns true and changes no state.
     */
    public boolean MultiReadCallback(byte codeID, byte aimID, byte AimMod, int length, byte[] data) {
    	Log.d(TAG, "MultiReadCallback enter");
    	Log.d(TAG,"codeID = " + codeID);
    	Log.d(TAG,"aimID = " + aimID);
    	Log.d(TAG,"AimMod = " + AimMod);
    	Log.d(TAG,"length = " + length);
    	// Builds the string with the platform default charset, so non-ASCII bytes may not print as
    	// encoded. A null data array throws NullPointerException here.
    	String value = new String(data);
    	Log.d(TAG, value);
    	return true;
    }
    
    /**
     * The bitmap is handed to native code as is; this wrapper does not check its size or format.
     */
    public int getIQImage(IQImagingProperties IQParams, Bitmap bitmap) {
    	Log.d(TAG, "getIQImage");
        return GetIQImage(IQParams, bitmap);
    }
    
    public int setOCRTemplates(int templates) {
    	Log.d(TAG, "setOCRTemplates");
        return (SetOCRTemplates(templates));
    }
    
    public int setOCRUserTemplate(int mode, byte[] template) {
    	Log.d(TAG, "setOCRUserTemplate");
        return (SetOCRUserTemplate(mode, template));
    }
    
    public int setOCRMode(int mode) {
    	Log.d(TAG, "setOCRMode");
        return (SetOCRMode(mode));
    }
    
    /**
     * Re-arms the counter to 4 before the native wait so that a previous cancelDecode, which left
     * it at 0, does not carry over into this call. The result is returned unchanged.
     */
    public int waitForDecode(int timeOut) {
    	Log.d(TAG, "waitForDecode");
    	mMayContinueDoDecode = 4;
    	return (WaitForDecode(timeOut));
    }
    
    public byte getCodeID() {
    	Log.d(TAG, "getCodeID");
    	return GetBarcodeCodeID();
    }
    
    public byte getAimID() {
    	Log.d(TAG, "getAimID");
    	return GetBarcodeAimID();
    }
    
    public byte getAimModifier() {
    	Log.d(TAG, "getAimModifier");
    	return GetBarcodeAimModifier();
    }
    
    public int getLength() {
    	Log.d(TAG, "getLength");
    	return GetBarcodeLength();
    }
    
    /**
     * Returns the decoded data as a String from the same native call as the public GetBarcodeData.
     * Use getBarcodeByteData when the raw bytes are needed.
     */
    public String getDecodeData() {
    	Log.d(TAG, "getDecodeData");
    	return GetBarcodeData();
    }
        
    public int getLastDecodeTime() {
    	Log.d(TAG, "getLastDecodeTime");
    	return GetLastDecodeTime();
    }
    
    /**
     * Same re-arming as waitForDecode, but the native call also receives a DecodeResult. The entry
     * and exit logs show how long the native call held the thread.
     */
    public int waitForDecodeTwo(int timeOut, DecodeResult result){
    	int RetVal;
    	Log.d(TAG, "waitForDecode2 enter");
    	mMayContinueDoDecode = 4;
    	RetVal = WaitForDecodeTwo(timeOut, result);
    	Log.d(TAG, "waitForDecode2 exit");
    	return RetVal;
    }
    
    /**
     * Takes no input and reads no state, so every call logs and returns the same constant.
     */
    private int KeepGoing() {
        Log.d(TAG, "KeepGoing");
        return 1; // 1 = keep going
    }
    
    /**
     * Both frame wrappers pass the caller's Bitmap to native code and return its int status; the
     * bitmap's dimensions can be matched against getImageWidth and getImageHeight.
     */
    public int getSingleFrame(Bitmap bitmap){
    	Log.d(TAG, "getSingleFrame");
    	return GetSingleFrame(bitmap);
    }
    
    public int getPreviewFrame(Bitmap bitmap){
    	Log.d(TAG, "getPreviewFrame");
    	return GetPreviewFrame(bitmap);
    }
    
    /**
     * startScanning and stopScanning each forward one native call with no arguments and keep no
     * Java-side record of whether scanning is active.
     */
    public int startScanning(){
    	Log.d(TAG, "startScanning");
    	return StartScanning();
    }
    
    public int stopScanning(){
    	Log.d(TAG, "stopScanning");
    	return StopScanning();
    }
    
    public int getImageWidth(){
    	Log.d(TAG, "getImageWidth");
    	return GetImageWidth();
    }
    
    public int getImageHeight(){
    	Log.d(TAG, "getImageHeight");
    	return GetImageHeight();
    }
    
    /**
     * Unlike most wrappers, this one and the two property wrappers below write no log line. The
     * settings array is passed as is, with no length check.
     */
    public int setExposueSettings(int[] expSettings){
    	return SetExposureSettings(expSettings);
    }
    
    /**
     * Property identifiers and values are plain ints passed through unchecked; any validation is
     * left to the native side.
     */
    public int setProperty(int property, int value){
    	return SetProperty(property, value);
    }
    
    /**
     * Returns the native int value for the given property identifier.
     */
    public int getProperty(int property){
    	return GetProperty(property);
    }
}
