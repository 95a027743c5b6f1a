/*
 * Turns the reply payload into an RSIExtendedUserRecord: bytes 0 to 15 go through the shared
 * base-record reader, then fixed offsets fill the extended fields.
 */
package zeyt.mw.terms.rsi;

/**
 * A reply holding one 77-byte extended user record (layout in RSIExtendedUserRecord.getData).
 */
public class RSIResponseExtendedUserRecord extends RSIResponse {
	public RSIResponseExtendedUserRecord(RSIResponse resp) {
		super(resp);
	}

	public RSIExtendedUserRecord getExtendedUserRecord() {
		RSIExtendedUserRecord ur = new RSIExtendedUserRecord();
		byte[] d = parse_data;
		RSIResponseUserRecord.fill(ur, d);
		System.arraycopy(d, 16, ur.PTI, 0, 12);
		System.arraycopy(d, 28, ur.FKMASKS, 0, 2);
		StringBuilder name = new StringBuilder();
		// The name uses at most the 16 bytes at 30 to 45 and stops at the first zero byte.
		for (int i = 30; i < 46 && d[i] != 0; i++)
			name.append((char) (d[i] & 0xff));
		ur.name = name.toString();
		System.arraycopy(d, 46, ur.customData, 0, 24);
		ur.amnestyCount = d[70];
		System.arraycopy(d, 71, ur.RESERVED, 0, 6);
		return ur;
	}
}
