/*
 * Gates debug logging on one static flag, which a DebugLog built from a Context sets when the app
 * is debuggable.
 */
package com.hp.essn.iss.ilo.iec.spa;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Log;

public class DebugLog {
	/**
	 * Starts false and is only ever set to true, so LogD writes nothing until a constructor has
	 * run.
	 */
	private static boolean DebugEnable=false;
	public DebugLog (Context context){
		try{
			PackageInfo packageinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			int flag = packageinfo.applicationInfo.flags;
			if ((flag&ApplicationInfo.FLAG_DEBUGGABLE)!=0) DebugLog.DebugEnable=true;
		}
		catch(Exception e){
			Log.d("SPA","DebugLog exception "+ e.toString());
		}		
	}
	
	public static void LogD(String Tag, String Msg){
		if (DebugLog.DebugEnable){
			Log.d(Tag, Msg);
		}
	}
}
