/*
 * Carries an address and a pixel size for a map on the page, written to JSON as a, w and h. Its
 * only constructor takes JSON, so instances are built from serialised data.
 */
package zeyt.layout;

import org.json.JSONObject;

/**
 * A street map of an address, width by height pixels.
 */
public class ZLMapImage extends ZLPageElement {

	protected String address;
	protected int width;
	protected int height;

	public String getAddress() {
		return address;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		super.toJSON(ret);
		ret.put("zlType", "ZLMapImage");
		ret.put("a", address);
		ret.put("w", width);
		ret.put("h", height);
		return ret;
	}

	public ZLMapImage(ZLPage p, ZLPageElement parentElement, JSONObject obj) {
		super(p, parentElement, obj);
		address = obj.getString("a");
		width = obj.getInt("w");
		height = obj.getInt("h");
	}
}
