package ai.ixritra.aibooks.checkout.opencart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.opencart.item.User;
import ai.dalridex.ixritra.story.StoryApplication;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The shop's REST client. Its base URL is the setting {@link #PREF_BASE_URL} (default: the string resource
 * opencart_base_url); callbacks arrive on the main looper. It also names the user signed in to the shop.
 */
public class OpenCartManagerV2 {
    public static final String PREF_BASE_URL = "opencart_base_url";
    public static final String PREF_USER_EMAIL = "user_email";

    private static final OpenCartManagerV2 instance = new OpenCartManagerV2();

    private String baseUrl;
    private OpenCartInterface openCartInterface;

    public static OpenCartManagerV2 getInstance() {
        return instance;
    }

    /** The client for the current base URL setting (made again when the setting changes). */
    public synchronized OpenCartInterface getOpenCartInterface() {
        Context context = StoryApplication.getInstance();
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_BASE_URL, context.getString(R.string.opencart_base_url));
        if (openCartInterface == null || !url.equals(baseUrl)) {
            openCartInterface = client(url, OpenCartInterface.class);
            baseUrl = url;
        }
        return openCartInterface;
    }

    /** A Gson REST client of the API at the URL that calls back on the main looper. */
    public static <T> T client(String url, Class<T> api) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .build()
                .create(api);
    }

    /**
     * The user signed in to the shop: the email of the setting {@link #PREF_USER_EMAIL} (default: the string resource
     * user_email), or null when it is empty.
     */
    public static User getCurrentUser(Context context) {
        String email = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_USER_EMAIL, context.getString(R.string.user_email));
        return email.isEmpty() ? null : new User(email);
    }
}
