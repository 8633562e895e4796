/*
 * Runs the app's weather and geocode requests against the local server that TestServer.start()
 * brings up before each test. Each request gets an Answer, a Context that records which callback
 * fired and with what. TestServer.idleUntil polls that record until the asynchronous reply lands.
 * The test then parses the recorded body with the app's JSON helpers, or checks the status code
 * and error route for a place the server does not know.
 */
package com.ralretra.florence.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.ralretra.florence.TestServer;
import com.ralretra.florence.models.CurrentLocation.AddressLocation;
import com.ralretra.florence.models.CurrentLocation.CurrentLocation;
import com.ralretra.florence.models.weather.WeatherEntity;
import com.ralretra.florence.utils.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /**
     * Started in setUp and stopped in tearDown, so no test sees another test's server.
     */
    private StandInServer server;

    /** A Context like the app's services, which are the callbacks there. */
    static class Answer extends ContextWrapper implements ServiceCallback {
        /**
         * Written by the callbacks and read by the test after idleUntil returns. type is set on
         * both paths, response only on success and code only on failure, so the field that was not
         * set stays null or 0.
         */
        RequestType type;
        String response;
        int code;
        /**
         * Set last in both callbacks and used as the idleUntil condition, so the other fields are
         * filled by the time it turns true.
         */
        boolean done;

        Answer() {
            // Wraps the Robolectric application, so the request code can use this object wherever
            // it needs a Context.
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void onSuccess(RequestType requestType, String response, String message) {
            type = requestType;
            this.response = response;
            done = true;
        }

        @Override
        public void onFailure(RequestType requestType, int responseCode, String message) {
            type = requestType;
            code = responseCode;
            done = true;
        }
    }

    /**
     * The same recorder, but also a Volley Response.ErrorListener; volleyError marks that
     * onErrorResponse ran, which lets the second half of the 404 test tell which route the error
     * took.
     */
    static class ErrorListenerAnswer extends Answer implements Response.ErrorListener {
        boolean volleyError;

        @Override
        public void onErrorResponse(VolleyError error) {
            volleyError = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void weatherRequestAnswersWithThePlacesForecast() throws Exception {
        Answer answer = new Answer();
        new WeatherRequest(RequestType.WEATHER_REQUEST, answer).requestWeather(40.7128, -74.006, 0L);

        assertTrue(TestServer.idleUntil(() -> answer.done));
        assertEquals(RequestType.WEATHER_REQUEST, answer.type);
        WeatherEntity weather = JsonParser.fromJson(answer.response, WeatherEntity.class);
        assertEquals("America/New_York", weather.getTimezone());
        // The offset arrives as a string; comparing its parsed value with zero tolerance requires
        // exactly -5.
        assertEquals(-5f, Float.parseFloat(weather.getOffset()), 0f);
        assertEquals(7, weather.getDaily().getData().size());
        assertEquals(0.04f, Float.parseFloat(weather.getCurrently().getPrecipProbability()), 0f);
    }

    @Test
    public void unknownPlaceFailsThroughTheCallbacksErrorPath() throws Exception {
        Answer answer = new Answer();
        new WeatherRequest(RequestType.LOCK_WEATHER, answer).requestWeather(1.5, 2.5, 0L);
        assertTrue(TestServer.idleUntil(() -> answer.done));
        assertEquals(RequestType.LOCK_WEATHER, answer.type);
        // The server's 404 reaches onFailure as the response code, and the request type passes
        // through unchanged.
        assertEquals(404, answer.code);

        // a callback that is also a Volley error listener hears the error there instead
        ErrorListenerAnswer listener = new ErrorListenerAnswer();
        new WeatherRequest(RequestType.LOCK_WEATHER, listener).requestWeather(1.5, 2.5, 0L);
        assertTrue(TestServer.idleUntil(() -> listener.volleyError));
        // done stays false because onFailure never ran for this request.
        assertFalse(listener.done);
    }

    @Test
    public void geocodeRequestAnswersWithTheAddress() throws Exception {
        Answer answer = new Answer();
        new GeocodeTask().request(GeocodeUrls.getAddressUrl(40.7128, -74.006),
                "GET_ADDRESS_FROM_LAT_LNG", true, answer, RequestType.ADDRESS_DETAILS);

        assertTrue(TestServer.idleUntil(() -> answer.done));
        assertEquals(RequestType.ADDRESS_DETAILS, answer.type);
        AddressLocation result = new Gson().fromJson(answer.response, CurrentLocation.class)
                .getResults().get(0);
        assertEquals("New York, NY, USA", result.getFormatted_address());
        // Index 2 of the address components must be the state-level part, so the order of
        // components in the server's answer matters.
        assertTrue(result.address_components.get(2).types.contains("administrative_area_level_1"));
    }
}
