package zeyt.mw.terms.zksoftware;

import static zeyt.mw.MWUtils.GETINT;
import static zeyt.mw.MWUtils.GETLONG;
import static zeyt.mw.MWUtils.MAKEINT;
import static zeyt.mw.MWUtils.MAKELONG;
import static zeyt.mw.MWUtils.convertToLong;
import static zeyt.mw.MWUtils.getHexString;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWUtils;

/**
 * Speaks the device's UDP command protocol. Every request gets an 8-byte header and a checksum,
 * and a separate reader thread collects replies, which are matched to requests by reply id. Public
 * operations are synchronized, so one exchange runs at a time per instance.
 */
public class ZKPunch
{
	protected String	ip;
	/**
	 * connect() binds localPort, so two instances cannot share it.
	 */
	protected int	remotePort, localPort;
	protected ReaderThread	myReaderThread;//reads all this station's messages
	/**
	 * Milliseconds each getReply waits for one reply.
	 */
	protected int DEFAULT_DELAY = 2000;

	protected HandPunchMW	hpMW;
	public ZKPunch (HandPunchMW hp, String ip, int remotePort, int localPort)
  {
		this.ip = ip;
		this.remotePort = remotePort;
		this.localPort = localPort;
		this.hpMW = hp;
	}//end public ZKPunch (
  
	protected static final int CMD_USER_WRQ 			      		= 8;
	
	protected static final int CMD_USERTEMP_WRQ 			   		= 10;
	protected static final int CMD_USERTEMP_RRQ 			   	 	= 9;
	
	protected static final int CMD_APPEND_USER 			     	= 16;
	protected static final int CMD_APPEND_USERTEMP		 			= 17;
	
	protected static final int CMD_DELETE_USER 			     	= 18;
	protected static final int CMD_DELETE_USERTEMP         	= 19;
	
	protected static final int CMD_CLEAR_ADMIN       				= 20;
	protected static final int CMD_CLEAR_OPLOG             	= 33;
	
	protected static final int CMD_CONNECT					        = 1000;
	protected static final int CMD_GET_VERSION              = 1100;
	
	protected static final int CMD_OPTIONS_RRQ              = 11; /* fetch device parameter */
	protected static final int CMD_OPTIONS_WRQ              = 12;
	
	
	protected static final int CMD_SMS_RRQ              		= 71;
	
	protected static final int CMD_ENABLEDEVICE    					= 1002;
	protected static final int CMD_DISABLEDEVICE    				= 1003;

	protected static final int CMD_RESTART    							= 1004;
	protected static final int CMD_POWEROFF    							= 1005;

	protected static final int CMD_CLEAR_LCD										= 67;
	
	protected static final int CMD_GET_TIME    							= 201;
	protected static final int CMD_SET_TIME    							= 202;

	protected static final int CMD_GET_FREE_SIZES      	  	= 50; /* fetch free size of rom */
	protected static final int CMD_PREPARE_DATA   		     	= 1500; /* prepare data */
	protected static final int CMD_DATA   							    = 1501; /* data block */
	protected static final int CMD_FREE_DATA  		        	= 1502; /* free data */
	protected static final int CMD_QUERY_DATA            		= 1503; /* query prepared data */
	protected static final int CMD_READ_DATA  		         	= 1504; /* read data */

	protected static final int CMD_CLEAR_DATA               = 14;	/* clear data */
	protected static final int CMD_CLEAR_ATTLOG             = 15;

	protected static final int CMD_ACK_OK                  	= 2000; /* i : acknowledge return success */
	protected static final int CMD_ACK_ERROR                = 2001; /* i : acknowledge return failed */
	protected static final int CMD_ACK_DATA                 = 2002; /* i : acknowledge return with data */
 	protected static final int CMD_ACK_RETRY                = 2003; /* i : device ask to retry */
 	protected static final int CMD_ACK_REPEAT               = 2004; /* i : send or receive failed return */
 	protected static final int CMD_ACK_UNAUTH               = 2005; /* i : need to do a cmd_auth */

	protected static final int CMD_ACK_UNKNOWN              = 0xffff;  /* i : in respose to commands that aren't valid */
	protected static final int CMD_ACK_ERROR_INIT           = 0xfffc;  /* q : can't initialize the device into */
	protected static final int CMD_ACK_ERROR_DATA           = 0xfffb;  /* q : bad data packet */


	protected static final int CMD_REFRESHDATA              = 1013;  /* reload data from flash into RAM */
	protected static final int CMD_REFRESHOPTION            = 1014;
	protected static final int CMD_CANCELCAPTURE            = 62;
	
	
//******Utilities******
  /*---------------------------------------------
    Translate number to Command
  *///-------------------------------------------
  protected String getCommand(int command)
  {
    // Names only the connect, version, data and acknowledgement codes for logs; every other code
    // prints as CMD_ followed by its number.
    switch(command)
    {
     case    CMD_CONNECT					         	: 	return  "CMD_CONNECT";
     case    CMD_GET_VERSION             		:		return "CMD_GET_VERSION";
     case    CMD_DATA			                :  	return  "CMD_DATA";
     case    CMD_ACK_OK                     :   return  "CMD_ACK_OK";
     case    CMD_ACK_ERROR                  :   return  "CMD_ACK_ERROR";
     case    CMD_ACK_DATA                   :  	return  "CMD_ACK_DATA";
     case    CMD_ACK_RETRY                  :  	return  "CMD_ACK_RETRY";
     case    CMD_ACK_REPEAT                 :   return  "CMD_ACK_REPEAT";
     case    CMD_ACK_UNAUTH                 :  	return  "CMD_ACK_UNAUTH";
     case    CMD_ACK_UNKNOWN                :  	return  "CMD_ACK_UNKNOWN";
     case    CMD_ACK_ERROR_INIT             :  	return  "CMD_ACK_ERROR_INIT";
     case    CMD_ACK_ERROR_DATA             : 	return  "CMD_ACK_ERROR_DATA";
     default                          			: 	return  "CMD_"+command;
    }//end switch(command)
  }//end protected String getCommand(int command)


	/*---------------------------------------------
	 log
	 *///-------------------------------------------
	public void log(String msg)
	{
		// Each line is tagged with the local and remote port to tell devices apart.
		hpMW.getLog().log("ZKPunch: ("+localPort+", "+remotePort+")",msg);
	}

	/*---------------------------------------------
	 debug
	 *///-------------------------------------------
	public void debug(String msg)
	{
		// Logs only while the middleware's debug flag is on.
		if(hpMW.isDebug())
		{
			log(msg);
		}//end if(hpMW.isDebug())
	}//end public void debug(String msg)

  /**
   * Holds one received datagram split into its header fields and the payload after the 8-byte
   * header. dataLength is the payload size and equals packetData.length.
   */
  protected class MyInfoPacket
  {
    protected int   replyCommand;//Command at 0
    protected int   packetSession;//session at 4 - 5
    protected int   replyId;//Command at 6 - 7
    protected int   checkSum;//checksum at 2 - 3
    protected int dataLength;
    protected byte[] packetData;
    
    public MyInfoPacket(int replyCommand, int packetSession, int checkSum, int replyId, int dataLength, byte[] packetData)
                  	
    {
      this.replyCommand = replyCommand;
      this.packetSession = packetSession;
      this.replyId = replyId;
      this.dataLength = dataLength;
      this.packetData = packetData;
      this.checkSum = checkSum;
    }//end public MyInfoPacket(
    /*---------------------------------------------
      toString
    *///-------------------------------------------
    public String toString()
    {
    	return "Packet Delivered: "+getCommand(replyCommand)+", "+packetSession+", "+checkSum+", "+replyId+", "+getHexString(packetData);
    }//end public String toString()
    
  }// end protected class MyInfoPacket


  /**
   * Owns the device socket: run() receives and queues replies, sendMessage() numbers and sends
   * requests, and getReply() hands a reply to the waiting caller.
   */
  protected class ReaderThread extends Thread
	{
  	protected DatagramSocket socketToDevice = null;

  	public ReaderThread(DatagramSocket s)
  	{
  		this.socketToDevice = s;
	  }//end public ReaderThread(DatagramSocket s)
  	

    protected int sessionId = 0;
    protected int replyId   = 0;
    
    //sendMessage to device
  	//return ticket if successful
  	//else return -1
  	/*---------------------------------------------
  	  sendMessage
  	 *///-------------------------------------------
  	synchronized int sendMessage(int command, byte[] dataToSend)
  	{
   		// Builds an 8-byte header followed by the payload: command at 0, checksum at 2, session at
   		// 4 and reply id at 6, two bytes each. Returns the reply id the device will echo, or -1 if
   		// sending failed.
   		int len = dataToSend.length+8;
    	byte[]data = new byte[len];
    	if (dataToSend.length > 0)
      	System.arraycopy(dataToSend,0,data,8,dataToSend.length);

    	// A new connect starts from session 0 so that packetDelivered adopts the session id from
    	// the device's next ACK_OK.
    	if (command == CMD_CONNECT)
      	sessionId = 0;

			// The low 16 bits of the value before the post-increment below are the id written into
			// this packet, and the one getReply must match.
			int replayIdToReturn = replyId & 0xFFFF;
			
    	setBytes(data, 0, command);
      setBytes(data, 4, sessionId);
    	setBytes(data, 6,replyId++);
    	// Must run after the header fields are set; bytes 2-3 are still zero in the new array, as
    	// addCheckSum requires.
    	addCheckSum(data);

    	try
      {
        DatagramPacket packet = new DatagramPacket(data,len);
        socketToDevice.send(packet);
        return replayIdToReturn;
      }//end try
      catch (SocketException e)
      {
      	// A socket error stops the reader, so the next outer sendMessage sees bRunning false and
      	// reconnects.
      	hpMW.getLog().error("ZKPunch: ("+localPort+", "+remotePort+")","Disconnecting...",e);
      	disconnect();
        return -1;
      }//end catch
      catch (Exception e)
      {
        hpMW.getLog().error("ZKPunch: ("+localPort+", "+remotePort+")","",e);
        return -1;
      }//end catch
    }//end synchronized int sendMessage(int command, byte[] dataToSend)

    /**
     * Queues every received packet for getReply. The first ACK_OK seen while sessionId is 0
     * supplies the session id that later requests carry at offset 4. That packet is queued without
     * a notify, so a waiter sees it at its next 20 ms poll.
     */
    protected void packetDelivered(MyInfoPacket mp)
    {
      if (mp.replyCommand == CMD_ACK_OK && this.sessionId == 0)
      {
        this.sessionId  = mp.packetSession;
        myPackets.add(mp);
      }//end if (mp.replyCommand == CMD_ACK_OK && this.sessionId == 0)
      else
      {
      	myPackets.add(mp);
      	// Caps the queue at 1000 packets by dropping the oldest, so unread replies cannot grow it
      	// without limit.
      	if (myPackets.size() > 1000)
      	{
      		hpMW.getLog().error("ZKPunch: ("+localPort+", "+remotePort+")","Too Many Packets: Removing First");
      		myPackets.remove(0);
      	}//end if (myPackets.size() > 1000)
        synchronized(LOCK)
        {
      	  LOCK.notifyAll();
        }//end synchronized(LOCK)
      }//end else
    }//end protected void packetDelivered(MyInfoPacket mp)
		
//wait timeout milliseconds, waiting up to 20 milliseconds whenever no packet is queued
    /*---------------------------------------------
      getReply
    *///-------------------------------------------
    public MyInfoPacket getReply(int replyId, long timeOut)
    {
      // Returns the first queued packet whose reply id matches, or null once timeOut ms have
      // passed. Every non-matching packet taken from the head is thrown away, so a late reply to
      // an earlier timed-out request cannot be taken for this one. The callers shown are
      // synchronized on this ZKPunch, so only one request waits at a time.
      long startedToWait = System.currentTimeMillis();
      int realityCheck = 0;
      // This is a second bound on the loop. With an empty queue each pass waits at most 20 ms, so
      // the default 2000 ms timeout ends after about 100 passes.
      while (realityCheck < 10000)
      {
      	realityCheck++;
      	try
      	{
      		// remove(0) throws on an empty queue, and the catch below treats that as nothing
      		// arrived yet and waits.
      		MyInfoPacket myPacket = (MyInfoPacket)myPackets.remove(0);
      		
      		if (myPacket.replyId == replyId)
      		{
      			return myPacket;
      		}//end if (myPacket.replyId == replyId)
      		
      		
      	}//end try
      	catch(Exception e)
      	{
          try
          {
            synchronized(LOCK)
            {
              // notifyAll in packetDelivered wakes this wait early when a packet arrives.
              LOCK.wait(20);
            }//end synchronized(LOCK)
          }//end try
          catch(Exception unimportant)
          {
          }//end catch
      	}//end catch
      	
        if (System.currentTimeMillis() - startedToWait > timeOut)
          return null;
      }//end while (realityCheck < 10000)
      return null;
    }//end public MyInfoPacket getReply(int replyId, long timeOut)

    protected List<MyInfoPacket> myPackets = Collections.synchronizedList(new LinkedList<MyInfoPacket>());
    protected Object LOCK = new Object();
    public void run()
    {
      // receive() gives up after the 5000 ms socket timeout set in connect, and that timeout is
      // swallowed below, so bRunning is rechecked at least that often.
      while (bRunning && !isInterrupted())
      {
        try
        {
          // A new zeroed buffer is used on each pass; receive() truncates datagrams longer than
          // 4096 bytes.
          byte[] data = new byte[4096];
          DatagramPacket packet = new DatagramPacket(data, data.length);
          
          //blocks until a packet arrives or the socket times out
          socketToDevice.receive(packet);
          // Anything shorter than the 8-byte header is ignored.
          if(packet.getLength() >= 8)
          {
            int packetCommand = getInt(packet.getData(), 0);
            int packetSession = getInt(packet.getData(), 4);
            int packetReplyId = getInt(packet.getData(), 6);

            
            // The received checksum is saved, bytes 2-3 are zeroed and the sum is recomputed the
            // way the sender built it. A mismatch drops the packet.
            int packetCheckSum = getInt(packet.getData(), 2);
            packet.getData()[2] = 0;
            packet.getData()[3] = 0;
            addCheckSum(packet.getData());
            
            if (packetCheckSum != getInt(packet.getData(), 2))
            {
    	      	hpMW.getLog().error("ZKPunch: ("+localPort+", "+remotePort+")","Bad Checksum: "+packetCheckSum+", "+getHexString(packet.getData()));
            	continue;
            }//end if (packetCheckSum != getInt(packet.getData(), 2))
            
            // The payload is everything after the header; for example, a 28-byte datagram gives
            // dataLength 20.
            int dataLength     = packet.getLength()-8;
            byte[] packetData = new byte[0];
            
            if (dataLength > 0)
            {
              packetData = new byte[dataLength];
              System.arraycopy(data, 8, packetData, 0, dataLength);
            }//end if (dataLength > 0)
            
            MyInfoPacket mp = new MyInfoPacket(packetCommand,packetSession,packetCheckSum,packetReplyId,dataLength,packetData);
            packetDelivered(mp);

          }//end if(packet.getLength() >= 8)
        }//end try
        catch(SocketTimeoutException notimportant)
        {
        }//end catch
        catch (Exception e)
        {
      	  hpMW.getLog().error("ZKPunch: ("+localPort+", "+remotePort+")","",e);
        }//end catch
      }//end while (bRunning && !isInterrupted())
    }//end public void run()

    protected boolean bRunning = true;
    /**
     * Closing the socket makes a blocked receive() fail at once, so run() ends without waiting for
     * the socket timeout. run() logs the resulting exception before its loop sees bRunning false.
     */
    public void disconnect()
    {
      bRunning = false;
      if (socketToDevice != null)
      {
        try{socketToDevice.close();}catch(Exception finalClose){}
      }//end if (socketToDevice != null)
    }//end public void disconnect()
  }//end protected class ReaderThread extends Thread


	/*---------------------------------------------
	  addCheckSum
	*///-------------------------------------------
	public static void addCheckSum(byte[] data)
	{
    // Computes a 16-bit ones' complement checksum over the whole array in two-byte words and
    // stores it at offsets 2-3. Bytes 2-3 are part of the sum, so they must be zero before the
    // call. sendMessage leaves them zero in its new array, and run() zeroes them before checking.
    int len = data.length;
    long sum = 0;
    while (len > 1)
    {
      int b1 = data[data.length-len];
      int b2 = data[data.length-len+1];
      sum += MAKEINT((byte)b1,(byte)b2);
      // Once the running sum reaches 2^31, the carries are folded back into the low 16 bits so the
      // long stays bounded on large arrays.
      if ((sum & ~0x7fffffff) >0)
        sum = (sum & 0x0000FFFF) + (sum >> 16);
      len -= 2;
    }//end while (len > 1)
    // An odd trailing byte is added on its own as an unsigned value from 0 to 255.
    if (len > 0)
    {
      int b1 = data[data.length-len];
      sum += (b1 & 0xFF);
    }//end if (len > 0)
    // This is the final end-around carry fold. For example, a sum of 0x12345 becomes 0x2345 + 0x1
    // = 0x2346.
    while (sum>>16 > 0)
      sum = (sum & 0x0000FFFF) + (sum >> 16);
    // 0xFFFFFFFF widens to -1L, so every bit is flipped and the mask keeps the low 16. For
    // example, 0x2346 becomes 0xDCB9.
    sum = sum ^ 0xFFFFFFFF;
    sum = sum & 0x0000FFFF;
    setBytes(data, 2, (int)sum);
	}//end public static void addCheckSum(byte[] data)

	/**
	 * Writes the first two bytes of GETINT(byteToSet) at pos.
	 */
	static void setBytes(byte[] dataToSend, int pos, int byteToSet)
	{
		byte[] b = GETINT(byteToSet);
		dataToSend[pos  ] = b[0];
		dataToSend[pos+1] = b[1];
	}//end static void setBytes(byte[] dataToSend, int pos, int byteToSet)

	/**
	 * Reads a two-byte field of the kind setBytes writes.
	 */
	int getInt(byte[] dataToSend, int pos)
	{
		return MAKEINT(dataToSend[pos],dataToSend[pos+1]);
	}//end int getInt(byte[] dataToSend, int pos)
	
	/*---------------------------------------------
	  connect, disconnect
	 *///-------------------------------------------
	public synchronized boolean connect()
  {
		// Stops any previous reader first, because its socket must be closed before a new one can
		// bind the same localPort.
		if (myReaderThread != null)
			myReaderThread.disconnect();
		myReaderThread = null;

		DatagramSocket socketToDevice = null;
		try
		{
  		//Define a socket to send and receive packets
      socketToDevice = new DatagramSocket(this.localPort);
      // Bounds each receive() so the reader can notice disconnect().
      socketToDevice.setSoTimeout(5000);
      socketToDevice.setBroadcast(false);
      // Connecting the UDP socket limits sends and receives to this device's address and port.
      socketToDevice.connect(InetAddress.getByName(ip), this.remotePort);//just for me

      myReaderThread = new ReaderThread(socketToDevice);
      myReaderThread.start();
		  // CMD_CONNECT is sent without waiting, so true means the socket and reader started, not
		  // that the device answered. The session id is picked up later by packetDelivered.
		  myReaderThread.sendMessage(CMD_CONNECT,new byte[0]);
      return true;
		}//end try
		catch (Exception e)
    {
			this.hpMW.getLog().error("ZKPunch: ("+localPort+", "+remotePort+")","",e);
			if (socketToDevice != null)
				socketToDevice.close();
			return false;
    }//end catch
  }//end public boolean connect()

	/*---------------------------------------------
  	sendMessage
  *///-------------------------------------------
	protected synchronized int sendMessage(int command)
  {
		return sendMessage(command,(byte[])(new byte[0]));
  }//end protected synchronized int sendMessage(int command)
	protected synchronized int sendMessage(int command, String dataToSend)
	{
		// String.getBytes() uses the platform default charset.
		return sendMessage(command,dataToSend.getBytes());
	}//end protected synchronized int sendMessage(int command, String dataToSend)
	/**
	 * Reconnects lazily when there is no reader or it has stopped. Returns -1 when connect failed.
	 */
	protected synchronized int sendMessage(int command, byte[] data)
  {
		if (myReaderThread == null || !myReaderThread.bRunning)
			connect();
		if (myReaderThread == null)
			return -1;
		return myReaderThread.sendMessage(command,data);
  }//end protected synchronized int sendMessage(int command, byte[] data)

	


	/*---------------------------------------------
	  disconnect
	*///-------------------------------------------
	public synchronized void disconnect()
	{
		// myReaderThread stays set but stopped; the next sendMessage reconnects because bRunning
		// is false.
		if (myReaderThread != null)
			myReaderThread.disconnect();
	}//end public synchronized void disconnect()

	
	/*---------------------------------------------
		getSession
	*///-------------------------------------------
	public synchronized boolean getSession()
	{
	  // Sends CMD_CONNECT again and waits. The session is reset to 0 first, so the next ACK_OK
	  // sets a new session id.
	  return sendBooleanMessage(CMD_CONNECT);
	}//end public synchronized boolean getSession()

	
	/*---------------------------------------------
	sendBooleanMessage
	*///-------------------------------------------
	public synchronized boolean sendBooleanMessage(int msg)
	{
		return sendBooleanMessage(msg,new byte[0]);
	}//end public synchronized boolean sendBooleanMessage(int msg)
	/**
	 * Returns true as soon as any reply with the matching id arrives within DEFAULT_DELAY,
	 * whatever its command. Only a send failure or a missing reply gives false.
	 */
	public synchronized boolean sendBooleanMessage(int msg, byte[] data)
	{
		int myReplyId = sendMessage(msg,data);
    if (myReplyId < 0)
      return false;
    MyInfoPacket mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
    if(mp == null)
    {
      return false;
    }
    return true;
	}//end public synchronized boolean sendBooleanMessage(int msg, byte[] data)
	
	
	
	/*---------------------------------------------
		get version
	*///-------------------------------------------
	public synchronized String getVersion()
	{
	  int myReplyId = sendMessage(CMD_GET_VERSION);
    if (myReplyId < 0)
      return "???";
    MyInfoPacket mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
    if(mp == null || mp.dataLength == 0)
    {
      return "???";
    }
	  return new String(mp.packetData).trim(); 
	}//end public synchronized String getVersion()

	
	/*---------------------------------------------
	  getOption
	*///-------------------------------------------
	public synchronized String getOption(String optionName)
	{
		// The request is the name followed by one zero byte, which fills the extra array slot.
		byte[] data = new byte[optionName.length()+1];
		System.arraycopy(optionName.getBytes(),0,data,0,optionName.length());
    int myReplyId = sendMessage(CMD_OPTIONS_RRQ,data);
    if (myReplyId < 0)
      return "???";
    MyInfoPacket mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
    if(mp == null || mp.dataLength == 0)
    {
      return "???";
    }
    String ret = new String(mp.packetData);
    // Only a reply ending in a zero byte is trimmed; trim() strips zero bytes and other characters
    // up to space at both ends.
    if (ret.charAt(ret.length()-1) == 0)
    {
    	ret = ret.trim();
    }//end if (ret.charAt(ret.length()-1) == 0)
    // Drops the echoed name plus one separator character. For example, name "ABC" with reply
    // "ABC=5\0" gives "5".
    if (ret.startsWith(optionName))
    {
    	ret = ret.substring(optionName.length()+1);
    }//end if (ret.startsWith(optionName))
    
    return ret;
	}//end public synchronized String getOption(String optionName)


	/*---------------------------------------------
	  refreshData
	*///-------------------------------------------
	public synchronized boolean refreshData()
	{
    return sendBooleanMessage(CMD_REFRESHDATA);
	}//end public synchronized boolean refreshData()
	


	/*---------------------------------------------
	  refreshOptions
	*///-------------------------------------------
	public synchronized boolean refreshOptions()
	{
    return sendBooleanMessage(CMD_REFRESHOPTION);
	}//end public synchronized boolean refreshOptions()
	


	/*---------------------------------------------
	  cancelCapture
	*///-------------------------------------------
	public synchronized boolean cancelCapture()
	{
    return sendBooleanMessage(CMD_CANCELCAPTURE);
	}//end public synchronized boolean cancelCapture()
	


	/*---------------------------------------------
	   setOption
	*///-------------------------------------------
	public synchronized boolean setOption(String option)
	{
		// Uses the same zero-terminated request form as getOption; only an ACK_OK reply counts as
		// success.
		log("setOption:"+option);

		byte[] data = new byte[option.length()+1];
		System.arraycopy(option.getBytes(),0,data,0,option.length());
    
		int myReplyId = sendMessage(CMD_OPTIONS_WRQ,data);
    if (myReplyId < 0)
      return false;

    MyInfoPacket mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
    if(mp == null || mp.replyCommand != CMD_ACK_OK)
      return false;

    return true;
	}//end public synchronized boolean setOption(String option)
	

	/*---------------------------------------------
	  restartDevice
	 *///-------------------------------------------
	public synchronized void restartDevice()
	{
    // No reply is awaited.
    sendMessage(CMD_RESTART);
	}//end public synchronized void restartDevice()
	
	/*---------------------------------------------
	  clearLCD
	 *///-------------------------------------------
	public synchronized void clearLCD()
	{
    sendMessage(CMD_CLEAR_LCD);
	}//end public synchronized void clearLCD()
	
	/**
	 * Disable the machine, no commands can be accepted ,空出系统处理数据的时间
	 */
	/*---------------------------------------------
	  disableDevice
	*///-------------------------------------------
	public synchronized boolean disableDevice()
	{
    // Sent with four zero bytes of payload; any reply counts as success.
    return sendBooleanMessage(CMD_DISABLEDEVICE,new byte[4]);
	}//end public synchronized boolean disableDevice()
	
	/*---------------------------------------------
	  enableDevice
	 *///-------------------------------------------
	public synchronized boolean enableDevice()
	{
    return sendBooleanMessage(CMD_ENABLEDEVICE);
	}//end public synchronized boolean enableDevice()
	
	/*---------------------------------------------
	  freeData
	*///-------------------------------------------
	public synchronized boolean freeData()
	{
    return sendBooleanMessage(CMD_FREE_DATA);
	}//end public synchronized boolean freeData()

	/**
	 * Splits the data into 28-byte UserRecords and ignores a trailing partial record; for example,
	 * 60 bytes give 2 users.
	 */
	protected List<UserRecord> convertBytesToUsers(byte[] data)
	{
    List<UserRecord> users = new ArrayList<UserRecord>();
    int numRecords = data.length / 28;
    for (int i = 0; i < numRecords; i++) {
      UserRecord ur = new UserRecord(data, (i * 28));
      users.add(ur);
    }//end for (int i = 0; i < numRecords; i++) 
    return users;
	}//end protected List convertBytesToUsers(byte[] data)

	/**
	 * Records are 8 bytes, or 16 when bExt selects PunchEx. A trailing partial record is ignored,
	 * and each punch is logged.
	 */
	protected List<Punch> convertBytesToPunches(byte[] data, boolean bExt)
	{
    List<Punch> punches = new ArrayList<Punch>();
    int len = 8;
    if (bExt)
    	len = 16;
    int numRecords = data.length/len;
    for (int i = 0; i < numRecords; i++)
    {
    	Punch punch = null;
    	if (bExt)
    		punch = new PunchEx(data, i * len);
    	else
        punch = new Punch(data, i * len);
      punches.add(punch);
      log(punch.toString());
    }//end for (int i = 0; i < numRecords; i++) 
    return punches;
	}//end protected List convertBytesToPunches(byte[] data, boolean bExt)
	

	/**
	 * Splits the data into 16-byte OpRecords; leftover bytes are ignored.
	 */
	protected List<OpRecord> convertBytesToOps(byte[] data)
	{
    List<OpRecord> ops = new ArrayList<OpRecord>();
    int numRecords = data.length/16;
    for (int i = 0; i < numRecords; i++)
    {
      OpRecord op = new OpRecord(data, i * 16);
      ops.add(op);
      log(op.toString());
    }//end for (int i = 0; i < numRecords; i++) 
    return ops;
	}//end protected List convertBytesToOps(byte[] data)
	
	
	/**
	 * These are indexes into the array returned by getDeviceCounters.
	 */
	public static int DEVICE_COUNTER_USERS 								= 4;
	public static int DEVICE_COUNTER_PUNCHES 							= 8;
	public static int DEVICE_COUNTER_NUM_FINGER_PRINTS		  = 6;
	public static int DEVICE_COUNTER_NUM_SUPER_LOG		     	= 10;
	public static int DEVICE_COUNTER_NUM_ADMINS					    = 0;
	public static int DEVICE_COUNTER_NUM_PASSWORDS          = 0;
	
	public static int DEVICE_COUNTER_CAPACITY_USER				  = 15;
	public static int DEVICE_COUNTER_CAPACITY_LOG						= 16;
	public static int DEVICE_COUNTER_CAPACITY_FINGER_PRINT	= 14;

	
	/**
	 * Expects exactly 80 bytes: 20 four-byte values, each built from two 2-byte halves and cast to
	 * int. Any other length, a missing reply or a send failure gives null.
	 */
	public synchronized int[] getDeviceCounters()
	{
	  int myReplyId = sendMessage(CMD_GET_FREE_SIZES);
    if (myReplyId < 0)
      return null;
    MyInfoPacket mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
    if(mp == null || mp.dataLength != 20*4)
    {
      return null;
    }//end if(mp == null || mp.dataLength != 20*4)
    int[] ret = new int[20];
    for (int i = 0; i < 20; i++)
    {
    	ret[i] = (int)MAKELONG(MAKEINT(mp.packetData[i*4+0],mp.packetData[i*4+1]),MAKEINT(mp.packetData[i*4+2],mp.packetData[i*4+3]));
    }//end for (int i = 0; i < 20; i++)
		return ret;
	}//end synchronized int[] getDeviceCounters()

	
	/*---------------------------------------------
	 * Get prepared data from the machine
	 * after we disable the device if 
	 * neccesary
	 *///-------------------------------------------
	private synchronized byte[] queryData(byte compress, byte readType, byte type)
	{
		// Reads a prepared data set in one of two ways. The device answers either with CMD_DATA
		// holding everything at once, or with ACK_OK giving a total length, after which the data
		// is pulled with CMD_READ_DATA as several CMD_DATA packets. Any unexpected reply, size or
		// exception gives null.
		try 
		{
			// This is an 11-byte request with compress at 0, readType at 1 and type at 3; all
			// other bytes stay zero.
			byte[] bs = new byte[11];
			bs[0] = compress;
			bs[1] = readType;
			bs[3] = type;

			int myReplyId = sendMessage(CMD_QUERY_DATA,bs);
			MyInfoPacket mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
			if (mp != null && mp.replyCommand == CMD_DATA)
			{
				// In the inline form, the first 4 bytes give the record byte count, which must fit
				// in the rest of the payload.
				if (mp.dataLength < 4)
					return null;
				int numBytesForRecords = (int)MAKELONG(MAKEINT(mp.packetData[0],mp.packetData[1]), 
						MAKEINT(mp.packetData[2],mp.packetData[3]));
				if (numBytesForRecords < 0 || numBytesForRecords > mp.dataLength - 4)
					return null;
				byte[] data = new byte[numBytesForRecords];
				System.arraycopy(mp.packetData, 4, data, 0, numBytesForRecords);
				return data;
			}//end if (mp != null && mp.replyCommand == CMD_DATA)
			else if (mp != null && mp.replyCommand == CMD_ACK_OK)
			{
				// The total length sits in bytes 1-4 of the ACK_OK payload. It is echoed at offset
				// 4 of an 8-byte CMD_READ_DATA request whose first 4 bytes stay zero.
				long dataLen    = convertToLong(mp.packetData, 1, 4);
				byte[] startReadCmd = new byte[8];
				System.arraycopy(GETLONG(dataLen),0,startReadCmd,4,4);
				myReplyId = sendMessage(CMD_READ_DATA,startReadCmd);
				mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
				if (mp != null && mp.replyCommand == CMD_PREPARE_DATA)
				{
					// PREPARE_DATA gives the number of bytes to expect and the size of each data
					// packet. A zero or negative packet size, or a negative length, ends the read
					// before the division below.
					long expectToRead = convertToLong(mp.packetData, 0, 4);
					long packetSize = convertToLong(mp.packetData, 4, 4);
					if (packetSize <= 0 || expectToRead < 0 || dataLen < 0)
						return null;
					// For example, 10000 bytes in 1024-byte packets needs ceil(9.77) = 10 packets.
					int numPacketsToRead = (int)Math.ceil((double)expectToRead/(double)packetSize);
					List<MyInfoPacket> packets = new ArrayList<MyInfoPacket>();
					int readLength = 0;
					for (int i = 0; i < numPacketsToRead; i++)
					{
						// Every data packet carries the reply id of the CMD_READ_DATA request, so
						// getReply is called again with the same id.
						mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
						if (mp == null || mp.replyCommand != CMD_DATA)
							return null;
						readLength += mp.dataLength;
						// Stops as soon as the packets would exceed the announced total.
						if (readLength > dataLen)
							return null;
						packets.add(mp);
					}//end for (int i = 0; i < numPacketsToRead; i++)
					// A closing ACK_OK must follow the data packets.
					mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
					if (mp == null || mp.replyCommand != CMD_ACK_OK)
					{
						return null;
					}//end if (mp == null || mp.replyCommand != CMD_ACK_OK)
					// The received total must equal the announced length and hold at least the 4
					// bytes dropped below.
					if (readLength != dataLen || readLength < 4)
					{
						return null;
					}//end if (readLength != dataLen || readLength < 4)
					byte[] data = new byte[readLength];
					int dataOffset = 0;
					for (int i = 0; i < packets.size(); i++)
					{
						mp = (MyInfoPacket) packets.get(i);
						System.arraycopy(mp.packetData, 0, data, dataOffset, mp.dataLength);
						dataOffset += mp.dataLength;
					}//end for (int i = 0; i < packets.size(); i++)
					
					//drop the first 4 bytes of the combined data
					byte[] data2 = new byte[data.length-4];
					System.arraycopy(data, 4, data2, 0, data.length-4);
					
					return data2;
				}//end if (mp != null && mp.replyCommand == CMD_PREPARE_DATA)
				else 
					return null;
				
			}//end else if (mp != null && mp.replyCommand == CMD_ACK_OK)
			else 
				return null;
		}//end try
		catch (Exception e) 
		{
			hpMW.getLog().error("ZKPunch: ("+localPort+", "+remotePort+")","queryData",e);
			return null;
		}//end catch
		finally
		{
			// Runs on every path, including early returns and exceptions, so CMD_FREE_DATA is
			// always sent after a query.
			freeData();
		}//end finally
	}//end private synchronized byte[] queryData(byte compress, byte readType, byte type)

	/*---------------------------------------------
	  queryUsers
	*///-------------------------------------------
	public synchronized List<UserRecord> queryUsers()
	{
		byte compress = 1;
		byte readType  = 9;
		byte type    = 5;

		// The finally block re-enables the device even when the read fails or throws.
		disableDevice();
		try
		{
			byte[] data = queryData(compress, readType, type);
			if (data == null)
				return null;

			return convertBytesToUsers(data);
		}
		finally
		{
			enableDevice();
		}
	}//end public synchronized List queryUsers()

	
	
	/*---------------------------------------------
	  updateUser
	*///-------------------------------------------
	public synchronized boolean updateUser(UserRecord ur)
	{
		// A record with both badge id and pin2 zero is skipped and reported as success without
		// contacting the device.
		if (ur.getBadgeId() == 0 && ur.getPin2() == 0)
			return true;
			
    // The record's raw bytes are sent as is, and only ACK_OK counts as success.
    int myReplyId = sendMessage(CMD_USER_WRQ,ur.mydata);
    if (myReplyId < 0)
      return false;

    MyInfoPacket mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
    if(mp == null || mp.replyCommand != CMD_ACK_OK)
      return false;

		return true;
	}//end public synchronized boolean updateUser(UserRecord ur)

	/*---------------------------------------------
	  clearAttentionLogs
	*///-------------------------------------------
	public synchronized void clearAttentionLogs(List<Punch> oldPunches)
	{
		// Clears the punch log only if it still holds exactly oldPunches: the same count and the
		// same first 8 bytes of each record, in order. The device stays disabled from the read
		// until the clear, so no punch can be added between the check and CMD_CLEAR_ATTLOG. On any
		// mismatch or failed read, nothing is cleared.
		disableDevice();
		try
		{
			// bDisable is false because the device is already disabled here; re-enabling it in
			// between would open a gap. Records are read in extended form, so oldPunches must come
			// from an extended read too. With 8-byte records the count differs whenever the log is
			// non-empty.
			List<Punch> newPunches = queryAttentionLogs(false,true);
			if (newPunches == null)
			 	return;
			// Two empty lists match, so CMD_CLEAR_ATTLOG is still sent.
			if (newPunches.size() != oldPunches.size())
			 	return;
			for (int i = 0; i < newPunches.size(); i++)
			{
			 	Punch punchOld = (Punch)oldPunches.get(i);
			 	Punch punchNew = (Punch)newPunches.get(i);
			 	for (int j = 0; j < 8; j++)
			 	{
			 		if (punchOld.mydata[j] != punchNew.mydata[j])
			 			return;
			 	}//end for (int j = 0; j < 8; j++)
			}//end for (int i = 0; i < newPunches.size(); i++)
			sendBooleanMessage(CMD_CLEAR_ATTLOG);
			
		}//end try
		finally
		{
			enableDevice();
		}//end finally
	}//end public synchronized void clearAttentionLogs(List oldPunches)

	/*---------------------------------------------
	  queryAttentionLogs
	*///-------------------------------------------
	public synchronized List<Punch> queryAttentionLogs(boolean bExt)
	{
		return queryAttentionLogs(true,bExt);
	}//end public synchronized List queryAttentionLogs(boolean bExt)
	public synchronized List<Punch> queryAttentionLogs(boolean bDisable, boolean bExt)
	{
		byte compress = 1;
		byte readType  = 13;
		byte type    = 0;
		// bDisable lets a caller that has already disabled the device avoid a second
		// disable/enable pair.
		if (bDisable)
			disableDevice();
		try
		{
			byte[] data = queryData(compress, readType, type);
			if (data == null)
				return null;
			return convertBytesToPunches(data,bExt);
		}
		finally
		{
			if (bDisable)
				enableDevice();
		}//end finally
	}//end public synchronized List queryAttentionLogs(boolean bDisable, boolean bExt)

	/*---------------------------------------------
	  clearOps
	*///-------------------------------------------
	public synchronized void clearOps(List<OpRecord> oldOps)
	{
		// Same check-then-clear as clearAttentionLogs, but compares all 16 bytes of each operation
		// record.
		disableDevice();
		try
		{
			List<OpRecord> newOps = queryOps(false);
			if (newOps == null)
			 	return;
			if (newOps.size() != oldOps.size())
			 	return;
			for (int i = 0; i < newOps.size(); i++)
			{
			 	OpRecord opOld = (OpRecord)oldOps.get(i);
			 	OpRecord opNew = (OpRecord)newOps.get(i);
			 	for (int j = 0; j < 16; j++)
			 	{
			 		if (opOld.mydata[j] != opNew.mydata[j])
			 			return;
			 	}//end for (int j = 0; j < 16; j++)
			}//end for (int i = 0; i < newOps.size(); i++)
			sendBooleanMessage(CMD_CLEAR_OPLOG);
		}//end try
		finally
		{
			enableDevice();
		}//end finally
	}//end public synchronized void clearOps(List oldOps)

	/*---------------------------------------------
	  queryOps
	*///-------------------------------------------
	public synchronized List<OpRecord> queryOps()
	{
		return queryOps(true);
	}//end public synchronized List<OpRecord> queryOps()
	public synchronized List<OpRecord> queryOps(boolean bDisable)
	{
		byte compress = 1;
		byte readType  = 34;
		byte type    = 0;
		if (bDisable)
			disableDevice();
		try
		{
			byte[] data = queryData(compress, readType, type);
			if (data == null)
				return null;
			return convertBytesToOps(data);
		}//end try
		finally
		{
			if (bDisable)
				enableDevice();
		}//end finally
	}//end public synchronized List queryOps(boolean bDisable)

	/*---------------------------------------------
	  decodeTime
	*///-------------------------------------------
	public static String decodeTime(long t)
	{
		// Unpacks the time value counted in seconds, with every month 31 days and every year 12
		// such months, from 2000. This is the inverse of the packing in hereIsTime. For example, t
		// = 86401 gives second 1, minute 0, hour 0, day 2, month 1, year 2000.
		int second = (int)(t%60);
	    t=t/60;
	    int minute = (int)(t%60);
	    t=t/60;
	    int hour   = (int)(t%24);
	    t=t/24;
	    int day    = (int)(t%31)+1;
	    t=t/31;
	    int month  = (int)(t%12)+1;
	    t=t/12;
	    int year   = (int)(t+2000);

		
	    // Only minute is clamped at 0; the other fields are left as computed.
	    if(minute < 0)
	    	minute = 0;
	    return month+"/"+day+"/"+year+" "+hour+":"+minute+":"+second;
	}//end public static String decodeTime(long t)

	/*---------------------------------------------
	  decodeTime2
	*///-------------------------------------------
	public static String decodeTime2(long t)
	{
	    // Same unpacking as decodeTime, except the year is left as the offset from 2000. The
	    // fields are joined without separators as month, day, year, hour, minute, second, each
	    // through padLeft with width 2 and '0'.
	    int second = (int)(t%60);
	    t=t/60;
	    int minute = (int)(t%60);
	    t=t/60;
	    int hour   = (int)(t%24);
	    t=t/24;
	    int day    = (int)(t%31)+1;
	    t=t/31;
	    int month  = (int)(t%12)+1;
	    t=t/12;
	    int year   = (int)(t);
	    if(minute < 0)
	    	minute = 0;
	    return MWUtils.padLeft(month,2,'0')
	    		+MWUtils.padLeft(day,2,'0')
	    		+MWUtils.padLeft(year,2,'0')
	    		+MWUtils.padLeft(hour,2,'0')
	    		+MWUtils.padLeft(minute,2,'0')
	    		+MWUtils.padLeft(second,2,'0');
	}//end public static String decodeTime2(long t)

  /*---------------------------------------------
  	hereIsTime
  *///-------------------------------------------
  public synchronized boolean hereIsTime(String timeZone) throws Exception
  {
    // Sets the device clock to the current time in timeZone, packed as decodeTime expects. Only
    // ACK_OK counts as success.
    Date curDate = new java.util.Date();
    log("hereIsTime:currentTimeMillis = "+System.currentTimeMillis());
    log("hereIsTime:TimezoneOffset = "+curDate.getTimezoneOffset());
    //for Java and time zone show as "EST" and "EDT" you need to do the following
    if (timeZone.equals("EST"))
    	timeZone = "America/New_York";
  	log("hereIsTime:TZ = "+timeZone);
    // TimeZone.getTimeZone falls back to GMT for an unknown id, so a misspelt zone sets GMT time
    // instead of failing.
    Calendar c = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
    curDate.setTime(System.currentTimeMillis());
    c.setTime(curDate);
    int year  = c.get(Calendar.YEAR);
    int month = c.get(Calendar.MONTH)+1;
    int day   = c.get(Calendar.DAY_OF_MONTH);
    int hr    = c.get(Calendar.HOUR_OF_DAY);
    int min   = c.get(Calendar.MINUTE);
    int sec   = c.get(Calendar.SECOND);
    
    // Only the two-digit year is kept, and every month counts 31 days. For example, year 00, month
    // 1, day 2 at 00:00:01 packs to (0*372 + 0*31 + 1)*86400 + 1 = 86401.
    long timeToSend = (((year%100)*12*31+(month-1)*31+day-1)*24*60*60+((hr*60+min)*60+sec));
      
    int myReplyId = sendMessage(CMD_SET_TIME,GETLONG(timeToSend));
    MyInfoPacket mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
    if(mp == null || mp.replyCommand != CMD_ACK_OK)
    {
      return false;
    }//end if(mp == null || mp.replyCommand != CMD_ACK_OK)
    return true;
  }//end public synchronized boolean hereIsTime(String timeZone) throws Exception


	/*---------------------------------------------
		getTime
	*///-------------------------------------------
	public synchronized String getTime() throws Exception
	{
		// Returns "????" on a send failure, a missing reply or fewer than 4 bytes; otherwise the
		// first 4 bytes are decoded with decodeTime.
		int myReplyId = sendMessage(CMD_GET_TIME);
    if (myReplyId < 0)
      return "????";
    MyInfoPacket mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
    if(mp == null || mp.dataLength < 4)
    {
      return "????";
    }//end if(mp == null || mp.dataLength < 4)
    long t = ((MAKELONG(MAKEINT(mp.packetData[0],mp.packetData[1]),MAKEINT(mp.packetData[2],mp.packetData[3]))));
    return decodeTime(t);
	}//end public synchronized String getTime()

	/*---------------------------------------------
	  getUserFingerPrints
	*///-------------------------------------------
	public synchronized List<FingerPrint> getUserFingerPrints(int badgeId)
	{
		// Asks for each finger slot 0-9 in turn, sending the first two bytes of GETINT(badgeId)
		// plus the slot number. A reply without ACK_OK or without data means that slot is skipped.
		// A missing reply aborts and returns null, discarding templates already read.
		byte[] data = new byte[3];
    data[0] = GETINT(badgeId)[0];
    data[1] = GETINT(badgeId)[1];
    List<FingerPrint> ret = new ArrayList<FingerPrint>();
		for (int i = 0; i < 10; i++)
		{
	    data[2] = (byte)i;
		  int myReplyId = sendMessage(CMD_USERTEMP_RRQ,data);
	    
	    MyInfoPacket mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
	    if(mp == null)
	    {
	      return null;
	    }//end if(mp == null)
	    if (mp.replyCommand == CMD_ACK_OK && mp.dataLength > 0)
	    	ret.add(new FingerPrint(i,mp.packetData));
		}//end for (int i = 0; i < 10; i++)
		return ret;
	}//end public synchronized List getUserFingerPrints(int badgeId)

	/*---------------------------------------------
	  uploadUserFingerPrint
	 *///-------------------------------------------	
  public synchronized boolean uploadUserFingerPrint(int badgeId, int fingerNum, byte[] template)
  {
  	// Badge id 0 is skipped and reported as success.
  	if (badgeId == 0)
  		return true;
  	// Payload layout is badge id in 2 bytes, finger number in 1 byte, template length in 2 bytes,
  	// then the template itself.
  	byte[] data = new byte[5+template.length];
  	GETINT(data,0,badgeId);
    data[2] = (byte)fingerNum;
		GETINT(data,3,template.length);
		System.arraycopy(template,0,data,5,template.length);
		
	  int myReplyId = sendMessage(CMD_USERTEMP_WRQ,data);
    
    MyInfoPacket mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
    if(mp == null)
    {
      return false;
    }//end if(mp == null)

    // Checked before the ack code: a reply with 4 in its session field is treated as a duplicate
    // template and counts as success.
    if (mp.packetSession == 4)
    {
    	log("Duplicate template: "+badgeId+", "+fingerNum);
    	return true;
    }//end if (mp.packetSession == 4)
    
    if (mp.replyCommand != CMD_ACK_OK)
    	return false;
        
		return true;
  }//end public synchronized boolean uploadUserFingerPrint(int badgeId, int fingerNum, byte[] template)

  /*---------------------------------------------
  	deleteUserTemplate
  *///-------------------------------------------
  public synchronized boolean deleteUserTemplate(int badgeId, int finger)
  {
		// Negative badge ids are refused; any reply counts as success, whatever its command.
		if (badgeId < 0)
			return false;
		byte[] data = new byte[3];
    data[0] = GETINT(badgeId)[0];
    data[1] = GETINT(badgeId)[1];
    data[2] = (byte)finger;
	  int myReplyId = sendMessage(CMD_DELETE_USERTEMP,data);
    MyInfoPacket mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
    if(mp == null)
    {
      return false;
    }//end if(mp == null)
    return true;
  }//end public synchronized boolean deleteUserTemplate(int badgeId, int finger)

  /*---------------------------------------------
  	deleteUser
  *///-------------------------------------------
  public synchronized boolean deleteUser(int badgeId)
  {
		// Deletes each stored template first, then the user record, returning false at the first
		// request that gets no reply. If the template read returns null, no templates are deleted
		// and only the user record is removed.
		if (badgeId < 0)
			return false;
		byte[] data = new byte[3];
    data[0] = GETINT(badgeId)[0];
    data[1] = GETINT(badgeId)[1];
		List<FingerPrint> allTemplates = getUserFingerPrints(badgeId);
		for (int i = 0; allTemplates != null && i < allTemplates.size(); i++)
		{
			FingerPrint fp = (FingerPrint)allTemplates.get(i);
	    data[2] = (byte)fp.getFinger();
		  int myReplyId = sendMessage(CMD_DELETE_USERTEMP,data);
	    MyInfoPacket mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
	    if(mp == null)
	    {
	      return false;
	    }//end if(mp == null)
		}//end for (int i = 0; i < allTemplates.size(); i++)
	  // This request carries the full GETINT(badgeId) array, not the 3-byte template payload.
	  int myReplyId = sendMessage(CMD_DELETE_USER,GETINT(badgeId));
    MyInfoPacket mp = myReaderThread.getReply(myReplyId,DEFAULT_DELAY);
    if(mp == null)
    {
      return false;
    }//end if(mp == null)
    return true;
  }//end public synchronized boolean deleteUser(int badgeId)

	/*---------------------------------------------
		main
	*///-------------------------------------------
	public static void main(String [] a)
	{
		// Prints the two-byte encoding of each command code.
		System.out.println("CMD_USER_WRQ: "+getHexString(GETINT(CMD_USER_WRQ)));
		System.out.println("CMD_USERTEMP_WRQ: "+getHexString(GETINT(CMD_USERTEMP_WRQ)));
		System.out.println("CMD_USERTEMP_RRQ: "+getHexString(GETINT(CMD_USERTEMP_RRQ)));
		System.out.println("CMD_APPEND_USER: "+getHexString(GETINT(CMD_APPEND_USER)));
		System.out.println("CMD_APPEND_USERTEMP: "+getHexString(GETINT(CMD_APPEND_USERTEMP)));
		System.out.println("CMD_DELETE_USER: "+getHexString(GETINT(CMD_DELETE_USER)));
		System.out.println("CMD_DELETE_USERTEMP: "+getHexString(GETINT(CMD_DELETE_USERTEMP)));
		System.out.println("CMD_CLEAR_ADMIN: "+getHexString(GETINT(CMD_CLEAR_ADMIN)));
		System.out.println("CMD_CLEAR_OPLOG: "+getHexString(GETINT(CMD_CLEAR_OPLOG)));
		System.out.println("CMD_CONNECT: "+getHexString(GETINT(CMD_CONNECT)));
		System.out.println("CMD_GET_VERSION: "+getHexString(GETINT(CMD_GET_VERSION)));
		System.out.println("CMD_OPTIONS_RRQ: "+getHexString(GETINT(CMD_OPTIONS_RRQ)));
		System.out.println("CMD_OPTIONS_WRQ: "+getHexString(GETINT(CMD_OPTIONS_WRQ)));
		System.out.println("CMD_SMS_RRQ: "+getHexString(GETINT(CMD_SMS_RRQ)));
		System.out.println("CMD_ENABLEDEVICE: "+getHexString(GETINT(CMD_ENABLEDEVICE)));
		System.out.println("CMD_DISABLEDEVICE: "+getHexString(GETINT(CMD_DISABLEDEVICE)));
		System.out.println("CMD_RESTART: "+getHexString(GETINT(CMD_RESTART)));
		System.out.println("CMD_POWEROFF: "+getHexString(GETINT(CMD_POWEROFF)));
		System.out.println("CMD_CLEAR_LCD: "+getHexString(GETINT(CMD_CLEAR_LCD)));
		System.out.println("CMD_GET_TIME: "+getHexString(GETINT(CMD_GET_TIME)));
		System.out.println("CMD_SET_TIME: "+getHexString(GETINT(CMD_SET_TIME)));
		System.out.println("CMD_GET_FREE_SIZES: "+getHexString(GETINT(CMD_GET_FREE_SIZES)));
		System.out.println("CMD_PREPARE_DATA: "+getHexString(GETINT(CMD_PREPARE_DATA)));
		System.out.println("CMD_DATA: "+getHexString(GETINT(CMD_DATA)));
		System.out.println("CMD_FREE_DATA: "+getHexString(GETINT(CMD_FREE_DATA)));
		System.out.println("CMD_QUERY_DATA: "+getHexString(GETINT(CMD_QUERY_DATA)));
		System.out.println("CMD_READ_DATA: "+getHexString(GETINT(CMD_READ_DATA)));
		System.out.println("CMD_CLEAR_DATA: "+getHexString(GETINT(CMD_CLEAR_DATA)));
		System.out.println("CMD_CLEAR_ATTLOG: "+getHexString(GETINT(CMD_CLEAR_ATTLOG)));
		System.out.println("CMD_ACK_OK: "+getHexString(GETINT(CMD_ACK_OK)));
		System.out.println("CMD_ACK_ERROR: "+getHexString(GETINT(CMD_ACK_ERROR)));
		System.out.println("CMD_ACK_DATA: "+getHexString(GETINT(CMD_ACK_DATA)));
		System.out.println("CMD_ACK_RETRY: "+getHexString(GETINT(CMD_ACK_RETRY)));
		System.out.println("CMD_ACK_REPEAT: "+getHexString(GETINT(CMD_ACK_REPEAT)));
		System.out.println("CMD_ACK_UNAUTH: "+getHexString(GETINT(CMD_ACK_UNAUTH)));
		System.out.println("CMD_ACK_UNKNOWN: "+getHexString(GETINT(CMD_ACK_UNKNOWN)));
		System.out.println("CMD_ACK_ERROR_INIT: "+getHexString(GETINT(CMD_ACK_ERROR_INIT)));
		System.out.println("CMD_ACK_ERROR_DATA: "+getHexString(GETINT(CMD_ACK_ERROR_DATA)));
		System.out.println("CMD_REFRESHDATA: "+getHexString(GETINT(CMD_REFRESHDATA)));
		System.out.println("CMD_REFRESHOPTION: "+getHexString(GETINT(CMD_REFRESHOPTION)));
		System.out.println("CMD_CANCELCAPTURE: "+getHexString(GETINT(CMD_CANCELCAPTURE)));
	}//end public static void main(String [] a)
  
}//end public class ZKPunch
