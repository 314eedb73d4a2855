/*
 * Wraps a JSONObject so it can travel through Java serialization. The field is transient, and the
 * private writeObject and readObject hooks write it as its JSON string and rebuild it from that
 * string, keeping null as null.
 */
package au.org.lorlalor.birdata.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a JSONObject that is written as its JSON text when serialized.
 */
public class SerializableJSONObject implements Serializable {
    private transient JSONObject json;

    public SerializableJSONObject() {
    }

    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(json == null ? null : json.toString());
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        String string = (String) ois.readObject();
        try {
            json = string == null ? null : new JSONObject(string);
        } catch (JSONException e) {
            // Malformed text is reported as IOException, a checked failure readObject is allowed
            // to throw.
            throw new IOException(e);
        }
    }
}
