/*
 * Reports whether a package with the given name is installed, using the package manager of the
 * current Unity activity's application context.
 */
package com.garnevo.lib.deviceinfo;

import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

public class ApplicationInfo {
	   public static boolean IsPackageInstall(String PackageName)
	    {
	    	boolean result = false;
	    	
	        PackageManager packageManager = UnityPlayer.currentActivity.getApplicationContext().getPackageManager();
	        
	        try{
		        // An unknown name makes getPackageInfo throw, which is caught below, so the result
		        // stays false.
		        if(packageManager.getPackageInfo(PackageName, PackageManager.GET_ACTIVITIES) !=null)
		    	{
		        	result = true;
		    	}
	        }
	        catch(Exception e){
	        	e.printStackTrace();
	        }
	    	
	    	return result;
	    }
}
