/*
 * Serves as an image cache key whose identity is the file name built from its values. equals and
 * hashCode both compare imageFileName, which is recomputed on each call.
 */
package app.streamer.servlet;

import java.io.Serializable;

import view.util.BoolParser;

/**
 * for cache keys.
 *
 */
public class PageImageKey implements ImageKeyed, Serializable {

    private static final long serialVersionUID = 4015508866014722775L;

    private int width = 0;

    private int top = 0;

    private int left = 0;

    private int page = 0;

    private int rotation = 0;

    private int subPage = -1; // -1 means no sub page

    private double scale = 0.0;

    /**
     * Not part of imageFileName, so keys that differ only in documentId are equal.
     */
    private String documentId;

    private int height;

    private boolean inverted;

    public PageImageKey(String documentId, int page, int rotation, int left, int top, double scale, int width, int height, int subPage, boolean inverted) {
        this.left = left;
        this.top = top;
        this.documentId = documentId;
        this.scale = scale;
        this.page = page;
        this.rotation = rotation;
        this.width = width;
        this.height = height;
        this.subPage = subPage;
        this.inverted = inverted;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        // Requires the exact same class, so an instance of a subclass never equals a plain
        // PageImageKey.
        if (this.getClass().equals(o.getClass())) {
            return this.imageFileName().equals(((PageImageKey) o).imageFileName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.imageFileName().hashCode();
    }

    /**
     * Builds the cache file name from the key's values.
     * 
     * @return file name ending in .png
     */
    public String imageFileName() {
        // Fields are joined with _ in a fixed order. For example, width 800, page 3, rotation 0,
        // left 0, top 0, scale 1.0, height 96, no sub page and not inverted give
        // 800_3_0_0_0_1.0_96_N_1, which is passed to BoolParser.hashHex and given a .png suffix.
        StringBuffer sb = new StringBuffer();
        sb.append(width).append("_");
        sb.append(page).append("_");
        sb.append(rotation).append("_");
        sb.append(left).append("_");
        sb.append(top).append("_");
        sb.append(scale).append("_");
        sb.append(height).append("_"); // the tile's dpi

        if (subPage == -1) {
            sb.append("N").append("_");
        } else {
            sb.append(subPage).append("_");
        }
        // 0 for inverted, 1 otherwise
        sb.append(inverted ? 0 : 1);
        String leader = BoolParser.hashHex(sb.toString(), null);

        leader = leader + ".png";
        return leader;
    }
}
