/*
 * Keeps every known Account in one in-memory map keyed by the id's decimal string, filled at
 * construction from the Account*.dat files on disk. Lookups by badge, employee id or username scan
 * the whole map while holding its lock and return the first match. The variants that take
 * accountIds also require the match's id to be in that array. Adding, creating and removing
 * accounts update both the map and the account file. Preferences supply the LastAccountId counter
 * and the values mixed into password checks.
 */
package zeyt.mw;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Accounts {
	protected MWPreferences mwPrefs = null;
	protected MWLogger mwLog = null;

	/**
	 * serverAccounts is already initialized when this body runs, even though it is declared
	 * further down.
	 */
	public Accounts(MWLogger mwLogger, MWPreferences mwPreferences) {
		mwLog = mwLogger;
		mwPrefs = mwPreferences;
		
		Map<String, Account> oldAccounts = getOldAccounts();
		if (oldAccounts != null && oldAccounts.size() > 0) {
			mwLog.log("Accounts", "WebApps: Recovered " + oldAccounts.size() + " Accounts");
			synchronized (serverAccounts) {
				serverAccounts.putAll(oldAccounts);
			}
		}
	}
	

	/**
	 * Deletes account files whose modification time is more than one hour (3,600,000 ms) old. It
	 * does not remove those accounts from serverAccounts.
	 */
	public void purgeOldAccounts() {
		File[] listOfFiles = new File("accounts").listFiles();
		for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++) {
			File f = listOfFiles[i];
			if (!f.isFile()) continue;
			
			if (f.getName().startsWith("Account") && f.getName().endsWith(".dat"))
			{
				try {
					// "Account123.dat" yields "123", the text after the 7-character prefix up to
					// the first '.'. A non-numeric part throws; the exception is printed and the
					// loop goes on.
					long id = Long.parseLong(f.getName().substring(7, f.getName().indexOf(".")));
					Account a = new Account(id);
					// Files that cannot be loaded are skipped and kept.
					if (!a.loadFromFile()) continue;
					if (a.getFileLastModified() + (1000L*60*60*1) < System.currentTimeMillis())
						a.deleteFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Loads each readable Account<id>.dat and tracks the largest id seen, including ids from files
	 * that fail to load. If the stored LastAccountId is below that id, it is raised to id + 1. For
	 * example, files 5 and 12 with a stored 10 set it to 13, while a stored 12 is left as is.
	 */
	private synchronized Map<String, Account> getOldAccounts() {
		Map<String, Account> oldAccounts = new HashMap<String, Account>();
		File[] listOfFiles = new File("accounts").listFiles();
		long accountId = 0;
		for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++) {
			File f = listOfFiles[i];
			if (!f.isFile()) continue;
			
			if (f.getName().startsWith("Account") && f.getName().endsWith(".dat"))
			{
				try {
					long id = Long.parseLong(f.getName().substring(7, f.getName().indexOf(".")));
					Account a = new Account(id);
					if (a.loadFromFile())
						oldAccounts.put(a.getId() + "", a);
					accountId = Math.max(accountId, id);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		long lastAccountId = mwPrefs.getPrefLong("LastAccountId", 0);
		if (lastAccountId < accountId)
			mwPrefs.setPrefLong("LastAccountId", accountId + 1);
		
		return oldAccounts;
	}

	
	
	/**
	 * Keys are ids as decimal strings, e.g. "42". Most methods lock on this map itself.
	 */
	private final Map<String, Account> serverAccounts = new HashMap<String, Account>();
	
	/**
	 * Matches any of the three badge slots, ignoring case. When several accounts match, HashMap
	 * iteration order decides which one is returned.
	 */
	public Account findAccountByBadgeId(String badgeId) {
		if (badgeId == null)
			return null;
		synchronized (serverAccounts) {
			Iterator<Account> itr = serverAccounts.values().iterator();
			while  (itr.hasNext()) {
				Account a = itr.next();
				if (badgeId.equalsIgnoreCase(a.getBadgeId()) || 
						badgeId.equalsIgnoreCase(a.getBadgeId2()) ||
						badgeId.equalsIgnoreCase(a.getBadgeId3())) 
					return a;
			}
			return null;
		}
	}
	/**
	 * An account with the badge but an id outside accountIds is skipped, and the scan continues.
	 */
	public Account findAccountByBadgeId(long[] accountIds, String badgeId) {
		if (badgeId == null)
			return null;
		synchronized (serverAccounts) {
			Iterator<Account> itr = serverAccounts.values().iterator();
			while  (itr.hasNext()) {
				Account a = itr.next();
				if (badgeId.equalsIgnoreCase(a.getBadgeId()) 
						|| badgeId.equalsIgnoreCase(a.getBadgeId2())
						|| badgeId.equalsIgnoreCase(a.getBadgeId3())) {
					for (int i = 0; i < accountIds.length; i++)
						if (accountIds[i] == a.getId())
							return a;
				}
			}
			return null;
		}
	}
	public Account findAccountByEmployeeId(String employeeId) {
		if (employeeId == null)
			return null;
		synchronized (serverAccounts) {
			Iterator<Account> itr = serverAccounts.values().iterator();
			while  (itr.hasNext()) {
				Account a = itr.next();
				if (employeeId.equalsIgnoreCase(a.getEmployeeId())) 
					return a;
			}
			return null;
		}
	}
	/**
	 * Compares the argument with each stored employee id after passing the stored id through
	 * MWUtils.removePrecedingZeros. The argument itself is not transformed.
	 */
	public Account findAccountByEmployeeIdNoZeros(String employeeId) {
		if (employeeId == null)
			return null;
		synchronized (serverAccounts) {
			Iterator<Account> itr = serverAccounts.values().iterator();
			while  (itr.hasNext()) {
				Account a = itr.next();
				String emp = MWUtils.removePrecedingZeros( a.getEmployeeId());
				if (employeeId.equalsIgnoreCase(emp)) 
					return a;
			}
			return null;
		}
	}
	
	public Account findAccountByEmployeeId(long[] accountIds, String employeeId) {
		if (employeeId == null)
			return null;
		synchronized (serverAccounts) {
			Iterator<Account> itr = serverAccounts.values().iterator();
			while  (itr.hasNext()) {
				Account a = itr.next();
				if (employeeId.equalsIgnoreCase(a.getEmployeeId())) {
					for (int i = 0; i < accountIds.length; i++)
						if (accountIds[i] == a.getId())
							return a;
				}
			}
			return null;
		}
	}
	
	public Account findAccountByUsername(String username) {
		if (username == null)
			return null;
		synchronized (serverAccounts) {
			Iterator<Account> itr = serverAccounts.values().iterator();
			while  (itr.hasNext()) {
				Account a = itr.next();
				if (username.equalsIgnoreCase(a.getUsername())) 
					return a;
			}
			return null;
		}
	}
	
	public Account findAccountByUsername(long[] accountIds, String username) {
		if (username == null)
			return null;
		synchronized (serverAccounts) {
			Iterator<Account> itr = serverAccounts.values().iterator();
			while  (itr.hasNext()) {
				Account a = itr.next();
				if (username.equalsIgnoreCase(a.getUsername())) {
					for (int i = 0; i < accountIds.length; i++)
						if (accountIds[i] == a.getId())
							return a;
				}
			}
			return null;
		}
	}
	
	
	/**
	 * Uses the same decimal-string key as the rest of the class, so 42 and "42" find the same
	 * account.
	 */
	public Account getAccount(long id) {
		return serverAccounts.get(id + "");
	}

	public Account getAccount(String id) {
		return serverAccounts.get(id);
	}

	/**
	 * Ids are split by MWUtils.splitString with "|,". Unknown ids are dropped, and the rest keep
	 * their input order.
	 */
	public List<Account> getAccounts(String accountIds) {
		List<Account> ret = new ArrayList<Account>();
		String[] ids = MWUtils.splitString(accountIds, "|,");
		for (int i = 0; i < ids.length; i++) {
			Account a = getAccount(ids[i]);
			if (a != null) 
				ret.add(a);
		}
		return ret;
	}
	
	/**
	 * Saves before registering and ignores the save result, so the account is added even if
	 * writing failed.
	 */
	public void addAccount(Account a) {
		a.saveToFile();
		synchronized (serverAccounts) {
			serverAccounts.put(a.getId() + "", a);
		}
	}
	
	/**
	 * The account is neither saved nor registered; lookups find it only after addAccount.
	 */
	public Account newTempAccount(long id) {
		return new Account(id);
	}
	/**
	 * Registers an empty account and writes its file at once; an existing entry with the same id
	 * is replaced.
	 */
	public Account newAccount(long id) {
		Account a = new Account(id);
		a.saveToFile();
		synchronized (serverAccounts) {
			serverAccounts.put(a.getId() + "", a);
		}
		return a;
	}
	
	/**
	 * Digests the password, wraps the result between the system password and the installation id,
	 * digests again, and compares that with the stored "Password" value. The stored value must
	 * therefore already be in this twice-digested form.
	 */
	public boolean isValidPassword(Account a, String password) {
		String p = MWUtils.digest(password);
		p = mwPrefs.getSystemPassword() + p + mwPrefs.getInstallationId();
		p = MWUtils.digest(p);
		String aPassword = a.getPassword();
		return MWUtils.equals(aPassword, p);
	}
	
	/**
	 * Deletes the file only if the account is in the map, but removes the map entry in every case.
	 */
	public void removeAccount(long id) {
		Account a = getAccount(id);
		if (a != null) a.deleteFile();
		synchronized (serverAccounts) {
			serverAccounts.remove(id + "");
		}
	}

}
