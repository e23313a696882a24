package host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ai.dalridex.ixritra.standin.LocationServer;

/** Host geocoder for tests: names a point by the stand-in location server's table of places. */
@Implements(Geocoder.class)
public class PlaceGeocoder {
    /**
     * maxResults is ignored, and the list holds at most one Address.
     */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> list = new ArrayList<>();
        Object[] place = LocationServer.nearest(latitude, longitude);
        // A point with no table place within reach gives an empty list, not null.
        if (place != null) {
            Address address = new Address(Locale.getDefault());
            address.setLocality((String) place[0]);
            address.setCountryName((String) place[1]);
            address.setAddressLine(0, place[0] + ", " + place[1]);
            list.add(address);
        }
        return list;
    }
}
