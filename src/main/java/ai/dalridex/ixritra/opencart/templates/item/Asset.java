package ai.dalridex.ixritra.opencart.templates.item;

import java.util.List;

/**
 * One element of a template surface: a PHOTO slot, an IMAGE, a TEXT or a GRID of event slots. It shows on the
 * surfaces its strategy names and, when cyclable, on every cycle after them.
 */
public class Asset {
    private String id;
    private String type;
    private Integer zIndex;
    private List<Integer> strategy;
    private Integer cycle;
    private Boolean cyclable;
    private String instanceOf;
    private String align;
    private Source source;
    private Target target;
    private List<Asset> assets;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Integer getzIndex() {
        return zIndex;
    }

    public List<Integer> getStrategy() {
        return strategy;
    }

    public Integer getCycle() {
        return cycle;
    }

    public Boolean getCyclable() {
        return cyclable;
    }

    public String getInstanceOf() {
        return instanceOf;
    }

    public String getAlign() {
        return align;
    }

    public Source getSource() {
        return source;
    }

    public Target getTarget() {
        return target;
    }

    public List<Asset> getAssets() {
        return assets;
    }
}
