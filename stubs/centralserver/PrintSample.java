/*
 * Stand-in for the central server's report writer, which lays out the documents it queues for a
 * Printer device with zeyt.layout. Writes <data>/documentstoprint/<id>.zip holding two documents:
 * a letter page with text, a box, two lines, an image and a pie chart (pages inside
 * Document1.txt), and a landscape page with a table (its page in Page0Document2.txt); and the
 * image, <data>/images/sample.png, which the printer loads from the server's /images/.
 *
 *   java -cp "target/classes:target/lib/*" centralserver.PrintSample <data folder> <id>
 */
package centralserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import zeyt.layout.ZLBox;
import zeyt.layout.ZLChart;
import zeyt.layout.ZLColor;
import zeyt.layout.ZLDocument;
import zeyt.layout.ZLFont;
import zeyt.layout.ZLHLine;
import zeyt.layout.ZLImage;
import zeyt.layout.ZLPage;
import zeyt.layout.ZLTable;
import zeyt.layout.ZLTextBox;
import zeyt.layout.ZLVLine;
import zeyt.layout.chart.PieGraph;

public class PrintSample
{
	public static void main(String[] args) throws IOException
	{
		System.out.println(write(new File(args[0]), args[1], true));
	}

	/**
	 * bMeta false leaves out Meta.txt, which the printer refuses.
	 */
	public static File write(File dataDir, String id, boolean bMeta) throws IOException
	{
		File img = new File(dataDir, "images/sample.png");
		img.getParentFile().mkdirs();
		BufferedImage bi = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.ORANGE);
		g.fillRect(0, 0, 100, 50);
		g.dispose();
		ImageIO.write(bi, "png", img);

		ZLDocument d1 = new ZLDocument("Sample 1");
		ZLPage p = new ZLPage(null, 0, 612, 792, 50, 36, 36, 36);
		d1.addPage(p);
		ZLBox box = new ZLBox(p, p.getPageBox(), 300, 60);
		box.setBorder(ZLColor.BLACK, 1);
		box.setBackGroundColor(new ZLColor(220, 220, 255));
		new ZLTextBox(p, box, "Page {PageNumber} of {TotalPages}", new ZLFont(20, ZLColor.BLUE, 2, true, false), 280, 24).setPosition(10, 10);
		new ZLHLine(p, p.getPageBox(), 500, 3, ZLColor.RED).setPosition(0, 80);
		new ZLVLine(p, p.getPageBox(), 60, 3, ZLColor.GREEN).setPosition(520, 0);
		new ZLImage(p, p.getPageBox(), "sample.png").setPosition(0, 100);
		PieGraph pie = new PieGraph();
		pie.setTitle("Hours");
		pie.addValue(30, "Regular");
		pie.addValue(10, "Overtime");
		new ZLChart(p, p.getPageBox(), pie, 300, 200).setPosition(0, 200);

		ZLDocument d2 = new ZLDocument("Sample 2");
		ZLPage p2 = new ZLPage(null, 0, 792, 612, 36, 36, 36, 36);
		ZLTable t = new ZLTable(0, 0, 120, 16);
		t.addCells(0, 0, new String[] { "Employee", "Hours" });
		t.makeHeaderRow(0);
		t.addCells(1, 0, new String[] { "Smith, Anna", "40.00" });
		t.addCells(2, 0, new String[] { "Jones, Bob", "37.50" });
		p2.getPageBox().addChild(t, 0, 0);

		File zip = new File(dataDir, "documentstoprint/" + id + ".zip");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip)))
		{
			if (bMeta)
				entry(zos, "Meta.txt", "NumDocuments=2\n");
			entry(zos, "Document1.txt", d1.toJSON().toString());
			entry(zos, "Document2.txt", d2.toJSON().toString());
			entry(zos, "Page0Document2.txt", p2.toJSON().toString());
		}
		return zip;
	}

	static void entry(ZipOutputStream zos, String name, String text) throws IOException
	{
		zos.putNextEntry(new ZipEntry(name));
		zos.write(text.getBytes(StandardCharsets.UTF_8));
		zos.closeEntry();
	}
}
