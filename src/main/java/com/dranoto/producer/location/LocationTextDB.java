/*
 * Looks up a street address for every media in the database that has GPS coordinates, and keeps
 * the first address line per file path in a static list. The context and the list are static, so
 * every instance shares them. The constructor must run before getLocationTextList, which needs the
 * stored context. The static lookup only sees what the most recent refresh stored, and returns
 * null before any refresh.
 */
package com.dranoto.producer.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.util.Log;

import com.dranoto.mddb.MediaDescriptorDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class LocationTextDB {

    private static final String TAG = "LocationTextDB";

    /**
     * Static, so constructing a new instance replaces the context every instance uses.
     */
    private static Context context;
    private static List<LocationText> locationTextList = new ArrayList<>();

    public LocationTextDB(Context context) {
        LocationTextDB.context = context;
    }

    public void getLocationTextList() {
        Log.d(TAG, "::getLocationTextList");

        // Clears earlier results so that a refresh reflects only the current database contents.
        if (locationTextList.size() > 0) locationTextList.clear();

        Geocoder geocoder = new Geocoder(context);
        List<MediaDescriptorDatabase.Media> mediaList = MediaDescriptorDatabase.Medias.queryAll(context);
        for (int i = 0; i < mediaList.size(); i++) {

            String mediaFilePath = mediaList.get(i).getFilePath();

            float latitude = mediaList.get(i).getLatitude();
            float longitude = mediaList.get(i).getLongitude();

            // Exactly 0,0 counts as having no position, so such media get no entry.
            if (latitude == 0 && longitude == 0) {
                Log.d(TAG, "::getLocationTextList no gps coordinates.");
                continue;
            }

            float[] location = new float[2];
            location[0] = latitude;
            location[1] = longitude;

            try {
                // Asks for at most one address. An IOException for one media is printed and the
                // loop moves on to the next.
                List<Address> addressList = geocoder.getFromLocation(location[0], location[1], 1);

                if (!addressList.isEmpty()) {
                    Address address = addressList.get(0);
                    Log.i(TAG, "getLocationTextList: address = " + address.getAddressLine(0) + ", " + address.getAddressLine(1));

                    // Only the first address line is kept as the text for this file path.
                    setTextListItemTextString(mediaFilePath, address.getAddressLine(0));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates the text in place if the file path already has an entry, otherwise appends a new
     * one, so each path has at most one entry. Returns true on every path through the method.
     */
    public static boolean setTextListItemTextString(String mediaFilepath, String textString) {

        if (locationTextList.size() > 0) {
            for (int i = 0; i < locationTextList.size(); i++) {
                LocationText listItem = locationTextList.get(i);
                if (listItem.getMediaFilepath().equals(mediaFilepath)) {
                    if (listItem.getTextString().equals(textString)) {
                        return true;
                    } else {
                        listItem.setTextString(textString);
                        return true;
                    }
                }
            }
        }

        Log.i(TAG, "::setTextListItemTextString");

        LocationText locationText = new LocationText();
        locationText.setMediaFilepath(mediaFilepath);
        locationText.setTextString(textString);
        locationTextList.add(locationText);

        return true;
    }

    /**
     * Linear search by file path; returns null when the list is empty or no entry matches.
     */
    public static String getTextListItemTextString(String mediaFilepath) {

        if (locationTextList.size() > 0) {
            for (int i = 0; i < locationTextList.size(); i++) {
                LocationText listItem = locationTextList.get(i);

                if (TextUtils.equals(listItem.getMediaFilepath(), mediaFilepath)) {
                    return listItem.getTextString();
                }
            }
        }

        return null;
    }
}
