/*
 * Runs a middleware device with no connection of its own. Init checks the time zone, and only the
 * first instance to initialize loads the native bridge assembly, starts a ReaderThread on a local
 * UDP port, and starts one shared agent from a config file it first rewrites with server settings.
 * Later instances only raise a shared counter; stopRunning lowers it, and the last stop shuts down
 * both the agent and the reader thread. All this shared state is static and is changed only while
 * holding the class lock. The reader thread writes each received UDP message to this device's log.
 */
package zeyt.mw.terms.efficient;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Enumeration;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.jni4net.Bridge;

import org.mortbay.util.StringUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import fenvovex.EfficientAgent;
import fenvovex.IEfficientAgent;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.util.XmlUtil;


public class Efficient  implements Runnable, MWDevice {


    /**
     * Device info passed to init, kept as the fallback for when the middleware returns nothing for
     * this device id.
     */
    protected MWDeviceInfo cached_devInfo;
    @Override
    public MWDeviceInfo getDevInfo(){
        
        // Prefers the middleware's current copy of this device so the latest name and settings are
        // used; both hpMW and cached_devInfo must have been set by init first.
        MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
        
        if(_devInfo != null)
            return _devInfo;
        else
            return cached_devInfo;
    }

    // Variables set in Initialization
    protected HandPunchMW hpMW = null;
    protected MWLogger mwLog = null;
    protected MWPreferences mwPrefs = null;
    protected String myTZ = "ZZZ";
    protected TimeZone tz;

    /**
     * Initialize the device; the first instance starts the shared agent and reader thread.
     */
    @Override
    public boolean init(final MWDeviceInfo _devInfo, final HandPunchMW _hpMW, final MWLogger _mwLog, final MWPreferences _mwPrefs) {

        // Set Variables
        cached_devInfo = _devInfo;
        hpMW = _hpMW;
        mwLog = _mwLog;
        mwPrefs = _mwPrefs;
        myTZ = _devInfo.getTimeZone();
        tz   = TimeZone.getTimeZone(myTZ);
        // TimeZone.getTimeZone does not report an unknown id and returns GMT instead, so a GMT
        // result for any id other than "GMT" itself (for example "XYZ") means the id was not
        // recognized, and init fails.
        if(tz==null || ("GMT".equals(tz.getID()) && !"GMT".equals(myTZ))){
            error("", "Invalid Time Zone: |"+myTZ+"|");
            return false;
        }
        
        
        // The class lock guards the static counter, agent, thread and bridge flag, so two devices
        // initializing at the same moment cannot both start the agent.
        synchronized(Efficient.class){
            if(numRunningServices==0){
                
                try{
                    
                    // Finds the install root from where HandPunchMW.class was loaded, two
                    // directories up from that file: a class at <root>/bin/HandPunchMW.class gives
                    // <root>. toURI needs a file URL; anything else throws and is handled in the
                    // catch below.
                    URL u = this.getClass().getClassLoader().getResource("HandPunchMW.class");
                    File f = new File(".");
                    f = new File(u.toURI());
                    f = new File(f.getAbsolutePath());
                    File root = f.getParentFile().getParentFile();
                    log("", "Root: "+root.getAbsolutePath());
                    
                    
                    // The assembly is loaded at most once per process; the flag is never reset, so
                    // an agent restarted after the last stop reuses what was already loaded.
                    if(bridgeWasINIT==false){
                        Bridge.init();
                        Bridge.LoadAndRegisterAssemblyFrom(new File(root, "lib/efficient/FenvoVex.j4n.dll"));
                        bridgeWasINIT = true;
                    }
        
                    
                    
                    // create thread
                    thread = new ReaderThread();
                    // The reader is started before the agent so the UDP socket is already bound
                    // and receiving when the agent starts.
                    thread.start();
        
                    
                    // Create Agent
                    File configFile = new File(root, "lib/efficient/FenvoVex.j4n.dll.config");
                    // The agent reads its settings from this file, so it has to be rewritten
                    // before Start is called.
                    updateConfigFile(configFile);//Modify the config file
                    agent = new EfficientAgent();
                    agent.Start(configFile.getAbsolutePath());
                    // The counter rises only once the agent has started; on any failure it stays
                    // at zero, so the next init runs the whole startup again, and a reader thread
                    // already started is shut down.
                    numRunningServices++;
                    
                }catch(Throwable e){
                    error("", "Could Not Start Agent", e);
                    if(thread != null){
                        thread.disconnect();
                        thread = null;
                    }
                }
                
            }else{
                numRunningServices++;
            }
        }

        // Each instance also starts its own thread, which only logs the start message and ends.
        new Thread(this).start();
        return true;
    }
    
    
    
    /**
     * Rewrites the agent config in place: inside appSettings, each add element whose key matches
     * one of five names gets its value replaced from the middleware preferences, and every other
     * element is written back as read. Throws if the file cannot be parsed or written, which makes
     * init abandon startup.
     */
    private void updateConfigFile(File configFile) throws Exception{
        
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities while parsing the config file
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document d = db.parse(configFile);

        Element appSettings = XmlUtil.getFirstChildElement(d.getDocumentElement(), "appSettings");
        Enumeration<Element> enumer = XmlUtil.getChildrenElements(appSettings, "add");
        while(enumer.hasMoreElements()){
            
            final Element add = enumer.nextElement();
            if("AccessWebservicesServer".equals(add.getAttribute("key"))){
               // Builds <serverURL>/ta/efficient/<compId>/<installationId>; with compId 5 and
               // installation id 12 the value ends in /ta/efficient/5/12.
               add.setAttribute("value", hpMW.getServerURL() + "/ta/efficient/"+hpMW.getPreferences().getCompId()+"/"+hpMW.getPreferences().getInstallationId()); 
            }else if("WebUser".equals(add.getAttribute("key"))){
               add.setAttribute("value", "effadmin"); 
            }else if("WebPassword".equals(add.getAttribute("key"))){
               add.setAttribute("value", hpMW.getPreferences().getSystemPassword()); 
            }else if("Interval".equals(add.getAttribute("key"))){
               add.setAttribute("value", hpMW.getPreferences().getSmallUpdateInterval()+""); 
            }else if("PollingStation".equals(add.getAttribute("key"))){
               add.setAttribute("value", hpMW.getPreferences().getInstallationId()+""); // Installation ID 
            }
            
        }
        
        // Now, write the file
        FileOutputStream out = new FileOutputStream(configFile);
        // The stream truncates the same file parsed above, which works because the whole document
        // is already in memory; finally closes the stream even if printing fails.
        try{
            XmlUtil.printXML(d, out);
        }finally{
            out.close();
        }
    }
    
    
    // Static Variables
    private static boolean bridgeWasINIT = false; 
    /**
     * Number of initialized devices sharing the one agent; 0 means neither the agent nor the
     * reader thread is running.
     */
    private static int numRunningServices = 0;
    private static IEfficientAgent agent; 
    private static ReaderThread thread;
    
    
    
    /**
     * Tags messages as Efficient-<device name>, adding -<extraId> when it is not blank: device
     * "Door1" with extraId "rx" logs as Efficient-Door1-rx, while null or blank gives
     * Efficient-Door1.
     */
    public void log(String extraId, String msg){
        if(extraId==null)extraId="";
        if(!MWUtils.isBlank(extraId))extraId = "-"+extraId;
        MWDeviceInfo devInfo = getDevInfo();
        mwLog.log("Efficient-"+devInfo.getName()+extraId, msg);
    }

    public void error(String extraId, String msg){
        if(extraId==null)extraId="";
        if(!MWUtils.isBlank(extraId))extraId = "-"+extraId;
        MWDeviceInfo devInfo = getDevInfo();
        mwLog.error("Efficient-"+devInfo.getName()+extraId, msg);
    }

    public void error(String extraId, String msg, final Throwable e){
        if(extraId==null)extraId="";
        if(!MWUtils.isBlank(extraId))extraId = "-"+extraId;
        MWDeviceInfo devInfo = getDevInfo();
        mwLog.error("Efficient-"+devInfo.getName()+extraId, msg, e);
    }

    
    
    
    @Override
    public void run() {
        // Runs once on the per-instance thread started by init and then returns; nothing is polled
        // here.
        log("", "Starting Service");
    }

    /**
     * The last running instance stops the shared agent and reader thread.
     */
    @Override
    public void stopRunning(){
        
        // Same class lock as init, so a stop cannot interleave with a first-time start.
        synchronized(Efficient.class){
        if(numRunningServices > 0){
            if(numRunningServices==1){
                // Stop Agent
                try{
                    // If Stop throws, the count stays at one and the agent and thread are kept, so
                    // a later stopRunning call tries again.
                    agent.Stop();
                    numRunningServices--;
                    agent = null;
                    
                    
                    // stop thread
                    thread.disconnect();
                    thread = null;
                    
                }catch(Throwable e){
                    error("", "Could Not Stop Agent", e);
                }
            }else{
                numRunningServices--;
            }
        }
        }
        
    }




    /**
     * No message type is handled; every call returns null.
     */
    @Override
    public Object sendMessage(final String messageType, final String data) {
        
        return null;
    }    
    

    
    
    
    // ================================================================================================
    // Thread that logs UDP messages received from the agent
    // ================================================================================================
    protected class ReaderThread extends Thread {
        
        protected DatagramSocket socketToDevice = null;
        
        public ReaderThread() {
            
            try{
                socketToDevice = new DatagramSocket(new InetSocketAddress("127.0.0.1", 7776));
                // The 5 second timeout makes receive return regularly so the loop can recheck
                // bRunning and interruption.
                socketToDevice.setSoTimeout(5000);
                socketToDevice.setBroadcast(false);
                
            }catch(Exception e){
                error("", "", e);
                // Field initializers run before the constructor body, so this false is not
                // overwritten, and run exits without reading.
                bRunning = false;
            }            
        }
        
        
        protected Object LOCK = new Object();
        
        @Override
        public void run(){
            
            while(bRunning && !isInterrupted()){
            
                try{
                    // A fresh 4096-byte buffer for each packet; receive cuts a longer datagram to
                    // this size.
                    byte[] data = new byte[4096];
                    final DatagramPacket packet = new DatagramPacket(data, data.length);
                    socketToDevice.receive(packet);
                    
                    if(packet.getLength() >= 0){
                        
                        // Decodes the received bytes as UTF-8, then removes the two fixed prefixes
                        // wherever they occur before the rest is logged.
                        String s = new String(data, 0, packet.getLength(), "UTF8");
                        s = StringUtil.replace(s, "INFO|Captor.Efficient.Network.Udp.UdpServer|SendUdpMessage||", "");
                        s = StringUtil.replace(s, "INFO|Captor.Efficient.Network.Udp.UdpServer|Listen||", "");
                        
                        // write message
                        log("", s);
                        
                    }
                    
                }catch(SocketTimeoutException e){
                    
                }catch(Exception e){
                    // After disconnect closes the socket, receive throws here; the error is logged
                    // once, and the loop then ends because bRunning is already false.
                    error("", "", e);
                }
            }
            
            
        }
        
        

        
        // ==========================================================================
        // Indicates If Thread Is Running Or Not
        // ==========================================================================
        protected boolean bRunning = true;
        
        
        // ==========================================================================
        // Stop reading and close the socket
        // ==========================================================================
        public void disconnect(){
            
            // Clearing the flag before closing ensures the exception caused by the close ends the
            // loop instead of being retried.
            bRunning = false;
            
            if(socketToDevice != null){
                // Closing the socket unblocks a receive in progress instead of waiting out the
                // timeout.
                try{socketToDevice.close();}catch(Exception e){}
            }
        }
        
    }// end class

}
