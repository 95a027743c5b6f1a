/*
 * JobRequest backed by a JSONObject with id, type and data keys; getInputData returns the data
 * value as text through toString, which gives JSON text for nested objects or arrays.
 */
package zeyt.mw.terms.job;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONArray;

public class JobRequest_JSON implements JobRequest {

    JSONObject o;
    
    public JobRequest_JSON(JSONObject _o) {
        o = _o;
    }
    
    @Override
    public String getId() {
        // getString throws a JSONException when the key is absent.
        return o.getString("id");
    }

    @Override
    public String getType() {
        return o.getString("type");
    }

    @Override
    public String getInputData() {
        Object s = o.get("data");
        if (s instanceof JSONObject || s instanceof JSONArray) {
            return s.toString();
        }
        
        return s.toString();
    }
    
    void handleParseException(JSONException e) {
        e.printStackTrace();
        throw new RuntimeException(e);
    }
}
