/*
 * Wraps one RSI data log record as a "DATA" message so it can be stored per terminal and rebuilt
 * later. The public constructor copies the record's bytes into the "DataLog" value and keeps the
 * record. loadFromTerminalFile reads the terminal's file into a bare message and re-parses that
 * value into a fresh record. All three file methods use the name "RSIMessage" + terminal id +
 * ".dat", so terminal 12 uses RSIMessage12.dat.
 */
package zeyt.mw.terms.rsi;

import java.io.File;

import zeyt.mw.HandPunchMW;
import zeyt.mw.Message;

public class MessageDataLog extends Message {
    protected RSIResponseDataLog hpDataLog;

    /**
     * Leaves hpDataLog null; only loadFromTerminalFile uses this constructor, and it sets the
     * field before returning the message.
     */
    private MessageDataLog(HandPunchMW hpMW) {
        super(hpMW, "DATA");
    }

    public MessageDataLog(HandPunchMW hpMW, RSIResponseDataLog _hpDataLog) {
        super(hpMW, "DATA");
        addValue("DataLog", _hpDataLog.getData());
        this.hpDataLog = _hpDataLog;
    }

    public RSIResponseDataLog getDataLog() {
        return hpDataLog;
    }

    public String toString() {
        return "DataLog: " + hpDataLog.toString();
    }

    /**
     * Returns null unless the file yielded a "DataLog" value; the record is parsed again from it.
     */
    public static MessageDataLog loadFromTerminalFile(HandPunchMW hpMW, long termId) {
        MessageDataLog m = new MessageDataLog(hpMW);
        m.loadFromFile("RSIMessage" + termId + ".dat");
        if (m.values.get("DataLog") == null)
            return null;
        RSIResponse r = new RSIResponse(m.values.get("DataLog"), RSIPunch.LEN_DATA_LOG);
        try {
            r.parseData();
        } catch (Exception e) {
            // an unparsed record reads as RSI_DLF_BUFFER_EMPTY
        }
        m.hpDataLog = new RSIResponseDataLog(r);
        return m;
    }

    public boolean saveToTerminalFile(long termId) {
        return super.saveToFile("RSIMessage" + termId + ".dat");
    }

    public boolean deleteTerminalFile(long termId) {
        java.io.File f = new java.io.File("RSIMessage" + termId + ".dat");
        // Returns true whenever the file existed; whether delete succeeded is only printed.
        if (f.exists()) {
            System.out.println("Deleting: " + f.getName() + " " + f.delete());
            return true;
        } else {
            System.out.println("Deleting: " + f.getName() + " - Does Not Exists");
            return false;
        }
    }
}
