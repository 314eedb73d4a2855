/*
 * Checks whether a latitude/longitude point falls inside a polygon read from a bundled shapefile
 * asset. It also holds a fixed list of species IDs. setContext must be called before withinWA,
 * because the first withinWA call reads the asset through the stored context. The polygon is
 * loaded once and cached; an IOException logs, returns false and leaves the cache empty, so the
 * next call tries the load again.
 */
package au.org.lorlalor.birdata.extensions.wapest;

import android.content.Context;

import au.org.lorlalor.birdata.spatial.ShapefileReader;
import au.org.lorlalor.birdata.util.L;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class WAPestSpecies {

    public static List<Integer> PEST_SPECIES_IDS = Arrays.asList(
        254,
        999,
        995,
        269,
        2503
    );

    static Context context;
    public static void setContext(Context c) {
        context = c;
    }

    static Geometry westernAustralia;

    public static synchronized boolean withinWA(double latitude, double longitude) {

        try {
            if (westernAustralia == null) {
                InputStream inputStream = context.getAssets().open("data/spatial/WAPestZone/WAPestZone.shp");
                // Only the first geometry in the shapefile is used as the zone.
                westernAustralia = ShapefileReader.read(inputStream).get(0);
                inputStream.close();
            }

            // JTS coordinates are (x, y), so longitude goes first.
            Point point = new GeometryFactory().createPoint(new Coordinate(longitude, latitude));
            return westernAustralia.contains(point);

        }
        catch (IOException e) {
            L.error(e);
            return false;
        }
    }

}
