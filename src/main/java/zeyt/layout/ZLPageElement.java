package zeyt.layout;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import zeyt.util.Util;

/**
 * A page element represents an element on a page. It knows its page, its parent
 * page element and its children.
 */
public abstract class ZLPageElement implements Comparable<ZLPageElement> {

	protected double top;
	protected double left;
	protected int zOrder;
	protected ZLColor backGroundColor;
	protected ZLPageElement parent;
	protected ZLPage page;

	protected List<ZLPageElement> children;
	
	/**
	 * Passing a parent attaches this element to it, so it must not be added again.
	 */
	public ZLPageElement(ZLPage page, ZLPageElement parentElement) {
		this.page = page;
		parent = parentElement;
		
		if(parent != null)
			parent.addChild(this);
	}

	/**
	 * Sums the offsets of every ancestor. Left 10 inside a parent at 20 inside a page box at 0
	 * gives 30.
	 */
	public double getPageX() {
		double d = left;
		if( parent != null)
			d+=parent.getPageX();
		return d;
	}

	public double getPageY() {
		double d = top;
		if( parent != null)
			d+=parent.getPageY();
		return d;
	}
	
	public void setTop(double t) {
		top = t;
	}
	public double getTop() {
		return top;
	}
	public void setLeft(double l) {
		left = l;
	}
	public double getLeft() {
		return left;
	}
	public void setPosition(double l, double t) {
		left = l;
		top = t;
	}
	public void setZOrder(int z) {
		zOrder = z;
	}
	public int getZOrder() {
		return zOrder;
	}
	public void setBackGroundColor(ZLColor bg) {
		backGroundColor = bg;
	}
	public ZLColor getBackGroundColor() {
		return backGroundColor;
	}

	/**
	 * This is the live list, or null when no child was ever added.
	 */
	public List<ZLPageElement> getChildren() {
		return children;
	}
	private void addChild(ZLPageElement pe) {
		if(children == null)
			children = new ArrayList<>();

		pe.parent = this;
		children.add(pe);
	}

	/**
	 * Adds the page elements of the provided producer at the provided coordinates to this one.
	 *
	 * @param pe the producer of the child page elements
	 * @param left the x-coordinate of the child
	 * @param top the y-coordinate of the child
	 */
	public void addChild(ZLPageElementProducer pe, double left, double top) {
		pe.getPageElements(getPage(), this, left, top);
	}

	@Override
	public int compareTo(ZLPageElement pe) {
		return Util.compare(zOrder, pe.zOrder);
	}

	/**
	 * Converts the page element to a json object.
	 *
	 * @return the json object representation of this page element.
	 */
	public abstract JSONObject toJSON();
	
	/**
	 * Children are written in insertion order, and "chdrn" is left out when there are none.
	 */
	protected void toJSON(JSONObject ret) {
		put(ret, "x", left);
		put(ret, "y", top);
		ret .put("zo", zOrder);
		if(backGroundColor != null)  
			ret .put("bgcol", backGroundColor.toJSON());

		if(children != null && children.size() > 0) {
			JSONArray c = new JSONArray();
			ret.put("chdrn", c);

			for(int i =0; i<children.size(); i++) {
				ZLPageElement pe = children.get(i);
				c.put(pe.toJSON());
			}
		}
	}

	protected void put(JSONObject ret, String n, double d) {
		int i = (int) (d*1_000);
		ret.put(n, ((double)i ) / 1_000);
	}


	/**
	 * Sets this page element according to the json object.
	 *
	 * @param obj the json object representing the page element
	 */
	public ZLPageElement(ZLPage page, ZLPageElement parentElement, JSONObject obj) {
		// This call attaches the element to its parent before the fields are read.
		this(page, parentElement);
		
		left = obj.getDouble("x");
		top = obj.getDouble("y");
		zOrder = obj.getInt("zo");
		if(obj .has("bgcol"))  
			backGroundColor = new ZLColor(obj.getJSONObject("bgcol"));

		if(obj .has("chdrn")) {
			JSONArray c = obj.getJSONArray("chdrn");
			for(int i =0; i<c.length(); i++) {
				JSONObject o = c.getJSONObject(i);
				String type = o.getString("zlType");
				try {
					// A child type must be a class in zeyt.layout with a public (ZLPage,
					// ZLPageElement, JSONObject) constructor. The new object attaches itself to
					// this element through its constructor, so the return value is not kept.
					Class<?> cls = Class.forName("zeyt.layout."+type);
					Constructor<?> cons = cls.getConstructor(ZLPage.class, ZLPageElement.class, JSONObject.class);
					cons.newInstance(this.page, this, o);
				} catch (Exception e) {
					
				}
			}
		}
	}
	public ZLPage getPage() {
		return page;
	}

	/**
	 * Scales only the positions of this element and every descendant. With mX=0.5, a left of 40
	 * becomes 20.
	 */
	public void adjustDimentions(double mX, double mY) {
		top*= mY;
		left*= mX;
		if(children != null) {
			for(int i =0; i<children.size(); i++) {
				ZLPageElement pe = children.get(i);
				pe.adjustDimentions(mX, mY);
			}
		}
	}
}
