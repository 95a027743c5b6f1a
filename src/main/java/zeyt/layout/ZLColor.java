/*
 * RGB colour with 0–255 channels that can be built from numbers, a six-digit hex string or a
 * compact JSON object. It converts back to hex, an AWT Color or JSON. The set methods return a new
 * instance and leave this one unchanged. equals, hashCode and compareTo all use the same three
 * channels.
 */
package zeyt.layout;

import java.awt.Color;

import org.json.JSONObject;

import zeyt.util.StringUtils;
import zeyt.util.Util;

public class ZLColor implements Comparable<ZLColor>
{
	protected int red;
	protected int green;
	protected int blue;
	public ZLColor(int r, int g, int b)
	{
		red = r;
		green = g;
		blue = b;
	}
	
	public ZLColor(String hex)
	{
		try
		{
			if (hex.startsWith("#"))
				hex = hex.substring(1);
				// A string that is not exactly six characters once '#' is removed leaves every
				// channel at 0 (black). A failure partway through keeps the channels already set.
				if (hex.length() != 6)
					return;
				String r = hex.substring(0, 2);
				String g = hex.substring(2, 4);
				String b = hex.substring(4, 6);
				this.red = StringUtils.getHexByteArray(r)[0];
				this.green = StringUtils.getHexByteArray(g)[0];
				this.blue = StringUtils.getHexByteArray(b)[0];
				
				// A negative result from the byte conversion is shifted into 0–255: -56 becomes
				// 200.
				if (red < 0)
					red = 256+red;
				if (green < 0)
					green = 256+green;
				if (blue < 0)
					blue = 256+blue;
				
		}
		catch (Exception e)
		{
		}
	}
	
	public int getRed() {
		return red;
	}
	public int getGreen() {
		return green;
	}
	public int getBlue() {
		return blue;
	}
	
	public ZLColor setRed(int r) {
		return new ZLColor(r, green, blue);
	}
	public ZLColor setGreen(int g) {
		return new ZLColor(red, g, blue);
	}
	public ZLColor setBlue(int b) {
		return new ZLColor(red, green, b);
	}
	public final static ZLColor RED = new ZLColor(255, 0, 0);
	public final static ZLColor GREEN = new ZLColor(0, 255, 0);
	public final static ZLColor BLUE = new ZLColor(0, 0, 255);
	public final static ZLColor BLACK = new ZLColor(0, 0, 0);
	public final static ZLColor WHITE = new ZLColor(255, 255, 255);
	
	public String getRGBHex()
	{
		// The byte cast keeps the low eight bits, so 200 goes out as the same bits as -56.
		return StringUtils.getHexString((byte)red)+StringUtils.getHexString((byte)green)+StringUtils.getHexString((byte)blue);
	}
	
	public Color getAWTColor()
	{
		return new Color(red, green, blue);
	}

	/**
	 * Orders by red, then green, then blue. Channel subtraction cannot overflow within 0–255.
	 */
	public int compareTo(ZLColor c) {
		int ret = this.red - c.red;
		if (ret != 0)
			return ret;
		ret = this.green - c.green;
		if (ret != 0)
			return ret;
		ret = this.blue - c.blue;
		return ret;
	}

	public boolean equals(Object o)
	{
		if (o instanceof ZLColor)
		{
			ZLColor c = (ZLColor)o;
			if (this.red == c.red
					&& this.green == c.green
					&& this.blue == c.blue )
						return true;
			return false;
		}
		else
		return false;
	}
	public int hashCode()
	{
		return Util.hashCode(this.red, this.green, this.blue);
	}
	
	public JSONObject toJSON()
	{
		JSONObject ret = new JSONObject();
		// Greys, including black and white, are stored as a single "m" key. Otherwise zero
		// channels are left out, and the JSON constructor's optInt reads a missing key as 0, so
		// (0,128,0) round-trips through {"g":128}.
		if (this.red==this.green && this.red==this.blue)
		{
			ret.put("m", this.red);
			return ret;
		}
		if (red > 0)
			ret.put("r", this.red);
		if (green > 0)
			ret.put("g", this.green);
		if (blue > 0)
			ret.put("b", this.blue);
		return ret;
	}
	public ZLColor(JSONObject obj)
	{
		if (obj.has("m"))
		{
			red = obj.getInt("m");
			green = red;
			blue = red;
		}
		else
		{
			red = obj.optInt("r");
			green = obj.optInt("g");
			blue = obj.optInt("b");
		}
	}
	
	public boolean isWhite()
	{
		if (this.red == 255 && this.green == 255 && this.blue == 255)
		{
			return true;
		}
		return false;
	}
}
