/*
 * Holds one terminal type's id, display name, type name and package, all set by the
 * package-private constructor. getMWPackage returns the stored package, or, when that is blank,
 * derives it from the type name and writes the result back into the field, so later calls reuse
 * it. Type names that match no branch leave the package as it was.
 */
package zeyt.mw;

/**
* Terminal Type.
*/
public class TerminalType
{
	// Type id as key into hashtable
	protected int typeId;
	// name to display in dialog box.
	protected String name;
	
	// name with MW to send to MW.
	protected String mwTypeName;
	/**
	 * Package name; when blank, getMWPackage derives it from mwTypeName.
	 */
	protected String mwPackage;

	/**
	 * Constructor
	 * @param id
	 * @param displayName
	 * @param mwType
	 * @param pkg
	 */
	TerminalType(int id, String displayName, String mwType, String pkg)
	{
		// Arguments are stored as given, with no checks, so any of the strings may be null.
		typeId = id;
		name = displayName;
		mwTypeName = mwType;
		mwPackage = pkg;
		
	}
	
	/**
	 * get name
	 * @return name
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * get typeId
	 * @return typeId
	 */
	public int getTypeId()
	{
		return typeId;
	}

	/**
	 * Get Mwtypename
	 * @return mwtypename
	 */
	public String getMWTypeName()
	{
		return mwTypeName;
	}
	
	/**
	 * Get MW Package
	 * @return Package
	 */
	public String getMWPackage()
	{
		// Derivation runs only while the package is blank, so a package given to the constructor
		// takes precedence; e.g. type "Synel760" with a null package yields "synel", which is then
		// stored.
		if (MWUtils.isBlank(mwPackage))
		{
			// Branches are tried in order and the first match via MWUtils.equals sets the package.
			if (MWUtils.equals(mwTypeName,"PG1") || MWUtils.equals(mwTypeName,"PG2") || MWUtils.equals(mwTypeName,"PG3"))
			{
				mwPackage = "pg";
			}
			else if (MWUtils.equals(mwTypeName,"RSI") || MWUtils.equals(mwTypeName,"RSI4000") || MWUtils.equals(mwTypeName,"RSI_Modem") || MWUtils.equals(mwTypeName,"RSI4000_Modem") || MWUtils.equals(mwTypeName,"RSI_Serial") || MWUtils.equals(mwTypeName,"RSI4000_Serial"))
			{
				mwPackage = "rsi";
			}
			else if (MWUtils.equals(mwTypeName,"SST"))
			{
				mwPackage = "sst";
			}
			else if (MWUtils.equals(mwTypeName,"Synel") || MWUtils.equals(mwTypeName,"Synel760"))
			{
				mwPackage = "synel";
			}
			else if (MWUtils.equals(mwTypeName,"Tranz330"))
			{
				mwPackage = "tranz";
			}
			else if (MWUtils.equals(mwTypeName,"EmpUpload") ||
					 MWUtils.equals(mwTypeName,"EmployeeScheduleUpload") ||
					 MWUtils.equals(mwTypeName,"PunchUpload") ||
					 MWUtils.equals(mwTypeName,"ABalanceUpload") ||
					 MWUtils.equals(mwTypeName,"TimeOffTakenUpload") || 
					 MWUtils.equals(mwTypeName,"CCUpload") ||
					 MWUtils.equals(mwTypeName,"RawPunchTimeUpload") || 
					 MWUtils.equals(mwTypeName,"RateTableUpload") ||
					 MWUtils.equals(mwTypeName,"ExtraPayUpload") ||
					 MWUtils.equals(mwTypeName,"EmpTaxSettingsUpload") ||
					 MWUtils.equals(mwTypeName,"EmpDirectDepositUpload") ||
					 MWUtils.equals(mwTypeName,"EmpDeductionUpload") ||
					 MWUtils.equals(mwTypeName,"BaseCompHistoryUpload") ||
					 MWUtils.equals(mwTypeName,"GroupACLUpload") ||
					 MWUtils.equals(mwTypeName,"CCListUpload") ||
					 MWUtils.equals(mwTypeName,"OnTheFlyScheduleUpload") ||
					 MWUtils.equals(mwTypeName,"PlannerShiftsUpload") ||
					 MWUtils.equals(mwTypeName,"EmployeePayrollDataUpload") ||
					 MWUtils.equals(mwTypeName,"CompanyInformationUpload") ||
					 MWUtils.equals(mwTypeName,"InvoiceGeneratorItemsUpload") ||
					 MWUtils.equals(mwTypeName,"InvoiceGeneratorsUpload")
			)
			{
				// All of these upload type names share one package.
				mwPackage = "upload";
			}
			else if (MWUtils.equals(mwTypeName,"MacSema"))
			{
				mwPackage = "macsema";
			}
			else if (MWUtils.equals(mwTypeName,"LocalClockSynch"))
			{
				mwPackage = "funcs";
			}
			else if (MWUtils.equals(mwTypeName,"PunchWebServer"))
			{
				mwPackage = "webpunch";
			}
			else if (MWUtils.equals(mwTypeName,"GenericSerial"))
			{
				mwPackage = "opticon";
			}
			else if (MWUtils.equals(mwTypeName,"GenusG1"))
			{
				mwPackage = "genus";
			}
			else if (MWUtils.equals(mwTypeName,"SmartClock"))
			{
				mwPackage = "smartclock";
			}
		}
		// If no branch matched, the original blank value is returned and the derivation runs again
		// on the next call.
		return mwPackage;
	}

}
