/*
 * Holds a named document's pages keyed by the order they were added, and converts it to and from
 * JSON with keys "n", "p" and "ap". To bound memory, pages reported through doneWithPage are
 * written as JSON files into a per-document folder and dropped from the map, and getPage reads
 * them back on demand. toJSON goes through getPage, so spilled pages are reloaded when the whole
 * document is serialized.
 */
package zeyt.layout;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import zeyt.util.BasicInOutUtil;
import zeyt.util.StringUtils;
import zeyt.util.Util;

public class ZLDocument {

	public ZLDocument(String name) {
		this.documentName = name;
	}
	
	protected String documentName = "";
	
	public String getName() {
		return documentName;
	}

	public void setName(String n) {
		documentName = n;
	}

	public int getNumPages() {
		return numPages;
	}
	
	/**
	 * The key is the page count before adding, so pages are numbered 0, 1, 2 in add order.
	 */
	public void addPage(ZLPage p) {
		this.zlPages.put(Util.primToObj(numPages), p);
		this.numPages++;
	}
	
	protected int numPages = 0;
	
	protected int adjustPageNumbersBy = 0;

	public ZLPage getPage(int pageNum) {
		Integer iPageNum = Util.primToObj(pageNum);
		ZLPage p = this.zlPages.get(iPageNum);
		// A page missing from memory is read from Page<n>.json in the spill folder; if that read
		// fails, null is returned. Once reloaded it leaves the pending list, so it is written out
		// again only after another doneWithPage.
		if (p == null) {
			// see if its on disk
			File f = new File(folder,"Page"+pageNum+".json");
			try {
				String s = BasicInOutUtil.toString(f);
				JSONObject j = new JSONObject(s);
				p = new ZLPage(j);
				this.zlPages.put(iPageNum,p);
				pagesOkToWriteToDisk.remove(iPageNum);
			} catch (IOException e) {
				return null;
			}
		}
		return p;
	}

	
	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		ret.put("n", documentName);
		if(getNumPages()>0) {
			JSONArray c = new JSONArray();
			ret.put("p", c);
			for(int i = 0; i<getNumPages(); i++) {
				ZLPage pe = getPage(i);
				c.put(pe.toJSON());
			}
		}
		ret.put("ap", adjustPageNumbersBy);
		return ret;
	}
	
	public ZLDocument(JSONObject obj) {
		documentName = obj.getString("n");
		// "ap" must be present, while "p" is optional.
		this.adjustPageNumbersBy = obj.getInt("ap");
		if (obj.has("p")) {
			JSONArray c = obj.getJSONArray("p");
			for (int i = 0; i < c.length(); i++) {
				JSONObject o = c.getJSONObject(i);
				ZLPage p = new ZLPage(o);
				addPage(p);
			}
		}
	}

	/**
	 * A random 15-character folder name keeps the spill files of different documents apart under
	 * temp/report/export.
	 */
	protected String genDocFolder = StringUtils.generateRandomString(15);
	protected String exportDir = "temp/report/export/" + genDocFolder;
	protected File folder;
	protected void createFolders() {
		if(folder == null) {
			folder = new File(exportDir);
			folder.mkdirs();
		}
	}
	protected Map<Integer,ZLPage> zlPages = new HashMap<Integer, ZLPage>();
	protected LinkedList<Integer> pagesOkToWriteToDisk = new LinkedList<Integer>();
	protected void writeToDisk(ZLPage p) {
		createFolders();
		File f = new File(folder,"Page"+p.getPageNum()+".json");
		try {
			FileWriter fw = new FileWriter(f);
			fw.write(p.toJSON().toString());
			fw.close();
			// The page is dropped from memory only after a successful write; on failure it stays
			// in the map.
			this.zlPages.remove(Util.primToObj(p.getPageNum()));
		} catch (IOException e) {
			//ignore
		}
	}
	
	public void doneWithPage(ZLPage p) {
		this.pagesOkToWriteToDisk.add(Util.primToObj(p.getPageNum()));
		// Pages accumulate until 20 are pending, then the oldest are written out until 10 remain,
		// so files are written in batches of 10.
		if(this.pagesOkToWriteToDisk.size()>=20) {
			while(pagesOkToWriteToDisk.size()>10) {
				int pageNum = this.pagesOkToWriteToDisk.get(0);
				this.pagesOkToWriteToDisk.remove(0);
				writeToDisk(getPage(pageNum));
			}
		}
	}

	public int getAdjustPageNumbersBy() {
		return adjustPageNumbersBy;
	}

	public void setAdjustPageNumbersBy(int adjustPageNumbersBy) {
		this.adjustPageNumbersBy = adjustPageNumbersBy;
	}
}
