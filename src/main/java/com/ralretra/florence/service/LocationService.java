/*
 * Turns a one-shot, high-accuracy fused-location fix into a stored address. Each start disconnects
 * and reconnects a Play services client. Once connected, it requests a single update. Each fix is
 * stored in lastLocation and handed to FetchAddressIntentService together with addressReceiver.
 * The receiver either saves the returned text under "KEY_OBJECT_ADDRESS" and broadcasts, or falls
 * back to a web geocode request, whose onSuccess saves the address and a GeoPlace. Connection
 * failures, geocode request failures and unusable geocode replies send the same broadcast action
 * with DETECT_LOCATION set to false. A provider-change receiver reconnects when GPS is on and
 * otherwise repeats the address lookup for the last fix.
 */
package com.ralretra.florence.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.os.ResultReceiver;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.ralretra.florence.network.GeocodeTask;
import com.ralretra.florence.network.GeocodeUrls;
import com.ralretra.florence.network.RequestType;
import com.ralretra.florence.network.ServiceCallback;
import com.ralretra.florence.utils.GeoPlaceStore;
import com.ralretra.florence.utils.WeatherFormatter;
import com.ralretra.florence.database.PreferenceHelper;
import com.ralretra.florence.models.CurrentLocation.AddressLocation;
import com.ralretra.florence.models.CurrentLocation.Components;
import com.ralretra.florence.models.CurrentLocation.CurrentLocation;
import com.ralretra.florence.models.GeoPlace;
import com.ralretra.florence.models.Location.Address;
import com.ralretra.florence.models.Location.Geometry;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Runs as a started, unbound service that turns device fixes into a saved address and announces
 * each outcome with a broadcast on the "com.ralretra.florence.location.service" action.
 */
public class LocationService extends Service implements Response.ErrorListener, ServiceCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Stays null until Play services reports SUCCESS. Every connect and disconnect in this service
     * goes through this one instance.
     */
    private GoogleApiClient googleApiClient;
    private Context context;
    /**
     * Set by startAddressFetch and cleared when AddressResultReceiver gets a result. While it is
     * still true, onConnected reissues the lookup, so a lookup pending across a reconnect is
     * started again.
     */
    protected boolean fetchingAddress = false;
    /**
     * The most recent non-null fix. Both address paths take their coordinates from it, and
     * retryAddressFetch does nothing while it is null.
     */
    protected Location lastLocation;
    private AddressResultReceiver addressReceiver;

    /**
     * Registered for PROVIDERS_CHANGED_ACTION in onCreate and unregistered in onDestroy, so it
     * sees any provider being switched on or off.
     */
    BroadcastReceiver providerChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With GPS on, the client is cycled so that onConnected asks for a fresh fix.
            // Otherwise the last stored fix is looked up again.
            if (isGpsEnabled()) {
                requestLocationUpdates();
            } else {
                retryAddressFetch();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before connectGoogleApi, which passes it to both the availability check and
        // the builder.
        context = LocationService.this;

        // The Handler binds to the looper of the thread running onCreate, which is the main
        // thread, so onReceiveResult runs there.
        addressReceiver = new AddressResultReceiver(new Handler());

        connectGoogleApi();
        // Registered after the client is built, because the receiver may call
        // requestLocationUpdates, which uses it.
        registerReceiver(providerChangeReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void connectGoogleApi() {
        try {
            // Only SUCCESS counts as available; any other value leaves googleApiClient null, and
            // requestLocationUpdates tries to build it again on the next call.
            boolean isAvailable = (GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS);
            if (isAvailable) {
                googleApiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }
        } catch (Exception e) {
            // This intent carries no DETECT_LOCATION extra, so it matches the broadcast sent after
            // a successful save.
            sendBroadcast(new Intent("com.ralretra.florence.location.service"));
        }
    }

    private void requestLocationUpdates() {
        // Disconnecting a connected client first makes the connect below start a new connection,
        // whose onConnected issues a new one-shot request.
        stopLocationUpdates();

        if (googleApiClient == null) {
            connectGoogleApi();
        }
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    private void stopLocationUpdates() {
        // Only a connected client is disconnected; a client that is still connecting is left
        // alone.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every startService call lands here, so each one triggers a new connect cycle and fix
        // attempt.
        requestLocationUpdates();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(providerChangeReceiver);

        stopLocationUpdates();

        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (context != null) {
            try {
                boolean hasPermission = hasLocationPermission(context);
                if (hasPermission) {
                    // The request asks for exactly one high-accuracy update, with a 10 s interval
                    // and a 1 s fastest interval. Another fix needs another connect cycle through
                    // requestLocationUpdates.
                    LocationRequest mLocationRequest = LocationRequest.create();
                    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    mLocationRequest.setInterval(10000L);
                    mLocationRequest.setFastestInterval(1000L);
                    mLocationRequest.setNumUpdates(1);
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, this);
                } else {
                    DebugLog.loge("Location permission not granted");
                }
                // This runs whether or not permission was granted, so a pending lookup is reissued
                // with the existing lastLocation.
                if (fetchingAddress) {
                    startAddressFetch();
                }
            } catch (Exception e) {
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int fineLocation = context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                Process.myPid(), Process.myUid());
        int coarseLocation = context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION,
                Process.myPid(), Process.myUid());
        return (fineLocation == PackageManager.PERMISSION_GRANTED &&
                coarseLocation == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects the same client object that requestLocationUpdates connects;
        // googleApiClient is not null-checked here.
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        stopLocationUpdates();
        // Reported as a failed detection, with the DETECT_LOCATION extra.
        sendDetectFailureBroadcast();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored, so lastLocation keeps its previous value.
        if (location != null) {
            lastLocation = location;
            startAddressFetch();
        }
    }

    private void retryAddressFetch() {
        if (lastLocation != null) {
            startAddressFetch();
        }
    }

    public boolean isGpsEnabled() {
        // Any exception, including a missing location manager, reads as disabled, which sends the
        // provider receiver down the retry path.
        boolean isEnabled = false;
        try {
            isEnabled = ((LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE))
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }
        return isEnabled;
    }

    private void fetchAddress(double latitude, double longitude) {
        try {
            // With no network, nothing is requested and no broadcast is sent for this fix.
            if (UtilsLib.isNetworkConnect(this)) {
                GeocodeTask task = new GeocodeTask();
                // This service is passed as the ServiceCallback, so the reply comes back to
                // onSuccess or onFailure tagged ADDRESS_DETAILS.
                task.request(GeocodeUrls.getAddressUrl(latitude, longitude),
                        "GET_ADDRESS_FROM_LAT_LNG", true, this,
                        RequestType.ADDRESS_DETAILS);
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        sendDetectFailureBroadcast();
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String errorMesage) {
        if (requestType == RequestType.ADDRESS_DETAILS) {
            // A null or empty response returns without any broadcast.
            if (response != null && !response.isEmpty()) {
                CurrentLocation mainAddress = parseCurrentLocation(response);
                // Only the first geocode result is used. A null parse or an empty result list is
                // reported as a failed detection.
                if (mainAddress != null
                        && !mainAddress.getResults().isEmpty()) {
                    try {
                        String address = mainAddress.getResults().get(0)
                                .getFormatted_address();
                        String shortAddress = buildAddressString(mainAddress.getResults().get(0));
                        // The full formatted address is kept unless the full-address setting is
                        // off. In that case the state/country text from buildAddressString is
                        // stored, for example "Tuscany, Italy".
                        if (!WeatherFormatter.isShowFullAddress(context))
                            address = shortAddress;

                        // The saved coordinates come from the device fix, not from the geocode
                        // result.
                        com.ralretra.florence.models.Location.Location currentLocation = new com.ralretra.florence.models.Location.Location(lastLocation
                                .getLatitude(), lastLocation.getLongitude());

                        Geometry geometry = new Geometry(currentLocation);

                        Address fetchedCityAdress = new Address();
                        fetchedCityAdress.setFormatted_address(address);
                        fetchedCityAdress.setGeometry(geometry);

                        // The address is saved before the broadcast, so listeners that read
                        // "KEY_OBJECT_ADDRESS" see the new value.
                        PreferenceHelper.saveObjectSPR(fetchedCityAdress,
                                "KEY_OBJECT_ADDRESS",
                                context);
                        refreshNotification();
                        sendBroadcast(new Intent(
                                "com.ralretra.florence.location.service"));

                        // "#.####" keeps at most four decimals and drops trailing zeros. For
                        // example, 43.769562 becomes "43.7696" and 11.25 stays "11.25".
                        DecimalFormat formatter = new DecimalFormat(
                                "#.####");
                        GeoPlace place = new GeoPlace();
                        place.latitude = formatter.format(lastLocation.getLatitude());
                        place.longitude = formatter.format(lastLocation.getLongitude());
                        // The GeoPlace stores both the full and short forms, whatever the
                        // full-address setting is.
                        place.full_address_name = mainAddress.getResults().get(0).getFormatted_address();
                        place.short_address_name = shortAddress;
                        GeoPlaceStore.savePlace(this, place);

                    } catch (Exception e) {
                        // If a step after the earlier broadcast throws, such as saving the
                        // GeoPlace, listeners get the success broadcast followed by this failure
                        // broadcast.
                        sendDetectFailureBroadcast();
                    }
                } else {
                    sendDetectFailureBroadcast();
                }
            }
        }

    }

    private String buildAddressString(AddressLocation addr) {
        // A null result yields an empty string, which onSuccess would store as the short address.
        if (addr == null)
            return "";
        try {
            StringBuilder sb = new StringBuilder();
            ArrayList<Components> components = addr.address_components;
            // Components keep the order of the response; a state followed by a country gives
            // "Tuscany, Italy", and a country alone gives "Italy".
            for (int i = 0; i < components.size(); i++) {
                if (components.get(i).types.contains("administrative_area_level_1")) {
                    sb.append(components.get(i).long_name);
                }
                if (components.get(i).types.contains("country")) {
                    sb.append(sb.length() > 0 ? ", " : "").append(components.get(i).long_name);
                }
            }
            // When no component has either type, the result is an empty string.
            return sb.toString().trim();
        }

        catch (Exception e) {
            DebugLog.loge(e);
            // An exception, such as a null component list, falls back to the full formatted
            // address.
            return addr.getFormatted_address();
        }
    }

    @Override
    public void onFailure(RequestType requestType, int responseCode, String errorMesage) {
        // Failures of other request types are ignored.
        if (requestType == RequestType.ADDRESS_DETAILS) {
            sendDetectFailureBroadcast();
        }

    }

    private void sendDetectFailureBroadcast() {
        Intent mIntent = new Intent("com.ralretra.florence.location.service");
        // The false DETECT_LOCATION extra is what tells failure broadcasts apart from the success
        // broadcasts, which carry no extras.
        mIntent.putExtra("DETECT_LOCATION", false);
        sendBroadcast(mIntent);
    }

    private CurrentLocation parseCurrentLocation(String jsonData) {
        CurrentLocation currentLocation = null;
        try {
            Gson gson = new Gson();
            // The text is parsed to a JsonObject tree and then mapped to CurrentLocation.
            // Malformed JSON is caught and yields null.
            JsonObject json = gson.fromJson(jsonData, JsonObject.class);
            Type type = new TypeToken<CurrentLocation>() {
            }.getType();
            currentLocation = gson.fromJson(json, type);
        } catch (Exception e) {
        }
        return currentLocation;
    }

    /**
     * Starts the address fetch
     */
    public void startAddressFetch() {
        fetchingAddress = true;
        startFetchAddressService();
    }

    // Fetch the address
    protected void startFetchAddressService() {
        try {
            // The receiver and the current fix travel as extras, and the lookup result returns to
            // AddressResultReceiver.onReceiveResult.
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            intent.putExtra("com.ralretra.florence.RECEIVER", addressReceiver);
            intent.putExtra("com.ralretra.florence.LOCATION_DATA_EXTRA", lastLocation);
            context.startService(intent);
        } catch (Exception e) {
        }
    }

    // receives the result of FetchAddressIntentService, falls back to the web geocoder
    class AddressResultReceiver extends ResultReceiver {

        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Cleared first so that a later onConnected does not reissue a lookup that has already
            // answered.
            fetchingAddress = false;
            String addressOutput = resultData.getString("com.ralretra.florence.RESULT_DATA_KEY");
            // Without a fix, the result is dropped and no broadcast is sent.
            if (lastLocation != null) {
                // Code 0 is the path that uses the returned text; an empty or null text still
                // falls back to the web geocoder.
                if (resultCode == 0) {
                    if (addressOutput == null || addressOutput.isEmpty()) {
                        fetchAddress(lastLocation.getLatitude(),
                                lastLocation.getLongitude());
                    } else {

                        Address addressFetched = new Address();
                        addressFetched.setFormatted_address(addressOutput);
                        Geometry geometry = new Geometry(new com.ralretra.florence.models.Location.Location(
                                lastLocation.getLatitude(),
                                lastLocation.getLongitude()));
                        addressFetched.setGeometry(geometry);
                        // Unlike onSuccess, this path stores the text as returned, whatever the
                        // full-address setting. It saves no GeoPlace and broadcasts before
                        // refreshing the notification.
                        PreferenceHelper.saveObjectSPR(addressFetched,
                                "KEY_OBJECT_ADDRESS",
                                context);
                        Intent mIntent = new Intent(
                                "com.ralretra.florence.location.service");
                        sendBroadcast(mIntent);
                        refreshNotification();

                    }
                } else {
                    // Any other code is logged and handed to the web geocoder.
                    DebugLog.loge("ERROR: " + addressOutput);
                    fetchAddress(lastLocation.getLatitude(),
                            lastLocation.getLongitude());

                }
            }
        }
    }

    public void refreshNotification() {
        WeatherFormatter.onWeatherDataUpdated(context);
        // The alarm is scheduled only when "KEY_NOTIFICATION_ONGOING" is true; the notification
        // itself is updated either way.
        Boolean isPersistant = PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING",
                this);
        if (isPersistant)
            scheduleNotificationAlarm();
    }

    private void scheduleNotificationAlarm() {
        //get a PendingIntent to start NotificationService
        Intent intent = new Intent(this, NotificationService.class);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        Calendar curCal = Calendar.getInstance();
        //init a PendingIntent to be executed by the alarm manager at a specific interval
        PendingIntent scheduledIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        long alarmTime = curCal.getTimeInMillis();
        //repeat the alarm every 30 minutes, starting now
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime, AlarmManager.INTERVAL_HALF_HOUR, scheduledIntent);
        // The service is also started directly.
        startService(new Intent(this, NotificationService.class));

    }

}
