/*
 * Stand-in for the Baidu location SDK's client: start() takes the platform's last known location
 * (GPS, then network, then passive provider) and its city and address from the platform Geocoder,
 * and hands one BDLocation to every registered listener on the main looper. With no known
 * location nothing is reported; stop() drops a fix not yet delivered. getGeocoder gives the one
 * Geocoder used per application, so that the host (a test, the start) can set its answers.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class LocationClient {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };

	private static final WeakHashMap<Context, Geocoder> GEOCODERS = new WeakHashMap<Context, Geocoder>();

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		started = true;
		Location loc = lastKnownLocation();
		if (loc == null) {
			return;
		}
		String city = "";
		String addr = "";
		try {
			List<Address> list = getGeocoder(context).getFromLocation(loc.getLatitude(),
					loc.getLongitude(), 1);
			if (list != null && !list.isEmpty()) {
				Address a = list.get(0);
				if (a.getLocality() != null) {
					city = a.getLocality();
				}
				if (a.getAddressLine(0) != null) {
					addr = a.getAddressLine(0);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		final BDLocation location = new BDLocation(loc.getLatitude(), loc.getLongitude(), city, addr);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
					l.onReceiveLocation(location);
				}
			}
		});
	}

	/** The Geocoder that LocationClient asks for the city and address, one per application. */
	public static synchronized Geocoder getGeocoder(Context context) {
		Context app = context.getApplicationContext();
		Geocoder g = GEOCODERS.get(app);
		if (g == null) {
			g = new Geocoder(app);
			GEOCODERS.put(app, g);
		}
		return g;
	}

	public void stop() {
		started = false;
	}

	private Location lastKnownLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return null;
		}
		for (String provider : PROVIDERS) {
			try {
				Location loc = lm.getLastKnownLocation(provider);
				if (loc != null) {
					return loc;
				}
			} catch (SecurityException e) {
				// no permission for this provider: try the next
			}
		}
		return null;
	}
}
