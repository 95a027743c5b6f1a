/*
 * Extends the user record with PTI, function key masks, a 16-character name, custom data, an
 * amnesty count and reserved bytes. getData serializes these after the base fields into a 77-byte
 * block, and toList lists the readable fields.
 */
package zeyt.mw.terms.rsi;

import java.util.ArrayList;
import java.util.List;

public class RSIExtendedUserRecord extends RSIUserRecord {
  public byte[] getData() {
    byte[] data = new byte[77];
    super.getData( data );
    // Writing resumes at offset 16 after the array has been passed to super.getData. Then 12 + 2 +
    // 16 + 24 + 1 + 6 = 61 bytes end exactly at 77.
    int i=16;
    for ( int idx=0 ; idx<PTI.length  ; idx++ ) data[i++]=PTI[idx];
    for ( int idx=0 ; idx<FKMASKS.length  ; idx++ ) data[i++]=FKMASKS[idx];
    for ( int idx=0 ; idx<16  ; idx++ ) {
      byte b = 0;
      // Names shorter than 16 characters are zero-padded, longer ones are cut, and each char keeps
      // only its low 8 bits.
      if ( name.length()>idx)
        b = (byte)name.charAt(idx);
      data[i++]=b;
    }
    for ( int idx=0 ; idx<customData.length  ; idx++ ) data[i++]=customData[idx];
    data[i++]=amnestyCount;
    for ( int idx=0 ; idx<RESERVED.length  ; idx++ ) data[i++]=RESERVED[idx];
    return data;
  }

  protected byte   PTI[] = new byte[12];
  protected byte   FKMASKS[] = new byte[2];
  protected String name = "";
  protected byte   customData[] = new byte[24];
  protected byte   amnestyCount = 0;
  protected byte   RESERVED[]= new byte[6];

  public void setName(String n) { name = n; }

  public String getName(){
    return name;
  }


  public List<String[]> toList() {
    ArrayList<String[]> ret = new ArrayList<String[]>();
    ret.add( new String[] {"Employee Id / Badge Id",getEmployeeId()} );
    ret.add( new String[] {"Hand Template",getHandTemplateString()} );
    ret.add( new String[] {"Authority",getAuthorityString()} );
    ret.add( new String[] {"Reject Threshold",""+rejectThreshold} );
    ret.add( new String[] {"Restriction Time Zone",""+timeZone} );
    ret.add( new String[] {"Name",name} );
    ret.add( new String[] {"Amnesty Punch Count",""+amnestyCount} );
    return ret;
  }
}
