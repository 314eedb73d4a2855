// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.TileProvider), written from the app's callers.
package com.google.android.gms.maps.model;

/**
 * Supplies the image of tile (x, y) at a zoom level. NO_TILE means there is no tile there; null
 * means the tile is not available yet.
 */
public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
