package au.org.lorlalor.birdata.util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

    /**
     * A null array gives an empty list.
     */
    public static List<String> listOfStrings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /**
     * A missing or null key gives an empty list.
     */
    public static List<String> optListOfStrings(JSONObject json, String key) throws JSONException {
        return listOfStrings(json.optJSONArray(key));
    }

    public static JSONArray jsonArrayOfStrings(Collection<String> strings) {
        JSONArray array = new JSONArray();
        for (String s : strings) {
            array.put(s);
        }
        return array;
    }

    /**
     * Null when the key is missing, null or not a number.
     */
    public static Double optDouble(JSONObject json, String key) {
        if (json.isNull(key)) {
            return null;
        }
        double value = json.optDouble(key);
        return Double.isNaN(value) ? null : value;
    }

    /**
     * Null when the key is missing, null or not a number.
     */
    public static Integer optInt(JSONObject json, String key) {
        if (json.isNull(key)) {
            return null;
        }
        double value = json.optDouble(key);
        return Double.isNaN(value) ? null : (int) value;
    }

    /**
     * A missing or null key gives null; any other value must be a "yyyy-MM-dd" string.
     */
    public static LocalDate localDate(JSONObject json, String key) throws ParseException {
        if (json.isNull(key)) {
            return null;
        }
        return LocalDate.parse(json.optString(key));
    }

    /**
     * A missing or null key gives null; any other value must be an "HH:mm" string.
     */
    public static LocalTime localTime(JSONObject json, String key) throws ParseException {
        if (json.isNull(key)) {
            return null;
        }
        return LocalTime.parse(json.optString(key));
    }
}
