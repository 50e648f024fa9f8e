package com.galmenex.AskMeTellMe.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service that hands out the device's last known location.
 */
public class LocationService extends Service {

	private final IBinder binder = new LocalBinder();

	public class LocalBinder extends Binder {
		public LocationService getService() {
			return LocationService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * The newest fix the LocationManager holds: GPS when it has one, else the network's, else null.
	 */
	public Location getLocation() {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (l == null) {
			l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return l;
	}
}
