package ai.ixritra.product.lib.theme.internal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A print theme: its id (empty for no theme), the print server's id of its cover and its surfaces by name. */
public class Theme {
    private String id = "";
    private String gpsId = "";
    final Map<String, ThemeSurface> surfaces = new LinkedHashMap<>();

    Theme() {
    }

    Theme(String id, String gpsId) {
        this.id = id;
        this.gpsId = gpsId;
    }

    public String getId() {
        return id;
    }

    public String getGpsId() {
        return gpsId;
    }

    /** The surfaces that apply to any page of the ranges: a theme's surfaces apply to every page. */
    public Surfaces filtered(List<PageRange> ranges) {
        return new Surfaces(surfaces);
    }

    public static class Surfaces {
        private final Map<String, ThemeSurface> surfaces;

        Surfaces(Map<String, ThemeSurface> surfaces) {
            this.surfaces = surfaces;
        }

        public ThemeSurface get(String name) {
            return surfaces.get(name);
        }
    }
}
