package ru.beldelix;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

public class PermissionsUtils {

	public static boolean isAllPermissionsGranted(String[] permissions, int[] grantResults) {
		// Arrays of different lengths give false. Empty arrays of equal length give true, because
		// 0 == 0.
		if (permissions.length == grantResults.length) {
			int i, counter = 0, len = permissions.length;
			for (i = 0; i < len; i++)
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
					counter++;
			if (counter == len)
				return true;
		}
		return false;
	}

	/**
	 * @param permission 
	 * @param permissions user request
	 * @param grantResults user result
	 * @return true if permissions[] contains permission and grantResults[] contains PERMISSION_GRANTED for the permission
	 */
	public static boolean isPermissionGranted(String permission, String permissions[], int[] grantResults) {
	    // Any one granted entry matching the permission is enough, so duplicate entries with a
	    // denied result are ignored.
	    if (permissions.length == grantResults.length)
	        for (int i = 0, len = permissions.length; i < len; i++)
	            if (grantResults[i] == PackageManager.PERMISSION_GRANTED && permissions[i].equals(permission))
	                return true;
	    return false;
	}
	
	/**
	 * @param context
	 * @param permission
	 * @return true if Android version is less than 23 or the permission is granted, false in other cases
	 */
	public static boolean checkPermission(Context context, String permission) {
		// Runtime permissions exist only from API 23. Below that, permissions are granted at
		// install, so this returns true.
		if (Build.VERSION.SDK_INT > 22)   // check version
			return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
		return true;
	}
	
}
