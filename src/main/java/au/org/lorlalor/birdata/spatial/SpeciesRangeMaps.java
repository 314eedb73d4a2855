/*
 * Finds which ids a lat/lon falls in using a read-only SQLite database of gzipped one-degree
 * tiles, copied once from the app assets into a download location. idsAtCoordinate takes the tile
 * at the floor of lat and lon, checks its tag and reads its id list. Full ids always apply, while
 * each partial id applies only if its bit is set in a per-pixel bitmap. A missing tile gives an
 * empty set.
 */
package au.org.lorlalor.birdata.spatial;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import au.org.lorlalor.birdata.BirdataDownloadManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;

public class SpeciesRangeMaps {
    private static String tileDatabasePath(Context context) throws IOException {
        File tilesFile = BirdataDownloadManager.Companion.filePath(context, "range-tiles.sqlite");
        if (!tilesFile.exists()) {
            // Copied beside it first, so that a failed copy leaves no truncated database.
            File partFile = new File(tilesFile.getPath() + ".part");
            try (InputStream inputStream = context.getAssets().open("data/range-tiles.sqlite");
                 FileOutputStream outputStream = new FileOutputStream(partFile)) {
                IOUtils.copy(inputStream, outputStream);
            }
            partFile.renameTo(tilesFile);
        }
        return tilesFile.getAbsolutePath();
    }

    private static SQLiteDatabase tileDatabase(Context context) throws IOException {
        return SQLiteDatabase.openDatabase(tileDatabasePath(context), null,
                SQLiteDatabase.OPEN_READONLY);
    }

    private static DataInputStream tileData(Context context, double lat, double lon)
            throws IOException {
        // Tiles are keyed by the integer floor of each value, so lat -37.8 and lon 144.9 look up
        // -38 and 144. The database and cursor close when the block ends, but the returned stream
        // reads a byte array already copied from the blob.
        try (SQLiteDatabase db = tileDatabase(context); Cursor cursor = db.rawQuery(
                "SELECT data FROM tile WHERE lat = ? AND lon = ?",
                new String[]{
                        String.valueOf((int) Math.floor(lat)),
                        String.valueOf((int) Math.floor(lon))})) {
            if (cursor.moveToNext()) {
                byte[] data = cursor.getBlob(0);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                GZIPInputStream gz = new GZIPInputStream(bais);
                return new DataInputStream(gz);
            }
        }
        return null;
    }

    /**
     * Each entry is an unsigned 16-bit value: bit 14 ends the list, and bit 15 marks a partial id
     * and is cleared to get the id, so 0x8005 is partial id 5.
     */
    private static void readIds(DataInputStream in, List<Integer> fullIds,
                                List<Integer> partialIds) throws IOException {
        while (true) {
            int val = in.readUnsignedShort();
            boolean isTerminator = (val & (1 << 14)) != 0;
            if (isTerminator) {
                break;
            }
            boolean isPartial = (val & (1 << 15)) != 0;
            if (isPartial) {
                partialIds.add(val ^ (1 << 15));
            } else {
                fullIds.add(val);
            }
        }
    }

    /**
     * Bits are read most significant first, so offset 10 tests byte 1 with mask 0x20.
     */
    private static boolean bitAtOffset(byte[] bits, int offset) {
        int byteOffset = offset / 8;
        int bitMask = 0x80 >> (offset % 8);
        return (bits[byteOffset] & bitMask) != 0;
    }

    private static int bitOffset(double lat, double lon, int tileDim, int numRows) {
        // Pixel position within the one-degree tile, with rows counted from the
        // tile's top edge; each pixel holds one bit per partial id.
        int baseLat = (int) Math.floor(lat) * tileDim;
        int baseLon = (int) Math.floor(lon) * tileDim;
        // With tileDim 4, lat -37.8, lon 144.3 and 2 partial ids: the column is 577 - 576 = 1, the
        // row from the bottom is -152 - (-152) = 0, so from the top it is 3, the pixel is 1 + 3 *
        // 4 = 13, and the offset is 26.
        return (((int) Math.floor(lon * tileDim) - baseLon) + (tileDim - 1 - ((int) Math.floor(lat  * tileDim) - baseLat)) * tileDim) * numRows;
    }

    public static Set<Integer> idsAtCoordinate(Context context, double lat, double lon)
            throws IOException {
        try {
            DataInputStream in = tileData(context, lat, lon);
            if (in == null) {
                return Collections.emptySet();
            }
            // The tile must begin with a six-byte tag, followed by the tile size in pixels per
            // side.
            byte[] magic = new byte[6];
            in.readFully(magic);
            String magicStr = new String(magic, "UTF-8");
            if (!magicStr.equals("BLPAK3")) {
                throw new RuntimeException("Invalid tile header");
            }
            int tileDim = in.readUnsignedShort();
            List<Integer> fullIds = new ArrayList<>();
            List<Integer> partialIds = new ArrayList<>();
            readIds(in, fullIds, partialIds);
            // One bit per partial id per pixel, rounded up to whole bytes: 3 partial ids with
            // tileDim 4 give 48 bits, i.e. 6 bytes.
            int bitmapByteCount = (partialIds.size() * tileDim * tileDim + 7) / 8;
            byte[] bits = new byte[bitmapByteCount];
            in.readFully(bits);
            // Reading one more byte must hit end of stream; any trailing data throws.
            try {
                in.readByte();
                throw new RuntimeException("More data than expected");
            } catch (EOFException expected) {
                // The tile data must end after the bitmap.
            }
            int offset = bitOffset(lat, lon, tileDim, partialIds.size());
            // The bits for one pixel are consecutive, one per partial id in list order.
            for (int id : partialIds) {
                boolean inRange = bitAtOffset(bits, offset);
                offset += 1;
                if (inRange) {
                    fullIds.add(id);
                }
            }
            // The set removes any id listed more than once.
            return new HashSet<>(fullIds);
        } catch (FileNotFoundException e) {
            return Collections.emptySet();
        }
    }
}
