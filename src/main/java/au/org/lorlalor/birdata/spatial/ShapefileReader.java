/*
 * Parses an ESRI shapefile (.shp) stream into JTS geometries. read checks the 100-byte header,
 * then loops over records until the bytes counted so far reach the header's file length, decoding
 * each record by its shape type and checking its number and size. The file code and the
 * record-header integers are big-endian; all other values are little-endian and are swapped after
 * DataInputStream's big-endian reads. Null, point, multipoint, polyline and polygon records are
 * decoded, and other types throw. An instance holds the stream position, so the static read makes
 * a new reader for each stream.
 */
package au.org.lorlalor.birdata.spatial;

import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.EndianUtils;
import org.apache.commons.io.input.CountingInputStream;

public class ShapefileReader {
    GeometryFactory gf = new GeometryFactory();
    /**
     * Counts the bytes consumed through in, so read can compare positions with the lengths stored
     * in the header and in each record.
     */
    CountingInputStream countingStream;
    DataInputStream in;

    ShapefileReader(InputStream stream) {
        this.countingStream = new CountingInputStream(stream);
        in = new DataInputStream(this.countingStream);
    }

    // Shapefiles are little-endian
    static int swapIntEndian(int i) {
        return EndianUtils.swapInteger(i);
    }

    static double swapDoubleEndian(double d) {
        return EndianUtils.swapDouble(d);
    }

    static class Header {
        int magic;
        int fileLength; // 16-bit words, including the 50 for this header
        int version;
        ShapeType shapeType;
        Envelope boundingBox;
    }

    private enum ShapeType {
        NULL_SHAPE(00),
        POINT(01),
        POLYLINE(03),
        POLYGON(05),
        MULTIPOINT(8),
        MULTIPOINTZ(18),
        MULTIPOINTM(28),
        MULTIPATCH(31),

        POINTM(21), // Point with measures.
        POINTZ(11), // Point with elevation and measures
        POLYLINEM(23), // Line string with measures
        POLYLINEZ(13),
        POLYGONM(25), // Polygon with measures
        POLYGONZ(15),
        ;

        int id;

        ShapeType(int id) {
            this.id = id;
        }

        /**
         * An unknown id maps to NULL_SHAPE, so its body is not read and the record-size check in
         * read then fails unless the record has no body.
         */
        static ShapeType withId(int id) {
            for (ShapeType t : ShapeType.values()
                 ) {
                if (t.id == id) {
                    return t;
                }
            }

            return NULL_SHAPE;
        }
    }

    /**
     * Header layout: file code, 20 unused bytes, file length, version, shape type, a 32-byte x/y
     * box and 32 more bytes, 100 bytes in all; only the file code and length are big-endian.
     */
    Header readHeader() throws IOException {
        Header h = new Header();
        h.magic = in.readInt();
        in.skipBytes(20); // unused "should be zero" section of the header
        h.fileLength = in.readInt();
        h.version = swapIntEndian(in.readInt());
        h.shapeType = readShapeType();
        h.boundingBox = readBoundingBox();
        in.skipBytes(32); // skip remaining "not used" fields
        return h;
    }

    Envelope readBoundingBox() throws IOException {
        double minX = swapDoubleEndian(in.readDouble());
        double minY = swapDoubleEndian(in.readDouble());
        double maxX = swapDoubleEndian(in.readDouble());
        double maxY = swapDoubleEndian(in.readDouble());
        // JTS Envelope takes x1, x2, y1, y2, so the values are reordered from the file's
        // min/min/max/max order.
        return new Envelope(minX, maxX, minY, maxY);
    }

    ShapeType readShapeType() throws IOException {
        int id = swapIntEndian(in.readInt());
        return ShapeType.withId(id);
    }

    Point readPoint() throws IOException {
        return gf.createPoint(readCoordinates(1)[0]);
    }

    /**
     * Each coordinate is two little-endian doubles, 16 bytes; a count of 0 gives an empty array.
     */
    Coordinate[] readCoordinates(int l) throws IOException {
        Coordinate[] coords = new Coordinate[l];
        for (int i = 0; i < l; i++) {
            double x = swapDoubleEndian(in.readDouble());
            double y = swapDoubleEndian(in.readDouble());
            coords[i] = new Coordinate(x, y);
        }

        return coords;
    }

    MultiPoint readMultiPoint() throws IOException {
        readBoundingBox(); // throwaway
        int l = swapIntEndian(in.readInt());
        return gf.createMultiPoint(readCoordinates(l));
    }

    /**
     * The parts array holds the start index of each part within one shared point array, so part
     * lengths are the differences, with the last part running to numPoints: parts [0, 5] with 9
     * points give lengths 5 and 4. Points are read in order, so the indices must ascend.
     */
    Coordinate[][] readParts() throws IOException {
        int numParts = swapIntEndian(in.readInt());
        int numPoints = swapIntEndian(in.readInt());

        int[] parts = new int[numParts];
        for (int i = 0; i < numParts; i++) {
            parts[i] = swapIntEndian(in.readInt());
        }

        Coordinate[][] result = new Coordinate[numParts][];
        for (int i = 0; i < numParts; i++) {
            int nextPart = i + 1;
            int startCoord = parts[i];
            int nextStartCoord = nextPart < numParts ?
                    parts[nextPart] : numPoints;
            result[i] = readCoordinates(nextStartCoord - startCoord);
        }

        return result;
    }

    MultiLineString readPolyLine() throws IOException {
        readBoundingBox();
        Coordinate[][] coords = readParts();
        LineString[] lines = new LineString[coords.length];
        for (int i = 0; i < coords.length; i++) {
            lines[i] = gf.createLineString(coords[i]);
        }

        return gf.createMultiLineString(lines);
    }

    // Clockwise rings start a new polygon; counter-clockwise rings are holes
    // added to the first polygon whose shell contains them.
    MultiPolygon readPolygon() throws IOException {
        // The box is read only to advance the stream past it.
        readBoundingBox(); // skip it for now
        Coordinate[][] coords = readParts();
        int numParts = coords.length;
        LinearRing[] rings = new LinearRing[numParts];
        for (int i = 0; i < coords.length; i++) {
            rings[i] = gf.createLinearRing(coords[i]);
        }

        // Sorting by area, largest first, means any shell that contains a hole has already been
        // added when that hole is reached; area does not depend on ring direction.
        Arrays.sort(rings, new Comparator<LinearRing>() {
            @Override
            public int compare(LinearRing a, LinearRing b) {
                return Double.compare(gf.createPolygon(b, null).getArea(), gf.createPolygon(a, null).getArea());
            }
        });

        // [[shell1, shapeHole1, shapeHole2...], [shell2,...]]
        List<List<LinearRing>> ringsPerPolygon = new LinkedList<>();

        for (int i = 0; i < numParts; i++) {
            LinearRing ring = rings[i];
            // A counter-clockwise ring is a hole and is tested against shells most recently added
            // first, i.e. the smaller ones; a hole that no shell contains is dropped.
            if (CGAlgorithms.isCCW(ring.getCoordinates())) {
                for (List<LinearRing> ringsForPolygon : ringsPerPolygon) {
                    LinearRing solidRing = ringsForPolygon.get(0);
                    if (gf.createPolygon(solidRing, null).contains(ring)) {
                        ringsForPolygon.add(ring);
                        break;
                    }
                }
            } else {
                ringsPerPolygon.add(0,
                        new ArrayList<>(Arrays.asList(new LinearRing[]{ring})));
            }
        }
        // When every ring is a hole, or there are no parts, there is no polygon and the record's
        // geometry is null.
        if (ringsPerPolygon.isEmpty()) {
            return null;
        }
        List<Polygon> polygons = new ArrayList<>(ringsPerPolygon.size());
        for (List<LinearRing> polygonRings : ringsPerPolygon) {
            polygons.add(
                    gf.createPolygon(
                            polygonRings.get(0),
                            polygonRings.subList(1, polygonRings.size()).toArray(new LinearRing[0])));
        }
        return gf.createMultiPolygon(polygons.toArray(new Polygon[0]));
    }

    /**
     * Z, M and multipatch types reach the default branch and throw.
     */
    Geometry readShape(ShapeType shapeType) throws IOException {
        switch (shapeType) {
            case NULL_SHAPE:
                return null;
            case POINT:
                return readPoint();
            case MULTIPOINT:
                return readMultiPoint();
            case POLYLINE:
                return readPolyLine();
            case POLYGON:
                return readPolygon();
            default:
                throw new RuntimeException("Unsupported shape type " + shapeType);
        }
    }

    List<Geometry> read() throws IOException {
        Header header = readHeader();
        // 9994 is the shapefile file code.
        if (header.magic != 9994) { // file code, stored big-endian
            throw new RuntimeException("Not a shapefile (" + header.magic + ")");
        }
        if (header.version != 1000) {
            throw new RuntimeException("Unexpected version (" + header.version +
                ") (expected 1000)");
        }

        List<Geometry> result = new ArrayList<>();
        int n = 0;
        // The file length counts 16-bit words, so doubling gives bytes; a length of 50 means 100
        // bytes, i.e. a header with no records.
        while (countingStream.getByteCount() < header.fileLength * 2) {
            n += 1;
            long recordStart = countingStream.getByteCount();
            // Record numbers must start at 1 and run without gaps.
            int recordNumber = in.readInt();
            if (n != recordNumber) {
                throw new RuntimeException(
                        "Unexpected record number " + recordNumber + " (expected " + n + ")");
            }
            // The content length, in words, excludes the 8-byte record header, so adding 8 makes
            // it comparable with bytes counted from recordStart: a point record has content length
            // 10 words (20 bytes), giving 28.
            int contentSize = in.readInt() * 2 + 8;
            ShapeType shapeType = readShapeType();
            // Null records may appear in any file; every other record must have the header's shape
            // type.
            if (shapeType != ShapeType.NULL_SHAPE && shapeType != header.shapeType) {
                throw new RuntimeException("Record shape type doesn't match header");
            }
            Geometry shape = readShape(shapeType);
            result.add(shape);

            long recordEnd = countingStream.getByteCount();
            long recordSize = recordEnd - recordStart;
            // Catches a body that was decoded too short or too long, which would misalign every
            // following record.
            if (recordSize != contentSize) {
                throw new RuntimeException(
                        "Record size mismatch: read " + recordSize + ", expected " + contentSize);
            }
        }
        return result;
    }

    public static List<Geometry> read(InputStream stream) throws IOException {
        return new ShapefileReader(stream).read();
    }
}
