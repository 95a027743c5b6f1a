package zeyt.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A point from the JSON reply of the Google Maps v2 geocoder (maps/geo?output=json):
 * {"Status":{"code":200}, "Placemark":[{"Point":{"coordinates":[lng,lat,alt]}}]}.
 * A null, unparsable or non-200 reply, or one without a point, has an error.
 */
public class GoogleMapPoint {

	protected boolean error = true;
	protected double geoLatitude;
	protected double geoLongitude;

	public GoogleMapPoint(String json) {
		if (json == null)
			return;
		try {
			JSONObject reply = new JSONObject(json);
			JSONObject status = reply.optJSONObject("Status");
			if (status == null || status.optInt("code") != 200)
				return;
			JSONArray placemarks = reply.optJSONArray("Placemark");
			if (placemarks == null || placemarks.length() == 0)
				return;
			JSONArray coords = placemarks.getJSONObject(0).getJSONObject("Point").getJSONArray("coordinates");
			geoLongitude = coords.getDouble(0);
			geoLatitude = coords.getDouble(1);
			error = false;
		} catch (JSONException e) {
			error = true;
		}
	}

	public boolean hasError() {
		return error;
	}

	public double getGeoLatitude() {
		return geoLatitude;
	}

	public double getGeoLongitude() {
		return geoLongitude;
	}
}
