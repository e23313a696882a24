package ai.ixritra.aibooks.checkout.gps;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The print (GPS) server's client. Its base URL is the setting {@link #PREF_BASE_URL} (default: the string resource
 * gps_base_url); callbacks arrive on the main looper. It also keeps a text log of the cart's steps, pushed to the
 * server under an order's key.
 */
public class GPSManager {
    private static final String TAG = "GPSManager";
    public static final String PREF_BASE_URL = "gps_base_url";

    private static final GPSManager instance = new GPSManager();

    private String baseUrl;
    private GpsInterface gpsInterface;
    private final StringBuilder log = new StringBuilder();

    public static GPSManager getInstance() {
        return instance;
    }

    /** The client for the current base URL setting (made again when the setting changes). */
    public synchronized GpsInterface getGpsInterface() {
        Context context = StoryApplication.getInstance();
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_BASE_URL, context.getString(R.string.gps_base_url));
        if (gpsInterface == null || !url.equals(baseUrl)) {
            gpsInterface = OpenCartManagerV2.client(url, GpsInterface.class);
            baseUrl = url;
        }
        return gpsInterface;
    }

    public String getGpsAuth() {
        return "YOUR_API_KEY";
    }

    public String getGpsEnv() {
        return "prod";
    }

    public synchronized void appendLogLine(String step, String key, Object value) {
        log.append(System.currentTimeMillis()).append(' ').append(step).append(": ").append(key).append(" = ").append(value).append('\n');
    }

    public synchronized String getLog() {
        return log.toString();
    }

    /** Sends the log to the server under the key; the lines sent leave the local log. */
    public void pushLog(String key, String text) {
        synchronized (this) {
            log.delete(0, Math.min(text.length(), log.length()));
        }
        RequestBody body = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), text);
        getGpsInterface().pushLog(getGpsAuth(), getGpsEnv(), key, body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.i(TAG, "pushLog:onResponse: " + response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.i(TAG, "pushLog:onFailure: " + t.getMessage());
            }
        });
    }
}
