/*
 * Part of the central-server stand-in: the file uploads a middleware sends on MW.jsp (each kept
 * unzipped under received/uploads/<command>/) and the batch import choices it lists
 * (convprofiles/<id>.properties with ProfName, importprocs/<id>.properties with ProcName).
 */
package centralserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class Uploads
{
	static final List<String> COMMANDS = Arrays.asList("TIME_UPLOAD_FILE", "CC_UPLOAD_FILE", "RAW_PUNCH_TIME_UPLOAD_FILE",
			"EMPLOYEE_PAYROLL_DATA_UPLOAD_FILE", "EMP_UPLOAD_FILE", "BATCH_UPLOAD_FILE");

	static void keep(File dataDir, String cmd, String hexZip) throws IOException
	{
		byte[] zip = CentralServer.hexToBytes(hexZip);
		if (zip == null)
			return;
		File dir = new File(dataDir, "received/uploads/" + cmd);
		dir.mkdirs();
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip)))
		{
			for (ZipEntry ze; (ze = zis.getNextEntry()) != null;)
				Files.copy(zis, new File(dir, new File(ze.getName()).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	static void appendBatchImportData(CentralServer cs, StringBuilder sb) throws IOException
	{
		cs.appendRecords(sb, "convprofiles", "ConvProfile.", null);
		cs.appendRecords(sb, "importprocs", "ImportProc.", null);
	}
}
