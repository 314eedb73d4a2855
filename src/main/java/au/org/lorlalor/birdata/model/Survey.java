/*
 * A survey record is built either from a server JSON object by the JSON constructor or from
 * scratch with a random or given UUID, and toJSON turns it back into JSON. The name and location
 * shown for a survey come from its survey point when there is one, otherwise from its tracked
 * route, otherwise from fixed fallbacks. toJSON(true) builds the upload form: a tracked route
 * replaces any survey point and attaches the raw track loaded by uuid, then the program hook and
 * each extension hook rewrite the object. Track coordinates come from the server's GeoJSON when
 * loaded, else from the locally recorded track for this uuid.
 */
package au.org.lorlalor.birdata.model;

import android.content.Context;

import au.org.lorlalor.birdata.BirdataApplication;
import au.org.lorlalor.birdata.TrackSurveyRouteService;
import au.org.lorlalor.birdata.extensions.Extension;
import au.org.lorlalor.birdata.extensions.Program;
import au.org.lorlalor.birdata.util.JSONUtil;
import au.org.lorlalor.birdata.util.L;
import au.org.lorlalor.birdata.util.LocalDate;
import au.org.lorlalor.birdata.util.LocalTime;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Survey implements Serializable {

	public long id;

	public final UUID uuid;

	public String programCode;

	public String surveyTypeCode;

	public String waterLevelCode;

	public String notes;

	public LocalDate startDate;

	public LocalTime startTime;

	public LocalDate finishDate;

	public boolean allSpeciesRecorded;

	public int durationInMinutes;

	public int observerCount;

	// ID of the shared site the survey is associated with, if any.
	public Integer sharedSiteId;

	// Whether the survey is private.
	public boolean isPrivate;

	public SurveyPoint surveyPoint;

	// Species count as reported in the JSON.
	public int speciesCount;

	public List<Sighting> sightings;

	// Track loaded from the server's "route_track" GeoJSON.
	public List<Coord> trackCoordinatesFromServer;

	public TrackedRoute trackedRoute;

	public String programFieldsJSON;

	public String extensionsJSON;

	public boolean isWaitingForMediaUpload() {
		return false;
	}

	/**
	 * The survey point's own safeName already turns a blank name into "(Unnamed)", so the same
	 * placeholder appears whichever branch finds no name.
	 */
	public String safeSurveyPointName() {
		String name;
		if (this.surveyPoint != null) {
			name = this.surveyPoint.safeName();
		} else if (this.trackedRoute != null) {
			name = this.trackedRoute.getName();
		} else {
			name = "(Unnamed)";
		}
		return name;
	}

	/**
	 * Uses the same precedence as safeSurveyPointName; with neither source it returns (0, 0)
	 * rather than null, so callers always get a Coord.
	 */
	public Coord safeLocation() {
		if (this.surveyPoint != null) {
			return new Coord(this.surveyPoint.lat, this.surveyPoint.lon);
		} else if (this.trackedRoute != null) {
			return new Coord(this.trackedRoute.getStartLat(), this.trackedRoute.getStartLon());
		} else {
			return new Coord(0, 0);
		}
	}

	/**
	 * Absent keys get defaults: id 0, observer count 1, program "birdata", empty notes and a null
	 * uuid; a uuid string that is present but malformed makes UUID.fromString throw.
	 */
	public Survey(JSONObject d) throws JSONException, ParseException {
		id = d.optLong("id", 0);
		if (d.has("uuid")) {
			uuid = UUID.fromString(d.getString("uuid"));
		} else {
			uuid = null;
		}
		
		surveyTypeCode = d.optString("survey_type", null);
		waterLevelCode = d.optString("water_level", null);

		if (d.has("survey_point")) {
			surveyPoint = new SurveyPoint(d.getJSONObject("survey_point"));
		}

		durationInMinutes = d.optInt("duration_in_minutes", 0);
		observerCount = d.optInt("observer_count", 1);
		allSpeciesRecorded = d.optBoolean("all_species_recorded");
		isPrivate = d.optBoolean("is_private");
		startDate = JSONUtil.localDate(d, "start_date");
		finishDate = JSONUtil.localDate(d, "finish_date");
		startTime = JSONUtil.localTime(d, "start_time");
		// Must be set before the sightings and the program block are read, because both use the
		// program code.
		programCode = d.optString("program", "birdata");

		if (d.has("shared_site_id"))
			sharedSiteId = d.getInt("shared_site_id");

		if (d.has("species_count"))
			speciesCount = d.getInt("species_count");

		if (d.has("sightings")) {
			sightings = new ArrayList<>();
			JSONArray json_sightings = d.getJSONArray("sightings");
			for (int i = 0; i < json_sightings.length(); i++)
				sightings.add(new Sighting(json_sightings.getJSONObject(i), programCode));
		}

		// getJSONObject throws when "tracked_route" is absent or not an object, and any
		// JSONException from parsing it is swallowed, leaving trackedRoute null.
		try {
			trackedRoute = TrackedRoute.Companion.fromJSON(d.getJSONObject("tracked_route"));
		}
		catch (JSONException e) {
			// No tracked route.
		}

		// A bad track is only logged and leaves trackCoordinatesFromServer null, so
		// trackCoordinates falls back to the locally recorded track.
		if (d.has("route_track")) {
			try {
				trackCoordinatesFromServer = loadTrackFromGeoJSON(d.getJSONObject("route_track"));
			} catch (JSONException e) {
				L.error("Unable to load track json", e);
			}
		}

		notes = d.optString("notes", "");

		// Program fields sit under a key equal to the program code and are kept wrapped, e.g.
		// {"birdata": {...}}, so toJSON can merge that key back in at the top level.
		JSONObject prog = d.optJSONObject(programCode);
		if (prog != null)
			programFieldsJSON = new JSONObject().put(programCode, prog).toString();

		JSONObject extensions = d.optJSONObject("extensions");
		if (extensions != null)
			extensionsJSON = extensions.toString();
	}

	/**
	 * The random uuid is also the key used to find this survey's locally recorded track.
	 */
	public Survey() {
		uuid = UUID.randomUUID();
	}

	public Survey(UUID uuid) { this.uuid = uuid; }

	/**
	 * startDate and sightings must be non-null, since both are dereferenced unconditionally.
	 */
	public JSONObject toJSON(boolean forSubmit) throws JSONException {
		JSONObject d = new JSONObject();

		if (this.durationInMinutes > 0)
			d.put("duration_in_minutes", this.durationInMinutes);
		d.put("observer_count", this.observerCount);
		d.put("all_species_recorded", this.allSpeciesRecorded);
		d.put("is_private", this.isPrivate);
		d.put("start_date", this.startDate.toString());
		if (this.startTime != null)
			d.put("start_time", startTime.toString());

		if (this.surveyTypeCode != null)
			d.put("survey_type", this.surveyTypeCode);

		if (this.waterLevelCode != null)
			d.put("water_level", this.waterLevelCode);

		if (this.uuid != null)
			d.put("uuid", this.uuid.toString());

		if (this.notes != null)
			d.put("notes", this.notes);

		if (this.programCode != null)
			d.put("program", this.programCode);


		if (this.sharedSiteId != null)
			d.put("shared_site_id", this.sharedSiteId);

		// Starting with an empty array makes accumulate append to it; without it, a single
		// sighting would be stored as a bare object rather than a one-element array.
		d.put("sightings", new JSONArray());

		for (Sighting s : this.sightings)
			d.accumulate("sightings", s.toJSON(forSubmit));

		// Only the local copy stores a species count, taken from the sightings list; the JSON
		// constructor reads it back into speciesCount.
		if (!forSubmit)
			d.put("species_count", this.sightings.size());

		if (this.surveyPoint != null)
			d.put("survey_point", this.surveyPoint.toJSON(forSubmit));

		// For upload, a synthetic point named after the route at its start coordinates replaces
		// any survey point, and the raw track is read by uuid; locally the full route goes under
		// "tracked_route", which the constructor reads back.
		if (this.trackedRoute != null) {
			if (forSubmit) {
				d.remove("survey_point");
				d.put("survey_point", new JSONObject()
						.put("name", this.trackedRoute.getName())
						.put("lat", this.trackedRoute.getStartLat())
						.put("lon", this.trackedRoute.getStartLon()));
				d.put("route_data_csv", TrackSurveyRouteService.Companion.loadRawTrackData(BirdataApplication.instance, this.uuid.toString()));
			} else
				d.put("tracked_route", this.trackedRoute.toJSON());
		}

		// Each top-level key of the stored program JSON overwrites any same-named key already
		// written above.
		if (this.programFieldsJSON != null) {
			// Merge in program-specific data
			JSONObject progJson = new JSONObject(this.programFieldsJSON);
			for (Iterator<String> iter = progJson.keys(); iter.hasNext();) {
				String key = iter.next();
				d.put(key, progJson.get(key));
			}
		}

		if (this.extensionsJSON != null)
			d.put("extensions", new JSONObject(this.extensionsJSON));

		// The program hook runs first, then each extension in getAll order, each receiving the
		// previous result; the raw extensions object is removed only after all hooks have seen it.
		if (forSubmit) {
			Program prog = Program.Companion.get(this.programCode);
			if (prog != null)
				d = prog.prepareJSONForSubmit(d, this);

			for (Extension e : Extension.Companion.getAll())
				d = e.prepareJSONForSubmit(d, this);

			d.remove("extensions");
		}

		return d;
	}

	/**
	 * Server coordinates take precedence; an empty local track is turned into null, so callers
	 * only need a null check, and a null uuid with no server track also gives null.
	 */
	public List<Coord> trackCoordinates(Context context) {

		if (this.trackCoordinatesFromServer != null || uuid == null)
			return this.trackCoordinatesFromServer;

		List<Coord> result = TrackSurveyRouteService.Companion.loadTrack(context, uuid.toString());

		return result.isEmpty() ? null : result;
	}

	/**
	 * Only a MultiLineString is read, with all its lines joined into one list; any other type
	 * gives an empty list. For example, [[[144.9, -37.8]]] becomes Coord(-37.8, 144.9).
	 */
	private static List<Coord> loadTrackFromGeoJSON(JSONObject json) throws JSONException {
		List<Coord> result = new ArrayList<>();

		if (json.optString("type").equals("MultiLineString")) {
			JSONArray lineStrings = json.getJSONArray("coordinates");
			for (int i = 0; i < lineStrings.length(); i++) {
				JSONArray coords = lineStrings.optJSONArray(i);
				for (int j = 0; j < coords.length(); j++) {
					JSONArray ords = coords.optJSONArray(j);
					// GeoJSON lists coordinates as lon,lat
					result.add(new Coord(ords.getDouble(1), ords.getDouble(0)));
				}
			}
		}

		return result;
	}
}
