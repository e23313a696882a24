package ai.dalridex.ixritra.standin;

import com.dranoto.mediacollections.MediaCollectionsUtilities;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in for the location server (LocationSDK): POST get_location_names/ with a list of points
 * {lat, lng} answers {title, subtitle}, the nearest place of a small table within 50 km of the
 * points' mean and its country, or "Unable to find title" / "Unable to find subtitle".
 */
public class LocationServer {
    private static final double MAX_KM = 50;

    /** name, country, latitude, longitude */
    private static final Object[][] PLACES = {
            {"Paris", "France", 48.8566, 2.3522},
            {"Rome", "Italy", 41.9028, 12.4964},
            {"London", "United Kingdom", 51.5074, -0.1278},
            {"Berlin", "Germany", 52.5200, 13.4050},
            {"Madrid", "Spain", 40.4168, -3.7038},
            {"New York", "United States", 40.7128, -74.0060},
            {"Tokyo", "Japan", 35.6762, 139.6503},
            {"Sydney", "Australia", -33.8688, 151.2093},
            {"Cape Town", "South Africa", -33.9249, 18.4241},
            {"Rio de Janeiro", "Brazil", -22.9068, -43.1729},
    };

    static void register(StandInServer server) {
        server.route("get_location_names/", request -> {
            JsonArray points = StandInServer.GSON.fromJson(request.text(), JsonArray.class);
            double lat = 0, lng = 0;
            for (JsonElement point : points) {
                lat += point.getAsJsonObject().get("lat").getAsDouble() / points.size();
                lng += point.getAsJsonObject().get("lng").getAsDouble() / points.size();
            }
            Object[] nearest = points.size() > 0 ? nearest(lat, lng) : null;
            JsonObject reply = new JsonObject();
            reply.addProperty("title", nearest != null ? (String) nearest[0] : "Unable to find title");
            reply.addProperty("subtitle", nearest != null ? (String) nearest[1] : "Unable to find subtitle");
            return reply;
        });
    }

    /** The place of the table nearest to the point within 50 km, as {name, country, latitude, longitude}, or null. */
    public static Object[] nearest(double lat, double lng) {
        Object[] nearest = null;
        double nearestKm = MAX_KM;
        for (Object[] place : PLACES) {
            double km = MediaCollectionsUtilities.distanceKm(lat, lng, (Double) place[2], (Double) place[3]);
            if (km <= nearestKm) {
                nearest = place;
                nearestKm = km;
            }
        }
        return nearest;
    }
}
