package com.dranoto.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.concurrent.Executor;

import ai.dalridex.ixritra.R;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Client of the location server, which names the place of a set of points. Its base URL is the
 * setting {@link #PREF_BASE_URL} (default shared preferences), by default the string resource
 * location_base_url.
 */
public class LocationSDK {
    public static final String PREF_BASE_URL = "location_base_url";

    interface LocationApi {
        @POST("get_location_names/")
        Call<LocationResponse> getLocationNames(@Body List<LocationData> points);
    }

    private final LocationApi api;

    private LocationSDK(String baseUrl) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        api = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build()
                .create(LocationApi.class);
    }

    /** A client of the server the setting names now. */
    public static LocationSDK getInstance(Context context) {
        String baseUrl = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_BASE_URL, context.getString(R.string.location_base_url));
        return new LocationSDK(baseUrl);
    }

    /** Asks for the name of the place of the points; the answer comes on the main thread. */
    public void getLocationName(List<LocationData> points, Callback<LocationResponse> callback) {
        api.getLocationNames(points).enqueue(callback);
    }
}
