package zeyt.mw.terms.synel;

import zeyt.mw.MWUtils;

public class SynelResponse {

	/**
	 * Parses a response from the Synel device: message type (or ACK),
	 * multidrop id, optional data and a 4 character CRC.
	 * 
	 * @param res raw response bytes without the trailing EOT
	 */
	public SynelResponse(byte[] res) {
		// Fewer than 6 bytes cannot hold type, multidrop id and the 4 CRC chars, so such a
		// response counts as an error.
		if (res == null || res.length < 6 || res[0] == SynelPunch.NOT_ACK)
			bError = true;
		else {
			// An ACK reply keeps msgType at ' '.
			if (res[0] == SynelPunch.ACK) {
				bIsACK = true;
			} else {
				msgType =(char)res[0];
			}
			multidropId = (char)res[1];
			int crcStart = 2;
			// For example, "d0XY" plus 4 CRC chars is 8 bytes, giving 2 data bytes. With no data
			// bytes, data stays null.
			int dataSize = res.length - 4 - 1 - 1; //4 CRC chars + MsgType + mdId
			if (dataSize > 0) {
				data = new byte[dataSize];
				for (;crcStart<(dataSize+2);crcStart++)
					data[crcStart-2]=res[crcStart];
			}
			
			// The CRC chars are stored as received; nothing here compares them with the body.
			for (int i=0;i<4;i++) //CRC is 4 chars
				CRC+=(char)res[crcStart++];
		}
	}
	
	//Error Situations
	protected boolean bError = false;
	public boolean isError() {return bError;}
	
	//ACK situation
	protected boolean bIsACK = false;
	public boolean isACK() { return bIsACK; }
	
	//Regular Data
	protected char msgType = ' ';
	protected byte[] data;
	public char getType() { return msgType; }
	public byte[] getData() { return data; }
	public boolean hasData() { return data != null && !bError; }
	
	protected char multidropId = '?';
	public char getMultidropId() { return multidropId; }
	
	protected String CRC = "";
	public String getCRC() { return CRC; }
	
	@Override
	public String toString() {
		String s =  "IsACK=" + bIsACK + ", bError=" +bError + ", msgType=" + msgType + ", CRC=" + CRC;
		if (data != null)
			s = s + ", Data="+new String(data) + " " + MWUtils.getHexString(data);
		return s;
	}
}
