package zeyt.layout;

import java.awt.Font;

import org.json.JSONObject;

/**
 * Size, colour, face and style of text. Faces: 0 and 4 Times New Roman, 1 Verdana, 2 Arial,
 * 3 Courier, 5 Georgia, 6 MICR (drawn by the printer with its own font).
 */
public class ZLFont {

	protected static final String[] FACES = {"Times New Roman", "Verdana", "Arial", "Courier", "Times New Roman", "Georgia"};

	protected double size;
	protected ZLColor color;
	protected int face;
	protected boolean bold;
	protected boolean italic;

	public ZLFont(double size, ZLColor color, int face, boolean bold, boolean italic) {
		this.size = size;
		this.color = color;
		this.face = face;
		this.bold = bold;
		this.italic = italic;
	}

	public double getSize() {
		return size;
	}

	public ZLColor getColor() {
		return color;
	}

	public int getFace() {
		return face;
	}

	public boolean isBold() {
		return bold;
	}

	public boolean isItalic() {
		return italic;
	}

	/**
	 * The AWT font at size times scale.
	 */
	public Font getFont(double scale) {
		String name = face >= 0 && face < FACES.length ? FACES[face] : FACES[0];
		int style = (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
		return new Font(name, style, 1).deriveFont((float) (size * scale));
	}

	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		ret.put("s", size);
		if(color != null)
			ret.put("c", color.toJSON());
		ret.put("fc", face);
		ret.put("b", bold);
		ret.put("i", italic);
		return ret;
	}

	public ZLFont(JSONObject obj) {
		size = obj.getDouble("s");
		if(obj.has("c"))
			color = new ZLColor(obj.getJSONObject("c"));
		face = obj.getInt("fc");
		bold = obj.getBoolean("b");
		italic = obj.getBoolean("i");
	}
}
