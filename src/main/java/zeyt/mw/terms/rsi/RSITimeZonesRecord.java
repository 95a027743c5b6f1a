package zeyt.mw.terms.rsi;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Information about time zones storage on the device
 * size = 768
 * each record takes 12 bytes
 * first 48 bytes contain holiday info
 *
 */
public class RSITimeZonesRecord {

    /**
     * Schedule zones keyed by id. Only ids 1-60 reach getData; 0 and 61 are the reserved always
     * and never ids.
     */
    Map<Integer, RSIScheduleTimeZone> map = new HashMap<Integer, RSIScheduleTimeZone>();

    /**
     * 48 holiday bytes plus 60 records of 12 bytes: 48 + 720 = 768.
     */
    public static final int SCHEDULE_ZONE_TABLE_SIZE = 768;

    public static final int SCHEDULE_ZONE_RECORD_SIZE = 12;
    public static final int SCHEDULE_ZONE_ID_START = 1;
    public static final int SCHEDULE_ZONE_ID_MAX = 60;
    public static final int SCHEDULE_TIME_ZONES_START_OFFSET = 48;
    public static final Integer SCH_ZONE_ID_ALWAYS = new Integer(0);
    public static final Integer SCH_ZONE_ID_NEVER = new Integer(61);

    /**
     * Starts true and is set false by any change to the map. Only setUpdated sets it back.
     */
    boolean bUpdated = true;

    public void setUpdated(boolean b){
        bUpdated = b;
    }

    public boolean isUpdated(){
        return bUpdated;
    }

    /**
     * The flag is cleared only when ids were actually removed.
     */
    public void retainAll(Collection<?> ids){
        if(map.keySet().retainAll(ids))
            setUpdated(false);
    }

    /** check in current map if match exists */
    public synchronized Integer getId(RSIScheduleTimeZone stz){
        for(int j=SCHEDULE_ZONE_ID_START; j<= SCHEDULE_ZONE_ID_MAX; j++){
            RSIScheduleTimeZone _sz = getScheduleZone(j);
            if(_sz != null && _sz.isEquals(stz))
                return _sz.id;
        }
        return null;
    }

    /**
     * When stz.id is null, an id is assigned. An equal zone here is preferred, then the parent's
     * id for an equal zone, then the first free id. The chosen id is written back into stz.
     * Returns null when all 60 ids here are taken. A preset id is used as is, even outside 1-60,
     * where getData ignores it.
     */
    public synchronized Integer add(RSIScheduleTimeZone stz){
        if(stz.id == null) {
            // get or create new id
            Integer id = getId(stz);

            // if same schedule already exists in the current map, just use the existing id
            if(id != null) {
                stz.id = id;
                return id;
            }

            // reuse the parent's id, unless that id is already taken in the current map
            if(prev != null) {
                id = prev.getId(stz);
                if(map.containsKey(id))
                    id = null;
            }

            // no new id assigned yet
            if(id == null) {
                id = getAvailableId(true);
            }
            if(id == null)
                return null; // no new id available
            stz.id = id;
        }

        // add to current list
        RSIScheduleTimeZone prevZone = (RSIScheduleTimeZone)map.put(stz.id, stz);

        // check if the object already existed and being updated
        if(prevZone == null || !prevZone.isEquals(stz))
            setUpdated(false);

        // if id was available in parent map, we are taking over the ownership
        if(prev != null)
            prev.map.remove(stz.id);
        return stz.id;
    }

    public synchronized void addAll(Collection<RSIScheduleTimeZone> list){
        for(Iterator iter = list.iterator(); iter.hasNext(); )
            add((RSIScheduleTimeZone)iter.next());
    }

    /** return zone with given Id */
    public synchronized RSIScheduleTimeZone getScheduleZone(int i){
        return (RSIScheduleTimeZone)map.get(new Integer(i));
    }

    public synchronized void addAll(Map<?, RSIScheduleTimeZone> map){
        addAll( map.values() );
    }

    /**
     * The flag is cleared only if something was removed.
     */
    public synchronized void clear(){
        if(map.isEmpty()) return; // no changes
        bUpdated = false;
        map.clear();
    }

    public byte[] getData(){

        // Holiday bytes 0-47 and absent entries stay zero.
        byte[] data = new byte[SCHEDULE_ZONE_TABLE_SIZE];

        for(int iSchPos=SCHEDULE_ZONE_ID_START; iSchPos <= SCHEDULE_ZONE_ID_MAX; iSchPos++){
          RSIScheduleTimeZone stz = (RSIScheduleTimeZone)map.get(new Integer(iSchPos));
          // The record for id n starts at 48 + (n-1)*12, so id 3 starts at 72. Bytes 0-3 hold the
          // four start times, 4-7 the end times and 8-11 the weekdays. Each value is cut to its
          // low 8 bits.
          int iSchOffset = SCHEDULE_TIME_ZONES_START_OFFSET + (iSchPos - SCHEDULE_ZONE_ID_START) * SCHEDULE_ZONE_RECORD_SIZE;
          if(stz != null){
            for(int iEntry = 0; iEntry < 4; iEntry++){
                RSIScheduleTimeZone.ScheduleTimeZoneDay stzd = stz.getEntry(iEntry);
                if(stzd != null){
                    data[iSchOffset + 0 + iEntry]= (byte)stzd.startTime;
                    data[iSchOffset + 4 + iEntry]= (byte)stzd.endTime;
                    data[iSchOffset + 8 + iEntry]= (byte)stzd.weekDays;
                }
            }
          }
        }

        return data;
    }

    public String getDataAsDebugStr(){
        byte[] data = getData();
        StringBuffer sb = new StringBuffer();
        sb.append("Holidays:");
        int i = 0;
        for(; i<SCHEDULE_TIME_ZONES_START_OFFSET; i++){
            sb.append(" ").append(0xFF & data[i]);
        }
        sb.append("\n");
        // i is 48 here, so reads continue in the same order getData writes the records.
        for(int iSchPos=SCHEDULE_ZONE_ID_START; iSchPos <= SCHEDULE_ZONE_ID_MAX; iSchPos++){
            sb.append(iSchPos).append(":");
            sb.append(" s1:").append(0xFF & data[i++]);
            sb.append(" s2:").append(0xFF & data[i++]);
            sb.append(" s3:").append(0xFF & data[i++]);
            sb.append(" s4:").append(0xFF & data[i++]);
            sb.append(" e1:").append(0xFF & data[i++]);
            sb.append(" e2:").append(0xFF & data[i++]);
            sb.append(" e3:").append(0xFF & data[i++]);
            sb.append(" e4:").append(0xFF & data[i++]);
            sb.append(" w1:").append(0xFF & data[i++]);
            sb.append(" w2:").append(0xFF & data[i++]);
            sb.append(" w3:").append(0xFF & data[i++]);
            sb.append(" w4:").append(0xFF & data[i++]);
            sb.append("\n");
        }

        return sb.toString();
    }

    /** return first available id, which is not present in current list,
     * and optionally in parent's list
     * */
    private synchronized Integer getAvailableId(boolean checkPrev){
        // The first pass skips ids used here or in the parent, so a parent's id is reclaimed only
        // when no unused id is left.
        for(int i=SCHEDULE_ZONE_ID_START; i<= SCHEDULE_ZONE_ID_MAX; i++){
            Integer id = new Integer(i);
            if(map.get(id) == null) {
                if(!checkPrev || (prev == null || prev.map.get(id) == null))
                    return id; // neither the current nor the checked parent map has a schedule with that id
            }
        }

        // The second pass ignores the parent. Recursion goes at most one level deep.
        if(!checkPrev)
           return null; // finish, as we checked both current and parent's list
        else // start from beginning, this time ignoring the parent's list
           return getAvailableId(false);
    }

    // parent container that tracks changes
    RSITimeZonesRecord prev;

    /** push internal container */
    public RSITimeZonesRecord push(){
        // The new record starts empty with this record as parent. If this record had a parent,
        // that parent's entries are copied in, overwriting same ids, and the link is dropped.
        // Chains therefore never exceed two levels.
        RSITimeZonesRecord newRec = new RSITimeZonesRecord();
        newRec.prev = this;
        // do lazy copying when needed
        if(prev != null){
            this.map.putAll(prev.map);
            prev = null;
        }
        return newRec;
    }

    public String toString(){
        StringBuffer sb = new StringBuffer();
        for(int i=SCHEDULE_ZONE_ID_START; i<= SCHEDULE_ZONE_ID_MAX; i++){
            Integer id = new Integer(i);
            RSIScheduleTimeZone stz = (RSIScheduleTimeZone)map.get(id);
            if(stz != null) {
                sb.append("\n - ");
                sb.append(stz.toString());
            }
        }
        return sb.toString();
    }

}
