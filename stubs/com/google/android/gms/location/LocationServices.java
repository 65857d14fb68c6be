// Stand-in for Google Play services' LocationServices (Play services is a host app these machines lack): the last fix comes from Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {

        // Throws SecurityException without a location permission, as LocationManager does.
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            }
            return null;
        }
    }
}
