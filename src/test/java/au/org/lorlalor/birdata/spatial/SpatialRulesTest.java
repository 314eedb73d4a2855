/*
 * Pins down the spatial helpers on fixed inputs: UTM conversion and grid cells, the WA pest zone,
 * map tile arithmetic, shared sites in a SQLite layer, species range tiles, shapefile polygon
 * rings and the offline tile cache. Most tests call the helpers directly with the application
 * context. The shared-site test first copies the stub server's swp database to where downloads are
 * kept, and the tile-cache test needs the stub server to answer tile requests.
 */
package au.org.lorlalor.birdata.spatial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import au.org.lorlalor.birdata.BirdataDownloadManager;
import au.org.lorlalor.birdata.Stub;
import au.org.lorlalor.birdata.extensions.wapest.WAPestSpecies;
import au.org.lorlalor.birdata.model.SharedSite;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.MultiPolygon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** The spatial rules the location jobs rest on, on the data the app ships or downloads. */
@RunWith(RobolectricTestRunner.class)
public class SpatialRulesTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void utmCoordinatesAndGridCellsOfAPoint() {
        UTM utm = UTM.Companion.getINSTANCE();
        UTM.Coordinate sydney = utm.utmCoordinate(-33.8688, 151.2093, null);
        assertEquals(56, sydney.getZoneNumber());
        // Easting and northing are checked to within a metre.
        assertEquals(334368.6, sydney.getEasting(), 1);
        assertEquals(6250948.3, sydney.getNorthing(), 1);
        // Converting back gives the input within 1e-6 degree.
        assertEquals(-33.8688, utm.toLatLon(sydney).getLat(), 1e-6);
        assertEquals(151.2093, utm.toLatLon(sydney).getLon(), 1e-6);

        // For 1000 m cells the ID joins zone and band with easting and northing in whole
        // kilometres: 334368.6 gives 0334 and 6250948.3 gives 6250.
        String cell = utm.gridCellID(-33.8688, 151.2093, 1000.0);
        assertEquals("56H-0334-6250", cell);
        // The Envelope is in longitude/latitude order, hence contains(lon, lat).
        Envelope bounds = utm.gridCellBounds(cell, 1000.0);
        assertTrue(bounds.contains(151.2093, -33.8688));
        // -33.86 is about 980 m north of the point, which moves the northing past the cell's upper
        // edge at 6251000.
        assertFalse(bounds.contains(151.2093, -33.86));
    }

    @Test
    public void thePestZoneHoldsWesternAustraliaOnly() {
        // The context must be set before withinWA is called.
        WAPestSpecies.setContext(context);
        assertTrue(WAPestSpecies.withinWA(-31.9523, 115.8613));   // Perth
        assertTrue(WAPestSpecies.withinWA(-17.96, 122.24));       // Broome
        assertFalse(WAPestSpecies.withinWA(-34.93, 138.60));      // Adelaide
        assertFalse(WAPestSpecies.withinWA(-38.0, 112.0));        // the ocean south-west of the state
    }

    @Test
    public void tilesAndTheirBounds() {
        // At zoom 16 there are 2^16 = 65536 columns across 360 degrees: (151.2335 + 180) / 360 ×
        // 65536 ≈ 60299.2, floored to 60299.
        TileInfo tile = new TileInfo(TileInfo.Companion.x(151.2335, 16), TileInfo.Companion.y(-33.8975, 16), 16);
        assertEquals(60299, tile.getX());
        assertEquals(39333, tile.getY());
        assertTrue(tile.contains(-33.8975, 151.2335));
        assertTrue(tile.getNLat() > tile.getSLat());
        // Each zoom-16 tile spans 360 / 65536 degrees of longitude.
        assertEquals(360 / 65536.0, tile.getELon() - tile.getWLon(), 1e-12);

        // Bounds across the antimeridian wrap round to the first columns.
        List<Integer> columns = TileInfo.Companion.tiles(new LatLngBounds(new LatLng(-10, 170), new LatLng(10, -170)), 3)
                .stream().map(TileInfo::getX).distinct().sorted().collect(Collectors.toList());
        // At zoom 3 there are 8 columns of 45 degrees: 170 E falls in column 7 and 170 W in column
        // 0, and no column in between is included.
        assertEquals(List.of(0, 7), columns);
    }

    @Test
    public void overlappingSitesAreTestedAgainstTheirPolygonsNotTheirBoxes() throws Exception {
        // Putting the stub server's swp database at the download path makes SharedSiteDatabase
        // open it as if it had been downloaded.
        File db = BirdataDownloadManager.Companion.filePath(context, "shared-sites-swp.sqlite");
        db.getParentFile().mkdirs();
        Files.copy(new File("stubs/server/data/swp.sqlite").toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
        SharedSiteDatabase sites = new SharedSiteDatabase(context, "swp");

        // A point inside both overlapping sites returns both, in this order.
        assertEquals(List.of("Chiltern Box-Ironbark Block 4", "Chiltern Block 4 North"), names(sites.sharedSites(new Coordinate(146.605, -36.145), 0.0)));
        // In the triangle's box but outside the triangle.
        assertEquals(List.of("Chiltern Box-Ironbark Block 4"), names(sites.sharedSites(new Coordinate(146.615, -36.155), 0.0)));
        assertEquals(List.of("BRU", "CHI"), sites.projects());
        // The BRU project has exactly one site, with ID 12.
        assertEquals(Set.of(12), sites.siteIDsForProject("BRU"));
    }

    @Test
    public void rangeTilesTellFullAndPartialRangesApart() throws Exception {
        // The Powerful Owl's range here ends at 145.5 E, inside the one-degree tile.
        assertTrue(SpeciesRangeMaps.idsAtCoordinate(context, -37.8, 145.7).contains(248));
        // West of 145.5, within the same one-degree tile, the owl is left out while species 101 is
        // still listed, so the tile keeps partial ranges apart from full ones.
        assertFalse(SpeciesRangeMaps.idsAtCoordinate(context, -37.8, 145.2).contains(248));
        assertTrue(SpeciesRangeMaps.idsAtCoordinate(context, -37.8, 145.2).contains(101));
        // A point covered by no range data gives an empty set.
        assertTrue(SpeciesRangeMaps.idsAtCoordinate(context, 10.0, 10.0).isEmpty());
    }

    @Test
    public void aRingListedBeforeItsShellIsAHoleInIt() throws Exception {
        // One polygon record: a counter-clockwise hole (1,1)-(2,2) first, then its clockwise shell (0,0)-(3,3).
        double[][] points = {{1, 1}, {2, 1}, {2, 2}, {1, 2}, {1, 1}, {0, 0}, {0, 3}, {3, 3}, {3, 0}, {0, 0}};
        // The record is laid out as readPolygon reads it, all little-endian: a 32-byte bounding
        // box, part and point counts, one start index per part, then x,y pairs.
        ByteBuffer record = ByteBuffer.allocate(32 + 8 + 8 + points.length * 16).order(ByteOrder.LITTLE_ENDIAN);
        // Box (0,0)-(3,3), 2 parts, 10 points, with parts starting at points 0 and 5.
        record.putDouble(0).putDouble(0).putDouble(3).putDouble(3).putInt(2).putInt(points.length).putInt(0).putInt(5);
        for (double[] p : points) record.putDouble(p[0]).putDouble(p[1]);
        MultiPolygon polygon = new ShapefileReader(new ByteArrayInputStream(record.array())).readPolygon();
        GeometryFactory gf = new GeometryFactory();
        // The hole is joined to its shell, giving one polygon and not two.
        assertEquals(1, polygon.getNumGeometries());
        // (1.5, 1.5) lies in the hole, so it is outside the polygon, while (0.5, 0.5) lies in the
        // shell only.
        assertFalse(polygon.contains(gf.createPoint(new Coordinate(1.5, 1.5))));
        assertTrue(polygon.contains(gf.createPoint(new Coordinate(0.5, 0.5))));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes image bytes for real
    public void offlineTilesKeepNoErrorPageOrUndecodableParent() throws Exception {
        // The stub server answers the tile URL below.
        Stub.ensureServer();
        // The tile server answers 404 for this suffix.
        OfflineMapTileProvider tiles = new OfflineMapTileProvider(context, new OfflineMapTileProvider.Config("errors", 256,
                Bitmap.CompressFormat.PNG, System.getProperty("birdata.satellite.tiles.url") + "/{z}/{x}/{y}.gif"));
        // A 404 gives no tile, and the count below shows nothing was cached for it.
        assertNull(tiles.getTile(1, 1, 1));
        // try-with-resources closes the cursor even if the assertion fails.
        try (Cursor rows = tiles.getCacheDatabase().rawQuery("SELECT COUNT(*) FROM tile_data", null)) {
            rows.moveToNext();
            assertEquals(0, rows.getInt(0));
        }
        // A parent whose bytes are no image gives no child tile.
        tiles.getCacheDatabase().execSQL("INSERT INTO tile_data (x, y, z, data) VALUES (0, 0, 0, ?)", new Object[]{"not found".getBytes()});
        // (0,1) at zoom 1 lies under that parent; its own URL also answers 404, so null is the
        // expected result.
        assertNull(tiles.getTile(0, 1, 1));
    }

    /**
     * Names in the order the database returned the sites, so the assertions also check order.
     */
    static List<String> names(List<SharedSite> sites) {
        return sites.stream().map(SharedSite::getName).collect(Collectors.toList());
    }
}
