/*
 * Builds a JFreeChart pie chart from a list of key/value pairs plus display settings, and saves
 * and restores those settings as JSON. Data added with addValue, or read from a "dataset1" JSON
 * object, is kept as Data1 entries. createChart copies them into a DefaultPieDataset, picks the 2D
 * or 3D factory, then applies the label format, per-section colors and label placement. getChart
 * runs createChart and then the inherited decorate step. Section colors come from seriesColors
 * overrides first and a ten-entry default palette second, both keyed by section position.
 */
package zeyt.layout.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;
import org.json.JSONObject;

import zeyt.layout.ZLColor;
import zeyt.layout.ZLFont;
import zeyt.util.Util;

public class PieGraph extends Graph {
	/**
	 * Values for labelType. createChart treats any value other than NONE and NEXT_TO_GRAPH the
	 * same as ON_GRAPH.
	 */
	public static final int LABEL_TYPE_NONE = 0;
	public static final int LABEL_TYPE_ON_GRAPH = 1;
	public static final int LABEL_TYPE_NEXT_TO_GRAPH = 2;
	
	/**
	 * Overrides keyed by section position, where 0 is the first added key. They are checked before
	 * defSeriesColors.
	 */
	protected Map<Integer, ZLColor> seriesColors = new HashMap<Integer, ZLColor>();
	/**
	 * The palette covers positions 0 through 9 only. A section at position 10 or later with no
	 * override keeps the paint JFreeChart assigns.
	 */
	protected Map<Integer, ZLColor> defSeriesColors = new HashMap<Integer, ZLColor>();
	
	protected boolean bDrawOutline = true;
	protected boolean b3D = true;
	
	protected boolean bShowCategoryOnLabel = false;
	protected int labelType = LABEL_TYPE_NEXT_TO_GRAPH;
	
	protected ZLFont labelFont = new ZLFont(10.0, ZLColor.BLACK, 2, false, false);
	
	public PieGraph() {
		initDefColors();
	}	
	private void initDefColors() {
		defSeriesColors.put(Util.primToObj(0), new ZLColor(82, 195, 222));
		defSeriesColors.put(Util.primToObj(1), new ZLColor(247, 138, 57));
		defSeriesColors.put(Util.primToObj(2), new ZLColor(57, 113, 181));
		defSeriesColors.put(Util.primToObj(3), new ZLColor(173, 52, 49));
		defSeriesColors.put(Util.primToObj(4), new ZLColor(140, 174, 66));
		defSeriesColors.put(Util.primToObj(5), new ZLColor(115, 81, 148));
		defSeriesColors.put(Util.primToObj(6), new ZLColor(148, 170, 206));
		defSeriesColors.put(Util.primToObj(7), new ZLColor(214, 146, 148));
		defSeriesColors.put(Util.primToObj(8), new ZLColor(189, 207, 148));
		defSeriesColors.put(Util.primToObj(9), new ZLColor(173, 154, 189));
	}
	
	/**
	 * drawOutline, b3D, showCategoryOnLabel and labelType are read unconditionally, so org.json
	 * throws JSONException if any of them is absent. seriesColors, labelFont and dataset1 are
	 * optional and leave the defaults when missing. Numbered entries are read as "p0".."p{num-1}"
	 * and "d0".."d{num-1}", matching what toJSON writes.
	 */
	public PieGraph(JSONObject json) {
		super(json);
		initDefColors();
		
		bDrawOutline = json.getBoolean("drawOutline");
		
		if (json.has("seriesColors")) {
			JSONObject m = json.getJSONObject("seriesColors");
			int num = m.getInt("num");
			for (int i = 0; i < num; i++) {
				JSONObject o = m.getJSONObject("p"+i);
				// The stored "i" field, not the "p" number, decides the section position, so
				// entries may appear in any order.
				int key = o.getInt("i");
				ZLColor c = new ZLColor(o.getJSONObject("c"));
				seriesColors.put(Util.primToObj(key), c);
			}
		}
		b3D = json.getBoolean("b3D");
		bShowCategoryOnLabel = json.getBoolean("showCategoryOnLabel");
		labelType = json.getInt("labelType");
		
		if (json.has("labelFont"))
			labelFont = new ZLFont(json.getJSONObject("labelFont"));
		
		if (!json.has("dataset1")) return;
		
		JSONObject ds1 = json.getJSONObject("dataset1");
		int num = ds1.getInt("num");
		for (int i = 0; i < num; i++) {
			JSONObject jd = ds1.getJSONObject("d"+i);
			addValue(jd.getDouble("d"), jd.getString("k"));
		}
	}

	/**
	 * Writes the same keys the JSON constructor reads. seriesColors is omitted when empty, and
	 * dataset1 when null or empty, so the constructor then keeps its defaults.
	 */
	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		super.toJSON(ret);
		ret.put("type", "PieGraph");
		
		ret.put("drawOutline", bDrawOutline);
		
		if (seriesColors.size() > 0) {
			JSONObject m = new JSONObject();
			ret.put("seriesColors", m);
			int num = 0;
			// HashMap order decides which entry becomes p0, p1 and so on. This does not matter,
			// because each entry carries its own position in "i".
			Iterator<Integer> itr = seriesColors.keySet().iterator();
			while (itr.hasNext()) {
				Integer i = itr.next();
				ZLColor c = seriesColors.get(i);
				JSONObject o = new JSONObject();
				o.put("i", i.intValue());
				o.put("c", c.toJSON());
				m.put("p" + num++, o);
			}
			m.put("num", num);
		}
		ret.put("b3D", b3D);
		ret.put("showCategoryOnLabel", bShowCategoryOnLabel);
		ret.put("labelType", labelType);
		
		if (labelFont != null)
			ret.put("labelFont", labelFont.toJSON());
		
		if (dataset1 == null || dataset1.size() <= 0) return ret;
		JSONObject ds1 = new JSONObject();
		ret.put("dataset1", ds1);
		ds1.put("num", dataset1.size());
		for (int i = 0; i < dataset1.size(); i++) {
			Data1 d = (Data1)dataset1.get(i);
			JSONObject jd = new JSONObject();
			ds1.put("d"+i, jd);
			jd.put("d", d.value);
			jd.put("k", d.key);
		}
		
		return ret;
	}

	
	public boolean is3D() {
		return b3D;
	}
	public void set3D(boolean b3d) {
		b3D = b3d;
	}
	
	
	public boolean isShowCategoryOnLabel() {
		return bShowCategoryOnLabel;
	}
	public void setShowCategoryOnLabel(boolean showCategoryOnLabel) {
		bShowCategoryOnLabel = showCategoryOnLabel;
	}
	public int getLabelType() {
		return labelType;
	}
	public void setLabelType(int labelType) {
		this.labelType = labelType;
	}
	public ZLFont getLabelFont() {
		return labelFont;
	}
	public void setLabelFont(ZLFont labelFont) {
		this.labelFont = labelFont;
	}
	public boolean isDrawOutline() {
		return bDrawOutline;
	}
	public void setDrawOutline(boolean drawOutline) {
		bDrawOutline = drawOutline;
	}
	/**
	 * Passing null removes the override, so the default palette color for that position applies
	 * again.
	 */
	public void setSeriesColor(int pos, ZLColor color) {
		if (color == null)
			seriesColors.remove(Util.primToObj(pos));
		else
			seriesColors.put(Util.primToObj(pos), color);
	}
	
	/**
	 * For each section index i, paints the section whose key is the dataset's i-th key. Example:
	 * with an override only at position 1, section 0 gets palette entry 0, section 1 gets the
	 * override, and section 12 keeps JFreeChart's own paint.
	 */
	protected void populateColors(PiePlot plot) {
		for (int i = 0; i < plot.getDataset().getItemCount(); i++) {
			ZLColor color = (ZLColor)seriesColors.get(Util.primToObj(i));
			if (color == null)
				color = (ZLColor)defSeriesColors.get(Util.primToObj(i));
			if (color != null) {
				plot.setSectionPaint((Comparable)plot.getDataset().getKey(i), color.getAWTColor());
			}
		}
	}
	
	/**
	 * One added slice: its numeric value and the category key shown on the label and legend.
	 */
	protected class Data1 {
		protected double value;
		protected String key;
		public Data1(double value, String key) { this.value = value; this.key = key; }
	}
	protected List<Data1> dataset1 = new ArrayList<Data1>();	
	
	public void addValue(double value, String key) {
		dataset1.add(new Data1(value, key));
	}
	/**
	 * DefaultPieDataset keeps one value per key. Adding the same key twice therefore yields one
	 * section holding the later value, and sections keep the order in which each key was first
	 * added.
	 */
	protected DefaultPieDataset getData1() {
		DefaultPieDataset ret = new DefaultPieDataset();
		for (int i = 0; i < dataset1.size(); i++) {
			Data1 d = (Data1)dataset1.get(i);
			ret.setValue(d.key, d.value);
		}
		return ret;
	}
	
	public JFreeChart createChart() {
		JFreeChart chart = null;
		if (b3D)
			chart = ChartFactory.createPieChart3D(getTitle(), getData1(), isShowLegend(), false, false);
		else
			chart = ChartFactory.createPieChart(getTitle(), getData1(), isShowLegend(), false, false);
		
		PiePlot plot = (PiePlot)chart.getPlot();

		// In StandardPieSectionLabelGenerator, {0} is the key and {2} the percentage. A key "Late"
		// at a quarter of the total shows "Late (25%)", or just "25%" without the category.
		if (bShowCategoryOnLabel)
			plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0} ({2})"));
		else
			plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{2}"));		
		
		// Makes the 3D pie half-transparent.
		if (b3D) plot.setForegroundAlpha(0.5f);
		populateColors(plot);
		
		// Nulling these removes the shadow, background fill and border JFreeChart draws around
		// each label.
		plot.setLabelShadowPaint(null);
		plot.setLabelBackgroundPaint(null);
		plot.setLabelOutlinePaint(null);
		
		if (labelFont != null)
			plot.setLabelFont(labelFont.getFont(1.1));
		
		// This runs after the label generator was chosen above. NONE replaces it with null, so no
		// labels are drawn. NEXT_TO_GRAPH uses linked labels beside the pie, and every other value
		// places simple labels on the sections.
		if (labelType == PieGraph.LABEL_TYPE_NONE)
			plot.setLabelGenerator(null);
		else if (labelType == PieGraph.LABEL_TYPE_NEXT_TO_GRAPH)
			plot.setSimpleLabels(false);
		else 
			plot.setSimpleLabels(true);
		
		return chart;
	}
	
	/**
	 * decorate runs after the pie-specific setup, so anything it changes on the chart is applied
	 * last.
	 */
	public JFreeChart getChart() {
		JFreeChart chart = createChart();
		decorate(chart);
		return chart;
	}
}
