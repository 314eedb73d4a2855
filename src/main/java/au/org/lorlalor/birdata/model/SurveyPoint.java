/*
 * A named location with coordinates is read from server JSON, with the whole object kept in
 * jsonData, and written back by toJSON in a full local form or a reduced upload form. searchRank
 * ranks points by where a case-insensitive search string first occurs in the name, and
 * matchesSearch reuses it.
 */
package au.org.lorlalor.birdata.model;

import au.org.lorlalor.birdata.util.SerializableJSONObject;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyPoint implements Serializable {
	
	public long id;

	public double lat;
	
	public double lon;
	
	public String name;

	public String programCode;

	public Integer accuracyInMetres = null;
	
	// Extra raw JSON data relating to the survey point
	public SerializableJSONObject jsonData = new SerializableJSONObject();

	public final static int MAX_ACCURACY = 1000000000;
	
	public SurveyPoint() {}
	
	/**
	 * lat and lon are required and throw when missing; the accuracy becomes 0 rather than null
	 * when absent, and the whole object is kept so toJSON can echo fields this class does not
	 * model.
	 */
	public SurveyPoint(JSONObject d) throws JSONException {
		id = d.optLong("id", 0);
		if (d.has("name") && !d.isNull("name"))
			name = d.getString("name");
		lat = d.getDouble("lat");
		lon = d.getDouble("lon");
		accuracyInMetres = d.optInt("accuracy_in_metres", 0);
		programCode = d.optString("program", null);
		jsonData.setJson(d);
	}

	public boolean matchesSearch(String search) {
		return searchRank(search) != -1;
	}

	public String safeName() {
		return StringUtils.isBlank(this.name) ? "(Unnamed)" : this.name;
	}

	/**
	 * Returns -1 for no match or a null or empty name, 0 for a blank search, otherwise the index
	 * of the first case-insensitive occurrence, so smaller ranks mean earlier matches: "lake" in
	 * "Big Lake" gives 4.
	 */
	public int searchRank(String search) {
		if (search == null || this.name == null)
			return -1;

		search = search.trim();

		if (this.name.isEmpty())
			return -1;
		if (search.isEmpty())
			return 0;
		else
			return this.name.toLowerCase().indexOf(search.toLowerCase());
	}

	/**
	 * Locally, the retained JSON is updated in place so unknown fields survive; for upload, a
	 * point with an id is sent by id only, while a new point (id 0) sends all its fields.
	 */
	public JSONObject toJSON(boolean forSubmit) throws JSONException {
		JSONObject d;
		if (this.jsonData.getJson() == null || forSubmit)
			d = new JSONObject();
		else
			d = this.jsonData.getJson();

		if (this.id > 0)
			d.put("id", this.id);
		if (this.id == 0 || !forSubmit)  {
			d.put("name", this.name);
			d.put("lat", this.lat);
			d.put("lon", this.lon);
			d.put("accuracy_in_metres", this.accuracyInMetres);
			d.put("program", this.programCode);
		}
		return d;
	}
}
