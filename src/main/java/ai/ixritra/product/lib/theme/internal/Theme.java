package ai.ixritra.product.lib.theme.internal;

import java.util.LinkedHashMap;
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

    /** The surfaces that apply to any page of the ranges. */
    public Surfaces filtered(java.util.List<PageRange> ranges) {
        Surfaces filtered = new Surfaces();
        for (Map.Entry<String, ThemeSurface> entry : surfaces.entrySet()) {
            PageRange own = entry.getValue().pageRange;
            for (PageRange range : ranges) {
                if (own == null || (range.start <= own.end && own.start <= range.end)) {
                    filtered.surfaces.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return filtered;
    }

    public static class Surfaces {
        private final Map<String, ThemeSurface> surfaces = new LinkedHashMap<>();

        public ThemeSurface get(String name) {
            return surfaces.get(name);
        }
    }
}
