/*
 * Talks to a Synel terminal over TCP: each request is a command character, the decimal multidrop
 * id, optional payload and a four-character check value, ended by an EOT byte, and the reply is
 * read up to EOT and parsed into a SynelResponse. The _sendMessage overload that takes streams
 * does the framing and reading. The public single-command methods open a fresh socket per call
 * through sendMessage, while the record-fetch and table-upload methods keep one socket open for a
 * sequence of frames. Table uploads halt the terminal, split the text into numbered blocks, resend
 * blocks the device reports busy, and may then send run. A fetched data record is cached in
 * preferences per terminal id until the caller confirms it.
 */
package zeyt.mw.terms.synel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWUtils;

/**
 * For Synel devices, special commands are sent to the device 
 * in a proprietary format.
 */
public class SynelPunch {

	/**
	 * Host and port used by every new Socket this class opens.
	 */
	protected String ip;
	protected int port;
	/**
	 * Written in decimal right after the command character of every frame, so an id of 12 adds two
	 * characters.
	 */
	protected int multidropId = 0;
	/**
	 * Used only to build the preference key Synel.Data.<termId> that caches the last fetched
	 * record.
	 */
	protected long termId;
	/**
	 * Supplies the preferences store, the log and the debug flag.
	 */
	protected HandPunchMW hpMW;
	
	public SynelPunch(HandPunchMW hp, long termId, String ip, int port, int multidropId) {
		this.ip = ip;
        this.port = port;
        this.multidropId = multidropId;
        this.termId = termId;
        this.hpMW = hp;
	}
	
	/**
	 * Maps each hex digit of a check value into a run of characters starting at '0': digits stay,
	 * and letters are uppercased and moved down by 7, so A becomes ':' and F becomes '?'; "1A2F"
	 * becomes "1:2?".
	 */
	public static String getASCIIFromCRC(String crc) {
		crc = crc.toUpperCase();
		StringBuffer sb = new StringBuffer(4);
		for (int i=0;i<crc.length();i++) {
			char c = crc.charAt(i);
			if (c >= '0' && c <= '9')
				sb.append(c);
			else
				sb.append((char)(c-7));
		}
		return sb.toString();
	}
	
	
    /**
     * Folds each character of s into a 16-bit value with shifts and XORs, masking to 0xFFFF after
     * each left shift so it never exceeds 16 bits; the high and low bytes are then passed to
     * MWUtils.getHexString. An empty string leaves the value at 0.
     */
    public static String getCRC(String s) {
        
        int ch = 0, crcVal = 0, crc2=0, tmp=0;

        for (int i = 0; i < s.length(); i++) {
            // crc2 keeps the value from before this character; shifted left by 8 and masked, it is
            // XORed in at step 73.
            crc2 = crcVal;
            ch = (int)s.charAt(i);
        	crcVal=(crcVal >>8);        
        	crcVal=crcVal ^ ch;     
        	tmp=crcVal;    
        	crcVal=(crcVal >>4);
        	crcVal=crcVal ^ tmp;
        	tmp=crcVal;
        	crcVal=(crcVal << 5);
        	crcVal=crcVal&0xFFFF;
        	crcVal= crcVal ^ tmp;
        	
        	crc2=(crc2 << 8);
        	crc2 = crc2&0xFFFF;
        	crcVal=crcVal ^ crc2;
        	
        	tmp=crcVal;
        	crcVal=(crcVal << 12);
        	crcVal=crcVal&0xFFFF;
        	crcVal= crcVal ^ tmp;
        }
        byte[] crc = new byte[2];
        crc[0] = (byte)((crcVal&0xFF00) >> 8);
        crc[1] = (byte)(crcVal&0xFF);
        return MWUtils.getHexString(crc);
    }
	
    /**
     * Command characters, each placed first in a request frame by _sendMessage.
     */
    public  static final char SYNEL_CMD_SEND_DATA = 'A';
    public  static final char SYNEL_CMD_SEND_ALL = 'B';
    public  static final char SYNEL_CMD_CLEAR_BUFFER = 'C';
    public  static final char SYNEL_CMD_CLEAR_BY_DATE = 'c';
    public  static final char SYNEL_CMD_GET_STATUS = 'D';
    public  static final char SYNEL_CMD_SET_STATUS = 'E';
    public  static final char SYNEL_CMD_ACKNOWLEDGE_LAST_RECORD = 'F';
    public  static final char SYNEL_CMD_RESET_BUFFER = 'G';
    public  static final char SYNEL_CMD_DISPLAY = 'H';
    public  static final char SYNEL_CMD_TABLE_OPERATION = 'I';
    public  static final char SYNEL_CMD_VERIFY_LAST_COMMAND = 'J';
    public  static final char SYNEL_CMD_HALT = 'K';
    public  static final char SYNEL_CMD_RUN = 'L';
    public  static final char SYNEL_CMD_SEND_ONLY_DATA = 'M';
    public  static final char SYNEL_CMD_SEND_ONLY_ALL_DATA = 'N';
    public  static final char SYNEL_CMD_SEND_ONLY_QUERY = 'O';
    public  static final char SYNEL_CMD_CLOSE_SESSION = 'X';
    public  static final char SYNEL_CMD_CLEAR_KEY = 'Y';
    public  static final char SYNEL_CMD_QUERY_REPLAY = 'Q';
    public  static final char SYNEL_CMD_RESET_LINE = 'R';
    public  static final char SYNEL_CMD_SEND_TEMP_DAT = 'T';
    public  static final char SYNEL_CMD_SYSTEM_COMMANDS = 'S';
    public  static final char SYNEL_CMD_SEND_COUNTERS = 'P';
    public  static final char SYNEL_CMD_SEND_ONLY_TEMP_DATA = 'U';
    public  static final char SYNEL_CMD_FINGERPRING_HOST = 'V';
    public  static final char SYNEL_CMD_FINGERPRING_TERMINAL = 'v';
    public  static final char SYNEL_CMD_OPEN_SESSION = 'W';
    
    /**
     * Reply types compared against SynelResponse.getType(); the block loops branch on b and t.
     */
    public static final char SYNEL_RES_BUSY=  'b';
	public static final char SYNEL_RES_DATA_RECORD= 'd';
	public static final char SYNEL_RES_NO_DATA= 'n';
	public static final char SYNEL_RES_QUERY_FOR_HOST= 'q';
	public static final char SYNEL_RES_TERMINAL_STATUS= 's';
	public static final char SYNEL_RES_BLOCK_RECEIVED= 't';
	public static final char SYNEL_RES_LAST_CMD = 'v';

    /**
     * ASCII control codes: SynelResponse checks the first reply byte for ACK and NAK, and EOT ends
     * both request and reply frames.
     */
    public static final byte ACK = 6;
    public static final byte NOT_ACK = 21;
    public static final byte EOT = 4;
    
    /**
     * Runs one command on its own connection; synchronized on this object so commands to one
     * terminal do not interleave.
     */
    public  synchronized SynelResponse sendMessage(char type, char[] data, int length) throws Exception {
    	SynelResponse res = null;
    	try {
    		res = _sendMessage(type, data, length);
    	} catch (Exception e) {
            throw e;
    	}
    	return res;    	
    }
    
	/**
	 * The 3-second read timeout makes a silent device throw instead of blocking; the socket is
	 * closed on both success and failure.
	 */
	private synchronized SynelResponse _sendMessage(char type, char[] data, int length) throws Exception {
		Socket s = new Socket(ip, port);
		
		s.setKeepAlive(false);
		s.setSoTimeout(3000);
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		
		SynelResponse synRes;
		try {
			synRes = _sendMessage(type, data, length, in, out);
		} catch (Exception e) {
			try {s.close();} catch (Exception e2) {}
			throw e;
		}
		
		// On success, close failures propagate to the caller; the failure path above swallows
		// them.
		try {out.close();}catch (Exception e){throw e;}
		try {in.close();}catch (Exception e) {throw e;}
		try {s.close();} catch (Exception e) { throw e;}
		return synRes;
	}
	
	private synchronized SynelResponse _sendMessage(char type, char[] data, int length, InputStream in, OutputStream out) throws Exception {
		try {
			// Every frame, including each table block and each resend, waits 250 ms before being
			// written.
			Thread.sleep(250);
		} catch (Exception e) {throw e;}
		
		// The check value covers command, id and payload; a status request with id 0 is "D0" plus
		// four check characters. With length 0 the loop never reads data, so null is accepted.
		String msg = type + Integer.toString(multidropId);
		for (int i=0;i<length;i++)
			msg += data[i];
		msg += getASCIIFromCRC(getCRC(msg));
		debug("sendMessage.Request", msg);
		// One extra byte holds the EOT terminator after the text.
		byte[] bb = new byte[msg.length()+1];
		System.arraycopy(msg.getBytes(), 0, bb, 0, msg.length());
		bb[bb.length-1] = EOT;
		
		out.write(bb, 0, bb.length);
		out.flush();
		
		//Read the response up to EOT; responses longer than MAX are rejected.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(16384);
		int resSize = 0;
		int MAX = 32768;
		int curByte = 0;
		// read blocks until a byte arrives or the socket timeout throws; the EOT itself is not
		// stored.
		while ((curByte = in.read()) != EOT) {
			// End of stream before EOT is logged and the partial bytes are still parsed;
			// SynelResponse marks input shorter than 6 bytes as an error.
			if (curByte == -1) {
				byte[] finalRes = baos.toByteArray();
				debug("sendMessage.Error(NODataFromDevice)", MWUtils.getHexString(finalRes));
				break;
			}
			baos.write((byte)curByte);
			// The 32769th byte without an EOT aborts the exchange with an exception.
			if (++resSize > MAX) {
				byte[] finalRes = baos.toByteArray();
				debug("sendMessage.Error", MWUtils.getHexString(finalRes));
				throw new RuntimeException("Data size is larger than expected.");
			}
		}
		byte[] finalRes = baos.toByteArray();;
		debug("sendMessage.Response", MWUtils.getHexString(finalRes));
		return new SynelResponse(finalRes);
	}
	
	/**
	 * Sends set-status with the time in timeZone as yyMMddHHmm#ss, so 14:05:09 ends with
	 * "1405#09". "EST" is replaced by America/New_York, and TimeZone.getTimeZone falls back to GMT
	 * for IDs it does not know.
	 */
	public SynelResponse hereIsTime(String timeZone) throws Exception {
		Date curDate = new Date();
		
		log("hereIsTime:currentTimeMillis = "+System.currentTimeMillis());
		log("hereIsTime:TimezoneOffset = "+curDate.getTimezoneOffset());
		
		if (timeZone.equals("EST"))
			timeZone = "America/New_York";
		
		log("hereIsTime:TZ = "+timeZone);
		
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
		curDate.setTime(System.currentTimeMillis());
		c.setTime(curDate);
		
		String msg = "";
		// The year is reduced by 2000 and padded to two digits; Calendar months are 0-based, hence
		// the +1.
		int year = c.get(Calendar.YEAR)-2000; int month = c.get(Calendar.MONTH) + 1; int day = c.get(Calendar.DATE);
		int hr = c.get(Calendar.HOUR_OF_DAY); int min = c.get(Calendar.MINUTE); int sec = c.get(Calendar.SECOND);
		msg += MWUtils.leftPad(Integer.toString(year), 2, '0');
		msg += MWUtils.leftPad(Integer.toString(month), 2, '0');
		msg += MWUtils.leftPad(Integer.toString(day), 2, '0');
		msg += MWUtils.leftPad(Integer.toString(hr), 2, '0');
		msg += MWUtils.leftPad(Integer.toString(min), 2, '0');
		msg += "#";
		msg += MWUtils.leftPad(Integer.toString(sec), 2, '0');
		
		log("hereIsTime:MSG = "+msg);
		
		return sendMessage(SYNEL_CMD_SET_STATUS, msg.toCharArray(), msg.length());
	}
	
	/**
	 * Returns the cached record without contacting the device until the caller passes that same
	 * record back as lastReadData, which clears the cache; only then is send-all issued. A data
	 * reply is stored before the acknowledge frame goes out on the same socket, so a record whose
	 * acknowledge is lost is returned again. Returns "" when the device has no record or replies
	 * with an error.
	 */
	public String sendGetDataRecordWithACK(String lastReadData) throws Exception {
		String ret = hpMW.getPreferences().getPref("Synel.Data."+termId,"");
		if (MWUtils.equals(lastReadData, ret)) {
			hpMW.getPreferences().setPref("Synel.Data."+termId,"");
			ret = "";
		}
		if (!MWUtils.isBlank(ret))
			return ret;
		
		InputStream in=null;OutputStream out=null;Socket s=null;
		try {
			s = new Socket(ip, port);
			s.setKeepAlive(false);
			s.setSoTimeout(2000);
			in = s.getInputStream();
			out = s.getOutputStream();
		
			SynelResponse synRes = _sendMessage(SYNEL_CMD_SEND_ALL, null, 0, in, out);
			log(synRes.toString());
			if (!synRes.isError()) {
				ret = "";
				if (synRes.getType()==SYNEL_RES_DATA_RECORD) {
					ret = new String(synRes.getData());
					hpMW.getPreferences().setPref("Synel.Data."+termId,ret);
					// An acknowledge failure is only logged; the record stays cached and is
					// returned.
					SynelResponse ackDataResp = _sendMessage(SYNEL_CMD_ACKNOWLEDGE_LAST_RECORD, null, 0, in, out);
					if (ackDataResp.isError()) {
						log(ackDataResp.toString());
					}
				}
			}
		} 
        catch (Exception e) { 
        	throw e;
        } finally {
        	// If the Socket constructor threw, these references are null and the resulting
        	// exceptions are swallowed.
        	try {out.close();}catch (Exception e){}
    		try {in.close();}catch (Exception e) {}
    		try {s.close();} catch (Exception e) {}
        }
		
		return ret;
	}
	
	public SynelResponse sendGetDataRecord() throws Exception {
		return sendMessage(SYNEL_CMD_SEND_ALL, null, 0);
	}
	
	public SynelResponse sendACKLastRecord() throws Exception {
		return sendMessage(SYNEL_CMD_ACKNOWLEDGE_LAST_RECORD, null, 0);
	}
	
	public SynelResponse sendClearBuffer() throws Exception {
		return sendMessage(SYNEL_CMD_CLEAR_BUFFER, null, 0);
	}
	
	/**
	 * SimpleDateFormat is not thread-safe; sendClearBufferDate, its user here, is synchronized.
	 */
	protected SimpleDateFormat clearByDateFMT = new SimpleDateFormat("ddMMyy");
	
	/**
	 * Subtracts numDaysBack × 24 hours from now in the default time zone and sends the result as
	 * ddMMyy; 0 sends today's date.
	 */
	public synchronized SynelResponse sendClearBufferDate(int numDaysBack) throws Exception {
		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(System.currentTimeMillis());
		int back_hrs = numDaysBack * 24;
		
		c.add(Calendar.HOUR, -back_hrs);
		String date = clearByDateFMT.format(c.getTime());
		return sendMessage(SYNEL_CMD_CLEAR_BY_DATE, date.toCharArray(), date.length());
	}
	
	public SynelResponse sendResetBuffer() throws Exception {
		return sendMessage(SYNEL_CMD_RESET_BUFFER, null, 0);
	}
	
	public SynelResponse sendGetStatus() throws Exception {
		return sendMessage(SYNEL_CMD_GET_STATUS, null, 0);
	}
	
	public void log(String msg) {
		hpMW.getLog().log("SynelPunch",msg);
	}
	
	/**
	 * Logs only in debug mode, joining the tag and message with ':'.
	 */
	public void debug(String s, String msg) {
		if (hpMW.isDebug())
			log(s + ":" + msg);
	}
	
	/**
	 * Maximum payload characters per table block, excluding the block header; public and
	 * non-final, so a change affects all instances.
	 */
	public static int MAX_TABLE_BLOCK_SIZE = 119;
	
	public SynelResponse halt() throws Exception  {
		return sendMessage(SYNEL_CMD_HALT,null,0);
	}
	
	/**
	 * Payload is type, 3-digit zero-padded id and 'D': type E with id 5 gives "E005D".
	 */
	public SynelResponse deleteTable(char tblType, int tblId) throws Exception {
		String msg = tblType + MWUtils.leftPad(""+tblId,3,'0') + 'D';
		return sendMessage(SYNEL_CMD_TABLE_OPERATION,msg.toCharArray(),msg.length());
	}
	/**
	 * Same payload as deleteTable but sent on an already open connection inside sendTableFile.
	 */
	private SynelResponse _deleteTable(char tblType, int tblId,InputStream in,OutputStream out) throws Exception {
		String msg = tblType + MWUtils.leftPad(""+tblId,3,'0')  + 'D';
		return _sendMessage(SYNEL_CMD_TABLE_OPERATION,msg.toCharArray(),msg.length(), in, out);
	}
	
	/**
	 * @@@ takes the place of the type and id fields.
	 */
	public SynelResponse deleteAllTables() throws Exception {
		String msg = "@@@D";
		return sendMessage(SYNEL_CMD_TABLE_OPERATION,msg.toCharArray(),msg.length());
	}
	
	/**
	 * Reads the file in the default charset: a character with code 1 starts a comment that runs to
	 * the next CR or LF, and CR and LF are always dropped, so the kept lines are joined end to
	 * end. A missing file throws before anything is sent.
	 */
	public SynelResponse sendTableFile(File f, char tblType, int tblId, boolean bRunOnOk) throws Exception {
		debug("Sending File",f.getName() + ", "+(f.exists() ? "1" : "0"));
		if (!f.exists()) {
			throw new Exception("Invalid File: "+f.getName());
		}
		FileReader fReader = new FileReader(f);
		boolean bReadingComment = false;
		int c=0;
		StringBuffer sb = new StringBuffer();
		while ((c = fReader.read())!=-1) {
			if ((char)c == 1) {bReadingComment=true;continue;}
			if ((char)c == '\r' || (char)c == '\n') {bReadingComment=false;continue;}
			if (bReadingComment) continue;
			sb.append((char)c);			
		}
		fReader.close();
		
		return sendTableFile(sb.toString(), tblType, tblId, bRunOnOk);
	}
	
	/**
	 * One socket with a 6-second timeout carries halt, delete, every block, and run if bRunOnOk;
	 * the halt and delete replies are not checked.
	 */
	public synchronized SynelResponse sendTableFile(String msg, char tblType, int tblId, boolean bRunOnOk) throws Exception {
		Socket s = new Socket(ip, port);
		s.setSoTimeout(6000);
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		
		try {
		_sendMessage(SYNEL_CMD_HALT, null, 0, in, out);
		_deleteTable(tblType, tblId, in, out);
				
		int totalMsgSize = msg.length();
		// Block count is length/119 + 1, so 300 characters give blocks of 119, 119 and 62; a
		// length that is an exact multiple of 119 ends with a block that has no payload.
		int numBlocks = (totalMsgSize / MAX_TABLE_BLOCK_SIZE) + 1;
		// Each block starts with type, 3-digit id, 'R' and the block count, then its own 1-based
		// number: table E id 5 with 3 blocks gives "E005R03" followed by "01", "02", "03".
		String msgHeader = tblType + MWUtils.leftPad(Integer.toString(tblId), 3, '0') + 'R' + getSN(numBlocks);
		ArrayList<String> allBlocksToSend = new ArrayList<String>();

		for (int i=0;i<numBlocks;i++) {
			int blockSize = MAX_TABLE_BLOCK_SIZE;
			if (i+1 == numBlocks)
				blockSize = totalMsgSize - (i * MAX_TABLE_BLOCK_SIZE);
			
			String curBlock = null;
			curBlock = msg.substring((i*MAX_TABLE_BLOCK_SIZE), (i*MAX_TABLE_BLOCK_SIZE) + blockSize);
			String blockMsg = msgHeader + getSN(i+1) + curBlock;
			allBlocksToSend.add(blockMsg);
		}
		
		SynelResponse synelResp = null;
		int numOneBlockTries=0;
		// A t reply moves to the next block after 100 ms; a b reply resends the same block after 2
		// s and gives up with null on the eleventh busy reply in a row; an error or any other type
		// stops the loop and that reply is returned.
		while ((synelResp==null || !synelResp.isError()) && allBlocksToSend.size() > 0) {
			String blockMsg = allBlocksToSend.get(0);
			synelResp = _sendMessage(SYNEL_CMD_TABLE_OPERATION, blockMsg.toCharArray(), blockMsg.length(), in, out);
			if (synelResp.isError())
				break;
			else if (synelResp.getType() == SYNEL_RES_BLOCK_RECEIVED) {
				allBlocksToSend.remove(0);
				numOneBlockTries = 0;
				try {Thread.sleep(100);}catch (Exception e) {}
				continue;
			} else if (synelResp.getType() == SYNEL_RES_BUSY) {
				numOneBlockTries++;
				try {Thread.sleep(2000);} catch (Exception e) {}
				if (numOneBlockTries > 10) {
					log("Could not send block after 10 retries");
					synelResp = null;
					break;
				}
			}
			else {
				log("Incorrect response");
				break;
			}
	
		}
		
		// Run is sent whether or not all blocks went through.
		if (bRunOnOk) {
			_sendMessage(SYNEL_CMD_RUN, null, 0, in, out);
		}
		
		try {out.close();}catch (Exception e){throw e;}
		try {in.close();}catch (Exception e) {throw e;}
		try {s.close();} catch (Exception e) {throw e;}
		
		return synelResp;
		} catch (Exception e) {
			// Any exception closes the socket and is rethrown.
			try {s.close();} catch (Exception e2) {}
			throw e;
		}
	}
	
	/**
	 * Two-character sequence number: up to 99 zero-padded decimal; above that the tens count
	 * becomes the character 58 + (tens - 10), so 100 gives ":0" and 123 gives "<3".
	 */
	public String getSN(int i) {
		if (i <= 99)
			return MWUtils.leftPad(String.valueOf(i), 2, '0');
		
		int hb = i/10;
		int ls = i%10;
		
		char c = (char)((58)+(hb-10));
		return String.valueOf(c)+String.valueOf(ls);
	}
	
	/**
	 * Three-character form of the same scheme: up to 999 zero-padded, above that the hundreds
	 * count becomes a character from ':' on, followed by two digits, so 1234 gives "<34".
	 */
	public String getSN2(int i) {
		if (i <= 999)
			return MWUtils.leftPad(String.valueOf(i), 3, '0');
		
		int hb = i/100;
		int ls = i%100;
		
		char c = (char)((58)+(hb-10));
		return String.valueOf(c)+MWUtils.leftPad(String.valueOf(ls), 2,'0');
	}
	
	/**
	 * Decodes the getSN2 form: all-digit text is parsed directly, otherwise the first character
	 * gives the hundreds, so ":05" gives 1005; lengths other than 3 give -1.
	 */
	public static int getSN(String s) {
		if (s.length() == 3) {
			char c1 = s.charAt(0);
			if (Character.isDigit(c1))
				return MWUtils.parseInt(s,-1);
			int i = MWUtils.parseInt(s.substring(1),0);
			i = (10+(c1-58))*100 + i;
			return i;
		}
		return -1;
	}
	
	/**
	 * Send a table to the Synel device, split into blocks. The terminal is
	 * halted first and run again afterwards. Returns null on any failure.
	 */
	public synchronized SynelResponse sendTable(char tblType, int tblId, int recordSize, int keyLen, int storageType, String data) throws Exception {
		// Unlike sendTableFile, this does not delete the table first and always sends run; any
		// exception, including recordSize 0 in the division below, becomes a null return.
		SynelResponse synelResp = null;
		Socket s = null;
		try {
		// 23 is the header length built below (1+3+5+1+2+2+3+2+2+2 characters), so totalSize
		// counts header plus data.
		int totalSize = 23 + data.length();
		// Integer division: 250 data characters with recordSize 10 give 25 records, written "025",
		// and totalSize "00273".
		int numRecods = data.length() / recordSize;
		StringBuffer sb = new StringBuffer();
		sb.append(tblType);
		sb.append(MWUtils.leftPad(Integer.toString(tblId), 3, '0'));
		sb.append(MWUtils.leftPad(Integer.toString(totalSize), 5, '0'));
		sb.append('A');
		sb.append("23");
		sb.append(MWUtils.leftPad(Integer.toString(recordSize), 2, '0'));
		sb.append(getSN2(numRecods));
		sb.append(MWUtils.leftPad(Integer.toString(keyLen), 2, '0'));
		sb.append("00");
		sb.append(MWUtils.leftPad(Integer.toString(storageType), 2, '0'));
		sb.append(data);
		String msg = sb.toString();
		
		int totalMsgSize = msg.length();
		int numBlocks = (totalMsgSize / MAX_TABLE_BLOCK_SIZE) + 1;
		String msgHeader = tblType + MWUtils.leftPad(Integer.toString(tblId), 3, '0') + 'R' + getSN(numBlocks);
		ArrayList<String> allBlocksToSend = new ArrayList<String>();

		for (int i=0;i<numBlocks;i++) {
			int blockSize = MAX_TABLE_BLOCK_SIZE;
			if (i+1 == numBlocks)
				blockSize = totalMsgSize - (i * MAX_TABLE_BLOCK_SIZE);
			
			String curBlock = null;
			curBlock = msg.substring((i*MAX_TABLE_BLOCK_SIZE), (i*MAX_TABLE_BLOCK_SIZE) + blockSize);
			String blockMsg = msgHeader + getSN(i+1) + curBlock;
			allBlocksToSend.add(blockMsg);
		}
		
		int numOneBlockTries=0;
		s = new Socket(ip, port);
		s.setSoTimeout(6000);
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		
		// An error reply to halt skips the block loop entirely.
		synelResp = _sendMessage(SYNEL_CMD_HALT, null, 0, in, out);

		while (!synelResp.isError() && allBlocksToSend.size() > 0) {
			String blockMsg = allBlocksToSend.get(0);
			synelResp = _sendMessage(SYNEL_CMD_TABLE_OPERATION, blockMsg.toCharArray(), blockMsg.length(), in, out);
			if (synelResp.isError())
				break;
			else if (synelResp.getType() == SYNEL_RES_BLOCK_RECEIVED) {
				allBlocksToSend.remove(0);
				numOneBlockTries = 0;
				// wait releases this object's monitor, so other synchronized calls on this
				// instance can run during the 500 ms and 5 s pauses.
				try {wait(500);}catch (Exception e) {}
				continue;
			} else if (synelResp.getType() == SYNEL_RES_BUSY) {
				numOneBlockTries++;
				try {wait(5000);} catch (Exception e) {}
				// Gives up with null on the fourth busy reply in a row for one block.
				if (numOneBlockTries > 3) {
					log("Could not send block after 3 retries");
					synelResp = null;
					break;
				}
			}
			else {
				log("Incorrect response");
				break;
			}
	
		}
		
		// The reply to run is ignored; the last block reply is returned.
		_sendMessage(SYNEL_CMD_RUN, null, 0, in, out);
		
		try {out.close();}catch (Exception e){throw e;}
		try {in.close();}catch (Exception e) {throw e;}
		try {s.close();} catch (Exception e) {throw e;}
		}
		catch (Exception e) {
			synelResp = null;
			try {if (s != null) s.close();} catch (Exception e2) {}
		}
		return synelResp;
	}
	
	public SynelResponse run() throws Exception {
		return sendMessage(SYNEL_CMD_RUN, null, 0);
	}
	
	public SynelResponse crashMemory() throws Exception {
		return sendMessage(SYNEL_CMD_SYSTEM_COMMANDS,"x".toCharArray(), 1);
	}
}
