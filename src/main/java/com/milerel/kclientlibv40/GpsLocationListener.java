/*
 * Keeps the newest fix from a location provider and lets other threads poll it. onLocationChanged
 * stores a copy in lastLocation, clearLocation drops it, and readLocation or waitForLocation write
 * it as strings into StringHolders. waitForLocation clears this listener and an optional second
 * one, then polls both every 500 ms until one yields a fix or the timeout ends.
 */
package com.milerel.kclientlibv40;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public class GpsLocationListener implements LocationListener {

	/**
	 * Volatile so a polling thread sees a fix stored on the callback thread. It holds a copy, so
	 * later changes to the object passed to onLocationChanged don't reach it.
	 */
	private volatile Location lastLocation = null;

	private volatile boolean providerEnabled = true;
	
	
	public GpsLocationListener() {
		super();
		
		this.lastLocation = null;
	}

	@Override
	public void onLocationChanged(Location location) {
		
		Location current = lastLocation;
		if(current == null) {
			lastLocation = new Location(location);
		}
		else {
			synchronized (current) {
				lastLocation = new Location(location);
			}
		}
	}

	@Override
	public void onProviderDisabled(String arg0) {
		
		providerEnabled = false;
	}

	@Override
	public void onProviderEnabled(String arg0) {
		
		providerEnabled = true;
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}

	public void clearLocation() {

		if (lastLocation != null) {
			synchronized (lastLocation) {
				lastLocation = null;
			}
		}
	}
	
	/**
	 * Returns 0 with no fix; otherwise fills every holder and returns 2. Only longitude and
	 * latitude are scaled by gpsAccuracy, and missing optional fields become empty strings.
	 */
	public int readLocation(StringHolder longitude, StringHolder latitude, StringHolder altitude, StringHolder speed, StringHolder bearing, StringHolder accuracy) {
		if(lastLocation == null) {
			return 0;
		}
		
		synchronized (lastLocation) {
			longitude.value = CUtil.DoubleToString(lastLocation.getLongitude() * CDadosCarregados.gpsAccuracy, 19, 9);
			latitude.value = CUtil.DoubleToString(lastLocation.getLatitude() * CDadosCarregados.gpsAccuracy, 19, 9);
			if(lastLocation.hasAltitude()) {
				altitude.value = CUtil.DoubleToString(lastLocation.getAltitude(), 19, 9);
			}
			else {
				altitude.value = "";
			}
			if(lastLocation.hasSpeed()) {
				speed.value = CUtil.DoubleToString(lastLocation.getSpeed(), 19, 9);
			}
			else {
				speed.value = "";
			}
			if(lastLocation.hasBearing()) {
				bearing.value = CUtil.DoubleToString(lastLocation.getBearing(), 19, 9);
			}
			else {
				bearing.value = "";
			}
			if(lastLocation.hasAccuracy()) {
				accuracy.value = CUtil.DoubleToString(lastLocation.getAccuracy(), 19, 9);
			}
			else {
				accuracy.value = "";
			}
		}
		
	    return 2;
	}
	
	/**
	 * Returns 0 if gpsTimeout ms pass with no fix, leaving the holders untouched. Returns 2 if
	 * this listener's fix arrives with no second listener given, or if the second listener
	 * supplies a fix. Returns 1 if this listener's fix arrives while a second listener was given.
	 * A gpsTimeout of 0 or less returns 0 at once.
	 */
	public int waitForLocation(int gpsTimeout, StringHolder longitude, StringHolder latitude, StringHolder altitude, StringHolder speed, StringHolder bearing, StringHolder accuracy, GpsLocationListener networkLocationListener) {
		// Clearing first means only fixes delivered after this call count, not ones left from
		// earlier.
		clearLocation();

		if(networkLocationListener != null)
		{
			networkLocationListener.clearLocation();
		}
		
		long startTime = CUtil.uptimeMillis();
		long nowTime = CUtil.uptimeMillis();

		// This listener's fix is checked before the other's in each round; with gpsTimeout 3000
		// there are at most six rounds, one per 500 ms sleep.
		while(nowTime - startTime < gpsTimeout){
			if(lastLocation != null)
			{
				synchronized (lastLocation) {
					longitude.value = CUtil.DoubleToString(lastLocation.getLongitude() * CDadosCarregados.gpsAccuracy, 19, 9);
					latitude.value = CUtil.DoubleToString(lastLocation.getLatitude() * CDadosCarregados.gpsAccuracy, 19, 9);
					if(lastLocation.hasAltitude()) {
						altitude.value = CUtil.DoubleToString(lastLocation.getAltitude(), 19, 9);
					}
					else {
						altitude.value = "";
					}
					if(lastLocation.hasSpeed()) {
						speed.value = CUtil.DoubleToString(lastLocation.getSpeed(), 19, 9);
					}
					else {
						speed.value = "";
					}
					if(lastLocation.hasBearing()) {
						bearing.value = CUtil.DoubleToString(lastLocation.getBearing(), 19, 9);
					}
					else {
						bearing.value = "";
					}
					if(lastLocation.hasAccuracy()) {
						accuracy.value = CUtil.DoubleToString(lastLocation.getAccuracy(), 19, 9);
					}
					else {
						accuracy.value = "";
					}
					
					return networkLocationListener != null ? 1 : 2;
				}
			}

			if(networkLocationListener != null) {
				if(networkLocationListener.readLocation(longitude, latitude, altitude, speed, bearing, accuracy) != 0) {
					return 2;
				}
			}

			CUtil.sleepMillis(500);
			nowTime = CUtil.uptimeMillis();
		}

		return 0;
	}	

}
