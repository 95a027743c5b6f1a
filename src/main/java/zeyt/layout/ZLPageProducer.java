package zeyt.layout;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out the columns of a document: asking for a column past the last page adds pages of the
 * same size, each split into equal columns, and marks the pages left behind as done.
 */
public class ZLPageProducer {

	protected ZLDocument doc;
	protected double width, height, marginTop, marginRight, marginBottom, marginLeft;
	protected int numColumns;
	protected List<ZLPageColumn> columns = new ArrayList<ZLPageColumn>();
	protected ZLPage curPage;

	public ZLPageProducer(ZLDocument doc, double w, double h, double mt, double mr, double mb, double ml, int numColumns) {
		this.doc = doc;
		width = w;
		height = h;
		marginTop = mt;
		marginRight = mr;
		marginBottom = mb;
		marginLeft = ml;
		this.numColumns = numColumns;
	}

	public ZLPageColumn getColumn(int colNum) {
		while(colNum >= columns.size()) {
			if(curPage != null)
				doc.doneWithPage(curPage);
			curPage = new ZLPage(this, doc.getNumPages(), width, height, marginTop, marginRight, marginBottom, marginLeft);
			doc.addPage(curPage);
			double colWidth = curPage.getWidth() / numColumns;
			for(int i = 0; i < numColumns; i++) {
				ZLPageColumn c = new ZLPageColumn(curPage, columns.size(), i * colWidth, colWidth);
				curPage.addColumn(c);
				columns.add(c);
			}
		}
		return columns.get(colNum);
	}
}
