package zeyt.mw.terms.rsi;

/**
 * A reply holding one 16-byte user record: 5 id bytes (BCD), 9 template bytes, authority in the low
 * 3 bits and threshold/10 above them, time zone.
 */
public class RSIResponseUserRecord extends RSIResponse {
	public RSIResponseUserRecord(RSIResponse resp) {
		super(resp);
	}

	public RSIUserRecord getUserRecord() {
		RSIUserRecord ur = new RSIUserRecord();
		fill(ur, parse_data);
		return ur;
	}

	/** Reads the 16-byte base record, the inverse of RSIUserRecord.getData. */
	static void fill(RSIUserRecord ur, byte[] d) {
		System.arraycopy(d, 0, ur.empid, 0, RSIUserRecord.RSI_LEN_ID);
		ur.templateVector = new byte[RSIUserRecord.RSI_LEN_TEMPLATE];
		System.arraycopy(d, RSIUserRecord.RSI_LEN_ID, ur.templateVector, 0, RSIUserRecord.RSI_LEN_TEMPLATE);
		ur.authorityLevel = d[14] & 7;
		ur.rejectThreshold = ((d[14] & 0xff) >> 3) * 10;
		ur.timeZone = d[15];
	}
}
