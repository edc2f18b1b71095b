package ru.beldelix;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

public class LocationHelper {

	/**
	 * @param context
	 * @return a struct with the locations, available to the current application
	 */
	public static LocationEnabledStatus getLocationStatus(Context context) {
		LocationEnabledStatus res = new LocationEnabledStatus();
		// From API 19 the LOCATION_MODE setting decides both flags and returns at once.
		// LocationManager is asked only when the setting is missing.
		if (Build.VERSION.SDK_INT >= 19) {
			// This result does not change the mode branch, but isEnabled() still needs it.
			res.securityEnabled = PermissionsUtils.checkPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
			// first case
			try {
			    int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
			    switch (mode) {
			    case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
			    	res.netEnabled = res.gpsEnabled = true;
			    	break;
			    case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
			    	res.netEnabled = true;
			    	break;
			    case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
			    	res.gpsEnabled = true;
			    	break;
			    default:
			    	res.gpsEnabled = res.netEnabled = false;
			    }
			    return res;
			} catch (Settings.SettingNotFoundException e) {
				// continue in second case
			}
			// then try with location manager
			if (res.securityEnabled) {
				LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				res.gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				res.netEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			}
		} else {
			// Below API 19 the permission is treated as granted, which matches checkPermission
			// below API 23.
			res.securityEnabled = true;
		    try {
		        String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		        if (locationProviders != null) {
		        	// This is a substring test on the allowed-providers list.
		        	res.gpsEnabled = locationProviders.contains(LocationManager.GPS_PROVIDER);
		        	res.netEnabled = locationProviders.contains(LocationManager.NETWORK_PROVIDER);
		        } else
		        	res.gpsEnabled = res.netEnabled = false;
		    } catch (Throwable ignored) {
		    	res.gpsEnabled = res.netEnabled = false;
		    }
		}
		return res;
	}
	
	/**
	 * @param context
	 * @return the last known location if available, null otherwise
	 */
	public static Location getLastKnownLocation(Context context) {
		try {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Define the criteria how to select the location provider
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            criteria.setCostAllowed(false);
            //get the best provider (GPS or Network)
            String provider = locationManager.getBestProvider(criteria, false);
            //if we have any provider -> get the last location 
            if (provider != null) {
                return locationManager.getLastKnownLocation(provider);
            }
        } catch (SecurityException e) {

        }
		return null;
	}
	
	/**
	 * Just a struct to store location settings status, see {@link PermissionsUtils} for app-defined situations
	 * @see PermissionsUtils
	 */
	public static final class LocationEnabledStatus {
		
		public boolean gpsEnabled, netEnabled, securityEnabled;
		
		public boolean isEnabled() {
			return securityEnabled && (gpsEnabled || netEnabled) ;
		}
	}
	
}
