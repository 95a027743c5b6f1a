/*
 * Describes a rectangular page element by its width, height, tool tip and borders, and writes it
 * to JSON or rebuilds it from JSON. The two border arrays share one index order, top, right,
 * bottom, left; setBorder fills every slot, while each per-side setter touches one. Serialisation
 * writes only values that differ from the defaults, and the JSON constructor reads the same keys
 * back with matching defaults, so the two must change together.
 */
package zeyt.layout;

import org.json.JSONObject;

/**
 * A rectangle holding child elements, with an optional background, a border per side (top,
 * right, bottom, left) or one rounded border, and a tool tip.
 */
public class ZLBox extends ZLPageElement {

	protected double width;
	protected double height;
	protected String toolTip;
	protected boolean roundBorder = false;
	/**
	 * An unset side stays null here and 0 in borderWidths; toJSON skips both when writing.
	 */
	protected ZLColor[] borderColors = new ZLColor[4]; // top right bottom left
	protected double[] borderWidths = new double[4];

	public ZLBox(ZLPage p, ZLPageElement parentElement, double w, double h) {
		super(p, parentElement);
		width = w;
		height = h;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public void setToolTip(String t) {
		toolTip = t;
	}

	public void setRoundBorder(boolean b) {
		roundBorder = b;
	}

	public boolean isRoundBorder() {
		return roundBorder;
	}

	public void setBorder(ZLColor c, double w) {
		for(int i = 0; i < 4; i++) {
			borderColors[i] = c;
			borderWidths[i] = w;
		}
	}

	public void setBorderTopColor(ZLColor c) {		borderColors[0] = c;	}
	public void setBorderRightColor(ZLColor c) {	borderColors[1] = c;	}
	public void setBorderBottomColor(ZLColor c) {	borderColors[2] = c;	}
	public void setBorderLeftColor(ZLColor c) {		borderColors[3] = c;	}
	public void setBorderTopWidth(double w) {		borderWidths[0] = w;	}
	public void setBorderRightWidth(double w) {		borderWidths[1] = w;	}
	public void setBorderBottomWidth(double w) {	borderWidths[2] = w;	}
	public void setBorderLeftWidth(double w) {		borderWidths[3] = w;	}
	public ZLColor getBorderTopColor() {		return borderColors[0];	}
	public ZLColor getBorderRightColor() {		return borderColors[1];	}
	public ZLColor getBorderBottomColor() {		return borderColors[2];	}
	public ZLColor getBorderLeftColor() {		return borderColors[3];	}
	public double getBorderTopWidth() {			return borderWidths[0];	}
	public double getBorderRightWidth() {		return borderWidths[1];	}
	public double getBorderBottomWidth() {		return borderWidths[2];	}
	public double getBorderLeftWidth() {		return borderWidths[3];	}

	@Override
	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		// The type tag is added here rather than in toJSON(JSONObject), so a subclass such as
		// ZLChart can reuse the shared keys under its own tag.
		toJSON(ret);
		ret.put("zlType", "ZLBox");
		return ret;
	}

	@Override
	protected void toJSON(JSONObject ret) {
		super.toJSON(ret);
		put(ret, "w", width);
		put(ret, "h", height);
		if(toolTip != null)
			ret.put("tt", toolTip);
		if(roundBorder)
			ret.put("rb", true);
		// Keys carry the side index, e.g. bc0 for the top colour and bw3 for the left width; a
		// width of 0 is omitted because the reader defaults a missing width back to 0.
		for(int i = 0; i < 4; i++) {
			if(borderColors[i] != null)
				ret.put("bc" + i, borderColors[i].toJSON());
			if(borderWidths[i] != 0)
				ret.put("bw" + i, borderWidths[i]);
		}
	}

	public ZLBox(ZLPage p, ZLPageElement parentElement, JSONObject obj) {
		super(p, parentElement, obj);
		width = obj.getDouble("w");
		height = obj.getDouble("h");
		toolTip = obj.optString("tt", null);
		// optBoolean gives false when rb is absent, which matches toJSON writing rb only when it
		// is true.
		roundBorder = obj.optBoolean("rb");
		for(int i = 0; i < 4; i++) {
			if(obj.has("bc" + i))
				borderColors[i] = new ZLColor(obj.getJSONObject("bc" + i));
			borderWidths[i] = obj.optDouble("bw" + i, 0);
		}
	}
}
