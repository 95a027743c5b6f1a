/*
 * Lays out forty wrapped paragraphs, then a 3000-row table with footnotes, then the footnote
 * block, all in one document. It then checks the page count, that pages were written to disk, and
 * that a JSON round trip keeps every page.
 */
package zeyt.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The layout builder: wrapped text, a table with footnotes and the footnote block laid out over
 * the columns of many pages, written as JSON and read back.
 */
public class ZLDocumentBuilderTest
{
	@Test
	void reportOverSeveralPagesSurvivesItsJsonRoundTrip()
	{
		ZLDocument doc = new ZLDocument("Report");
		ZLPageProducer pp = new ZLPageProducer(doc, 612, 792, 23, 23, 23, 23, 2);

		ZLColumnElement_WrappedText text = new ZLColumnElement_WrappedText();
		text.setHeader("Notes");
		text.setWidth(283);
		for (int i = 0; i < 40; i++)
			text.addParagraph("Paragraph " + i + ": overtime is paid at one and a half times the regular rate after forty hours in a week.");

		ZLColumnElement_Footnotes notes = new ZLColumnElement_Footnotes();
		ZLTable t = new ZLTable(0, 0, 94, 11);
		t.addCells(0, 0, new String[] { "Employee", "Date", "Hours" });
		t.makeHeaderRow(0);
		// Rows 1 to 2999 follow the header row. Rows 500, 1000, 1500, 2000 and 2500 each get a
		// footnote, five in all, and the day part of the date runs from 1 to 28.
		for (int row = 1; row < 3000; row++)
		{
			t.addCells(row, 0, new String[] { "Employee " + row, "2026-12-" + (1 + row % 28), "" + (row % 9) });
			if (row % 500 == 0)
				t.setRowFootnote(row, notes.addFootNote("Edited by a manager"));
		}
		t.setCellBackground(2, 2, ZLColor.RED);
		ZLColumnElement_TableBox table = new ZLColumnElement_TableBox();
		table.setHeader("Hours");
		table.setWidth(283);
		table.setTable(t);
		table.setNumHeaderRows(1);

		// Each layout returns the column where its content ended, so the table starts after the
		// text and the footnotes start after the table.
		ZLPageColumn col = text.layout(pp.getColumn(0));
		col = table.layout(col);
		notes.layout(col);

		assertTrue(doc.getNumPages() > 20, "pages: " + doc.getNumPages());
		// finished pages were written out and come back from disk
		assertTrue(new File(doc.exportDir, "Page0.json").exists());
		JSONObject json = doc.toJSON();
		String s = json.toString();
		// The continuation header and the more marker appear only if the table was split across
		// columns, and the footnote text only if the block was laid out.
		assertTrue(s.contains("Hours - Continued") && s.contains("-- More --") && s.contains("Edited by a manager"));
		assertTrue(s.contains("\"bgcol\":{\"r\":255}"));
		ZLDocument back = new ZLDocument(new JSONObject(s));
		assertEquals(doc.getNumPages(), back.getNumPages());
		// similar compares JSON content without regard to key order, so the rebuilt document must
		// serialise to the same structure.
		assertTrue(json.similar(back.toJSON()));
	}
}
