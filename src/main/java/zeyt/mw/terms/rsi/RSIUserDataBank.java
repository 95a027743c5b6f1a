package zeyt.mw.terms.rsi;

import java.util.ArrayList;
import java.util.List;

import zeyt.mw.MWUtils;

public class RSIUserDataBank extends RSIResponse {

	public RSIUserDataBank(RSIResponse resp){
		super(resp);
		if(parse_data == null) return;
	}

  /* check whether any record of the given length in the bank starts with the end marker ($FF)
     return: true if the end marker was found
   */
  public boolean isLast(int length)
  {
      // Checks the first byte of each whole record in the 4096-byte bank; length 16 checks offsets
      // 0, 16, ... 4080. A length of 0 throws ArithmeticException.
      for (int i = 0; i < 4096/length; i++)
          if (parse_data[i*length] == (byte) 0xFF) return true;
      return false;
  }

  /** is the bank empty
      return: true if the first byte is the end marker ($FF)
   */
	public boolean isEmpty(){
        if (parse_data[0] == (byte) 0xFF)
           return true;
        return false;
	}

  public String getBankAsString()
  {
      // Copies the first 4096 bytes, so parse_data must hold at least that many.
      byte[] b = new byte[1024 * 4];
      for (int i = 0; i < 1024 * 4; i++)
      {
          b[i] = parse_data[i];
      }
      return MWUtils.getHexString(b);
  }


	public String toString(){
        StringBuffer sb = new StringBuffer(200);
        sb.append("\nRSI User Data Bank\n");
        List l = toList();
        for(int i=0; i<l.size(); i++){
            String s[] = (String[])l.get(i);
            sb.append(s[0]).append(':').append(s[1]).append('\n');
        }
        return sb.toString();
	}

    /**
     * Returns no rows, so toString prints only the heading.
     */
    public List<String[]> toList(){
        return new ArrayList<String[]>();
    }

}
