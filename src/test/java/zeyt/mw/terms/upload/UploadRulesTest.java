package zeyt.mw.terms.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zeyt.mw.MWDeviceInfo;
import zeyt.mw.terms.forms.Form_Scheduler_Upload;
import zeyt.mw.terms.upload.filters.DirectoryFilterBase;
import zeyt.mw.terms.upload.filters.FileFilterBase;

/**
 * The folder, name and extension filters of a filtered-folder upload, and the upload schedule.
 */
public class UploadRulesTest
{
	@TempDir
	Path tmp;

	File file(String name) throws Exception
	{
		File f = tmp.resolve(name).toFile();
		Files.write(f.toPath(), new byte[1]);
		return f;
	}

	/** The names accepted by the name filter (type, expression) with extension filter (type, expression). */
	String accepted(String type, String expr, String extType, String ext, String... names) throws Exception
	{
		FileFilter ff = FileFilterBase.createFileFilter(type, expr, extType, ext);
		StringBuilder sb = new StringBuilder();
		for (String n : names)
			sb.append(ff.accept(file(n)) ? n + " " : "");
		return sb.toString().trim();
	}

	@Test
	void nameAndExtensionFilters() throws Exception
	{
		String[] names = { "punch.csv", "punches.csv", "mypunch.csv", "punch.txt", "punch", "1700000000000_punch.csv", "12_punch.csv" };
		// = , Like, Starts With, In; the extension "csv" by equality
		assertEquals("punch.csv", accepted("1", "punch", "1", "csv", names));
		assertEquals("punch.csv punches.csv mypunch.csv 12_punch.csv", accepted("2", "punch", "1", "csv", names));
		assertEquals("punch.csv punches.csv", accepted("3", "punch", "1", "csv", names));
		assertEquals("punch.csv mypunch.csv", accepted("4", "punch, mypunch", "1", "csv", names));
		// extension Like / Starts With / In, and a blank name expression matching only a blank name
		assertEquals("punch.csv punch.txt", accepted("1", "punch", "4", "csv;txt", names));
		assertEquals("punch.txt", accepted("3", "punch", "3", "t", names));
		assertEquals("", accepted("2", "", "2", "csv", names));
	}

	@Test
	void folderFilters() throws Exception
	{
		File in = tmp.resolve("in").toFile(), sub = new File(in, "sub"), inbox = tmp.resolve("inbox").toFile();
		sub.mkdirs();
		inbox.mkdirs();
		FileFilter eq = DirectoryFilterBase.createFileFilter("1", in.getPath() + File.separator);
		FileFilter sw = DirectoryFilterBase.createFileFilter("2", in.getPath());
		assertTrue(eq.accept(in));
		assertFalse(eq.accept(sub) || eq.accept(tmp.toFile()) || eq.accept(file("in.csv")));
		assertTrue(sw.accept(in) && sw.accept(sub) && sw.accept(inbox));
		assertFalse(sw.accept(tmp.toFile()));
	}

	@Test
	void schedule()
	{
		String[] days = { "_SUN", "_MON", "_TUES", "_WED", "_THURS", "_FRI", "_SAT" };
		String today = days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
		long now = System.currentTimeMillis(), hour = 3600000L;
		MWDeviceInfo d = new MWDeviceInfo();
		d.setValue("P_START_TIME", "12:00a");
		d.setValue("P_END_TIME", "11:59p");
		d.setValue("P_CHECK_INTERVAL_HRS", "2");
		d.setValue("P_CHECK_INTERVAL", "0");
		d.setValue("P" + today, true);
		assertTrue(Form_Scheduler_Upload.checkSchedule(d, "P", now - 3 * hour, false));
		// the upload interval is _CHECK_INTERVAL_HRS, in hours
		assertFalse(Form_Scheduler_Upload.checkSchedule(d, "P", now - hour, false));
		d.setValue("P" + today, false);
		assertFalse(Form_Scheduler_Upload.checkSchedule(d, "P", now - 3 * hour, false));

		// a specific time runs once a day, at the first check after it
		d.setValue("P_START_TIME_SPEC", "12:00a");
		d.setValue("P" + today + "_SPEC", true);
		assertTrue(Form_Scheduler_Upload.checkSchedule(d, "P", now - 24 * hour, true));
		assertFalse(Form_Scheduler_Upload.checkSchedule(d, "P", now - 1000, true));
	}
}
