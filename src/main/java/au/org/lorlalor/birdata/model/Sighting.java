/*
 * Holds one species observation in a survey and converts it to and from the API's JSON form. The
 * JSON constructor reads core fields, location, WA pest data, the block for the given program and
 * any blocks keyed by extension codes. It also derives a species and a dead-only flag from
 * mortality data. toJSON writes the core fields back, then merges the stored program and extension
 * JSON into the top level of the object.
 */
package au.org.lorlalor.birdata.model;

import au.org.lorlalor.birdata.UploadMediaManager;
import au.org.lorlalor.birdata.extensions.Extension;
import au.org.lorlalor.birdata.extensions.mortality.MortalityExtension;
import au.org.lorlalor.birdata.util.JSONUtil;

import com.vividsolutions.jts.geom.Coordinate;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sighting implements Serializable {

    public int speciesID;
    /**
     * Fixed at construction: the current taxonomy for new sightings, or the server value (0 if
     * absent) for loaded ones.
     */
    public final int taxonomyID;
    public int count;
    public String notes;
    public Coordinate location;
    public Double locationAccuracy;
    public String entryTimeLocal;
    public String entryTimeUTC;

    public boolean isWAPestSpecies; // species part of the WA Pest program, activities and tree species expected

    /**
     * The default empty list cannot be changed, so callers must assign a new list rather than add
     * to it.
     */
    public List<String> waPestActivityCodes = Collections.emptyList(); // activity codes for WA Pest (optional)
    public String waPestTreeSpecies; // tree species recorded for this WA Pest species observation (optional)
    public String programFieldsJSON; // properties to merge into the API object for this species observation, supports program-specific data (optional)
                                     // note - not merged as an object, merged into the top level of the JSON object
    public String breedingActivityCode;
    public List<String> mediaUUIDs = Collections.emptyList();
    public String extensionFieldsJSON;
    public boolean deadOnly = false;

    public Sighting(int speciesID) {
        this.speciesID = speciesID;
        taxonomyID = Species.CURRENT_TAXONOMY_ID;
    }

    /**
     * Missing numeric fields default to 0. Note that optString without a default gives "" for an
     * absent breeding_activity, so toJSON later writes it back as an empty string.
     */
    public Sighting(JSONObject observation, String program) throws JSONException {
        speciesID = observation.optInt("species_id", 0);
        taxonomyID = observation.optInt("taxonomy_id", 0);
        count = observation.optInt("count", 0);
        notes = observation.optString("notes", null);
        breedingActivityCode = observation.optString("breeding_activity");

        JSONArray mediaArray = observation.optJSONArray("media_uuids");
        if (mediaArray != null) {
            mediaUUIDs = JSONUtil.listOfStrings(mediaArray);
        }

        if (observation.has("location")) {
            JSONObject location = observation.getJSONObject("location");
            // Stored as x = longitude, y = latitude, matching JTS order; toJSON reverses this
            // mapping.
            this.location = new Coordinate(location.getDouble("lon"), location.getDouble("lat"));
            if (location.has("accuracy_in_m")) {
                this.locationAccuracy = location.getDouble("accuracy_in_m");
            }
        }

        entryTimeLocal = observation.optString("entry_time_local", null);
        entryTimeUTC = observation.optString("entry_time_utc", null);

        JSONObject waPest = observation.optJSONObject("wa_pest");
        if (waPest != null) {
            isWAPestSpecies = true;
            waPestActivityCodes = JSONUtil.listOfStrings(waPest.optJSONArray("activities"));
            // An absent tree species becomes "" rather than null.
            waPestTreeSpecies = waPest.optString("tree_species");
        }

        JSONObject programFields = observation.optJSONObject(program);
        if (programFields != null) {
            // Wrapped under the program name so that toJSON's top-level merge restores it under
            // the same key. For example, a "bof" block is saved as {"bof": {...}}.
            programFieldsJSON = new JSONObject().put(program, programFields).toString();
        }

        JSONObject extensionFields = new JSONObject();

        for (Extension extension : Extension.Companion.getAll()) {

            String code = extension.getCode();
            if (observation.has(code)) {
                // getJSONObject throws if an extension's value is not an object, which aborts the
                // whole constructor.
                extensionFields.put(code, observation.getJSONObject(code));
            }
        }
        // Always set, to at least "{}", even when no extension data is present.
        extensionFieldsJSON = extensionFields.toString();

        //-- mortality process
        JSONObject mortalityFields = observation.optJSONObject("mortality");
        if (mortalityFields != null) {
            if (observation.optBoolean("is_pseudo")) {
                // Pseudo sightings take their species from the mortality block, falling back to
                // the unidentifiable dead bird species.
                speciesID = mortalityFields.optInt("species_id", MortalityExtension.Companion.getUnidentifiableDeadBirdSpecies().id);
            }
            int deadBirdCount = mortalityFields.optInt("dead_bird_count");
            int sickBirdCount = mortalityFields.optInt("sick_bird_count");
            int injuredBirdCount = mortalityFields.optInt("injured_bird_count");
            // True only when birds were reported dead and none sick, injured or counted alive. For
            // example, dead 2, sick 0, injured 0, count 0 gives true; any sick bird gives false.
            deadOnly = deadBirdCount > 0 && sickBirdCount == 0 && injuredBirdCount == 0 && count == 0;
        }
    }

    /**
     * A count of 0 is shown as "Present"; 1234 becomes "1,234" with the default locale's grouping
     * separator. A dead-only sighting appends " (Dead)", e.g. "Present (Dead)".
     */
    public String longCountString() {
        String countString = count == 0 ? "Present" : String.format("%,d", count);
        if (deadOnly) {
            countString += " (Dead)";
        }
        return countString;
    }

    /**
     * The returned value is always a JSONObject. Program and extension keys are merged last,
     * extensions after program, so on a name clash they overwrite core fields and each other.
     */
    public Object toJSON(boolean localMedia) throws JSONException {
        JSONObject observation = new JSONObject();

        observation.put("species_id", speciesID);
        observation.put("taxonomy_id", taxonomyID);
        observation.put("count", count);
        if (notes != null) {
            observation.put("notes", notes);
        }
        if (breedingActivityCode != null) {
            observation.put("breeding_activity", breedingActivityCode);
        }

        // Local media IDs are mapped to their remote IDs through UploadMediaManager; otherwise the
        // stored IDs are sent unchanged.
        if (localMedia) {
            JSONArray media = new JSONArray();
            for (String mediaUUID : mediaUUIDs) {
                media.put(UploadMediaManager.INSTANCE.remoteUUIDString(mediaUUID));
            }
            observation.put("media_uuids", media);
        }
        else {
            observation.put("media_uuids", JSONUtil.jsonArrayOfStrings(mediaUUIDs));
        }


        if (location != null) {
            JSONObject loc = new JSONObject()
                    .put("lat", location.y)
                    .put("lon", location.x);

            if (locationAccuracy != null) {
                loc.put("accuracy_in_m", locationAccuracy);
            }

            observation.put("location", loc);
        }

        // Empty time strings are left out, as are null ones.
        if (entryTimeLocal != null && !entryTimeLocal.isEmpty()) {
            observation.put("entry_time_local", entryTimeLocal);
        }

        if (entryTimeUTC != null && !entryTimeUTC.isEmpty()) {
            observation.put("entry_time_utc", entryTimeUTC);
        }

        //-- wa_pest
        if (isWAPestSpecies) {
            JSONObject objWA = new JSONObject();
            objWA.put("activities", JSONUtil.jsonArrayOfStrings(waPestActivityCodes));
            // With org.json, putting a null tree species removes the key instead of writing null.
            objWA.put("tree_species", waPestTreeSpecies);
            observation.put("wa_pest", objWA);
        }

        //-- program
        if(programFieldsJSON != null) {
            // Keys are copied one level down, so the object stored under the program name becomes
            // a top-level field.
            JSONObject programFields = new JSONObject(programFieldsJSON);
            for(Iterator<String> iter = programFields.keys(); iter.hasNext();) {
                String k = iter.next();
                observation.put(k,programFields.get(k));
            }
        }

        //-- extension
        if (extensionFieldsJSON != null) {
            JSONObject extensionFieldsJSONObject = new JSONObject(extensionFieldsJSON);
            for(Iterator<String> iter = extensionFieldsJSONObject.keys(); iter.hasNext();) {
                String k = iter.next();
                observation.put(k, extensionFieldsJSONObject.get(k));
            }
        }

        return observation;
    }
}
