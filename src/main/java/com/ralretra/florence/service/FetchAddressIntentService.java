/*
 * Turns a Location from the intent into a readable address and sends it to the ResultReceiver
 * passed in the same intent. It asks the platform Geocoder for one match and joins that match's
 * address lines into a full name and a short name. It delivers whichever name the display setting
 * selects and saves both under coordinates rounded to four decimals. When the Geocoder returns
 * nothing or a step throws, fetchAddressFromLocation looks the rounded coordinates up in the saved
 * store instead. That lookup replies with code 0 and the stored name, or with code 1 when nothing
 * is stored.
 */
package com.ralretra.florence.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.ralretra.florence.utils.GeoPlaceStore;
import com.ralretra.florence.utils.WeatherFormatter;
import com.ralretra.florence.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {
    /**
     * Set from the intent in onHandleIntent and used by deliverResult for every reply.
     */
    protected ResultReceiver resultReceiver;
    
    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent != null) {
            Location location;
            try {
                location = intent.getParcelableExtra("com.ralretra.florence.LOCATION_DATA_EXTRA");
            } catch (Exception e) {
                // If reading the location extra throws, the request ends without sending any
                // reply.
                return;
            }
            try {
                Geocoder geocoder =
                        new Geocoder(FetchAddressIntentService.this,
                                Locale.getDefault());
                resultReceiver = intent.getParcelableExtra("com.ralretra.florence.RECEIVER");
                List<Address> addresses = null;
                try {
                    // Asks for at most one result. I/O and argument errors are swallowed, so
                    // addresses stays null and the cache lookup below takes over.
                    addresses = geocoder.getFromLocation(location.getLatitude(),
                            location.getLongitude(), 1);
                } catch (IOException ignored) {
                
                } catch (IllegalArgumentException iae) {
                
                }
                
                // Rounding to four decimals gives the same text that fetchAddressFromLocation uses
                // for its lookup; for example, 10.123456 becomes "10.1235".
                DecimalFormat decimalFormat = new DecimalFormat("#.####");
                
                if (addresses == null || addresses.size() == 0) {
                    fetchAddressFromLocation(location);
                } else {
                    
                    Address address = addresses.get(0);
                    
                    ArrayList<String> addressFragments = new ArrayList<>();
                    ArrayList<String> minifyAddressFragments = new ArrayList<>();
                    
                    try {
                        // Collects every address line from index 0 up to the highest index; if a
                        // read fails, collection stops but the lines already added are kept.
                        for (int l = 0; l <= address
                                .getMaxAddressLineIndex(); l++) {
                            addressFragments.add(address.getAddressLine(l));
                        }
                    } catch (Exception e) {
                    
                    }
                    
                    try {
                        
                        
                        // The short name keeps only the last two fragments; with two or fewer
                        // it keeps them all.
                        if (addressFragments.size() > 2) {
                            // For lines "A", "B" and "C", the short name is "B, C" and the full
                            // name is "A, B, C".
                            minifyAddressFragments
                                    .add(addressFragments.get(
                                            addressFragments.size() - 2));
                            minifyAddressFragments
                                    .add(addressFragments.get(
                                            addressFragments.size() - 1));
                        } else {
                            minifyAddressFragments.addAll(addressFragments);
                        }
                        
                        String location_name =
                                TextUtils.join(", ", addressFragments);
                        String minification_location_name =
                                TextUtils.join(", ", minifyAddressFragments);
                        
                        // Result code 0 signals success, and the display setting decides whether
                        // the short or the full name is sent.
                        if (!WeatherFormatter.isShowFullAddress(this))
                            deliverResult(0,
                                    minification_location_name);
                        else
                            deliverResult(0,
                                    location_name);
                        
                        // Both names are saved with the rounded coordinates so that a later
                        // request at the same spot can be answered from the store when the
                        // Geocoder fails.
                        GeoPlace geoPlace = new GeoPlace();
                        geoPlace.latitude =
                                decimalFormat.format(location.getLatitude());
                        geoPlace.longitude =
                                decimalFormat.format(location.getLongitude());
                        geoPlace.full_address_name = location_name;
                        geoPlace.short_address_name =
                                minification_location_name;
                        
                        GeoPlaceStore.savePlace(this, geoPlace);
                    } catch (Exception ignored) {
                        // fall back to the cached address
                        try {
                            fetchAddressFromLocation(location);
                        } catch (Exception e) {
                        
                        }
                    }
                    
                }
            } catch (Exception e) {
                // fall back to the cached address
                try {
                    fetchAddressFromLocation(location);
                } catch (Exception ignored) {
                
                }
            }
            
        }
        
    }
    
    private void fetchAddressFromLocation(Location location) {
        DecimalFormat decimalFormat = new DecimalFormat("#.####");
        GeoPlace geoPlace =
                GeoPlaceStore.find(this,
                        decimalFormat.format(location.getLatitude()),
                        decimalFormat.format(location.getLongitude()));
        // A stored match replies with code 0 and whichever name the display setting selects; no
        // match replies with code 1 and "No address found".
        if (geoPlace != null) {
            if (!WeatherFormatter.isShowFullAddress(this))
                deliverResult(0,
                        geoPlace.short_address_name);
            else
                deliverResult(0,
                        geoPlace.full_address_name);
        } else deliverResult(1, "No address found");
    }
    
    /**
     * Puts the message under the RESULT_DATA_KEY extra and sends it, with the given code, to the
     * receiver taken from the intent.
     */
    private void deliverResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.ralretra.florence.RESULT_DATA_KEY", message);
        resultReceiver.send(resultCode, bundle);
    }
    
}
