/*
 * Drives a modem on a serial port that answers calls from time-clock terminals, turns their framed
 * messages into Message objects for the HandPunchMW host, and sends configuration back to them.
 * serialEvent reads each incoming chunk, reacts to modem responses and single control bytes, and
 * otherwise appends the bytes to the DATA buffer. processMessage() then finds STX/ETX frames with
 * an LRC or CRC check and hands their text to the prefix dispatcher. A data call exchanges HEAD,
 * PUNCH and DATA? messages and works through the allCommandsToServer queue, while an upload call
 * sends the ALL_UPLOAD_CODE_COMMANDS queue one entry per ACK. clearData reports the finished call
 * and resets the per-call fields, which the serial event thread and the watchdog thread started by
 * init both read and write.
 */
package zeyt.mw.terms.tranz;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

import zeyt.mw.Company;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;
import zeyt.mw.TranzDevInfo;

/**
 * One instance owns one serial port and tracks a single call through the per-call fields that
 * clearData resets; init must run before any other method, because logging needs the device info
 * and host it stores.
 */
public class Tranz330 implements MWDevice, SerialPortEventListener
{
    /**
     * Device info passed to init; its id is used to fetch a fresh copy from the host, and it is
     * returned itself when the host has none.
     */
    protected MWDeviceInfo cached_devInfo;

    /**
     * Asks the host for the current info under the cached id so configuration edits made after
     * init are seen; it falls back to the cached object when the host returns null, and returns
     * null only while hpMW is unset, i.e. before init.
     */
    public MWDeviceInfo getDevInfo()
    {
        if (hpMW == null)
        {
            return null;
        }
        MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
        if (_devInfo == null)
        {
            _devInfo = cached_devInfo;
        }
        return _devInfo;
    }

    /**
     * Collaborators stored by init; log, error and debug go through mwLog and hpMW, so they can
     * only be used after init.
     */
    protected HandPunchMW hpMW     = null;
    protected MWLogger    mwLog    = null;
    protected MWPreferences mwPrefs = null;


    /**
     * Started by init before the port is opened, so employee requests go out even if the port
     * later fails to open.
     */
    protected DownloadEmpThread downEmpThread = null;

    /**
     * Monitor the watchdog waits on; the wait in this class ends after its 3 second timeout or
     * when stopRunning interrupts the thread.
     */
    protected Object CHECK_LOCK = new Object();
    protected MyCheckThread myCheckThread;

    /**
     * Watchdog that wakes about every 3 seconds to hang up silent calls and to repeat the ENQ
     * invitation until the terminal answers.
     */
    protected class MyCheckThread extends Thread
    {
        /**
         * Cleared by stopRunning; the loop checks it only after each wait, so the thread can run
         * one more pass after being stopped.
         */
        protected boolean bRunning = true;
        public void stopRunning()
        {
            bRunning = false;
        }
        public void run()
        {
            while (bRunning == true)
            {
                synchronized (CHECK_LOCK)
                {
                    try
                    {
                        // An interrupt from stopRunning ends the wait early; the exception is
                        // ignored so the loop falls through to its bRunning check.
                        CHECK_LOCK.wait(3000);
                    }
                    catch (InterruptedException ie)
                    {
                        //donothing
                    }

                    // Timing is read from lastEventAt, which every serial event refreshes and
                    // clearData or a modem "OK" resets to -1.
                    long lastEventTime = Tranz330.this.getLastEventAt();
                    log("LastEventAt: " + lastEventTime + ", " + ( System.currentTimeMillis() - lastEventTime ));
                    // A positive value means a call is active; while idle (-1) neither the hang-up
                    // nor the ENQ resend happens.
                    if (lastEventTime > 0)
                    {
                        // After 30 seconds without any serial event, closing and reopening the
                        // port drops the line and replays the modem init strings.
                        // processDisconnect then reports the call and, through clearData, sets
                        // lastEventAt to -1 so this branch does not fire again on the next pass.
                        if ( (System.currentTimeMillis() - lastEventTime) > 30000)
                        {
                            try
                            {
                                closePort();
                                initPort();
                            }
                            catch (Exception e)
                            {
                                error("Could Not Hang Up", e);
                            }

                            processDisconnect();
                        }
                        // RE_ENQ_ALLOWED is true from CONNECT until the first framed message
                        // arrives. Example: CONNECT at t=0 sends ENQ; with no reply, the pass at
                        // about t=6 s finds more than 5000 ms elapsed, sends ENQ again and moves
                        // lastENQAt to t=6 s.
                        long lastEnqTime = lastENQAt;
                        if (RE_ENQ_ALLOWED && (System.currentTimeMillis() - lastEnqTime) > 5000)
                        {
                            lastENQAt = System.currentTimeMillis();
                            try
                            {
                                writeToModem(ENQ);
                            }
                            catch (IOException ioe)
                            {
                                error("Could Not Write ENQ", ioe);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the collaborators, logs every serial port name, starts the employee download thread,
     * then opens the port. It starts the watchdog only when initPort succeeds and returns false
     * otherwise; by then the download thread is already running.
     */
    public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs)
    {
        this.cached_devInfo = _devInfo;
        this.hpMW     = _hpMW;
        this.mwLog    = _mwLog;
        this.mwPrefs  = _mwPrefs;

        try
        {
            debug("-----------------All Ports BEGIN----------------");
            // The enumeration is only logged; the port actually opened comes from the TRANZ330_COM
            // setting in initPort.
            Enumeration<?> enm = CommPortIdentifier.getPortIdentifiers();
            while (enm.hasMoreElements())
            {
                CommPortIdentifier cpi = (CommPortIdentifier) enm.nextElement();
                debug("PORT: " + cpi.getName());
            }
            debug("-----------------All Ports END------------------");

            // Starting this thread triggers an immediate request for all companies' employees with
            // purge on.
            downEmpThread = new DownloadEmpThread();
            downEmpThread.start();
        }
        catch (Exception e)
        {
            error("System Problem", e);
            return false;
        }

        if (!initPort())
        {
            return false;
        }

        myCheckThread = new MyCheckThread();
        myCheckThread.start();
        return true;
    }


    /**
     * Each resource is released in its own try block, so a failure closing one still lets the rest
     * close; the order is input stream, output stream, event listener, port. A field is set to
     * null only when its close call did not throw.
     */
    protected void closePort()
    {
        try
        {
            if (inputStream != null)
            {
                inputStream.close();
            }
            inputStream = null;
        }
        catch (Exception e)
        {
            error("IO Problem", e);
        }

        try
        {
            if (outputStream != null)
            {
                outputStream.close();
            }
            outputStream = null;
        }
        catch (Exception e)
        {
            error("IO Problem", e);
        }

        // The listener is removed before the port is closed so no serialEvent arrives for a port
        // that is being torn down.
        try
        {
            if (portToUse != null)
            {
                portToUse.removeEventListener();
            }
        }
        catch (Exception e)
        {
            error("IO Problem", e);
        }

        try
        {
            if (portToUse != null)
            {
                portToUse.close();
            }
            portToUse = null;
        }
        catch (Exception e)
        {
            error("IO Problem", e);
        }
        log("Port Closed");
    }

    /**
     * Opens the port named by TRANZ330_COM, resets the modem with ATZ plus the optional init
     * strings, registers this object for data-available events and sets 1200 baud. Returns false
     * with the error logged on any failure; ports that were already opened are closed again,
     * except on the two open failures, where nothing was opened.
     */
    protected boolean initPort()
    {
        try
        {
            MWDeviceInfo devInfo = getDevInfo();
            // A missing TRANZ330_COM value gives an empty name, which ends in the
            // NoSuchPortException branch below.
            CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(devInfo.getValue("TRANZ330_COM", ""));
            // The string is the owner name the comm library records for the port; the open waits
            // up to 5000 ms for another owner to release it.
            portToUse = (SerialPort)portId.open("PunchMW", 5000);
            inputStream  = portToUse.getInputStream();
            outputStream = portToUse.getOutputStream();

            // The modem commands are written before setSerialPortParams runs, so they go out with
            // whatever settings the port was opened with.
            writeToModem("ATZ\r");
            if (!MWUtils.isBlank(devInfo.getValue("TRANZ330_MODEM_INIT", "")))
            {
                writeToModem(devInfo.getValue("TRANZ330_MODEM_INIT", "") + "\r");
            }
            if (!MWUtils.isBlank(devInfo.getValue("TRANZ330_MODEM_INIT_2", "")))
            {
                writeToModem(devInfo.getValue("TRANZ330_MODEM_INIT_2", "ATL0M0") + "\r");
            }

            // The listener is registered before the line settings are applied; a second
            // registration on the same port raises TooManyListenersException.
            portToUse.addEventListener(this);
            portToUse.notifyOnDataAvailable(true);

            // With uploads allowed the line starts as 8 data bits, no parity, so an upload call
            // can be framed; otherwise 7 data bits with even parity. processHeadMessage and the
            // RING handler switch the settings again during a call.
            if (devInfo.getValue("TRANZ330_ALLOW_UPLOAD", false))
            {
                portToUse.setSerialPortParams(1200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                log("TRANZ330_ALLOW_UPLOAD: 1200, 8, 1, N");
            }
            else
            {
                portToUse.setSerialPortParams(1200, SerialPort.DATABITS_7, SerialPort.STOPBITS_1, SerialPort.PARITY_EVEN );
                log("TRANZ330_ALLOW_NO_UPLOAD: 1200, 7, 1, E");
            }
        }
        catch (NoSuchPortException e1)
        {
            // getDevInfo is called again here because the local from the try block is out of
            // scope.
            error("Invalid Port: " + getDevInfo().getValue("TRANZ330_COM", ""));
            return false;
        }
        catch (PortInUseException e2)
        {
            error("Port In Use: " + getDevInfo().getValue("TRANZ330_COM", ""));
            return false;
        }
        catch (TooManyListenersException e3)
        {
            // These failures happen after the port was opened, so closePort releases the streams
            // and the port.
            error("Too Many Listeners");
            closePort();
            return false;
        }
        catch (UnsupportedCommOperationException e4)
        {
            error("Unsupported Comm Operation");
            closePort();
            return false;
        }
        catch (IOException ioe)
        {
            error("IO Problem", ioe);
            closePort();
            return false;
        }
        log("Port Started");
        return true;
    }

    /**
     * Handles the two host message types this device knows; both only request employee data
     * through getEmpsFromServer, and the method returns null in every case.
     */
    public Object sendMessage(String messageType, String data)
    {
        Object valueToReturn = null;
        log("Sending Tranz330 Message: " + messageType);
        try
        {
            // A full refresh: all companies known to the host, with old entries purged.
            if ("TRANZ330_SEND_EMPS".equals(messageType))
            {
                getEmpsFromServer(null, true);
            }
            else
            if ("VERIFONE_SAVED".equals(messageType))
            {
                // Only the first pipe-separated field of data is used, as the company list to
                // load, and purging is off.
                String prms[] = MWUtils.splitString(data, "|");
                getEmpsFromServer(prms[0], false);
            }
            log("Tranz330 Message SENT: " + messageType);
        }
        catch (Exception th)
        {
            error("Could not send message: " + messageType, th);
        }
        return valueToReturn;
    }

    /**
     * Requests employee data for all companies on start and then every half hour until stopRunning
     * is called.
     */
    protected class DownloadEmpThread extends Thread
    {
        private final Object SLEEP_LOCK = new Object();
        protected boolean bRunning = true;

        public void stopRunning()
        {
            bRunning = false;
        }

        /**
         * stopRunning interrupts the sleep; the InterruptedException is logged by the catch below
         * and the loop then sees bRunning false and ends.
         */
        public void run()
        {
            while (bRunning == true)
            {
                try
                {
                    getEmpsFromServer(null, true);
                    synchronized (SLEEP_LOCK)
                    {
                        // 1 * 60 * 60 * 1000 / 2 = 1,800,000 ms, i.e. 30 minutes between requests.
                        this.sleep(1 * 60 * 60 * 1000 / 2);//download every 1/2 hour
                    }
                }
                catch (Exception ie)
                {
                    error("", ie);
                }
            }
        }
    }

    /**
     * Sends one GET_TRANZ330_COMPANY_ACCOUNTS_NEW request to the host; nothing here waits for or
     * handles a reply.
     */
    protected void getEmpsFromServer(String sCompFromServer, boolean bPurgetOld)
    {
        Message m = new Message(hpMW, "GET_TRANZ330_COMPANY_ACCOUNTS_NEW");

        // A null list means every company id known to the host, joined with "|", e.g. ids 5 and 9
        // give "5|9".
        if (sCompFromServer == null)
        {
            sCompFromServer = MWUtils.joinString(hpMW.getCompanies().getAllIds(), "|");
        }

        debug("Requesting Companies From Server: " + sCompFromServer);
        m.addValue("CompIdsToLoad", sCompFromServer);
        // The purge flag travels as the text "1" or "0".
        m.addValue("Purge", bPurgetOld ? "1" : "0");
        hpMW.sendMessage(m);
    }

    /**
     * ASCII control bytes used by the link: STX and ETX bound a frame, EOT ends a call, ENQ
     * invites the terminal to send, ACK and NAK answer a frame, and FS separates fields and is
     * turned into "|" on receipt.
     */
    public static byte STX = 0x02;
    public static byte ETX = 0x03;
    public static byte EOT = 0x04;
    public static byte ENQ = 0x05;
    public static byte ACK = 0x06;
    public static byte NAK = 0x15;
    public static byte FS  = 0x1c;

    /**
     * Values of DEVICE_TYPE; they select the ETX byte and the text rewrites used when framing
     * upload lines.
     */
    protected static final int TRANZ330 = 1;
    protected static final int TRANZ380 = 2;

    /**
     * Indexed by SerialPortEvent.getEventType() for debug output, so the order must match those
     * constants; index 0 is empty because the types start at 1.
     */
    public static String[] EVENT_LABEL = new String[]
                                                    {
        "",
    "DATA_AVAILABLE",
    "OUTPUT_BUFFER_EMPTY",
    "CTS",
    "DSR",
    "RI",
    "CD",
    "OE",
    "PE",
    "FE",
    "BI"
                                                    };


    /**
     * The command text is converted with the platform default charset; every writeToModem variant
     * flushes right away so each command leaves without waiting for more output.
     */
    protected void writeToModem(String cmd) throws IOException
    {
        log("CommandToModem: " + cmd);
        outputStream.write(cmd.getBytes());
        outputStream.flush();
    }

    /**
     * Logs the single byte in hex because control bytes do not print.
     */
    protected void writeToModem(byte cmd) throws IOException
    {
        log("CommandToModem: 0x" + MWUtils.getHexString(new byte[] {cmd}));
        outputStream.write(cmd);
        outputStream.flush();
    }

    /**
     * Logs the frame both in hex and as text, which shows framed commands with their check bytes.
     */
    protected void writeToModem(byte cmd[]) throws IOException
    {
        log("CommandToModem: " + MWUtils.getHexString(cmd) + " " + new String(cmd));
        outputStream.write(cmd);
        outputStream.flush();
    }

    /**
     * Texts over 120 characters throw a RuntimeException rather than an IOException, so callers'
     * IOException handlers do not catch it; in serialEvent it reaches the generic catch. The "X"
     * prefix makes a 120 character text a 121 byte payload.
     */
    protected void writeTranzCMD(String text) throws IOException
    {
        if (text.length() > 120)
        {
            throw new RuntimeException ("Command " + text + "|" + text.length() + " to long ");
        }
        writeTranzText("X" + text);
    }

    /**
     * Frames one text for the terminal in one of two formats. Upload calls get STX, payload, ETX
     * and a two-byte CRC. All other calls get STX, payload, ETX and a one-byte LRC.
     */
    protected void writeTranzText(String text) throws IOException
    {
        // The flag is set only by an upload header in processMessage(byte[]) and cleared by
        // clearData, so data sessions always take the LRC branch.
        if (CONNECTION_IS_UPLOAD_CODE)
        {
            // Upload lines are rewritten per device type: TRANZ380 drops a leading "*", while
            // TRANZ330 keeps "*" but removes the leading "L" and the FS at index 4. Example for
            // TRANZ330: "L100"+FS+"123" becomes "100" + "123" = "100123".
            if (text.startsWith("*") && DEVICE_TYPE == TRANZ380)
            {
                text = text.substring(1);
            }
            else
            if (text.startsWith("L") && DEVICE_TYPE == TRANZ330)
            {
                text = text.substring(1, 4) + text.substring(5);
            }

            // One byte for STX, the payload, then ETX and two CRC bytes.
            byte data[] = new byte[1 + text.length() + 3];
            data[0] = STX;
            // Copies text.length() bytes from getBytes(), so every character must encode to one
            // byte or the frame is cut short.
            System.arraycopy(text.getBytes(), 0, data, 1, text.length());
            if (DEVICE_TYPE == TRANZ330)
            {
                data[1 + text.length()] = ETX;
            }
            else
            //Tranz380
            {
                // TRANZ380 frames end with ETX plus the high bit, 0x83; the receive side masks
                // bytes with 0x7f, so both forms are recognised there.
                data[1 + text.length()] = (byte)(ETX | 0x80);
            }

            // The CRC starts at 0 and covers the payload and ETX (indices 1 to 1+length) but not
            // STX.
            long crc = 0;
            for (int i = 1; i <= 1 + text.length(); i++)
            {
                crc = CRC16m(data[i], crc);
            }

            int crc2 = (int)crc;
            // The high byte of the 16-bit CRC is written first, then the low byte.
            data[1 + text.length() + 1] = (byte)(0xff & (crc2 >> 8));
            data[1 + text.length() + 2] = (byte)(0xff & crc2);

            writeToModem(data);
        }
        else
        {
            // Data-session frames carry one check byte, which processMessage() verifies with LRC.
            byte data[] = new byte[1 + text.length() + 2];
            data[0] = STX;
            System.arraycopy(text.getBytes(), 0, data, 1, text.length());
            data[1 + text.length()] = ETX;
            // The LRC is the XOR of the payload and ETX; for the payload "A" (0x41) it is 0x41 ^
            // 0x03 = 0x42.
            data[1 + text.length() + 1] = LRC(data, 0, 1 + text.length());

            writeToModem(data);
        }
    }

    /**
     * Set by initPort and nulled by closePort; writes while they are null fail.
     */
    protected InputStream  inputStream;
    protected OutputStream outputStream;
    protected SerialPort   portToUse;

    protected String currentMessage = "";

    /**
     * Receive buffer of 1 MiB; bytes from DATA_START up to DATA_END are received but not yet
     * consumed as frames.
     */
    protected byte[] DATA = new byte[1024 * 1024];
    protected int DATA_START = 0, DATA_END = 0;

    /**
     * Filled from the HEAD message; DEV_TIME_ZONE starts as "EST", is not reset by clearData, and
     * is the fallback zone name in populateMessagesToSend.
     */
    protected String DEV_TIME_ZONE = "EST";
    /**
     * Digests reported by the terminal in HEAD and compared with freshly computed ones, so
     * unchanged employee lists and programs are not sent again.
     */
    protected String DEV_EMP_DIGEST = "";
    protected String DEV_CODE_DIGEST = "";
    protected String DEV_PHONE = "";
    protected String CODE_VERSION = "";
    protected String DEV_COMP_ID = "";
    protected String DEV_ID = "";
    /**
     * Counts punches forwarded to the host during the call; it is reported in
     * TRANZ330_DISCONNECTED.
     */
    protected int NUM_PUNCHES_PROCESSED = 0;
    /**
     * 0 until the first clearData, which sets it to 1 (TRANZ330); an upload header sets the real
     * type.
     */
    protected int DEVICE_TYPE = 0;

    /**
     * Upload-call state: the queue of lines still to send and the line last sent, which is resent
     * on NAK.
     */
    protected boolean CONNECTION_IS_UPLOAD_CODE = false;
    protected List<String> ALL_UPLOAD_CODE_COMMANDS = new ArrayList<String>();
    protected String CURRENT_COMMAND_TO_UPLOAD = "";



    /**
     * Call timestamps in milliseconds; -1 means not set, and CallTime is reported only when the
     * call completed.
     */
    protected long CALL_START_TIME = -1;
    protected long CALL_END_TIME   = -1;
    protected boolean CALL_COMPLETED = false;
    protected boolean PROCESS_DISCONNECT = false;

    /**
     * 1 for a data call, 2 once an upload header is seen; reported on disconnect.
     */
    protected int CALL_TYPE = 1;

    /**
     * A V2/V3 punch held back so following code or amount parts can be attached; it is sent when
     * the next punch starts, when DATA? builds the queue, or in clearData.
     */
    protected Message CURRENT_MESSAGE = null;
    protected boolean IN_CALL = false;
    /**
     * True only between CONNECT and the first framed message; enables the watchdog's ENQ resends.
     */
    protected boolean RE_ENQ_ALLOWED = false;
    /**
     * Unknown messages answered with NAK; the 21st since the last reset ends the call.
     */
    protected int NUM_NAK_SENT = 0;
    /**
     * Data-available events since the last recognised message; more than 100 makes serialEvent end
     * the call and ask the host to restart this device.
     */
    protected int NUM_UNKNOWN_DATA = 0;

    /**
     * Closes out the current call and resets every per-call field. Any pending punch is sent
     * first. The disconnect report goes out only while PROCESS_DISCONNECT is set, and it is
     * cleared here, so one call is reported once. CONNECT also calls this, which both cleans up
     * after a call that ended silently and starts the new call from empty state.
     */
    protected void clearData()
    {
        // -1 makes the watchdog idle until the next serial event.
        lastEventAt = -1;
        if (CURRENT_MESSAGE != null)
        {
            hpMW.sendMessage(CURRENT_MESSAGE);
        }
        // PROCESS_DISCONNECT is set only on CONNECT, so a NO CARRIER or watchdog hang-up outside a
        // call sends no report.
        if (PROCESS_DISCONNECT)
        {
            Message m = new Message(hpMW, "TRANZ330_DISCONNECTED");
            m.addValue("TranzSerial", DEV_ID);
            m.addValue("TranzCompId", DEV_COMP_ID);
            m.addValue("CallCompleted", CALL_COMPLETED ? "1" : "0");
            m.addValue("DevPhone", DEV_PHONE);

            m.addValue("NumPunchesProcessed", "" + NUM_PUNCHES_PROCESSED);
            if (CALL_COMPLETED)
            {
                m.addValue("CallTime", "" + (CALL_END_TIME - CALL_START_TIME));
            }
            m.addValue("CallType", "" + CALL_TYPE);
            m.addValue("TranzTimeDisconnected", "" + System.currentTimeMillis());
            hpMW.sendMessage(m);
            PROCESS_DISCONNECT = false;
        }

        // Resets to TRANZ330 framing and data-call type; an upload header during the next call
        // sets them again.
        DEVICE_TYPE = 1;
        CALL_TYPE = 1;
        CONNECTION_IS_UPLOAD_CODE = false;
        ALL_UPLOAD_CODE_COMMANDS = new ArrayList<String>();
        CURRENT_COMMAND_TO_UPLOAD = "";

        CURRENT_MESSAGE = null;
        // Dropping the buffer pointers discards any partial frame left from the previous call.
        DATA_START = 0;
        DATA_END = 0;
        DEV_COMP_ID = "";
        DEV_ID = "";
        DEV_EMP_DIGEST = "";
        DEV_CODE_DIGEST = "";
        DEV_PHONE = "";

        CODE_VERSION = "";
        allCommandsToServer = null;
        CALL_START_TIME = -1;
        CALL_END_TIME = -1;
        CALL_COMPLETED = false;
        NUM_PUNCHES_PROCESSED = 0;
        numNAK = 0;
        IN_CALL = false;
        RE_ENQ_ALLOWED = false;

        NUM_NAK_SENT = 0;
        NUM_UNKNOWN_DATA = 0;
    }


    /**
     * Produces a day-of-week digit followed by yyMMddHHmmss in the calendar's zone; for a
     * Wednesday at 14:05:09 the text starts with "3" and ends with "140509".
     */
    protected String formatDateTime(Calendar c)
    {
        StringBuffer sb = new StringBuffer();
        // Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so subtracting 1 gives 0 for
        // Sunday through 6 for Saturday.
        sb.append(c.get(Calendar.DAY_OF_WEEK) - 1);

        // A new formatter per call because SimpleDateFormat instances are not thread-safe.
        DateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");

        // Giving the formatter the calendar makes it use the calendar's time zone instead of the
        // JVM default.
        dateFormat.setCalendar(c);

        sb.append(dateFormat.format(c.getTime()));

        return sb.toString();
    }

    protected String getCmd_SetCurrentTime(TimeZone tz)
    {
        Calendar c = Calendar.getInstance(tz);
        return getCmd_SetCurrentTime(c);
    }

    /**
     * The formatted time is quoted inside fixed command text; the result becomes one entry of the
     * data-session command queue.
     */
    protected String getCmd_SetCurrentTime(Calendar c)
    {
        StringBuffer sb = new StringBuffer();

        sb.append("B4.4");
        sb.append("G");
        sb.append("R'").append(formatDateTime(c)).append("'");
        sb.append("J1");

        return sb.toString();
    }

    /**
     * Fixed command texts; the employee variant is also the first command getCmd_EmpsToAdd emits
     * before re-adding badges.
     */
    protected String getCmd_ClearTimeBatch()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("*L241 ");
        sb.append("*D0");

        return sb.toString();
    }

    protected String getCmd_ClearEmpsBatch()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("*L243 ");
        sb.append("*D0");

        return sb.toString();
    }

    /**
     * Builds the commands that replace the terminal's employee list: it gathers the company's
     * badges, computes a digest of the sorted list, and returns an empty list when the digest
     * equals the one the terminal reported. Otherwise it returns a clear command, chunked add
     * commands and a command that stores the new digest.
     */
    protected List<String> getCmd_EmpsToAdd()
    {
         List<String> ret = new ArrayList<String>();

         String newEmpsDigest = "";

        // Without a company record for the terminal's company id, or without its "AllBadges"
        // value, nothing is sent.
        Company c = hpMW.getCompanies().getCompany(DEV_COMP_ID);
        if (c == null)
        {
            return ret;
        }

        String allBadgesOrig = c.getValue("AllBadges");
        if (allBadgesOrig == null)
        {
            return ret;
        }

        // Badges arrive as one "|"-separated string.
        String allBadgesSplit[] = MWUtils.splitString(allBadgesOrig, "|");
        List<String> allBadges = new ArrayList<String>();
        for (int i = 0; i < allBadgesSplit.length; i++)
        {
            // Badges longer than 4 characters are skipped and shorter ones are left-padded with
            // zeros, so "12" and "0012" collapse to one entry "0012", and "12345" is dropped.
            if (allBadgesSplit[i].length() <= 4)
            {
                String badge = MWUtils.leftPad(allBadgesSplit[i], 4, '0');

                if (!allBadges.contains(badge))
                {
                    allBadges.add(badge);
                }
            }
        }
        // Sorting makes the digest independent of the server's order; since every entry has 4
        // characters, all-digit badges sort numerically.
        Collections.sort(allBadges);

            StringBuffer digest = new StringBuffer();
        for (int i = 0; i < allBadges.size(); i++)
        {
            String badge = allBadges.get(i);
            digest.append("|").append(badge);
        }
        // The digest covers "|" before every badge, e.g. "|0012|0345".
        newEmpsDigest = MWUtils.digest(digest.toString());
        debug("Employee Digest: " + newEmpsDigest + ", " + digest.toString());

            newEmpsDigest = newEmpsDigest.toUpperCase();

        // The comparison is on upper-case text; before a HEAD is seen DEV_EMP_DIGEST is empty, so
        // the list is sent unless the digest is empty.
        if (newEmpsDigest.equals(DEV_EMP_DIGEST))
        {
            return ret;
        }

        //clear
        ret.add(getCmd_ClearEmpsBatch());

        //add Employees
        StringBuffer cmd = new StringBuffer();
        for (int i = 0; i < allBadges.size(); i++)
        {
            String badge = allBadges.get(i);

            // Each badge adds 13 characters to a chunk that starts with the 5-character "*L243".
            // After 8 badges the chunk is 5 + 104 = 109 > 100 and is closed, giving 110 bytes with
            // the "X" prefix, under the 120 limit of writeTranzCMD.
            if (cmd.length() == 0)
            {
                cmd.append("*L243");
            }
            cmd.append("B.4");
            cmd.append("G");
            cmd.append("R'").append(badge).append("'");
            cmd.append("+G");

            // The check runs after each append, so a chunk can pass 100 characters but by at most
            // one badge.
            if (cmd.length() > 100)
            {
                ret.add(cmd.toString());
                cmd.setLength(0);
            }
        }

        if (cmd.length() > 0)
        {
            ret.add(cmd.toString());
        }

        //update Digest
        StringBuffer cmd1 = new StringBuffer();
        // Stores the new digest with the same quoted-literal form getProgramCommand builds, at
        // destination 122.
        cmd1.append("B.4");
        cmd1.append("G");
        cmd1.append("R'").append(newEmpsDigest).append("'");
        cmd1.append("U122");
        ret.add(cmd1.toString());

        return ret;
    }


    /**
     * Wraps text as a quoted literal followed by "U" and the destination. A single quote cannot
     * sit inside the literal, so it closes the literal, adds "R39" and opens a new one. Example:
     * "it's" with 100 gives "B.4GR'it'R39R's'U100"; an empty text gives "B.4GR''U100".
     */
    protected static String getProgramCommand(String cmdToCon, int finalDest)
    {
        StringBuffer cmd = new StringBuffer();
        cmd.append("B.4");
        cmd.append("G");
        cmd.append("R'");
        for (int i = 0; i < cmdToCon.length(); i++)
        {
            char c = cmdToCon.charAt(i);
            if (c == '\'')
            {
                cmd.append("'");
                cmd.append("R39");
                cmd.append("R'");
            }
            else
            {
                cmd.append(c);
            }
        }
        cmd.append("'");
        cmd.append("U").append(finalDest);

        return cmd.toString();
    }

    /**
     * Returns the dialing window commands plus the time-zone offset. Window 1 is sent only when
     * valid; windows 2 and 3 are sent as empty text when invalid so old values on the terminal are
     * overwritten.
     */
    protected List<String> getCmd_DialingTimesUpdate()
    {
        debug("getCmd_DialingTimesUpdate");
        List<String> ret = new ArrayList<String>();

        // With no terminal record for the company and serial from HEAD, no commands are added.
        TranzDevInfo tranz = hpMW.getTranzDevInfos().getTranzDevInfo(DEV_COMP_ID, DEV_ID);
        if (tranz == null)
        {
            return ret;
        }

            String devTZName = tranz.getValue("TimeZone");
            if (devTZName == null)
            {
                devTZName = "US/Eastern";
            }
        debug("DevTimeZone: " + devTZName);
            // TimeZone.getTimeZone returns GMT for an unknown id, so a misspelt setting yields an
            // offset of 0 rather than null.
            TimeZone devTZ = TimeZone.getTimeZone(devTZName);
        debug("DevTimeZoneTZ: " + devTZ);

        String dialfrom1 = tranz.getValue("DialTimeFrom1");
        String dialto1   = tranz.getValue("DialTimeTo1");
        // A window is valid only when both ends are non-blank and exactly 4 characters long, e.g.
        // "0800" to "1700".
        if (!MWUtils.isBlank(dialfrom1) && !MWUtils.isBlank(dialto1) && dialfrom1.length() == 4 && dialto1.length() == 4)
        {
            ret.add(getProgramCommand(dialfrom1, 124));
            ret.add(getProgramCommand(dialto1,   125));
        }
        String dialfrom2 = tranz.getValue("DialTimeFrom2");
        String dialto2   = tranz.getValue("DialTimeTo2");
        if (!MWUtils.isBlank(dialfrom2) && !MWUtils.isBlank(dialto2) && dialfrom2.length() == 4 && dialto2.length() == 4)
        {
            ret.add(getProgramCommand(dialfrom2, 127));
            ret.add(getProgramCommand(dialto2,   128));
        }
        else
        {
            // ""+"" is the empty string, so getProgramCommand yields an empty literal for
            // destinations 127 and 128.
            ret.add(getProgramCommand(""+"", 127));//empty string
            ret.add(getProgramCommand(""+"", 128));
        }

        String dialfrom3 = tranz.getValue("DialTimeFrom3");
        String dialto3   = tranz.getValue("DialTimeTo3");
        if (!MWUtils.isBlank(dialfrom3) && !MWUtils.isBlank(dialto3) && dialfrom3.length() == 4 && dialto3.length() == 4)
        {
            ret.add(getProgramCommand(dialfrom3, 131));
            ret.add(getProgramCommand(dialto3,   132));
        }
        else
        {
            ret.add(getProgramCommand(""+"", 131));
            ret.add(getProgramCommand(""+"", 132));
        }

        //timezone offset in minutes
        if (devTZ != null)
        {
            Calendar c = Calendar.getInstance(devTZ);

            // The offset in minutes includes the daylight saving time in effect right now; for
            // US/Eastern in summer, (3,600,000 + -18,000,000) / 60,000 = -240.
            int gmtOffset = (c.get(Calendar.DST_OFFSET) + c.get(Calendar.ZONE_OFFSET)) / ( 60 * 1000 );

            String offSetToSend = String.valueOf(gmtOffset);

            ret.add(getProgramCommand(offSetToSend, 121));
        }
        else
        {
            error("Missing TimeZone: " + devTZName);
        }

        return ret;
    }

    /**
     * Adds no commands to the queue; it is kept as a step of populateMessagesToSend.
     */
    protected List<String> getCmd_DialingProgramUpdate()
    {
        return new ArrayList<String>();
    }

    /**
     * Data-session command queue; null means not yet built for this call, and it is built on the
     * first DATA? and reset to null by clearData.
     */
    protected List<String> allCommandsToServer = null;

    /**
     * Builds the program commands for V2/V3 terminals from the terminal record. Its caller digests
     * the concatenated result and sends the list only when the digest differs from the terminal's.
     * A held-back punch is flushed first because DATA? means the terminal has finished sending
     * punches.
     */
    protected List<String> populateMessagesToSend_V2()
    {
        List<String> ret = new ArrayList<String>();

        // The pending punch is counted here, unlike the flush in clearData.
        if (CURRENT_MESSAGE != null)
        {
            //Write last PUNCH out (that was not yet written)
            hpMW.sendMessage(CURRENT_MESSAGE);
            CURRENT_MESSAGE = null;
            NUM_PUNCHES_PROCESSED++;
        }

        // Returns an empty list, after the flush, when the terminal has no record.
        TranzDevInfo tranz = hpMW.getTranzDevInfos().getTranzDevInfo(DEV_COMP_ID, DEV_ID);
        if (tranz == null)
        {
            return ret;
        }

        //----------------------------------------------
        //ENTER CODE
        //----------------------------------------------
        boolean bPromptInOut  = MWUtils.parseBoolean(tranz.getValue("PromptInOut"),  false);
        boolean bEnableKeyboard = MWUtils.parseBoolean(tranz.getValue("EnableKeyboard"),  true);
        boolean bValidateEmployee = MWUtils.parseBoolean(tranz.getValue("ValidateEmployee"),  true);
        boolean truncateBadgeTo4 = MWUtils.parseBoolean(tranz.getValue("TruncateBadgeTo4"),  true);
        int truncateBadgeTo = MWUtils.parseInt(tranz.getValue("TruncateBadgeTo"),  0);

        // Employee validation selects a fixed program; without it the badge truncation length
        // decides the program.
        if (bValidateEmployee)
        {
            ret.add(getProgramCommand("B5.3G+S5.0.#3+A#3.2.4.7+A#3.0.4.6*O#3.1.4O#3XB3.5GX*L243B.3G*E*F5B5.3+C0.1I-6*N#2.1*M*N#2.0", 421));
        }
        else
        {
            //not validating employee IDs, so check TruncateBadgeTo param
            if (truncateBadgeTo4)
            {
                // TruncateBadgeTo4 defaults to true and overrides TruncateBadgeTo; with it false
                // and TruncateBadgeTo 6, the template is built with 6, and with 0 the short
                // "*N#2.1" program is used.
                truncateBadgeTo = 4;
            }

            if (truncateBadgeTo > 0)
            {
                ret.add(getProgramCommand("B5.3G+S5.0.#3+A#3.2."+truncateBadgeTo+".7+A#3.0."+truncateBadgeTo+".6*O#3.1."+truncateBadgeTo+"O#3XB3.5GX*N#2.1", 421));
            }
            else
            {
                ret.add(getProgramCommand("*N#2.1", 421));
            }
        }

        //-----------------------------------------------
        // collecting codes or amounts forces the in/out prompt
        for (int i = 0; i < 3; i++)
        {
            boolean bCollectCC = MWUtils.parseBoolean(tranz.getValue("CollectCC"+(i+1)),  false);
            if (bCollectCC)
            {
                bPromptInOut = true;
                break;
            }

            boolean bCollectAmount = MWUtils.parseBoolean(tranz.getValue("CollectAmount"+(i+1)),  false);
            if (bCollectAmount)
            {
                bPromptInOut = true;
                break;
            }
        }
        // Both choices write destination 417, so switching the setting changes the digest and
        // triggers a resend.
        if (bEnableKeyboard)
        {
            ret.add(getProgramCommand("*L419",  417));//enable keyboard
        }
        else
        {
            ret.add(getProgramCommand("*L418",  417));//disable keyboard
        }

        //----------------------------------------------
        //ENABLE INPUT MODE
        //----------------------------------------------

        if (bPromptInOut)
        {
            // Destinations 107, 207 and 307 all get the prompt program when in/out is on and
            // "L431" when it is off.
            ret.add(getProgramCommand("L428",  107));
            ret.add(getProgramCommand("L429",  207));
            ret.add(getProgramCommand("L430",  307));
        }
        else
        {
            ret.add(getProgramCommand("L431",  107));
            ret.add(getProgramCommand("L431",  207));
            ret.add(getProgramCommand("L431",  307));
        }

        //set phones
        if (!MWUtils.isBlank(tranz.getValue("Phone")))
        {
            // Each configured phone is written together with a fixed "2" at a paired destination;
            // a blank phone sends neither command.
            ret.add(getProgramCommand(tranz.getValue("Phone"),  100));
            ret.add(getProgramCommand("2",  129));
        }

        if (!MWUtils.isBlank(tranz.getValue("Phone2")))
        {
            ret.add(getProgramCommand(tranz.getValue("Phone2"),  101));
            ret.add(getProgramCommand("2",  130));
        }

        // Only BPS values "0" and "1" send a command; any other or missing value leaves the
        // terminal's setting unchanged.
        if (MWUtils.equals(tranz.getValue("BPS"), "0"))
        {
            ret.add(getProgramCommand("0", 133));
        }
        else
        if (MWUtils.equals(tranz.getValue("BPS"), "1"))
        {
            ret.add(getProgramCommand("1", 133));
        }

        //populate messages
        String msgInvalidBadge = tranz.getValue("MsgInvalidBadge");
        String msgInKeyPrompt  = tranz.getValue("MsgInKeyPrompt");
        String msgOutKeyPrompt  = tranz.getValue("MsgOutKeyPrompt");
        String msgSwipeOK  = tranz.getValue("MsgSwipeOK");
        String msgInvalidKeyPressed  = tranz.getValue("MsgInvalidKeyPressed");
        String msgSelectInOut  = tranz.getValue("MsgSelectInOut");

        // A null message text is skipped, but an empty one is sent and clears the terminal's text.
        if (msgInvalidBadge != null) ret.add(getProgramCommand(msgInvalidBadge,         320));
        if (msgInKeyPrompt != null) ret.add(getProgramCommand(msgInKeyPrompt,          321));
        if (msgOutKeyPrompt != null) ret.add(getProgramCommand(msgOutKeyPrompt,         325));
        if (msgSwipeOK != null) ret.add(getProgramCommand(msgSwipeOK,              322));
        if (msgInvalidKeyPressed != null) ret.add(getProgramCommand(msgInvalidKeyPressed,    324));
        if (msgSelectInOut != null) ret.add(getProgramCommand(msgSelectInOut,          329));


        //-----------------------------------------------
        //Configure Drop Down Codes
        //-----------------------------------------------
        String memoryLocation422 = "";
        // For each enabled code slot i, its prompt program goes to 424+i and its message to 326+i,
        // and "*L" plus 424+i is added to the 422 program. Example: slots 1 and 3 enabled give
        // "*L424*L426*L423*K1" at 422.
        for (int i = 0; i < 3; i++)
        {
            boolean bCollectCC = MWUtils.parseBoolean(tranz.getValue("CollectCC"+(i+1)),  false);
            if (bCollectCC)
            {
                memoryLocation422 += "*L" + (424 + i);
                int CCTreeMinLength = MWUtils.parseInt(tranz.getValue("CCTreeMinLength"+(i+1)),  0);
                int CCTreeMaxLength = MWUtils.parseInt(tranz.getValue("CCTreeMaxLength"+(i+1)),  15   );
                int CCTreeInputType = MWUtils.parseInt(tranz.getValue("CCTreeInputType"+(i+1)),  2 );

                String memoryLocationCCPrompt = "";
                int msgMemoryLocation = (326 + i);
                memoryLocationCCPrompt += "P" + msgMemoryLocation;
                // Only "V3" uses registers #3 to #6; V2 and any other version use #12 to #15.
                if ("V3".equals(CODE_VERSION))
                {
                    memoryLocationCCPrompt += "*N#4."+CCTreeMaxLength;
                    memoryLocationCCPrompt += "*N#5."+CCTreeMinLength;
                    memoryLocationCCPrompt += "*N#6."+CCTreeInputType;
                    memoryLocationCCPrompt += "*N#3."+(i+1);
                }
                else
                {
                    memoryLocationCCPrompt += "*N#13."+CCTreeMaxLength;
                    memoryLocationCCPrompt += "*N#14."+CCTreeMinLength;
                    memoryLocationCCPrompt += "*N#15."+CCTreeInputType;
                    memoryLocationCCPrompt += "*N#12."+(i+1);
                }
                memoryLocationCCPrompt += "*L427";

                ret.add(getProgramCommand(memoryLocationCCPrompt,  424+i));

                String msgCollectCC = tranz.getValue("MsgCollectCC"+(i+1));
                ret.add(getProgramCommand(msgCollectCC,  msgMemoryLocation));
            }
       }
        // Written even when no slot is enabled, as "*L423*K1", so slots disabled since the last
        // call are dropped.
        memoryLocation422 += "*L423*K1";
        ret.add(getProgramCommand(memoryLocation422, 422));

        //-----------------------------------------------
        //Configure Numbers
        //-----------------------------------------------
        String memoryLocation436 = "";
        // Amount slots follow the code-slot scheme with prompts at 432+i and messages at 330+i;
        // there is no version switch for registers here.
        for (int i = 0; i < 3; i++)
        {
            boolean bCollectAmount = MWUtils.parseBoolean(tranz.getValue("CollectAmount"+(i+1)),  false);
            if (bCollectAmount)
            {
                memoryLocation436 += "*L" + (432 + i);
                int AmountTreeMinLength = MWUtils.parseInt(tranz.getValue("AmountTreeMinLength"+(i+1)),  0);
                int AmountTreeMaxLength = MWUtils.parseInt(tranz.getValue("AmountTreeMaxLength"+(i+1)),  6   );
                int AmountTreeInputType = MWUtils.parseInt(tranz.getValue("AmountTreeInputType"+(i+1)),  4 );

                String memoryLocationAmountPrompt = "";
                int msgMemoryLocation = (330 + i);
                memoryLocationAmountPrompt += "P" + msgMemoryLocation;
                memoryLocationAmountPrompt += "*N#4."+AmountTreeMaxLength;
                memoryLocationAmountPrompt += "*N#5."+AmountTreeMinLength;
                memoryLocationAmountPrompt += "*N#6."+AmountTreeInputType;
                memoryLocationAmountPrompt += "*N#3."+(i+1);
                memoryLocationAmountPrompt += "*L435";

                ret.add(getProgramCommand(memoryLocationAmountPrompt,  432+i));

                String msgCollectAmount = tranz.getValue("MsgCollectAmount"+(i+1));
                ret.add(getProgramCommand(msgCollectAmount,  msgMemoryLocation));
            }
       }
        // As with 422, the 436 program is always written, empty slots giving "*L423*K1".
        memoryLocation436 += "*L423*K1";

        ret.add(getProgramCommand(memoryLocation436, 436));

        return ret;
    }

    /**
     * Builds this call's command queue. With a terminal record the queue starts with the set-time
     * command, then the clear-time command, the dialing commands and employee data; V2/V3
     * terminals also get the program commands when their digest changed. Without a record the
     * queue holds only the clear-time command.
     */
    protected void populateMessagesToSend()
    {
        allCommandsToServer = new ArrayList<String>();

        // Added before the record lookup, so even an unknown terminal gets its time batch cleared.
        allCommandsToServer.add(getCmd_ClearTimeBatch());



        TranzDevInfo tranz = hpMW.getTranzDevInfos().getTranzDevInfo(DEV_COMP_ID, DEV_ID);
        if (tranz == null)
        {
            return;
        }


        String devTZName = tranz.getValue("TimeZone");
        if (devTZName == null)
        {
            devTZName = "US/Eastern";
        }
        debug("TimeZoneName="+devTZName);
        TimeZone devTZ = TimeZone.getTimeZone(devTZName);
        debug("TimeZone="+devTZ);
        if (devTZ == null)
        {
            devTZ = TimeZone.getTimeZone(DEV_TIME_ZONE);
        }
        debug("SetTime="+getCmd_SetCurrentTime(devTZ));
        // Index 0 puts the set-time command ahead of the clear-time command already in the list.
        allCommandsToServer.add(0, getCmd_SetCurrentTime(devTZ));
        allCommandsToServer.addAll(getCmd_DialingTimesUpdate());
        allCommandsToServer.addAll(getCmd_DialingProgramUpdate());

        // V2/V3 terminals get either the employee list or, without validation, just the clear
        // command, which leaves their list empty.
        if ("V2".equals(CODE_VERSION) || "V3".equals(CODE_VERSION))
        {
            boolean bValidateEmployee = MWUtils.parseBoolean(tranz.getValue("ValidateEmployee"),  true);
            if (bValidateEmployee)
            {
                allCommandsToServer.addAll(getCmd_EmpsToAdd());
            }
            else
            {
                allCommandsToServer.add(getCmd_ClearEmpsBatch());
            }
            // Called before the digest comparison, so the pending-punch flush inside it happens
            // even when no program commands are sent.
            List<String> allMsg = populateMessagesToSend_V2();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < allMsg.size(); i++)
            {
                sb.append(allMsg.get(i));
            }

            String newCodeDigest = MWUtils.digest(sb.toString());
            debug("Code Digest: " + newCodeDigest);

            newCodeDigest = newCodeDigest.toUpperCase();
            // On a match only the employee and dialing commands go out; on a mismatch the program
            // commands are followed by a command storing the new digest at 126.
            if (!newCodeDigest.equals(DEV_CODE_DIGEST))
            {
                allCommandsToServer.addAll(allMsg);

                //update Digest
                StringBuffer cmd = new StringBuffer();
                cmd.append("B.4");
                cmd.append("G");
                cmd.append("R'").append(newCodeDigest).append("'");
                cmd.append("U126");
                allCommandsToServer.add(cmd.toString());
            }
            return;
        }

        // Terminals without V2/V3 get only the employee list after the dialing commands.
        allCommandsToServer.addAll(getCmd_EmpsToAdd());
    }

    /**
     * The last data-session command sent; processNAK resends it, and while blank a NAK is answered
     * with the next queued command.
     */
    protected String lastCommandToModem = "";

    /**
     * Answers one DATA? request with the next queued command. Once the queue is empty it sends
     * EOT, marks the call completed and disconnects, which sends the report with the call time.
     */
    protected void processDataMessage() throws IOException
    {
        // The queue is built once per call, on the first request.
        if (allCommandsToServer == null)
        {
            populateMessagesToSend();
        }

        if (allCommandsToServer == null || allCommandsToServer.size() == 0)
        {
            CALL_END_TIME = System.currentTimeMillis();
            CALL_COMPLETED = true;
            writeToModem(EOT);

            processDisconnect();
        }
        else
        {
            // The entry is removed before sending; a NAK resends it from lastCommandToModem.
            lastCommandToModem = allCommandsToServer.remove(0);
            writeTranzCMD(lastCommandToModem);
        }
    }

    /**
     * Parses "HEAD|serial|company|tz|empDigest" with optional code version, code digest and phone
     * fields, and reports TRANZ330_CONNECTED to the host. Example: "HEAD|123|45|EST|ABC" leaves
     * CODE_VERSION, DEV_CODE_DIGEST and DEV_PHONE empty.
     */
    protected void processHeadMessage(String msg)
    {
        String[] s = MWUtils.splitString(msg, "|");
        // A message with fewer than 5 fields changes nothing, but processMessage still answers it
        // with ACK.
        if (s == null || s.length < 5)
        {
            error("Invalid HEAD message: " + msg);
            return;
        }
        DEV_ID = s[1];
        DEV_COMP_ID = s[2];
        DEV_TIME_ZONE = s[3];
        DEV_EMP_DIGEST = s[4];

        // Missing optional fields are set to empty rather than kept from an earlier HEAD.
        if (s.length > 5)
        {
            CODE_VERSION = s[5];
        }
        else
        {
            CODE_VERSION = "";
        }

        if (s.length > 6)
        {
            DEV_CODE_DIGEST = s[6];
        }
        else
        {
            DEV_CODE_DIGEST = "";
        }

        if (s.length > 7)
        {
            DEV_PHONE = s[7];
        }
        else
        {
            DEV_PHONE = "";
        }

        Message m = new Message(hpMW, "TRANZ330_CONNECTED");
        m.addValue("TranzTZ", DEV_TIME_ZONE);
        m.addValue("TranzSerial", DEV_ID);
        m.addValue("TranzCompId", DEV_COMP_ID);
        m.addValue("CodeVersion", CODE_VERSION);
        m.addValue("TranzTimeConnected", "" + System.currentTimeMillis());
        hpMW.sendMessage(m);

        // Terminals that report no code version are switched to 7 data bits, even parity; a
        // failure to change the settings is ignored.
        if (MWUtils.isBlank(CODE_VERSION))
        {
            try
            {
                portToUse.setSerialPortParams(1200, SerialPort.DATABITS_7, SerialPort.STOPBITS_1, SerialPort.PARITY_EVEN );
            }
            catch (Exception e)
            {

            }
        }
    }

    /**
     * Sends the call report and resets state without touching the modem; callers that need the
     * terminal to stop send EOT first.
     */
    protected void processDisconnect()
    {
        //write data to Server
        clearData();
    }

    /**
     * Handles V2/V3 punches. A payload "badge-inout-type-valid-time" (5 fields) starts a new
     * held-back punch after sending any previous one. A 2-field "value-tag" payload adds a code or
     * amount to the held punch. Any other shape is ignored.
     */
    protected void processPunchMessage_V2(String msg)
    {
        String s[] = MWUtils.splitString(msg, "|");
        // The punch payload is the third "|" field; shorter messages are logged and dropped.
        if (s == null || s.length < 3)
        {
            error("Invalid PUNCH message: " + msg);
            return;
        }

        String punch = s[2];

        s = MWUtils.splitString(punch, "-");
        if (s.length == 5)
        {
            // The previous punch goes out only now, because following 2-field parts may still
            // belong to it.
            if (CURRENT_MESSAGE != null)
            {
                hpMW.sendMessage(CURRENT_MESSAGE);
                CURRENT_MESSAGE = null;
                NUM_PUNCHES_PROCESSED++;
            }

            // Device type and terminal id are added only when device info is available.
            MWDeviceInfo devInfo = getDevInfo();
            if (CURRENT_MESSAGE == null)
            {
                CURRENT_MESSAGE = new Message(hpMW, "DATA");
            }

            CURRENT_MESSAGE.addValue("TZ", DEV_TIME_ZONE);
            CURRENT_MESSAGE.addValue("DevID", DEV_ID);
            CURRENT_MESSAGE.addValue("TranzCompId", DEV_COMP_ID);
            if (devInfo != null)
            {
                CURRENT_MESSAGE.addValue("DevType", "" + devInfo.getType());
                CURRENT_MESSAGE.addValue("TerminalId", "" + devInfo.getId());
            }
            CURRENT_MESSAGE.addValue("TranzSerial", DEV_ID);
            CURRENT_MESSAGE.addValue("PunchTime", s[4]);
            CURRENT_MESSAGE.addValue("PunchType", s[2]);
            CURRENT_MESSAGE.addValue("InOutType", s[1]);
            CURRENT_MESSAGE.addValue("EmpValidAtClock", s[3]);
            CURRENT_MESSAGE.addValue("BadgeId", s[0]);
        }
        else
        if (s.length == 2 && CURRENT_MESSAGE != null)
        {
            // Parts are ignored when the terminal has no record.
            TranzDevInfo tranz = hpMW.getTranzDevInfos().getTranzDevInfo(DEV_COMP_ID, DEV_ID);
            if (tranz != null)
            {
                // A "C<n>" tag stores the value as "Code" plus the CCTreeToUse<n> setting, e.g.
                // "0012-C1" with CCTreeToUse1 "2" adds Code2=0012; an "A<n>" tag stores Amount<n>
                // directly.
                if (s[1].startsWith("C"))
                {
                    String treeNum = tranz.getValue("CCTreeToUse"+s[1].substring(1));
                    CURRENT_MESSAGE.addValue("Code" + treeNum, s[0]);
                }
                else
                if (s[1].startsWith("A"))
                {
                    String amountNum = s[1].substring(1);
                    CURRENT_MESSAGE.addValue("Amount" + amountNum, s[0]);
                }
            }
        }
    }

    /**
     * Terminals without V2/V3 send self-contained punches, which are forwarded at once; V2/V3
     * punches go to processPunchMessage_V2.
     */
    protected void processPunchMessage(String msg)
    {
        if (!"V2".equals(CODE_VERSION) && !"V3".equals(CODE_VERSION))
        {
            String s[] = MWUtils.splitString(msg, "|");
            if (s == null || s.length < 3)
            {
                error("Invalid PUNCH message: " + msg);
                return;
            }

            String punch = s[2];

            s = MWUtils.splitString(punch, "-");
            // The second "-" field must hold at least the one-character punch type.
            if (s == null || s.length < 2 || s[1].length() < 1)
            {
                error("Invalid PUNCH message: " + msg);
                return;
            }

            MWDeviceInfo devInfo = getDevInfo();

            Message m = new Message(hpMW, "DATA");
            m.addValue("TZ", DEV_TIME_ZONE);
            m.addValue("DevID", DEV_ID);
            m.addValue("TranzCompId", DEV_COMP_ID);
            m.addValue("DevType", "" +  devInfo.getType());
            m.addValue("TerminalId", "" +  devInfo.getId());

            // The first character is the punch type and the rest the time: "0012-I123456" gives
            // BadgeId 0012, PunchType I, PunchTime 123456.
            m.addValue("PunchTime", s[1].substring(1));
            m.addValue("PunchType", s[1].substring(0, 1));
            m.addValue("BadgeId",  s[0]);

            hpMW.sendMessage(m);

            NUM_PUNCHES_PROCESSED++;
            return;
        }

        processPunchMessage_V2(msg);
    }

    /**
     * Converts FS bytes to "|" in the given array, changing it in place, and logs the text without
     * dispatching it.
     */
    protected void processMessage2(byte msgBytes[])
    {
        for (int i = 0; i < msgBytes.length; i++)
        {
            if (msgBytes[i] == FS)
            {
                msgBytes[i] = '|';
            }
        }
        String msg = new String(msgBytes);
        log("MSG: " + msg);
    }

    /**
     * NAKs received in a row during an upload call; processACK and clearData reset it.
     */
    int numNAK = 0;

    /**
     * In an upload call the current line is resent up to 5 times, and the sixth NAK in a row ends
     * the call without EOT. In a data call a NAK before any command was sent is treated as a
     * request for the next command; otherwise the last command is resent.
     */
    protected void processNAK() throws IOException
    {
        if (CONNECTION_IS_UPLOAD_CODE)
        {
            numNAK++;
            if (numNAK > 5)
            {
                processDisconnect();
                return;
            }
            writeTranzText(CURRENT_COMMAND_TO_UPLOAD);
            return;
        }

        // Treating the first NAK as DATA? lets the session continue when the terminal's request
        // frame was not recognised.
        if (MWUtils.isBlank(lastCommandToModem))
        {
            processDataMessage();
        }
        else
        {
            writeTranzCMD(lastCommandToModem);
        }
    }

    /**
     * In an upload call each ACK sends the next queued line, and an empty queue ends the call with
     * EOT and a completed report. In a data call ACK needs no action.
     */
    protected void processACK() throws IOException
    {
        if (CONNECTION_IS_UPLOAD_CODE)
        {
            NUM_UNKNOWN_DATA = 0;
            numNAK = 0;
            // processUploadingOfCode always queues at least two lines before calling here, so this
            // branch is reached only after they have all been acknowledged.
            if (ALL_UPLOAD_CODE_COMMANDS.size() == 0)
            {
                //COMPLETED!!!
                //---------------
                writeToModem(EOT);
                CALL_COMPLETED = true;
                CALL_END_TIME = System.currentTimeMillis();
                processDisconnect();
                return;
            }
            // The line is removed before sending and kept in CURRENT_COMMAND_TO_UPLOAD for NAK
            // resends.
            CURRENT_COMMAND_TO_UPLOAD = ALL_UPLOAD_CODE_COMMANDS.remove(0);
            writeTranzText(CURRENT_COMMAND_TO_UPLOAD);
            return;
        }
    }

    /**
     * Locates the upload file relative to where the class loader finds "HandPunchMW.class": two
     * directories up, then "resources/Webapps.UDL". Example: a resource at
     * /app/bin/HandPunchMW.class gives /app/resources/Webapps.UDL. new File(URI) accepts only
     * "file" URIs, so a class loaded from a jar makes this throw.
     */
    public File getUDL()
    {
        URL u = this.getClass().getClassLoader().getResource("HandPunchMW.class");
        File f = new File(URI.create(u.toString()));
        File rootDir = new File(f.getParentFile().getParentFile(), "resources");
        return new File(rootDir, "Webapps.UDL");
    }

    /**
     * Builds the line queue for an upload call and sends its first line by calling processACK
     * directly; later lines go out one per ACK. An unknown or duplicated serial gets a two-line
     * error display instead of the file.
     */
    protected void processUploadingOfCode() throws IOException
    {
        if (CONNECTION_IS_UPLOAD_CODE)
        {
            ALL_UPLOAD_CODE_COMMANDS = new ArrayList<String>();
            CURRENT_COMMAND_TO_UPLOAD = "";
            // Upload calls have no HEAD, so the terminal is found by the serial from the upload
            // header alone.
            TranzDevInfo tranz = hpMW.getTranzDevInfos().getTranzDevInfoBySerialOnly(DEV_ID);

            // The duplicate check runs only when the lookup failed, so a serial that exists under
            // several companies is reported as duplicate rather than as not found.
            if (tranz == null && hpMW.getTranzDevInfos().isTranzDevInfoBySerialDuplicateSerial(DEV_ID))
            {
                error("Duplicate Serial ID: " + DEV_ID);
                ALL_UPLOAD_CODE_COMMANDS.add("*MDUP SER CALL CS");//"DUPLICATE SERIAL ID IS NOT ALLOWED"
                ALL_UPLOAD_CODE_COMMANDS.add("*S");
                processACK();
                return;
            }
            if (tranz == null)
            {
                error("Serial ID Not FND: " + DEV_ID);
                ALL_UPLOAD_CODE_COMMANDS.add("*MSERIAL # NOT FND");
                ALL_UPLOAD_CODE_COMMANDS.add("*S");
                processACK();
                return;
            }

            // Fills the company id normally taken from HEAD, so the disconnect report carries it.
            DEV_COMP_ID = "" + tranz.getCompId();

            // A missing file still ends the call cleanly, with a "FILE NOT FOUND" display and the
            // final "*S".
            File f = getUDL();
            if (f != null &&  f.exists())
            {
                ALL_UPLOAD_CODE_COMMANDS.add("*MDOWNLOADING..");

                String line = "";

                BufferedReader in = new BufferedReader(new FileReader(f));
                try
                {
                while ( (line = in.readLine()) != null)
                {
                    // Lines of 5 characters or fewer are skipped.
                    if (line.length() > 5)
                    {
                        // The first three characters and the last are dropped, then the first
                        // comma becomes FS and "L" is prefixed: "abc100,XYZq" becomes "L100" + FS
                        // + "XYZ". Each kept line must contain a comma there, or substring throws
                        // and the upload stops.
                        line = line.substring(3, line.length() -1);
                        int indx = line.indexOf(',');
                        // For TRANZ330, writeTranzText later strips the "L" and this FS again.
                        line = line.substring(0, indx) + ((char)FS) + line.substring(indx+1);
                        ALL_UPLOAD_CODE_COMMANDS.add("L" + line);
                    }
                }
                }
                finally
                {
                    in.close();
                }

                // Terminal-specific values are appended after the file lines so they take their
                // place on the terminal; a blank phone is replaced by a fixed number.
                if (!MWUtils.isBlank(tranz.getValue("Phone")))
                {
                    ALL_UPLOAD_CODE_COMMANDS.add("L100" + ((char)FS) + tranz.getValue("Phone"));
                }
                else
                {
                    ALL_UPLOAD_CODE_COMMANDS.add("L100" + ((char)FS) + "15555550100");
                }
                if (!MWUtils.isBlank( tranz.getValue("Phone2")))
                {
                    ALL_UPLOAD_CODE_COMMANDS.add("L101" + ((char)FS) + tranz.getValue("Phone2"));
                }
                else
                {
                    ALL_UPLOAD_CODE_COMMANDS.add("L101" + ((char)FS) + "15555550100");
                }

                ALL_UPLOAD_CODE_COMMANDS.add("L104" + ((char)FS) + tranz.getCompId());
                ALL_UPLOAD_CODE_COMMANDS.add("L120" + ((char)FS) + DEV_ID);

                // Unlike the data session, any BPS value other than "0", including a missing one,
                // writes "1".
                if (MWUtils.equals(tranz.getValue("BPS"), "0"))
                {
                    ALL_UPLOAD_CODE_COMMANDS.add("L133" + ((char)FS) + "0");
                }
                else
                    ALL_UPLOAD_CODE_COMMANDS.add("L133" + ((char)FS) + "1");

                String devTZName = tranz.getValue("TimeZone");
                if (devTZName == null)
                {
                    devTZName = "US/Eastern";
                }
                TimeZone devTZ = TimeZone.getTimeZone(devTZName);
                Calendar c = Calendar.getInstance(devTZ);

                // Same minute offset as in getCmd_DialingTimesUpdate, e.g. -240 for US/Eastern in
                // summer.
                int gmtOffset = (c.get(Calendar.DST_OFFSET) + c.get(Calendar.ZONE_OFFSET)) / ( 60 * 1000 );

                String offSetToSend = String.valueOf(gmtOffset);

                ALL_UPLOAD_CODE_COMMANDS.add("L121" + ((char)FS) + offSetToSend);

                String dialfrom1 = tranz.getValue("DialTimeFrom1");
                String dialto1   = tranz.getValue("DialTimeTo1");
                if (!MWUtils.isBlank(dialfrom1) && !MWUtils.isBlank(dialto1) && dialfrom1.length() == 4 && dialto1.length() == 4)
                {
                    ALL_UPLOAD_CODE_COMMANDS.add("L124" + ((char)FS) + dialfrom1);
                    ALL_UPLOAD_CODE_COMMANDS.add("L125" + ((char)FS) + dialto1);
                }
                String dialfrom2 = tranz.getValue("DialTimeFrom2");
                String dialto2   = tranz.getValue("DialTimeTo2");
                // An invalid second window falls back to the first window's times; a third window
                // is not sent in uploads.
                if (!MWUtils.isBlank(dialfrom2) && !MWUtils.isBlank(dialto2) && dialfrom2.length() == 4 && dialto2.length() == 4)
                {
                    ALL_UPLOAD_CODE_COMMANDS.add("L127" + ((char)FS) + dialfrom2);
                    ALL_UPLOAD_CODE_COMMANDS.add("L128" + ((char)FS) + dialto2);
                }
                else
                {
                    if (!MWUtils.isBlank(dialfrom1) && !MWUtils.isBlank(dialto1) && dialfrom1.length() == 4 && dialto1.length() == 4)
                    {
                        ALL_UPLOAD_CODE_COMMANDS.add("L127" + ((char)FS) + dialfrom1);
                        ALL_UPLOAD_CODE_COMMANDS.add("L128" + ((char)FS) + dialto1);
                    }
                }

                // The done display and the final "*S" are always the last two lines.
                ALL_UPLOAD_CODE_COMMANDS.add("*MDOWNLOAD DONE");
                ALL_UPLOAD_CODE_COMMANDS.add("*S");
                processACK();
                return;
            }
            ALL_UPLOAD_CODE_COMMANDS.add("*MFILE NOT FOUND");
            ALL_UPLOAD_CODE_COMMANDS.add("*S");
            processACK();
            return;
        }
    }


    /**
     * Decodes one frame payload and dispatches on its text. An upload header starts an upload
     * call. HEAD and PUNCH are processed and acknowledged, and DATA? is answered with the next
     * command. "M" and "L" texts are only acknowledged. Anything else gets NAK, until too many
     * unknown messages end the call.
     */
    protected void processMessage(byte msgBytes[]) throws IOException
    {
        for (int i = 0; i < msgBytes.length; i++)
        {
            // Masking off the high bit lets 7-bit data sent over 8-bit framing, or with parity, be
            // read as plain text.
            msgBytes[i] &= 0x7f;

            if (msgBytes[i] == FS)
            {
                msgBytes[i] = '|';
            }
        }

        String msg = new String(msgBytes);
        log("MSG: " + msg);

        // Any framed message proves the terminal is talking, so ENQ resends stop.
        RE_ENQ_ALLOWED = false;
        log("Setting ENQ Not Allowed");
        //devices message
        if (msg.startsWith("VFI") || (msg.length() > 10 && msg.charAt(2) == '.'))
        {
            // An upload header is a text starting with "VFI", or a text longer than 10 characters
            // with '.' at index 2.
            CALL_TYPE = 2;
            String[] m = MWUtils.splitString(msg, ",|");
            if (m == null || m.length < 2)
            {
                return;
            }

            CONNECTION_IS_UPLOAD_CODE = true;
            // A TRANZ-380 header needs at least 6 fields and takes the serial from the sixth; with
            // fewer, the upload flag is cleared again and the message dropped without a reply.
            if (MWUtils.equals(m[1], "TRANZ-380"))
            {
                if (m.length < 6)
                {
                    CONNECTION_IS_UPLOAD_CODE = false;
                    return;
                }
                DEVICE_TYPE = TRANZ380;
                DEV_ID = m[5];
            }
            else
            {
                // Other headers take the serial as the text after the first '.', e.g. "AB.12345"
                // gives "12345".
                DEV_ID = m[0].substring(m[0].indexOf(".") + 1);
                DEVICE_TYPE = TRANZ330;
            }
            // Starts sending upload lines at once; the terminal's ACKs then drive the rest of the
            // queue.
            processUploadingOfCode();
            NUM_UNKNOWN_DATA = 0;
            return;
        }

        // The ACK is sent after processing, even when the message was malformed and ignored.
        if (msg.startsWith("HEAD|"))
        {
            processHeadMessage(msg);
            writeToModem(ACK);
            NUM_UNKNOWN_DATA = 0;
            return;
        }


        if (msg.startsWith("PUNCH|"))
        {
            processPunchMessage(msg);
            writeToModem(ACK);
            NUM_UNKNOWN_DATA = 0;
            return;
        }

        // No ACK here: the reply to DATA? is the next command frame or EOT.
        if ("DATA?".equals(msg))
        {
            processDataMessage();
            NUM_UNKNOWN_DATA = 0;
            return;
        }

        // These messages are acknowledged without further use and reset the unknown-message
        // counter.
        if (msg.startsWith("M") || msg.startsWith("L"))
        {
            writeToModem(ACK);
            NUM_NAK_SENT = 0;
            NUM_UNKNOWN_DATA = 0;
            return;
        }

        //unknown messages
        //---------------------
        NUM_NAK_SENT++;

        // The counter is reset only by "M"/"L" messages and clearData, so the 21st unknown message
        // since then ends the call with EOT instead of another NAK.
        if (NUM_NAK_SENT > 20)
        {
            writeToModem(EOT);
            processDisconnect();
            return;
        }

        writeToModem(NAK);
    }

    /**
     * XOR of the bytes after stx up to and including etx: STX itself is excluded and ETX is
     * included.
     */
    protected byte LRC(byte[] data, int stx, int etx)
    {
        byte calcLRC = 0;
        for (int i = stx + 1; i <= etx; i++)
        {
            calcLRC ^= data[i];
        }
        return calcLRC;
    }

    // one byte step of the 16 bit CRC used by the upload protocol
    protected static long CRC16m(int data, long crc)
    {
        // Only the low 8 bits of data are used, so a negative byte such as the TRANZ380 ETX,
        // (byte)0x83 passed as -125, contributes 0x83. Callers start from 0 and feed one byte at a
        // time, and every step is masked back to 16 bits.
        data = 0xff & data;
        long tmp = 0;

        tmp    = 0xffff & (( crc >> 8 ) ^ data);
        tmp    = 0xffff & ((tmp >> 4 ) ^ tmp  );
        tmp    = 0xffff & ((tmp >> 2 ) ^ tmp  );
        tmp    = 0xffff & ((tmp >> 1 ) ^ tmp  );
        tmp    = 0xffff & ((tmp << 2 ) ^ tmp  );
        tmp    = 0xffff & ((tmp << 15) ^ tmp  );
        crc    = 0xffff & ((crc << 8 ) ^ tmp  );

        return crc;
    }

    /**
     * Computes the CRC over the bytes after stx up to and including etx and compares it with the
     * two received bytes after ETX; writeTranzText sends the high CRC byte first.
     */
    protected boolean chkCRC(byte data[], int stx, int etx)
    {
        // The check bytes are read from DATA itself; processMessage() passes DATA as data, so both
        // refer to the same buffer.
        byte readCRC1 = DATA[etx+1];
        byte readCRC2 = DATA[etx+2];

        int readCRC = MWUtils.MAKEINT(readCRC2, readCRC1);

        long crc = 0;
        for (int i = stx + 1; i <= etx; i++)
        {
            crc = CRC16m(data[i], crc);
        }

        if (readCRC == crc)
        {
            return true;
        }
        return false;
    }


    /**
     * Copies the bytes strictly between STX and ETX and dispatches them; for stx 10 and etx 15 the
     * payload is the 4 bytes at indices 11 to 14.
     */
    protected void processMessage(int stx, int etx) throws IOException
    {
        int dataLen = etx - stx - 1;
        byte msg[] = new byte[dataLen];

        System.arraycopy(DATA, stx+1, msg, 0, dataLen);

        processMessage(msg);
    }


    /**
     * Appends one read to DATA, first moving pending bytes to the front when the end would
     * overflow. Example: DATA_START 1,000,000, DATA_END 1,048,000 and 2048 new bytes overflow
     * 1,048,576, so the 48,000 pending bytes move to index 0 and DATA_END becomes 50,048 after the
     * append.
     */
    protected void appendData(byte[] buf, int len)
    {
        if (len <= 0)
        {
            return;
        }
        // A read larger than the whole buffer is cut to the buffer size.
        if (len > DATA.length)
        {
            len = DATA.length;
        }
        if (DATA_END + len > DATA.length)
        {
            // move the not yet processed data to the start of the buffer
            int pending = DATA_END - DATA_START;
            System.arraycopy(DATA, DATA_START, DATA, 0, pending);
            DATA_START = 0;
            DATA_END = pending;
        }
        // If the pending bytes alone leave no room, they are all dropped and the new bytes start
        // at index 0.
        if (DATA_END + len > DATA.length)
        {
            error("Receive buffer full, discarding unprocessed data");
            DATA_START = 0;
            DATA_END = 0;
        }
        System.arraycopy(buf, 0, DATA, DATA_END, len);
        DATA_END += len;
    }


    /**
     * Scans the pending bytes for frames: the first STX, then the first ETX, then the byte after
     * ETX checked as an LRC. If it matches, the frame is handled. Otherwise the next byte is taken
     * as the second CRC byte and the frame is checked by CRC, with NAK on failure. An unfinished
     * frame leaves DATA_START unchanged, so the next scan starts over from it.
     */
    protected void processMessage() throws IOException
    {
        // Positions are local, so a frame split across two reads is found again on the next call
        // once more bytes are in.
        int STX_CHAR = -1, ETX_CHAR = -1, CRC1_CHAR = -1, CRC2_CHAR = -1;
        for (int i = DATA_START; i < DATA_END; i++)
        {
            //Search for STX character
            if (STX_CHAR == -1 && (DATA[i] == STX || ((DATA[i]&0x7f) == STX)) )
            {
                // STX and ETX are matched with or without the high bit, so both the plain and the
                // high-bit TRANZ380 forms are recognised.
                STX_CHAR = i;
            }
            else
            if (ETX_CHAR == -1 && (DATA[i] == ETX || ((DATA[i]&0x7f) == ETX)) )
            {
                ETX_CHAR = i;
            }
            else
            if (ETX_CHAR != -1 && CRC1_CHAR == -1)
            {
                //LRC Checking Here
                CRC1_CHAR = i;

                // A frame whose LRC does not match is not rejected here; it falls through to the
                // CRC branch on the next byte.
                byte readLRC = DATA[CRC1_CHAR];
                byte calcLRC = LRC(DATA, STX_CHAR, ETX_CHAR);
                if (readLRC == calcLRC)
                {
                    //Message OK
                    processMessage(STX_CHAR, ETX_CHAR);
                    DATA_START = CRC1_CHAR + 1;
                    CRC1_CHAR = CRC2_CHAR = ETX_CHAR = STX_CHAR = -1;
                }
            }
            else
            if (ETX_CHAR != -1 && CRC1_CHAR != -1)
            {
                //CRC Checking Here
                CRC2_CHAR = i;

                //Calc CRC
                boolean bCRCOK = chkCRC(DATA, STX_CHAR, ETX_CHAR);

                // Either way the frame and both check bytes are consumed, so a corrupted frame is
                // dropped and the NAK asks for a resend.
                if (bCRCOK)
                {
                    //Message OK
                    processMessage(STX_CHAR, ETX_CHAR);
                }
                else
                {
                    writeToModem(NAK);
                }

                // Resetting every marker starts the search for the next frame right after this one
                // within the same scan.
                DATA_START = CRC2_CHAR + 1;
                CRC1_CHAR = CRC2_CHAR = ETX_CHAR = STX_CHAR = -1;

            }
        }
    }

    /**
     * Millisecond times read by the watchdog; -1 means idle or not sent.
     */
    protected long lastEventAt = -1, lastENQAt = -1;
    public long getLastEventAt()
    {
        return lastEventAt;
    }

    /**
     * Runs on the comm library's event thread for each port event, but only DATA_AVAILABLE does
     * any work. Each chunk read is appended to DATA and then classified: modem responses (RING,
     * CONNECT, NO CARRIER, OK), single control bytes, or, during a call, frames parsed from DATA.
     * Exceptions are logged and not rethrown.
     */
    public void serialEvent(SerialPortEvent event)
    {
        // Set for every event type, which restarts the watchdog's 30 second hang-up timer.
        lastEventAt = System.currentTimeMillis();

        try
        {
            debug("ModemEvent: " + EVENT_LABEL[event.getEventType()]);
            switch (event.getEventType())
            {
            case SerialPortEvent.BI:
            case SerialPortEvent.OE:
            case SerialPortEvent.FE:
            case SerialPortEvent.PE:
            case SerialPortEvent.CD:
            case SerialPortEvent.CTS:
            case SerialPortEvent.DSR:
            case SerialPortEvent.RI:
            case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
                break;
            case SerialPortEvent.DATA_AVAILABLE:

                // Counts data events until a recognised message resets the count; more than 100
                // ends the call, sends EOT and asks the host to restart this device.
                NUM_UNKNOWN_DATA++;
                if (NUM_UNKNOWN_DATA > 100)
                {
                    debug("NUM_UNKNOWN_DATA: {" + NUM_UNKNOWN_DATA + "}");
                    writeToModem(EOT);
                    processDisconnect();
                    hpMW.restartDevice(this);
                    return;
                }

                // Reads up to 2048 bytes at a time until the input has nothing left, so one event
                // can cover several chunks.
                byte[] readBuffer = new byte[2048];
                while (inputStream.available() > 0)
                {
                    int numBytes = inputStream.read(readBuffer);
                    debug("DataFromModem_Read: {" + numBytes + "}");
                    // The chunk goes into DATA before it is classified, so modem text and control
                    // bytes also stay in the buffer until a later frame moves DATA_START past them
                    // or clearData resets it.
                    appendData(readBuffer, numBytes);

                    String command = new String(readBuffer, 0, numBytes).trim();
                    debug("DataFromModem: {" + MWUtils.getHexString(readBuffer, numBytes) + "|||" + new String(readBuffer, 0, numBytes) + "}");

                    // trim removes the modem's CR/LF. The line is switched to 8 data bits, no
                    // parity, before answering with ATA, and a failure to change the settings is
                    // ignored.
                    if ("RING".equals(command))
                    {
                        try
                        {
                            portToUse.setSerialPortParams(1200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                        }
                        catch (Exception e)
                        {

                        }
                        writeToModem("ATA\r");
                        continue;
                    }

                    // Only the chunk's first byte is tested, so a chunk starting with ACK, NAK or
                    // EOT is handled as that byte alone and any following bytes are not parsed at
                    // this point.
                    if (readBuffer[0] == ACK)
                    {
                        processACK();
                        continue;
                    }

                    if (readBuffer[0] == NAK)
                    {
                        processNAK();
                        continue;
                    }

                    if (readBuffer[0] == EOT)
                    {
                        processDisconnect();
                        continue;
                    }

                    // On connect the previous call is cleared (and reported if still pending), the
                    // call is marked active with its start time, and ENQ invites the terminal to
                    // send. RE_ENQ_ALLOWED lets the watchdog repeat the ENQ every 5 seconds until
                    // a frame arrives.
                    if (command.startsWith("CONNECT"))
                    {
                        if (numBytes > 0)
                        {
                            outputStream.flush();
                        }

                        //clear Last Data
                        clearData();
                        // IN_CALL gates frame parsing below; PROCESS_DISCONNECT makes the next
                        // clearData send the report for this call.
                        IN_CALL = true;
                        PROCESS_DISCONNECT = true;
                        CALL_START_TIME = System.currentTimeMillis();
                        outputStream.flush();
                        // ENQ is sent after clearData; sending it first would let a quick reply be
                        // parsed against the old call's state.
                        writeToModem(ENQ);
                        lastENQAt = System.currentTimeMillis();
                        RE_ENQ_ALLOWED = true;
                        lastEventAt = System.currentTimeMillis();
                        getDevInfo().setLastTimeConnectedToTerminal(System.currentTimeMillis());
                        continue;
                    }

                    if (command.startsWith("NO CARRIER"))
                    {
                        IN_CALL = false;
                        clearData();

                        //init modem again
                        writeToModem("ATZ\r");
                        // After the carrier drops, the modem is reset and given the same init
                        // strings as in initPort so it is ready for the next RING.
                        if (!MWUtils.isBlank(getDevInfo().getValue("TRANZ330_MODEM_INIT", "")))
                        {
                            writeToModem(getDevInfo().getValue("TRANZ330_MODEM_INIT", "") + "\r");
                        }
                        if (!MWUtils.isBlank(getDevInfo().getValue("TRANZ330_MODEM_INIT_2", "")))
                        {
                            writeToModem(getDevInfo().getValue("TRANZ330_MODEM_INIT_2", "ATL0M0") + "\r");
                        }
                        continue;
                    }

                    // "OK" anywhere in the chunk is taken as a modem response; clearing the timers
                    // keeps the watchdog idle between calls.
                    if (command.indexOf("OK") != -1)
                    {
                        lastEventAt = -1;
                        lastENQAt = -1;
                        RE_ENQ_ALLOWED = false;
                        continue;
                    }

                    // Outside a call the chunk is not parsed; its bytes stay in DATA until
                    // clearData resets the buffer on the next CONNECT or NO CARRIER.
                    if (IN_CALL)
                    {
                        processMessage();
                    }
                    else
                    {
                        outputStream.flush();
                        continue;
                    }
                }
                break;
            }
        }
        catch (IOException ioe)
        {
            error("Internal I/O exception", ioe);
        }
        catch (Exception e)
        {
            error("Internal exception", e);
        }
    }

    /**
     * Writes only when the host is in debug mode.
     */
    public void debug(String msg)
    {
        if (hpMW.isDebug())
        {
            log(msg);
        }
    }

    /**
     * Messages are tagged with the device name, so getDevInfo must return non-null, i.e. init must
     * have run.
     */
    public void log(String msg)
    {
        MWDeviceInfo devInfo = getDevInfo();
            mwLog.log("Tranz330-" + devInfo.getName(), msg);
    }

    public void error(String msg)
    {
        MWDeviceInfo devInfo = getDevInfo();
            mwLog.error("Tranz330-" + devInfo.getName(), msg);
    }

    public void error(String msg, Exception e)
    {
        MWDeviceInfo devInfo = getDevInfo();
            mwLog.error("Tranz330-" + devInfo.getName(), msg, e);
    }

    /**
     * Cleared by stopRunning and reported through isRunning; the worker threads use their own
     * flags.
     */
    protected boolean bRunning = true;
    public boolean isRunning()
    {
        return bRunning;
    }

    protected Object LOCK = new Object();
    /**
     * The watchdog is stopped first so it cannot reopen the port while it is being closed. The
     * port is then closed, the download thread stopped, and one waiter on LOCK is notified. The
     * interrupts wake the watchdog from its 3 second wait and the download thread from its sleep.
     */
    public void stopRunning()
    {
        log("Stopping Service");

        bRunning = false;

        if (myCheckThread != null)
        {
            myCheckThread.stopRunning();
            myCheckThread.interrupt();
        }

        closePort();
        if (downEmpThread != null)
        {
            downEmpThread.stopRunning();
            downEmpThread.interrupt();
        }

        synchronized (LOCK)
        {
            LOCK.notify();
        }
    }

    /**
     * Builds the frame writeTranzText would produce for a TRANZ380 upload line "MSERIAL # NOT
     * FND": STX, text, ETX with the high bit, then the CRC high byte and low byte. The frame is
     * neither printed nor sent.
     */
    public static void main(String args[]) throws Exception
    {
        String text = "MSERIAL # NOT FND";
        byte data[] = new byte[1 + text.length() + 3];
        data[0] = STX;
        System.arraycopy(text.getBytes(), 0, data, 1, text.length());
        data[1 + text.length()] = (byte)(ETX |0x80);

        long crc = 0;
        for (int i = 1; i <= 1 + text.length(); i++)
        {
            crc = CRC16m(data[i], crc);
        }

        int crc2 = (int)crc;
        data[1 + text.length() + 1] = (byte)(0xff & crc2 >> 8);
        data[1 + text.length() + 2] = (byte)(0xff & crc2);

    }

}
