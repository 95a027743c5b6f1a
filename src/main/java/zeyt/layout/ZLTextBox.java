/*
 * Holds text together with its font, size, alignment and tool tip, and converts it to and from
 * JSON, with the font nested under f. isTemplate lets callers tell text that needs per-page
 * substitution from fixed text.
 */
package zeyt.layout;

import org.json.JSONObject;

/**
 * Text in one font inside a width and height. Align 1 is left, 2 right, 3 centred. Text holding
 * {PageNumber} or {TotalPages} is a template that the renderer fills.
 */
public class ZLTextBox extends ZLPageElement {

	protected String text;
	protected ZLFont font;
	protected double width;
	protected double height;
	protected int align = 1;
	protected String toolTip;

	public ZLTextBox(ZLPage p, ZLPageElement parentElement, String t, ZLFont f, double w, double h) {
		super(p, parentElement);
		text = t;
		font = f;
		width = w;
		height = h;
	}

	public String getText() {
		return text;
	}

	public ZLFont getFont() {
		return font;
	}

	public double getWidth() {
		return width;
	}

	public void setAlign(int a) {
		align = a;
	}

	public int getAlign() {
		return align;
	}

	public void setToolTip(String t) {
		toolTip = t;
	}

	public boolean isTemplate() {
		// True when either placeholder appears anywhere in the text, e.g. "Page {PageNumber}";
		// null text is never a template.
		return text != null && (text.indexOf("{PageNumber}") >= 0 || text.indexOf("{TotalPages}") >= 0);
	}

	@Override
	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		super.toJSON(ret);
		ret.put("zlType", "ZLTextBox");
		ret.put("t", text);
		// font must be set here, because toJSON dereferences it without a check.
		ret.put("f", font.toJSON());
		put(ret, "w", width);
		put(ret, "h", height);
		ret.put("ta", align);
		if(toolTip != null)
			ret.put("tt", toolTip);
		return ret;
	}

	public ZLTextBox(ZLPage p, ZLPageElement parentElement, JSONObject obj) {
		super(p, parentElement, obj);
		// org.json's put drops a key whose value is null, so null text is written as a missing t
		// and reads back as null.
		text = obj.optString("t", null);
		font = new ZLFont(obj.getJSONObject("f"));
		width = obj.getDouble("w");
		height = obj.getDouble("h");
		align = obj.getInt("ta");
		toolTip = obj.optString("tt", null);
	}
}
