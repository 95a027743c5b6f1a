/*
 * Holds a horizontal line's length, thickness and optional colour, and converts it to and from
 * JSON under the keys l, th and c. The colour is written only when it is set, and the JSON
 * constructor leaves it null when c is missing, so an uncoloured line stays uncoloured across a
 * round trip.
 */
package zeyt.layout;

import org.json.JSONObject;

/**
 * A horizontal line of a length to the right of its position. Without a colour nothing is drawn.
 */
public class ZLHLine extends ZLPageElement {

	protected double length;
	protected double thickness;
	protected ZLColor color;

	public ZLHLine(ZLPage p, ZLPageElement parentElement, double length, double thickness, ZLColor color) {
		super(p, parentElement);
		this.length = length;
		this.thickness = thickness;
		this.color = color;
	}

	public double getLength() {
		return length;
	}

	public double getThickness() {
		return thickness;
	}

	public ZLColor getColor() {
		return color;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		super.toJSON(ret);
		ret.put("zlType", "ZLHLine");
		put(ret, "l", length);
		put(ret, "th", thickness);
		if(color != null)
			ret.put("c", color.toJSON());
		return ret;
	}

	public ZLHLine(ZLPage p, ZLPageElement parentElement, JSONObject obj) {
		super(p, parentElement, obj);
		length = obj.getDouble("l");
		thickness = obj.getDouble("th");
		if(obj.has("c"))
			color = new ZLColor(obj.getJSONObject("c"));
	}
}
