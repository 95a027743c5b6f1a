/*
 * Keeps page geometry in arrays that each setter replaces whole, builds a new java.awt.print.Paper
 * from them on every getPaper call, and compares jobs by value.
 */
package zeyt.mw.terms.printer;

import java.awt.print.Paper;
import java.util.Arrays;
import java.util.Objects;

/**
 * Paper size, imageable area, orientation and tray of a print job. Equal properties let
 * documents share a job.
 */
public class ZLPrintJobProperties {
	private double[] size = new double[2];
	private double[] imageableArea = new double[4];
	private int orientation;
	private String mediaTray;

	public void setSize(double w, double h) {
		size = new double[]{w, h};
	}

	public void setImageableArea(double x, double y, double w, double h) {
		imageableArea = new double[]{x, y, w, h};
	}

	public void setOrientation(int o) {
		orientation = o;
	}

	public int getOrientation() {
		return orientation;
	}

	public String getMediaTray() {
		return mediaTray;
	}

	public Paper getPaper() {
		Paper p = new Paper();
		p.setSize(size[0], size[1]);
		p.setImageableArea(imageableArea[0], imageableArea[1], imageableArea[2], imageableArea[3]);
		return p;
	}

	public boolean equals(Object o) {
		if (!(o instanceof ZLPrintJobProperties))
			return false;
		ZLPrintJobProperties p = (ZLPrintJobProperties) o;
		// Arrays.equals compares element by element, so two properties both set to 612 by 792
		// match even though their arrays are different objects.
		return Arrays.equals(size, p.size) && Arrays.equals(imageableArea, p.imageableArea)
				&& orientation == p.orientation && Objects.equals(mediaTray, p.mediaTray);
	}

	/**
	 * The imageable area and tray are left out of the hash; objects that are equal still hash
	 * alike, since equals also checks size and orientation.
	 */
	public int hashCode() {
		return Arrays.hashCode(size) * 31 + orientation;
	}
}
