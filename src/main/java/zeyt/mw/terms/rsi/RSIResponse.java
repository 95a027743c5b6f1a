/*
 * Holds a raw reply from the reader and a state machine that finds one frame in it: sync bytes,
 * address, type, a one- or two-byte length, data and two CRC bytes. parseData copies the frame's
 * data into parse_data and sets rv to 0 once both CRC bytes match. rv starts at 5, so an unparsed
 * or failed response reports isError. The copy constructor lets subclasses such as RSIReaderInfo
 * take over a parsed response's state.
 */
package zeyt.mw.terms.rsi;

import zeyt.mw.MWUtils;

public class RSIResponse  
{
	// parser states
	protected static final int ST_SYNC1  = 1;
	protected static final int ST_SYNC2  = 2;
	protected static final int	ST_ADDR    = 3;
	protected static final int	ST_TYPE    = 4;
	protected static final int	ST_LENL    = 5;
	protected static final int	ST_LENH    = 6;
	protected static final int	ST_DATA    = 7;
	protected static final int	ST_CRCL    = 8;
	protected static final int	ST_CRCH    = 9;

	protected static final byte RSI_MIN_READER_ADDRESS  = (byte)0; /* 0x00 */
	protected static final byte RSI_MAX_READER_ADDRESS   = (byte)0xfe; /* 0xff - 1 */
	protected static final byte RSI_BROADCAST_ADDRESS  = (byte)0xaa; /* 0xff - 0x55 */
	protected static final byte RSI_SYSTEM_HOST_ADDRESS   = (byte)0xff; /* 0xff */

	protected byte data[];
  protected int dataLen; // protocol length of data

	int state = ST_SYNC1;
	int sm_len_adjust = 0;
	int sm_length = 0;
	byte sm_msgtype = 0;
	int CRC = 0;
  int dataCount = 0;
  byte type = (byte)0xff;
  int thru = 0;

	/**
	 * Nonzero means error; only a matching pair of CRC bytes in parseData sets it to 0.
	 */
	int rv = 5;
	
  byte parse_data[];

	/**
	 * Copies every field and shares the same data and parse_data arrays, so a subclass can wrap a
	 * reply that has already been parsed.
	 */
	public RSIResponse(RSIResponse resp) {
		data = resp.data;
		dataLen = resp.dataLen;
		state = resp.state;
		sm_len_adjust = resp.sm_len_adjust;
		sm_length = resp.sm_length;
		sm_msgtype = resp.sm_msgtype;
		CRC = resp.CRC;
		dataCount = resp.dataCount;
		type = resp.type;
		thru = resp.thru;
		rv = resp.rv;
		parse_data = resp.parse_data;
	} // constructor
	
  public byte[] getParsedData()
  {
    return(parse_data);
  } // getParsedData

  public byte[] getData() {
  	return(data);
  } // getData
  
  /**
   * Keeps the raw reply and the data length the caller expects; nothing is parsed until parseData.
   */
  public RSIResponse(byte res[], int expectedDataLength)
  {
    this.data = res;
    this.dataLen = expectedDataLength;
  } // constructor

  public boolean isError()
  {
  	if (rv != 0) return(true);
  	return(false);
  } // isError

  public void parseData() throws Exception {
  	// With no reply or a zero expected length, it returns at once and rv stays 5.
  	if (data == null || dataLen == 0) return;
	  parse_data = new byte[dataLen];
	  for (int i=0; i<data.length; i++){
			byte c = data[i];
		  switch (state) {
		  case ST_SYNC1:
		    CRC=0;
		    // Either 0xff then 0x0A, or 0x0A alone, leads to the address byte; the CRC restarts on
		    // every byte seen in this state.
		    if (c == (byte)0xff) {
		    	state = ST_SYNC2;
		      } else if (c == 0x0A){
		      state = ST_ADDR;
		      }
		    break;
		    
		  case ST_SYNC2:
		    if (c == (byte)0x0A){
		      state = ST_ADDR;
		      }else{
		        sm_len_adjust++;	    	
		      }
		    break;
		    
		  case ST_ADDR:
		    // Only the system host address 0xff is accepted, and it seeds the CRC.
		    if (c == (byte)0xff) {
 		      CRC = RSIPunch.getCRC(c, 0);
		      dataCount=0;
		      state = ST_TYPE;
		    } else {
		      state = ST_SYNC1;
		    }
		    break;
		    
		  case ST_TYPE:
	      CRC = RSIPunch.getCRC(c, CRC);
		    sm_msgtype = c;
		    state = ST_LENL;
		    break;
		    
		  case ST_LENL:
		    CRC = RSIPunch.getCRC(c, CRC);
		    sm_length = c & 0xff;
		    // A length larger than the expected data length drops back to searching for sync.
		    if(sm_length > dataLen) {
		    	state = ST_SYNC1;
		    	break;
		    }		    
		    // A set high bit in the type announces a second length byte and is cleared from the
		    // stored type, so 0x83 becomes type 3 with a two-byte length.
		    if ((sm_msgtype & 0x80) > 0){
		      sm_msgtype &= 0x7f;
		      state=ST_LENH;
		      sm_len_adjust++;
		    } else {
		      state = ST_DATA;
		    }
  		  type = sm_msgtype;
		    break;
		    
		  case ST_LENH:
		    CRC = RSIPunch.getCRC(c, CRC);
		    // The high byte goes above the low one: low 0x10 and high 0x01 give 272, which must
		    // still not exceed dataLen.
		    sm_length |= ((c & 0xff) << 8);
		    if (sm_length > dataLen)
		      state = ST_SYNC1;
		    else 
		      state = ST_DATA;
		    break;
		    
		  case ST_DATA:
		    // The count is compared with dataLen, not the frame's length, so dataLen bytes are
		    // read as data whatever length the frame declared.
		    if (dataCount!=dataLen) {
		    	CRC = RSIPunch.getCRC(c, CRC);
		    	parse_data[dataCount++] = c;
		    	break;
		    }
		    state = ST_CRCL;
		    // all data read: this byte is the low CRC byte
		    
		  case ST_CRCL:
		    if ((byte)(CRC) == c)
		      state = ST_CRCH;
		    else
		      state = ST_SYNC1;
		    break;
		    
		  // On a match, parsing stops at once and any bytes after the frame are ignored. A
		  // mismatch sets rv back to 5 and resumes the search.
		  case ST_CRCH:
		    thru = 1;
		    if ((byte)(CRC >> 8) == c) {
		    	rv = 0;
		      return;
		    } else{
		    	rv = 5;
		    	state = ST_SYNC1;
		    }
		    break;
		  }
		  if (sm_len_adjust>2) {
		  	sm_len_adjust = 1;
		  }
	  } //for
	} // parseData

	/**
	 * Returns -1 when there is no reply; before any frame is parsed, the initial 0xff type byte
	 * also widens to -1.
	 */
	public int getType()
  {
    if (data==null) return(-1);
    return(type);
  } // getType
	
	public String toString() {
		StringBuffer ret = new StringBuffer();
		ret.append("RSIResponse: ");
		ret.append(" Data: "+MWUtils.getHexString(data));
		if (isError())
			ret.append(" Error: "+rv+", "+type);
		return(ret.toString());
	} // toString	
	
} // class RSIResponse
