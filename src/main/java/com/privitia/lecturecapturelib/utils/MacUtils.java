/*
 * Returns the ANDROID_ID secure setting as the device identifier. It is read fresh on every call
 * and is not cached here.
 */
package com.privitia.lecturecapturelib.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * Encapsulate device id related method
 * 
 */
public class MacUtils{
	
	/**
	 * Get the device Id of your device
	 * @param context
	 * @return Device id;
	 */
	public static String getDeviceId(Context context){
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 	
	}
}
