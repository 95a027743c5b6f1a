/*
 * Decodes one datalog record from an RSI terminal response into typed fields and formats them as a
 * readable line. The constructor reads the superclass's parse_data byte by byte: the unit address,
 * the punch time, the format byte, then two 5-byte data areas. It interprets the second area
 * according to the format, as a score, as a cost category with a department code, or as raw bytes.
 * The getters and toString read only the fields that match the parsed format. Records that were
 * not parsed keep the field defaults.
 */
package zeyt.mw.terms.rsi;

import zeyt.mw.MWUtils;

public class RSIResponseDataLog extends RSIResponse
{
	// possible event datalog formats
	public static final int RSI_DLF_BUFFER_EMPTY = 0;
	/**
	 * Each RSI_DLF_* value is both the format byte read from the record and the index of its name
	 * in RSIStrings, so toString depends on the two lists staying in the same order.
	 */
	public static final int RSI_DLF_USER_ENROLLED = 1;
	public static final int RSI_DLF_NO_HAND_READ = 2;
	public static final int RSI_DLF_IDENTITY_UNKNOWN = 3;
	public static final int RSI_DLF_EXIT_GRANTED = 4;
	public static final int RSI_DLF_SCORE_IS = 5;
	public static final int RSI_DLF_ACCESS_DENIED = 6;
	public static final int RSI_DLF_IDENTITY_VERIFIED = 7;
	public static final int RSI_DLF_USER_REMOVED = 8;
	public static final int RSI_DLF_ENTER_COMMAND_MODE = 9;
	public static final int RSI_DLF_LEAVE_COMMAND_MODE = 10;
	public static final int RSI_DLF_RECALIBRATED = 11;
	public static final int RSI_DLF_TWO_MAN_TIMEOUT = 12;
	public static final int RSI_DLF_DOOR_FORCED_OPEN = 13;
	public static final int RSI_DLF_TAMPER_ACTIVATED = 14;
	public static final int RSI_DLF_SUPERVISOR_OVERRIDE = 15;
	public static final int RSI_DLF_USER_ADDED_FROM_CARD = 16;
	public static final int RSI_DLF_AUX_INPUT_ON = 17;
	public static final int RSI_DLF_REQ_EXIT_ACTIVATED = 18;
	public static final int RSI_DLF_AUX_OUTPUT_ON = 19;
	public static final int RSI_DLF_BAUD_RATE_CHANGED = 20;
	public static final int RSI_DLF_MESSAGES_READ = 21;
	public static final int RSI_DLF_UNIT_ADDRESS_CHANGED = 22;
	public static final int RSI_DLF_SITE_CODE_CHANGED = 23;
	public static final int RSI_DLF_TIME_AND_DATE_SET = 24;
	public static final int RSI_DLF_LOCK_SETUP_CHANGED = 25;
	public static final int RSI_DLF_PASSWORDS_CHANGED = 26;
	public static final int RSI_DLF_REJECT_THRESHOLD_SET = 27;
	public static final int RSI_DLF_AUX_OUT_SETUP_CHANGED = 28;
	public static final int RSI_DLF_PRINTER_SETUP_CHANGED = 29;
	public static final int RSI_DLF_EXT_DATALOGS = 30;
	public static final int RSI_DLF_DOOR_OPEN_TOO_LONG = 31;
	public static final int RSI_DLF_USERS_LISTED = 32;
	public static final int RSI_DLF_DATA_BASE_SAVED = 33;
	public static final int RSI_DLF_DATA_BASE_RESTORED = 34;
	public static final int RSI_DLF_AMNESTY_PUNCH_GRANTED = 35;
	public static final int RSI_DLF_REJ_OVERRIDE_CHANGED = 36;
	public static final int RSI_DLF_AUTH_LEVEL_CHANGED = 37;
	public static final int RSI_DLF_OPER_MODE_CHANGED = 38;
	public static final int RSI_DLF_OUTPUT_MODE_CHANGED = 39;
	public static final int RSI_DLF_MAX_ID_LEN_CHANGED = 40;
	public static final int RSI_DLF_MEMORY_CLEARED = 41;
	public static final int RSI_DLF_ACCESS_REFUSED_TZ = 42;
	public static final int RSI_DLF_TIME_ZONES_CHANGED = 43;
	public static final int RSI_DLF_USER_TIME_ZONE_CHANGED = 44;
	public static final int RSI_DLF_DURESS_ALARM = 45;
	public static final int RSI_DLF_LOCK_OUTPUT_ON = 46;
	public static final int RSI_DLF_LOCK_OUTPUT_OFF = 47;
	public static final int RSI_DLF_AUX_OUTPUT_OFF = 48;
	public static final int RSI_DLF_SPECIAL_ENROLLMENT = 49;
	public static final int RSI_DLF_AUX_UNLOCK_WIEGAND = 50;
	public static final int RSI_DLF_TIME_RESTRICTIONS = 51;

	// names of possible event datalog formats
	protected static final String[] RSIStrings = 
	{
			"RSI_DLF_BUFFER_EMPTY",
			"RSI_DLF_USER_ENROLLED",
			"RSI_DLF_NO_HAND_READ",
			"RSI_DLF_IDENTITY_UNKNOWN",
			"RSI_DLF_EXIT_GRANTED",
			"RSI_DLF_SCORE_IS",
			"RSI_DLF_ACCESS_DENIED",
			"RSI_DLF_IDENTITY_VERIFIED",
			"RSI_DLF_USER_REMOVED",
			"RSI_DLF_ENTER_COMMAND_MODE",
			"RSI_DLF_LEAVE_COMMAND_MODE",
			"RSI_DLF_RECALIBRATED",
			"RSI_DLF_TWO_MAN_TIMEOUT",
			"RSI_DLF_DOOR_FORCED_OPEN",
			"RSI_DLF_TAMPER_ACTIVATED",
			"RSI_DLF_SUPERVISOR_OVERRIDE",
			"RSI_DLF_USER_ADDED_FROM_CARD",
			"RSI_DLF_AUX_INPUT_ON",
			"RSI_DLF_REQ_EXIT_ACTIVATED",
			"RSI_DLF_AUX_OUTPUT_ON",
			"RSI_DLF_BAUD_RATE_CHANGED",
			"RSI_DLF_MESSAGES_READ",
			"RSI_DLF_UNIT_ADDRESS_CHANGED",
			"RSI_DLF_SITE_CODE_CHANGED",
			"RSI_DLF_TIME_AND_DATE_SET",
			"RSI_DLF_LOCK_SETUP_CHANGED",
			"RSI_DLF_PASSWORDS_CHANGED",
			"RSI_DLF_REJECT_THRESHOLD_SET",
			"RSI_DLF_AUX_OUT_SETUP_CHANGED",
			"RSI_DLF_PRINTER_SETUP_CHANGED",
			"RSI_DLF_EXT_DATALOGS",
			"RSI_DLF_DOOR_OPEN_TOO_LONG",
			"RSI_DLF_USERS_LISTED",
			"RSI_DLF_DATA_BASE_SAVED",
			"RSI_DLF_DATA_BASE_RESTORED",
			"RSI_DLF_AMNESTY_PUNCH_GRANTED",
			"RSI_DLF_REJ_OVERRIDE_CHANGED",
			"RSI_DLF_AUTH_LEVEL_CHANGED",
			"RSI_DLF_OPER_MODE_CHANGED",
			"RSI_DLF_OUTPUT_MODE_CHANGED",
			"RSI_DLF_MAX_ID_LEN_CHANGED",
			"RSI_DLF_MEMORY_CLEARED",
			"RSI_DLF_ACCESS_REFUSED_TZ",
			"RSI_DLF_TIME_ZONES_CHANGED",
			"RSI_DLF_USER_TIME_ZONE_CHANGED",
			"RSI_DLF_DURESS_ALARM",
			"RSI_DLF_LOCK_OUTPUT_ON",
			"RSI_DLF_LOCK_OUTPUT_OFF",
			"RSI_DLF_AUX_OUTPUT_OFF",
			"RSI_DLF_SPECIAL_ENROLLMENT",
			"RSI_DLF_AUX_UNLOCK_WIEGAND",
			"RSI_DLF_TIME_RESTRICTIONS"
	}; 

	// Cost category data
	protected static final byte RSI_NO_DATA_EXPECTED = -1;
	/**
	 * ta7Type holds one of these codes. RSI_NO_DATA_EXPECTED (-1) and RSI_NO_DATA_ENTERED (0) mean
	 * no department code applies, so toString prints the department only for the other codes.
	 */
	protected static final byte RSI_NO_DATA_ENTERED = 0;
	protected static final byte RSI_DATA_IN = 1;
	protected static final byte RSI_DATA_BACK1 = 2;
	protected static final byte RSI_DATA_OUT = 3;
	protected static final byte RSI_DATA_DEPARTMENT = 4;
	protected static final byte RSI_DATA_BACK2 = 5;
	protected static final byte RSI_DATA_JOB = 6;
	protected static final byte RSI_DATA_BACK3 = 7;
	protected static final byte RSI_DATA_BULK_HOURS = 8;
	protected static final byte RSI_DATA_BULK_DOLLARS = 9;
	protected static final byte RSI_DATA_CATEGORY = 21;

	/**
	 * First byte of the record. It is stored but not printed by toString.
	 */
	protected byte addr;
	/**
	 * Filled from record bytes 1 to 6, in the order second, minute, hour, day, month, year. It
	 * stays at its default when parsing is skipped.
	 */
	protected RSITime punchTime = new RSITime();
	/**
	 * The default 0 equals RSI_DLF_BUFFER_EMPTY, so null or error responses report that format.
	 */
	protected int dataLogFormat = 0; // see RSI_DLF_*
	/**
	 * Set only for RSI_DLF_REJECT_THRESHOLD_SET records. Otherwise it stays 0.
	 */
	public int threshold;
	/**
	 * data1 takes the 5 bytes after the format byte (the employee id). data2 takes the next 5
	 * bytes, which always start at record byte 13.
	 */
	protected byte data1[] = new byte[5],data2[] = new byte[5];
	
	/**
	 * Threshold records and unparsed responses never write data1, so it stays all zero bytes and
	 * this returns true.
	 */
	public boolean isData1Empty()
	{
		// empty when every byte is 0x00 or 0xFF
		for (int i = 0;i < data1.length;i++)
		{
			if (data1[i] != 0 && data1[i] != (byte)0xff)
				return false;
		}
		return true;
	}
	
	/**
	 * Filled only for RSI_DLF_SCORE_IS records, from record bytes 13 and 14.
	 */
	protected int score;
	/**
	 * Filled only for RSI_DLF_IDENTITY_VERIFIED records. Otherwise it stays zero bytes.
	 */
	protected byte ta7Department[] = new byte[4];
	protected byte ta7Type = RSI_NO_DATA_ENTERED; // see RSI costing

	public String getEmployeeId()
	{
		// Unpacks all 5 data1 bytes through RSIPunch.UNPACK_NUM.
		return RSIPunch.UNPACK_NUM(data1,5);
	}

	public String getTACode()
	{
		// Unpacks the 4 department bytes, which hold data only for identity-verified records.
		return RSIPunch.UNPACK_NUM(ta7Department,4);
	}

	public int getTAType()
	{
		// ta7Type is a signed byte, so RSI_NO_DATA_EXPECTED widens to -1 here.
		return (int)(ta7Type);
	}

	public int getFormat() { return dataLogFormat; } // RSI_DLF_*

	public String toString()
	{
		StringBuffer ret = new StringBuffer();

		ret.append("DataLog: ");
		ret.append(" Data: "+MWUtils.getHexString(data));
		ret.append(isError()?(" Error: "+rv+", "+type):"");
		ret.append(" ");
		// The format comes from a signed record byte, so it can be negative or past the last name.
		// Such values print as the number; a format of 60, for example, prints "60".
		if (getFormat() >= 0 && getFormat() < RSIStrings.length)
		{
			ret.append(RSIStrings[getFormat()]);
		}
		else
			ret.append(getFormat());
		ret.append(" ");
		ret.append(punchTime.toString());

		// Threshold records never fill data1, so the line ends here without an EmpId.
		if (dataLogFormat == RSI_DLF_REJECT_THRESHOLD_SET)
		{
			ret.append(" Threshold: "+threshold);
			return ret.toString();
		}

		ret.append(" EmpId: "+getEmployeeId());

		// Score records end after the score, with no cost category.
		if (dataLogFormat == RSI_DLF_SCORE_IS)
		{
			ret.append(" Score: "+score);
			return ret.toString();
		}

		if (dataLogFormat == RSI_DLF_IDENTITY_VERIFIED)
		{
			ret.append(" CC: ");
			// Codes not listed below are printed as hex, so an unexpected byte stays visible.
			switch (ta7Type)
			{
				case RSI_NO_DATA_EXPECTED:
					ret.append("RSI_NO_DATA_EXPECTED");
					break;

				case RSI_NO_DATA_ENTERED:
					ret.append("RSI_NO_DATA_ENTERED");
					break;

				case RSI_DATA_IN:
					ret.append("RSI_DATA_IN");
					break;

				case RSI_DATA_BACK1:
					ret.append("RSI_DATA_BACK1");
					break;

				case RSI_DATA_OUT:
					ret.append("RSI_DATA_OUT");
					break;

				case RSI_DATA_DEPARTMENT:
					ret.append("RSI_DATA_DEPARTMENT");
					break;

				case RSI_DATA_BACK2:
					ret.append("RSI_DATA_BACK2");
					break;

				case RSI_DATA_JOB:
					ret.append("RSI_DATA_JOB");
					break;

				case RSI_DATA_BACK3:
					ret.append("RSI_DATA_BACK3");
					break;

				case RSI_DATA_BULK_HOURS:
					ret.append("RSI_DATA_BULK_HOURS");
					break;

				case RSI_DATA_BULK_DOLLARS:
					ret.append("RSI_DATA_BULK_DOLLARS");
					break;

				case RSI_DATA_CATEGORY:
					ret.append("RSI_DATA_CATEGORY");
					break;

				default:
					ret.append("0x"+MWUtils.getHexString(new byte[] { ta7Type }));
			}

			// The department is shown only when a category was entered. Its 4 bytes are decoded
			// the same way as in getTACode.
			if (ta7Type != RSI_NO_DATA_EXPECTED
			 && ta7Type != RSI_NO_DATA_ENTERED)
			 	ret.append("/"+RSIPunch.UNPACK_NUM(ta7Department,4));
		}

		return ret.toString();
	}

	/**
	 * Consumes parse_data in a fixed order: byte 0 is the address, bytes 1 to 6 the time, byte 7
	 * the format, and bytes 8 to 12 data1 or the threshold. Everything after depends on the format
	 * read at byte 7.
	 */
	public RSIResponseDataLog(RSIResponse resp)
	{
		super(resp);
		// On a null payload or an error response, every field keeps its initial value.
		if (parse_data == null || resp.isError())
			return;
		int i = 0;

		addr = parse_data[i++];
		punchTime.second = parse_data[i++];
		punchTime.minute = parse_data[i++]; 
		punchTime.hour = parse_data[i++];
		punchTime.day = parse_data[i++]; 
		punchTime.month = parse_data[i++];
		// The year byte is reduced modulo 100 before it is stored.
		punchTime.year = (byte)(parse_data[i++]%100);
		dataLogFormat = parse_data[i++];

		// Threshold records read bytes 8 and 9 as the value and then skip 5 bytes. Either branch
		// therefore leaves i at 13.
		if (dataLogFormat != RSI_DLF_REJECT_THRESHOLD_SET)
		{
			for (int idx=0;idx<5;idx++)
				data1[idx] = parse_data[i++];
		}
		else
		{
			threshold = MWUtils.MAKEINT(parse_data[i],parse_data[i+1]);
			i += 2+3;
		}

		// Copies data2 without advancing i, so the score and cost-category cases below can reread
		// the same bytes starting at index i.
		for (int idx=0;idx<5;idx++)
			data2[idx] = parse_data[i+idx];

		switch (dataLogFormat)
		{
			// The score is built from bytes 13 and 14 with MWUtils.MAKEINT.
			case RSI_DLF_SCORE_IS:
				score = MWUtils.MAKEINT(parse_data[i],parse_data[i+1]);
				i += 2;
				break;

			// The category code is at byte 13 and the department is at bytes 14 to 17.
			case RSI_DLF_IDENTITY_VERIFIED:
				ta7Type = parse_data[i++];
				for (int idx=0;idx<4;idx++)
					ta7Department[idx] = parse_data[i++];
				break;

			// These formats keep the data2 bytes copied above and read nothing further.
			case RSI_DLF_SUPERVISOR_OVERRIDE:
			case RSI_DLF_AUX_INPUT_ON:
			case RSI_DLF_AUX_OUTPUT_ON:
			case RSI_DLF_EXT_DATALOGS:
			case RSI_DLF_AMNESTY_PUNCH_GRANTED:
			case RSI_DLF_AUX_OUTPUT_OFF:
			case RSI_DLF_SPECIAL_ENROLLMENT:
			case RSI_DLF_TIME_RESTRICTIONS:
				break;

			// For every other format the same 5 bytes are copied again, this time advancing i past
			// them.
			default:
				for (int idx=0;idx<5;idx++)
					data2[idx] = parse_data[i++];
		}

	}
}
