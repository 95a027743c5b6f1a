package zeyt.mw.terms.rsi;

/**
 * A reader's date and time as it sends it: second, minute, hour, day, month, year % 100.
 */
public class RSITime {
	public byte second;
	public byte minute;
	public byte hour;
	public byte day;
	public byte month;
	public byte year;

	public String toString() {
		return String.format("%02d/%02d/%02d %02d:%02d:%02d", month, day, year, hour, minute, second);
	}
}
