package zeyt.layout;

import org.json.JSONObject;

import zeyt.layout.chart.Graph;

/**
 * A box that shows a chart; the graph is written under "g" and rebuilt from the graph class its
 * "type" names.
 */
public class ZLChart extends ZLBox {

	protected Graph graph;

	public ZLChart(ZLPage p, ZLPageElement parentElement, Graph g, double w, double h) {
		super(p, parentElement, w, h);
		graph = g;
	}

	public Graph getGraph() {
		return graph;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		toJSON(ret);
		ret.put("zlType", "ZLChart");
		ret.put("g", graph.toJSON());
		return ret;
	}

	public ZLChart(ZLPage p, ZLPageElement parentElement, JSONObject obj) throws ReflectiveOperationException {
		super(p, parentElement, obj);
		JSONObject g = obj.getJSONObject("g");
		graph = (Graph) Class.forName("zeyt.layout.chart." + g.getString("type")).getConstructor(JSONObject.class).newInstance(g);
	}
}
