/*
 * Command-line tool that turns a text file of hex digit pairs into the raw bytes they encode. main
 * checks for exactly two paths and a readable source, and decode does the conversion.
 * try-with-resources closes both files even when decode throws.
 */
package zeyt.cmd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;

public class HexToBinary {


	public static void main(String arg[])
	{
		if (arg.length != 2)
		{
			System.out.println("Missing fileSrc fileDst");
			return;
		}
		
		String sFileSrc = arg[0];
		String sFileDst = arg[1];			
		File fileSrc = new File(sFileSrc);
		File fileDst = new File(sFileDst);
		if (!fileSrc.exists())
		{
			System.out.println("Missing fileSrc " + fileSrc);
			return;
		}
		if (!fileSrc.canRead())
		{
			System.out.println("Can not read fileSrc " + fileSrc);
			return;
		}
		try (FileReader fr = new FileReader(fileSrc);
			FileOutputStream fos = new FileOutputStream(fileDst))
		{
			decode(fr, fos);
		}
		catch (Exception e)
		{e.printStackTrace();}
	}
		
	/**
	   * Decodes hex characters read from 'in' and writes
	   * the decoded bytes to 'out'.
	   */


	  public static void decode(Reader in, OutputStream out)
	       throws IOException {
	    int c1, c2;

	    // Characters are taken two at a time with nothing skipped, so a space or newline between
	    // pairs fails as an invalid digit, and an odd count throws.
	    while ((c1 = in.read()) >= 0) {
	      c2 = in.read();
	      if (c2 < 0)
	        throw new IOException("Incomplete character encoding");

	      int dg1 = Character.digit((char)c1, 16);
	      int dg2 = Character.digit((char)c2, 16);
	      if (dg1 < 0 || dg2 < 0) {
	        throw new IOException
	          ("Invalid character encoding "+(char)c1+""+(char)c2);
	      }
	      // The first digit fills the high nibble: "AF" gives 10*16+15 = 175, and write keeps only
	      // the low eight bits.
	      int iByte = (dg1 << 4) + dg2;
	      out.write(iByte);
	    }
	  }
	  
}
