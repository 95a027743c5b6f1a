/*
 * Drives a serial badge reader as a middleware device. init checks the configured time zone, reads
 * the USE_BADGE switch and starts a thread whose run loop reconnects the port once a second until
 * stopRunning. Once the port is connected, MyPortReader receives serial events and splits the
 * incoming bytes into lines. It looks each line up as a badge or employee id, answers the reader
 * with beep and LED commands, shows the confirmation dialog and forwards a DATA message to
 * HandPunchMW. Settings come from getDevInfo, which needs the state set by init, so init must run
 * first.
 */
package zeyt.mw.terms.opticon;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

import zeyt.mw.Account;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;
import zeyt.mw.StatusConsumer;

public class GenericSerial implements Runnable, MWDevice {
    
    protected Thread myThread;
    protected MWDeviceInfo cached_devInfo;
    /**
     * Looks up the live device info by the cached id and falls back to the cached copy when the
     * middleware has none, so settings changed at run time are picked up by logging and
     * connecting.
     */
    public MWDeviceInfo getDevInfo() {
        MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
        if(_devInfo == null) {
            _devInfo = this.cached_devInfo;
        }
        
        return _devInfo;
    }
    
    protected HandPunchMW hpMW = null;
    protected MWLogger mwLog = null;
    protected MWPreferences mwPrefs = null;
    protected GUI_GenericSerial_Confirm guiConf = null;
    protected boolean bUseBadgeInsteadOfEmployeeId = false;
    
    protected MyPortReader myPort;
    protected String myTZ = "ZZZ";
    
    public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
        
        this.guiConf = new GUI_GenericSerial_Confirm(_hpMW.getGUI());
        this.cached_devInfo = _devInfo;
        this.hpMW = _hpMW;
        this.mwLog = _mwLog;
        this.mwPrefs = _mwPrefs;
        
        // debug needs hpMW and cached_devInfo, so it can only be called after both are assigned
        // above.
        debug("Starting Device");
        myTZ = _devInfo.getTimeZone();
        
        TimeZone tz = TimeZone.getTimeZone(myTZ);
        // TimeZone.getTimeZone falls back to GMT for an unknown id, so a result of GMT for any
        // name other than "GMT" itself means the id was not recognised. For example, "Bogus/Zone"
        // resolves to GMT, and init then fails without starting the thread.
        if(tz == null || ("GMT".equals(tz.getID()) && !"GMT".equals(myTZ))) {
            error("Invalid Time Zone: |" + myTZ + "|");
            return false;
        }
        
        bUseBadgeInsteadOfEmployeeId = _devInfo.getValue("USE_BADGE", false);
        
        myPort = new MyPortReader();
        
        myThread = new Thread(this);
        myThread.setName("HandPunchConnection: " + _devInfo.getId());
        myThread.start();
        
        return true;
    }
    
    public boolean connect() {
        // isConnected writes a probe byte and disconnects if the write fails, so both checks here
        // test the live port, not just the stored state.
        if(!myPort.isConnected()) {
            myPort.connect();
        }
        
        if(!myPort.isConnected()) {
            return false;
        }
        
        return true;
    }
    
    public MWDeviceInfo getDevInfoForAccounts () {
        MWDeviceInfo devInfo = getDevInfo();
        MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(devInfo.getId());
        if(_devInfo == null) {
            _devInfo = devInfo;
        }
        return _devInfo;
    }
    
    protected boolean bRunning = true;
    protected boolean bExternalMessage = false;
    
    public boolean isRunning() {
        return this.bRunning;
    }
    
    public void stopRunning() {
        debug("Stopping Device");
        this.myPort.disconnect();
        // bRunning is cleared before the interrupt, so the run loop still exits even though its
        // caught InterruptedException from Thread.sleep clears the interrupt status.
        this.bRunning = false;
        if(this.myThread != null) {
            this.myThread.interrupt();
        }
    }
    
    public Account findAccount(String idToUse) {
        // The id is passed through MWUtils.removePrecedingZeros before the lookup in whichever
        // index USE_BADGE selects.
        idToUse = MWUtils.removePrecedingZeros(idToUse);
        
        if(bUseBadgeInsteadOfEmployeeId) {
            return hpMW.getAccounts().findAccountByBadgeId(idToUse);
        } else {
            return hpMW.getAccounts().findAccountByEmployeeId(idToUse);
        }
    }
    
    public void debug(String msg) {
        if(this.hpMW.isDebug()) {
            log(msg);
        }
    }
    
    public void log(String msg) {
        MWDeviceInfo devInfo = getDevInfo();
        mwLog.log("GenSerial-" + devInfo.getName(), msg);
    }
    
    public void error(String msg) {
        MWDeviceInfo devInfo = getDevInfo();
        mwLog.error("GenSerial-" + devInfo.getName(), msg);
    }
    
    public void error(String msg, Exception e) {
        MWDeviceInfo devInfo = getDevInfo();
        mwLog.error("GenSerial-" + devInfo.getName(), msg, e);
    }
    
    public Object sendMessage(String messageType, String data) {
        
        // Records whether the port was already open, so a connection opened only for this message
        // is closed again afterwards and the port is left as it was found. Null is returned when
        // no connection can be made.
        boolean wasConnected = myPort.isConnected();
        if(!connect()) {
            error("Could not connect to serial and process: " + messageType);
            return null;
        } else {
            Object ret = _sendMessage(messageType, data);
            if(!wasConnected) {
                myPort.disconnect();
            }
            return ret;
        }
    }
    
    private Object _sendMessage(String messageType, String data) {
        bExternalMessage = true;
        try {
            Object valueToReturn = null;
            
            log("Sending Message: " + messageType);
            try {
                "BEEP".equals(messageType);
                
                log("Message SENT: " + messageType);
            } catch(Exception e) {
                error("Could not send message: " + messageType, e);
            }
            
            return valueToReturn;
        } finally {
            bExternalMessage = false;
            
        }
    }
    
    public void run() {
        // Retries the connection once a second; while the port is open, each pass only sends the
        // one-byte probe. After stopRunning the port is closed once more on the way out.
        while(isRunning() && !(myThread.isInterrupted())) {
            connect();
            try { Thread.sleep(1000); } catch(Exception e) { }
        }
        try { myPort.disconnect(); } catch(Exception e) { }
    }
    
    public class MyPortReader implements SerialPortEventListener  {
        
        /**
         * Holds the characters of the line being read, across serial events, until a CR or LF ends
         * it.
         */
        StringBuffer inputBuffer = new StringBuffer();
        
        public void serialEvent(SerialPortEvent e) {
            int newData = 0;
            switch(e.getEventType()) {
                case SerialPortEvent.DATA_AVAILABLE:
                    // Drains the input until read reports -1. A read error is logged and the rest
                    // of the event is dropped, leaving any partial line in the buffer.
                    while (newData != -1) {
                        try {
                            newData = in.read();
                            if (newData == -1) {
                                break;
                            }
                            char c = (char) newData;
                            if(c == '\r' || c == '\n') {
                                String msg = new String(this.inputBuffer);
                                // Lines shorter than two characters are dropped, which also
                                // swallows the empty line between the CR and LF of a CRLF pair.
                                // For "123\r\n", "123" is processed at the CR and the buffer is
                                // empty at the LF.
                                if(msg.length() >= 2) {
                                    processRead(msg);
                                }
                                
                                this.inputBuffer.setLength(0);
                            } else {
                                this.inputBuffer.append((char) newData);
                            }
                            
                        } catch (java.io.IOException ex) {
                            error("Could Not Read Serial", ex);
                            return;
                        }
                    }
                    break;
                // Other event types are ignored.
            }
        }
        
        /**
         * Looks up the line exactly as read; findAccount's zero stripping is not applied here. An
         * unknown id gets the error beep and an "Invalid Badge" dialog, while a known one gets the
         * OK beep, the dialog and the green LED. A DATA message is sent in both cases.
         */
        public void processRead(String msg) {
            Account account = null;
            if(bUseBadgeInsteadOfEmployeeId) {
                account = hpMW.getAccounts().findAccountByBadgeId(msg);
            } else {
                account = hpMW.getAccounts().findAccountByEmployeeId(msg);
            }
            if(account == null) {
                doERRORBeep();
                showMessage(msg, null);
            } else {
                doOKBeep();
                showMessage(msg, account);
                doGreenLed();
            }
            
            debug("Badge: " + msg);
            
            MWDeviceInfo devInfo = getDevInfo();
            
            Message m = new Message(hpMW,"DATA");
            m.addValue("TZ", myTZ);
            m.addValue("DevType", devInfo.getType() + "");
            m.addValue("TerminalId", devInfo.getId() + "");
            // PunchTime is the host clock in epoch milliseconds when the line is processed, not a
            // time taken from the reader.
            m.addValue("PunchTime", System.currentTimeMillis() + "");
            // The id goes under BadgeId or EmployeeId to match the index used for the lookup
            // above.
            if(bUseBadgeInsteadOfEmployeeId) {
                m.addValue("BadgeId", msg);
            } else {
                m.addValue("EmployeeId", msg);
            }
            hpMW.sendMessage(m);
        }
        
        public void showMessage(String readId, Account account) {
            Dimension dialogSize = guiConf.getSize();
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            // Centres the dialog on the screen; for a 1920x1080 screen and the 400x300 dialog, it
            // lands at (760, 390).
            guiConf.setLocation(screenSize.width/2 - dialogSize.width/2, screenSize.height/2 - dialogSize.height/2);
            
            guiConf.showMessage(readId, account);
        }
        
        
        protected void writeCmd(String cmd) {
            // Each command is framed as an escape byte (0x1b), the command text in the platform
            // charset and a carriage return (0x0d), followed by a 10 ms pause before the next
            // command. Write failures are logged, not thrown.
            try {
                out.write(0x1b);
                out.write(cmd.getBytes());
                out.write(0x0d);
                
                try { Thread.sleep(10); } catch(Exception e) { }
            } catch(Exception e) {
                error("", e);
            }
        }
        
        protected void doOKBeep() {
            writeCmd("W8"); //wait of 8 times 10 ms.
            writeCmd("B"); //beep ok
            writeCmd("W0"); //wait 0 times 10 ms.
        }
        
        
        protected void doERRORBeep() {
            writeCmd("W8"); //wait of 8 times 10 ms.
            writeCmd("E"); //beep error
            writeCmd("W0"); //wait of 0 times 10 ms.
            
        }
        
        protected void doGreenLed() {
            writeCmd("T5"); //turn on green
            writeCmd("L"); //led on
            
            writeCmd("T4"); //go back to red
        }
        
        
        protected InputStream in = null;
        protected OutputStream out = null;
        protected SerialPort portToUse;
        
        protected int CALL_STATE_NONE = 0;
        protected int CALL_STATE_CONNECTED = 1;
        protected int CALL_STATE_CONNECTING = 2;
        
        /**
         * Moves from NONE to CONNECTING at the start of connect, to CONNECTED on success, and back
         * to NONE in disconnect once a port had been opened.
         */
        protected int callState = CALL_STATE_NONE;
        public boolean isConnected() {
            if(callState == CALL_STATE_CONNECTED) {
                try {
                    out.write(10); //Write a bogus 10 or LF to make sure it's connected
                    
                } catch(Exception e) {
                    disconnect();
                    return false;
                }
                return true;
            } else {
                return false;
            }
        }
        
        protected void setStatus(StatusConsumer sc, String s) {
            if(sc != null)
                sc.setStatus(s);
        }
        
        public synchronized boolean connect() {
            if(callState == CALL_STATE_CONNECTED)
                return true;
            
            MWDeviceInfo devInfo = getDevInfo();
            
            callState = CALL_STATE_CONNECTING;
            try {
                debug("-----------------All Ports BEGIN----------------");
                Enumeration<?> enm = CommPortIdentifier.getPortIdentifiers();
                while (enm.hasMoreElements()) {
                    CommPortIdentifier cpi = (CommPortIdentifier) enm.nextElement();
                    debug("PORT: " + cpi.getName());
                }
                debug("-----------------All Ports END------------------");
                
                // COM names the port and BAUD sets its speed, defaulting to 9600. The line is set
                // to 8 data bits, 1 stop bit, no parity and no flow control, and open waits up to
                // 5000 ms for the port under the owner name "PunchMW".
                CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(devInfo.getValue("COM", ""));
                portToUse = (SerialPort) portId.open("PunchMW", 5000);
                in = portToUse.getInputStream();
                out = portToUse.getOutputStream();
                
                portToUse.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
                portToUse.setSerialPortParams(devInfo.getValue("BAUD", 9600), SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                
                // Registering this reader as the listener is what routes incoming bytes to
                // serialEvent. A javax.comm port accepts one listener, and a second registration
                // throws TooManyListenersException.
                portToUse.addEventListener(this);
                portToUse.notifyOnDataAvailable(true);
                portToUse.enableReceiveTimeout(1000);
                
                callState = CALL_STATE_CONNECTED;
                return true;
            } catch (TooManyListenersException e) {
                error("Too Many Listeners: " + devInfo.getValue("COM", ""));
                return false;
            } catch (NoSuchPortException e) {
                error("Invalid Port: " + devInfo.getValue("COM", ""));
                return false;
            } catch (PortInUseException e) {
                error("Port In Use: " + devInfo.getValue("COM", ""));
                return false;
            } catch (UnsupportedCommOperationException e) {
                error("Unsupported Comm Operation");
                return false;
            } catch (IOException e) {
                error("IO Problem", e);
                return false;
            } finally {
                // Any failure leaves the state at CONNECTING, so the partly opened port and
                // streams are released here.
                if(callState != CALL_STATE_CONNECTED) {
                    disconnect();
                }
            }
        }
        
        public boolean disconnect() {
            debug("Closing Port");
            if(portToUse != null) {
                debug("Closing IO");
                try {
                    // Each close is guarded on its own, so a failure, including a stream left null
                    // by a partial connect, does not stop the remaining resources from closing.
                    in.close();
                } catch(Exception e) {
                    debug("Closing IN: " + e.getMessage());
                }
                in = null;
                
                try {
                    out.close();
                } catch(Exception e) {
                    debug("Closing OUT: " + e.getMessage());
                }
                out = null;
                
                try {
                    portToUse.close();
                } catch(Exception e) {
                    debug("Closing Port: " + e.getMessage());
                }
                portToUse = null;
                callState = CALL_STATE_NONE;
            }
            debug("Closing Port Done");
            return true;
        }
    }
}
