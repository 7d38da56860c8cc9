/*
 * Converts Java strings to UTF-8 byte arrays and passes them to native C++ callbacks for four
 * events: download end, resource path update, login and payment. Only the download-end notice is
 * posted to the Cocos2d-x GL thread with runOnGLThread. The other three call native code directly
 * on the caller's thread. If encoding fails, the error is logged and the native call is skipped. A
 * null string throws NullPointerException from getBytes, which the catch does not cover.
 */
package com.dx.xtol.event;

import com.dx.util.Logger;

import java.io.UnsupportedEncodingException;

import org.cocos2dx.lib.Cocos2dxHelper;

public class MainEventHandler {
	public static void NotifyDownloadEnd(String mFilePath){
		byte[] bytesUTF8;
		try {
			bytesUTF8 = mFilePath.getBytes("UTF8");
			// The bytes are encoded on the calling thread and captured by the Runnable, so
			// nativeDownloadEndEvent later receives the same array on the GL thread.
			Cocos2dxHelper.getHelperListener().runOnGLThread(new Runnable(){
		        @Override
		        public void run() {
		            nativeDownloadEndEvent(bytesUTF8);
		        }
		    });
		} catch (UnsupportedEncodingException e) {
			Logger.error("XtolDev", "NotifyDownloadEnd Error : ", e);
		}
	}
	public static void NotifyUpdateFilePath(String mFilePath){
		byte[] bytesUTF8;
		try {
			bytesUTF8 = mFilePath.getBytes("UTF8");
			// XTOL.checkFilesPath reaches this with the app's internal files directory once
			// fileLookup.plist is found there.
			nativeUpdateResPath(bytesUTF8);
		} catch (UnsupportedEncodingException e) {
			Logger.error("XtolDev", "NotifyDownloadEnd Error : ", e);
		}
	}
	public static void NotifyLoginSuccess(String account, String oid, String sid) {
		try {
			byte[] accountBytesUTF8 = account.getBytes("UTF8");
			byte[] oidBytesUTF8 = oid.getBytes("UTF8");
			byte[] sidBytesUTF8 = sid.getBytes("UTF8");
			// All three strings are encoded before nativeLogin runs, so a failure on any one means
			// the login call is never made.
			nativeLogin(accountBytesUTF8, oidBytesUTF8, sidBytesUTF8);
		} catch (UnsupportedEncodingException e) {
			Logger.error("XtolDev", "NotifyLoginSuccess Error : ", e);
		}
	}
	public static void NotifyPaySuccess(String userId, int amount) {
		try {
			byte[] userIdBytesUTF8 = userId.getBytes("UTF8");
			nativePaySuccess(userIdBytesUTF8, amount);
		} catch (UnsupportedEncodingException e) {
			Logger.error("XtolDev", "NotifyPaySuccess Error : ", e);
		}
	}
	
	//Android Callback C++
	private static native void nativeDownloadEndEvent(byte[] filePathBytes);
	private static native void nativeUpdateResPath(byte[] filePathBytes);
	private static native void nativeLogin(byte[] accountBytes, byte[] oidBytes, byte[] sidBytes);
	private static native void nativePaySuccess(byte[] userIdBytes, int amount);
	
}
