/*
 * An image page element storing a path and an integer height, serialized on top of the base
 * element's JSON under zlType "ZLImage" with keys "p" and "h".
 */
package zeyt.layout;

import org.json.JSONObject;

public class ZLImage extends ZLPageElement {
	
	protected String path;
	protected int height;
	
	public ZLImage(ZLPage p, ZLPageElement parentElement, String _path) {
		super(p, parentElement);
		this.path = _path;
	}
	
	public void setPath(String p) {
		this.path = p;
	}
	
	public String getPath() {
		return path;
	}

	public void setHeight(int i) {
		this.height = i;
	}
	
	public int getHeight() {
		return height;
	}
	
	@Override
	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		super.toJSON(ret);
		ret.put("zlType", "ZLImage");
		ret.put("p", path);
		ret.put("h", height);
		return ret;
	}

	public ZLImage(ZLPage p, ZLPageElement parentElement, JSONObject obj) {
		super(p, parentElement, obj);
		path = obj.getString("p");
		// "h" is optional and defaults to 0.
		height = obj.optInt("h", 0);
	}
	
	@Override
	public void adjustDimentions(double mX, double mY) {
		// Scales height by mY and truncates: 40 with mY 0.33 gives 13.
		height = (int) (height * mY);
		super.adjustDimentions(mX, mY);
	}

}
