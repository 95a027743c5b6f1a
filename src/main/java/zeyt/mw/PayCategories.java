/*
 * Caches pay categories in memory, keyed by the decimal text of their id, and mirrors each one to
 * a PC<id>.dat file in the paycategories directory. Construction reloads those files so the cache
 * survives a restart, and raises the persisted LastPayCategoryId counter above the highest id
 * found. Lookups by long convert to the same string key, so 42 and "42" find the same entry.
 * purgeOldPayCategories deletes stale files from disk without touching the cache.
 */
package zeyt.mw;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayCategories {
	protected MWPreferences mwPrefs = null;
	protected MWLogger mwLog = null;

	public PayCategories(MWLogger mwLogger, MWPreferences mwPreferences) {
		mwLog = mwLogger;
		mwPrefs = mwPreferences;

		Map<String, PayCategory> oldPayCategories = getOldPayCategories();

		if ((oldPayCategories != null) && (oldPayCategories.size() > 0)) {
			mwLog.log("PayCategories", "WebApps: Recovered " + oldPayCategories.size() + " Pay Categories");

			synchronized (serverPayCategories) {
				serverPayCategories.putAll(oldPayCategories);
			}
		}
	}

	private synchronized Map<String, PayCategory> getOldPayCategories() {
		Map<String, PayCategory> oldPayCategories = new HashMap<String, PayCategory>();

		File[] listOfFiles = (new File("paycategories")).listFiles();

		long pcId = 0;

		for (int i = 0; (listOfFiles != null) && (i < listOfFiles.length); i++) {
			File f = listOfFiles[i];

			if (f.isFile() && f.getName().startsWith("PC") && f.getName().endsWith(".dat")) {
				try {
					// Id lies between the "PC" prefix and the extension
					long id = Long.parseLong(f.getName().substring(2, f.getName().indexOf(".")));

					PayCategory pc = new PayCategory(id);

					if (pc.loadFromFile()) {
						// Keyed by the id the loaded category reports, which is the key that
						// lookups must match.
						oldPayCategories.put(pc.getId() + "", pc);
					}

					pcId = Math.max(pcId, id);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		long l = mwPrefs.getPrefLong("LastPayCategoryId", 0);

		// As with message ids, files PC3 and PC8 with a stored 2 set the counter to 9.
		if (l < pcId) {
			mwPrefs.setPrefLong("LastPayCategoryId", pcId + 1);
		}

		return oldPayCategories;
	}

	public void purgeOldPayCategories() {
		File[] listOfFiles = (new File("paycategories")).listFiles();

		for (int i = 0; (listOfFiles != null) && (i < listOfFiles.length); i++) {
			File f = listOfFiles[i];

			if (f.isFile() && f.getName().startsWith("PC") && f.getName().endsWith(".dat")) {
				try {
					// Id lies between the "PC" prefix and the extension
					long id = Long.parseLong(f.getName().substring(2, f.getName().indexOf(".")));

					PayCategory pc = new PayCategory(id);

					if (pc.loadFromFile()) {
						// 3600000 ms is one hour, so a file last modified 90 minutes ago is
						// deleted while one from 30 minutes ago is kept.
						if (pc.getFileLastModified() + (3600000) < System.currentTimeMillis()) {
							pc.deleteFile();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private HashMap<String, PayCategory> serverPayCategories = new HashMap<String, PayCategory>();

	public PayCategory getPayCategory(long ccId) {
		return getPayCategory(ccId + "");
	}

	public PayCategory getPayCategory(String s) {
		return serverPayCategories.get(s);
	}

	public List<PayCategory> getPayCategories() {
		return new ArrayList<PayCategory>(serverPayCategories.values());
	}

	public List<PayCategory> getPayCategories(String pcIds) {
		List<PayCategory> ret = new ArrayList<PayCategory>();

		// Ids are split with MWUtils.splitString on the given delimiter text; ids with no cached
		// category are dropped, so the result can be shorter than the list.
		String[] s = MWUtils.splitString(pcIds, "|,");

		for (int i = 0; i < s.length; i++) {
			PayCategory payCategory = getPayCategory(s[i]);

			if (payCategory != null) {
				ret.add(payCategory);
			}
		}

		return ret;
	}

	public void addPayCategory(PayCategory payCategory) {
		// Saved before being cached; a later add with the same id replaces the earlier entry.
		payCategory.saveToFile();

		serverPayCategories.put(payCategory.getId() + "", payCategory);
	}

	public PayCategory newPayCategory(long id) {
		PayCategory payCategory = new PayCategory(id);

		payCategory.saveToFile();

		synchronized (serverPayCategories) {
			serverPayCategories.put(payCategory.getId() + "", payCategory);
		}

		return payCategory;
	}
}
