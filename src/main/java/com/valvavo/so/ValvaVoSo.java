/*
 * Loads the native library when the class loads and keeps one lazily created shared instance. Its
 * only public method hands native code a fresh MD5 digest and an integer tag, and returns the
 * native string.
 */
package com.valvavo.so;

import android.content.Context;

import java.security.MessageDigest;

public class ValvaVoSo {
	
	static { 
		System.loadLibrary("valvavo");
	}
	
	private static ValvaVoSo instance = null;
	
	/**
	 * Not synchronized, so concurrent first calls could each construct an instance.
	 */
	public static ValvaVoSo getInstance(){
		if(instance == null){
			instance = new ValvaVoSo();
		}
		return instance;
	}
	
	public String obtainNeedValue(Context context,int tag){
		String value = null;
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (Exception e) {}
		// Returns null without calling native code if MD5 cannot be obtained.
		if(digest != null){
			value = nObtainNeedValue(context, digest, tag);
		}
		return value;
	}
	
	private native String nObtainNeedValue(Context context,MessageDigest digest,int tag);
}
