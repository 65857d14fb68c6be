/*
 * Hosts a Google map child fragment. When the map is ready and fine location is granted, it reads
 * the last cached fused location, animates the camera there and turns on the my-location layer.
 * Without the grant, it asks MainActivity to request the permission. It listens on the default
 * EventBus from onViewCreated to onDestroyView. A LocationPermissionRequestMessageEvent reruns the
 * map setup, and tapping the share container posts the known location as a
 * ShareLocationWithGoogleMapMessageEvent. The host must be MainActivity, and its mGoogleApiClient
 * must be connected when the location is read.
 */
package message.os11.phone8.free.fragment;

import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import message.os11.phone8.free.ContextSessionData;
import message.os11.phone8.free.R;
import message.os11.phone8.free.activity.MainActivity;
import message.os11.phone8.free.fragment.base.BaseFragment;
import message.os11.phone8.free.ultility.Ultility;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MapFragment extends BaseFragment implements OnMapReadyCallback {

    private GoogleMap googleMap;
    private LatLng mDefaultLocation = null;
    /**
     * Stays null until a cached fix is read. Both the camera move and the share click depend on
     * it.
     */
    private LatLng lastKnownLocation;
    /**
     * This is the camera zoom level for moveCameraToCurrentLocation, where higher values zoom
     * closer. It is public and not final, so other code can change it.
     */
    public static int DEFAULT_ZOOM = 16;
    private LinearLayout ll_share_location_container;
    private ImageView imv_share_location;

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    // fragment lifecycle
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void updateUI() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_map, container, false);

        // The map lives in the inflated layout as a child fragment, so it is found through the
        // child fragment manager. getMapAsync calls onMapReady once the map can be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);

        mapFragment.getMapAsync(this);

        ll_share_location_container = rootView.findViewById(R.id.ll_share_location_container);
        ll_share_location_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before any fix is known do nothing.
                if (lastKnownLocation != null) {

                    EventBus.getDefault()
                            .post(new ShareLocationWithGoogleMapMessageEvent(lastKnownLocation));
                }
            }
        });

        imv_share_location = rootView.findViewById(R.id.imv_share_location);

        return rootView;
    }

    /**
     * An empty marker event; receiving it makes onMessageEvent rerun the map setup.
     */
    public static class LocationPermissionRequestMessageEvent {

    }

    /**
     * Carries the location to share; latLng is set once in the constructor.
     */
    public static class ShareLocationWithGoogleMapMessageEvent {

        LatLng latLng;

        public ShareLocationWithGoogleMapMessageEvent(LatLng latLng) {
            this.latLng = latLng;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registration is paired with unregister in onDestroyView, so events arrive only while the
        // view exists. EventBus throws if the same subscriber registers twice.
        EventBus.getDefault().register(this);

        try {
            String themePath = ContextSessionData.getInstance().theme_path;
            // themePath is joined to the file name with no separator, so it must end with its own
            // folder separator. The icon loads from that folder under the app assets.
            String imv_send_icon_path = "file:///android_asset/" + themePath + "ic_send_location_map.png";
            Glide.with(getContext()).load(imv_send_icon_path).into(imv_share_location);
        } catch (Exception ex) {
            // A failure is only printed, and the icon stays empty.
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored so that updateLocationUI and the permission event can reuse it later.
        this.googleMap = googleMap;

        // The location is read when the map becomes ready and again after the location grant. It
        // stays null if no fix is cached.
        if (isLocationPermissionGrant()) {
            lastKnownLocation = getLastKnownLocation();
            Ultility.log("lastknownlocation = " + lastKnownLocation);
            moveCameraToCurrentLocation();
        }

        // Runs whether or not the permission is granted. The location read above happens only with
        // the grant.
        updateLocationUI();

    }

    /**
     * Returns early until the map exists. setMyLocationEnabled throws SecurityException without
     * the permission, which is why the calls are wrapped. Without the grant it asks the host
     * MainActivity to request the permission, and the cast requires that host.
     */
    private void updateLocationUI() {
        if (googleMap == null) {
            return;
        }
        try {
            if (isLocationPermissionGrant()) {
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            } else {
                googleMap.setMyLocationEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                ((MainActivity) getActivity()).getLocationPermission();
            }
        } catch (SecurityException e) {

        }
    }

    public boolean isLocationPermissionGrant() {
        return ContextCompat.checkSelfPermission(getContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Once MainActivity reports the location grant, reads the fix, moves the camera and turns the
     * location controls on, as onMapReady does.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LocationPermissionRequestMessageEvent event) {
        onMapReady(googleMap);
    }

    private LatLng getLastKnownLocation() {
        // getLastLocation returns the fix already cached by the fused provider, or null, without
        // requesting a new one. The client comes from the host MainActivity.
        Location mLastKnownLocation = LocationServices.FusedLocationApi
                .getLastLocation(((MainActivity) getActivity()).mGoogleApiClient);
        if (mLastKnownLocation == null) {
            return null;
        } else {
            return new LatLng(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());
        }
    }

    public void moveCameraToCurrentLocation() {
        // With no fix the camera stays where it is. Otherwise it animates to the fix at
        // DEFAULT_ZOOM.
        if (lastKnownLocation != null) {
            googleMap
                    .animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().zoom(DEFAULT_ZOOM).target(lastKnownLocation).build()));
        }
    }
}
