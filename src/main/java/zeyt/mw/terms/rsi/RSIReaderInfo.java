/*
 * Decodes a reader-information response by reading fixed offsets of its parse_data bytes. Each
 * getter decodes a field on its call: model, memory, PROM date, model name, serial number, counts,
 * config or adapter type. The static codes map to labels through the String getters. toList
 * gathers label/value pairs in a fixed order, and toString prints them one per line.
 */
package zeyt.mw.terms.rsi;

import java.util.ArrayList;
import java.util.List;

import zeyt.mw.MWUtils;

public class RSIReaderInfo extends RSIResponse
{
  public static int MODEL_UNKNOWN = -1;
  public static int MODEL_HP_2000 = 0;
  public static int MODEL_HP_3000 = 1;
  public static int MODEL_HP_4000 = 2;
  public static int MODEL_HK_CR = 3;
  public static int MODEL_HK2 = 4;

  protected static int MEMORY_CONFIG_UNKNOWN = -1;
  protected static int MEMORY_CONFIG_128 = 0;
  protected static int MEMORY_CONFIG_256 = 1;
  protected static int MEMORY_CONFIG_640 = 2;

  // Reader information packet: model, memory, PROM date, model name,
  // serial number, user/transaction counts, config and adapter type.

  public int getModel()
  {
    // Bytes are signed, so a code of 0xFF reads as -1; any value outside 0 to 4 is labelled
    // UNKNOWN.
    return(parse_data[0]);
  } // getModel

  public int getMemory()
  {
    return(parse_data[1]);
  } // getMemory

  /**
   * Twenty bytes from offset 2 become text through MWUtils.MAKESTRING; the model name follows at
   * offset 22 for 17 bytes.
   */
  public String getPROMDate()
  {
    return(MWUtils.MAKESTRING(parse_data,2,20));
  } // getPROMDate

  public String getModelName()
  {
    return(MWUtils.MAKESTRING(parse_data,22,17));
  } // getModelName

  public int getSerialNumberPrefix()
  {
    return(parse_data[43]);
  } // getSerialNumberPrefix

  /**
   * Built from the four bytes at offsets 39 to 42, combined in two MAKEINT pairs and then by
   * MAKELONG; the prefix byte at 43 follows them.
   */
  public long getSerialNumber()
  {
    int i=39;
    return(MWUtils.MAKELONG(
        MWUtils.MAKEINT(parse_data[i],parse_data[i+1]),
        MWUtils.MAKEINT(parse_data[i+2],parse_data[i+3])
        ));
  } // getSerialNumber

  /**
   * Two-byte counts sit at offsets 44, 46, 48 and 50, each combined by MAKEINT. The config text
   * takes bytes 52 to 65 and the adapter byte is at 66, so parse_data needs at least 67 bytes.
   */
  public int getMaxNumUsers()
  {
    int i=44;
    return(MWUtils.MAKEINT(parse_data[i],parse_data[i+1]));
  } // getMaxNumUsers

  public int getMaxNumTransactions()
  {
    int i=46;
    return(MWUtils.MAKEINT(parse_data[i],parse_data[i+1]));
  } // getMaxNumTransactions

  public int getCurrentNumUsers()
  {
    int i=48;
    return(MWUtils.MAKEINT(parse_data[i],parse_data[i+1]));
  } // getCurrentNumUsers

  public int getCurrentNumTransactions()
  {
    int i=50;
    return(MWUtils.MAKEINT(parse_data[i],parse_data[i+1]));
  } // getCurrentNumTransactions

  public String getConfig()
  {
    return(MWUtils.MAKESTRING(parse_data,52,14));
  } // getConfig

  public int getAdapterType()
  {
    return(parse_data[66]);
  } // getAdapterType
  
  /**
   * Takes over the parsed state of a response; nothing is decoded here.
   */
  public RSIReaderInfo (RSIResponse resp)
  {
    super(resp);
    if (this.parse_data==null) return;
  } // constructor

  public String getModelString()
  {
    int model = getModel();
    if (model == RSIReaderInfo.MODEL_HP_2000)
      return("HP-2000");
    else if (model == RSIReaderInfo.MODEL_HP_3000)
      return("HP-3000");
    else if (model == RSIReaderInfo.MODEL_HP_4000)
      return("HP-4000");
    else if (model == RSIReaderInfo.MODEL_HK_CR)
      return("HK-CR");
    else if (model == RSIReaderInfo.MODEL_HK2)
      return("HK2");
    else
      return("UNKNOWN");
  } // getModelString

    public String getMemoryString()
    {
        int memory = getMemory();
        if (memory == RSIReaderInfo.MEMORY_CONFIG_128)
            return("128K");
        else if (memory == RSIReaderInfo.MEMORY_CONFIG_256)
            return("256K");
        else if (memory == RSIReaderInfo.MEMORY_CONFIG_640)
            return("640K");
        else
            return("UNKNOWN");
    } // getMemoryString
  
  /**
   * Prefix code 1 gives "E6-" and 2 gives "E6HP-"; 0 or any other value gives an empty string.
   * With prefix 1 and serial 12345, toList shows "E6-12345".
   */
  public String getSerialNumberPrefixString()
  {
    String ret = "";
    int serialNumPrefix = getSerialNumberPrefix();
    if (serialNumPrefix == 0)
      ret = "";
    else
      if (serialNumPrefix == 1)
        ret = "E6-";
      else
          if (serialNumPrefix == 2)
            ret = "E6HP-";
    return(ret);
  } // getSerialNumberPrefixString

  /**
   * Code 1 is MODEM, 2 is ETHERNET, and anything else is NONE.
   */
  public String getAdapterTypeString()
  {
    int adapterType = getAdapterType();
    if (adapterType == 1)
      return("MODEM");
    else
      if (adapterType == 2)
        return("ETHERNET");
      else
        return("NONE");
  } // getAdapterTypeString
  
  /**
   * Writes a heading, then each pair from toList as "label:value" on its own line.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("\nRSI Information\n");
    List<String[]> l = toList();
    for (int i=0; i<l.size(); i++) {
      String s[] = l.get(i);
      sb.append(s[0]+":"+s[1]).append("\n");
    }
    return(sb.toString());
  } // toString
  
  /**
   * Each call decodes the bytes again and returns label and value pairs in the same fixed order.
   */
  public List<String[]> toList() {
	  ArrayList<String[]> ret = new ArrayList<String[]>();
	  ret.add(new String[] { "Model", getModelString() });
	  ret.add(new String[] { "Model Name", getModelName() });
	  ret.add(new String[] { "Memory", getMemoryString() });
	  ret.add(new String[] { "PROM Date", getPROMDate()});	
	  ret.add(new String[] { "Serial #", getSerialNumberPrefixString()+getSerialNumber() });
	  ret.add(new String[] { "Max Users", getMaxNumUsers()+"" });
	  ret.add(new String[] { "Max Transactions", getMaxNumTransactions()+"" });
	  ret.add(new String[] { "Current Users", getCurrentNumUsers()+"" });
	  ret.add(new String[] { "Current Transactions", getCurrentNumTransactions()+"" });
	  ret.add(new String[] { "Config", getConfig() });
	  ret.add(new String[] { "Adapter", getAdapterTypeString() });
	  return(ret);
  } // toList

} // class RSIReaderInfo
