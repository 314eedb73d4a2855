package au.org.lorlalor.birdata.util

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every entry as stored, so JSON null appears as JSONObject.NULL.
 */
fun JSONArray.toList(): List<Any?> {
    return (0 until length()).map { opt(it) }
}

/**
 * Throws JSONException if an entry is missing.
 */
fun JSONArray.toListOfStrings(): List<String> {
    return (0 until length()).map { getString(it) }
}

/**
 * Entries that are not strings are left out instead of throwing.
 */
fun JSONArray.safeToListOfStrings(): List<String> {
    return (0 until length()).mapNotNull { opt(it) as? String }
}

/**
 * Throws JSONException if an entry is not an object.
 */
fun JSONArray.toListOfJSONObjects(): List<JSONObject> {
    return (0 until length()).map { getJSONObject(it) }
}

fun JSONObject.getListOfStrings(name: String): List<String> {
    return getJSONArray(name).toListOfStrings()
}

fun readJSONObject(file: File): JSONObject {
    return JSONObject(file.readText())
}

fun writeJSONObject(file: File, json: JSONObject) {
    file.writeText(json.toString())
}
