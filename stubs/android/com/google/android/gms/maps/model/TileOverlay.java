// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.TileOverlay), written from the app's callers.
package com.google.android.gms.maps.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A tile layer on a GoogleMap, kept in the map's list of overlays until removed. Tiles are
 * fetched from the provider through getTile and cached until clearTileCache.
 */
public final class TileOverlay {
    private final List<TileOverlay> owner;
    private final TileProvider tileProvider;
    private final float zIndex;
    private final boolean fadeIn;
    private boolean visible;
    private final Map<String, Tile> cache = new HashMap<>();

    public TileOverlay(List<TileOverlay> owner, TileOverlayOptions options) {
        this.owner = owner;
        this.tileProvider = options.getTileProvider();
        this.zIndex = options.getZIndex();
        this.fadeIn = options.getFadeIn();
        this.visible = options.isVisible();
    }

    /**
     * The tile the map would draw at (x, y, zoom). A null answer from the provider (not available
     * yet) is not cached, so it is asked again next time.
     */
    public Tile getTile(int x, int y, int zoom) {
        String key = x + "/" + y + "/" + zoom;
        synchronized (cache) {
            Tile cached = cache.get(key);
            if (cached != null) {
                return cached;
            }
        }
        Tile tile = tileProvider.getTile(x, y, zoom);
        if (tile != null) {
            synchronized (cache) {
                cache.put(key, tile);
            }
        }
        return tile;
    }

    public void clearTileCache() {
        synchronized (cache) {
            cache.clear();
        }
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean getFadeIn() {
        return fadeIn;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.remove(this);
        clearTileCache();
    }
}
