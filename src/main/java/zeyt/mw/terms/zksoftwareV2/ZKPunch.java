/*
 * Drives a networked time-clock device over UDP, where each message is an 8-byte header carrying
 * command, checksum, session and reply id, followed by a payload. A ReaderThread owns the socket:
 * it sends requests and receives every datagram, verifies its checksum and queues it. Callers then
 * poll that queue by reply id for up to DEFAULT_DELAY. Public operations are synchronized on the
 * instance, and sendMessage reconnects first whenever no reader is running. Bulk reads of users,
 * punches and operation records go through queryData, which accepts a single-packet answer or a
 * prepare/data/ack sequence and calls freeData afterwards; the query wrappers disable the device
 * around the read and enable it again. Clearing a log first re-reads it and clears only when the
 * fresh copy matches the caller's list.
 */
package zeyt.mw.terms.zksoftwareV2;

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

public class ZKPunch {

	// IP ADDRESS AND REMOTE PORTS
	protected String ip;
	/**
	 * The device's port, used when the socket is connected; both ports also appear in every log
	 * tag.
	 */
	protected int remotePort;
	/**
	 * Bound locally by connect, so only one open socket per instance can hold it at a time.
	 */
	protected int localPort;
	
	/**
	 * Replaced on each connect; it stays null when connect fails, which makes the outer
	 * sendMessage return -1.
	 */
	protected ReaderThread myReaderThread;
	/**
	 * Milliseconds each getReply call waits for a matching reply.
	 */
	protected int DEFAULT_DELAY = 2000;
	/**
	 * Supplies the logger and the debug flag.
	 */
	protected HandPunchMW hpMW;
	
	public ZKPunch(HandPunchMW hp, String ip, int remotePort, int localPort) {		
		this.ip = ip;
		this.remotePort = remotePort;
		this.localPort =localPort;
		this.hpMW = hp;
	}
	
	/**
	 * Command codes written into header bytes 0-1 of requests.
	 */
	protected static final int CMD_USER_WRQ              = 8;
	protected static final int CMD_USERTEMP_WRQ          = 10   ;
    protected static final int CMD_USERTEMP_RRQ          = 9    ;
  	protected static final int CMD_APPEND_USER            = 16  ;
  	protected static final int CMD_APPEND_USERTEMP        = 17  ;
  	protected static final int CMD_DELETE_USER            = 18  ;
  	protected static final int CMD_DELETE_USERTEMP        = 19  ;
  	protected static final int CMD_CLEAR_ADMIN     		  = 20  ;	
    protected static final int CMD_CLEAR_OPLOG	         =33	;
	protected static final int CMD_CONNECT				 =1000	;
	protected static final int CMD_GET_VERSION           = 1100 ;	
	protected static final int CMD_OPTIONS_RRQ           = 11   ;
  	protected static final int CMD_OPTIONS_WRQ           = 12   ;
  	protected static final int CMD_SMS_RRQ				 =71	;
  	protected static final int CMD_ENABLEDEVICE			 =1002	;
	protected static final int CMD_DISABLEDEVICE		 =1003	;
	protected static final int CMD_RESTART               = 1004 ;
	protected static final int CMD_POWEROFF              = 1005 ;
	protected static final int CMD_CLEAR_LCD			 =67	;
  	protected static final int CMD_GET_TIME				 =201	;
  	protected static final int CMD_SET_TIME      		 =202	;
  	protected static final int CMD_GET_FREE_SIZES        =50	;
  	protected static final int CMD_PREPARE_DATA         = 1500 ;
  	protected static final int CMD_DATA                 = 1501 ;
  	protected static final int CMD_FREE_DATA            = 1502 ;
  	protected static final int CMD_QUERY_DATA           = 1503 ;
  	protected static final int CMD_READ_DATA            = 1504 ;	
  	protected static final int CMD_CLEAR_DATA     		= 14   ;
  	protected static final int CMD_CLEAR_ATTLOG   		= 15   ;	
  	
  	/**
  	 * Codes read back from reply headers; of these, only CMD_ACK_OK, CMD_DATA and CMD_PREPARE_DATA
  	 * are tested by this class.
  	 */
  	protected static final int CMD_ACK_OK                 = 2000 ; 
  	protected static final int CMD_ACK_ERROR              = 2001 ; 
  	protected static final int CMD_ACK_DATA               = 2002 ;
  	protected static final int CMD_ACK_RETRY			  = 2003 ;
  	protected static final int CMD_ACK_REPEAT 			  = 2004 ;
  	protected static final int CMD_ACK_UNAUTH	  	      = 2005 ;
  	protected static final int CMD_ACK_UNKNOWN     		  = 65535;
  	protected static final int CMD_ACK_ERROR_INIT         = 65532;
  	protected static final int CMD_ACK_ERROR_DATA         = 65531;	
  	protected static final int CMD_REFRESHDATA			 = 1013   ;
  	protected static final int CMD_REFRESHOPTION		 = 1014   ;
  	protected static final int CMD_CANCELCAPTURE		 = 62   ;
  	  	
	/**
	 * Turns a code into a name for logging; a code without a case falls back to the number, e.g.
	 * 11 gives "CMD_11".
	 */
	protected String getCommand(int c) {
		switch (c) {
			case CMD_ACK_UNKNOWN: return "CMD_ACK_UNKNOWN";
			case CMD_ACK_OK: return "CMD_ACK_OK";
			case CMD_ACK_ERROR: return "CMD_ACK_ERROR";
			case CMD_ACK_ERROR_INIT: return "CMD_ACK_ERROR_INIT";
			case CMD_ACK_ERROR_DATA: return "CMD_ACK_ERROR_DATA";
			case CMD_DATA: return "CMD_DATA";
			case CMD_ACK_DATA: return "CMD_ACK_DATA";
			case CMD_ACK_RETRY: return "CMD_ACK_RETRY";
			case CMD_ACK_REPEAT: return "CMD_ACK_REPEAT";
			case CMD_ACK_UNAUTH: return "CMD_ACK_UNAUTH";
			case CMD_CONNECT: return "CMD_CONNECT";
			case CMD_GET_VERSION: return "CMD_GET_VERSION";
			default: return "CMD_"+c;
		}
	}
	/**
	 * The tag carries both ports so lines from instances with different port pairs can be told
	 * apart.
	 */
	public void log(String msg) {
		hpMW.getLog().log("ZKPunch: ("+localPort+", "+remotePort+")",msg);
	}
	/**
	 * Logs only while hpMW reports debug mode.
	 */
	public void debug(String msg) {
		if(hpMW.isDebug()) {
			log(msg);
		}
	}
	
	
	/**
	 * One received datagram that passed the checksum check: its header fields plus a copy of the
	 * payload, so dataLength always equals packetData.length.
	 */
	protected class MyInfoPacket {
		protected int replyCommand; 
		protected int packetSession;
		protected int replyId;
		protected int checkSum;
		protected int dataLength;
		protected byte[] packetData;
		public MyInfoPacket(int replyCommand, int packetSession, int checkSum,int replyId, int dataLength, byte[] packetData) {
			this.replyCommand = replyCommand;
			this.packetSession = packetSession;
			this.replyId = replyId;
			this.dataLength = dataLength;
			this.packetData = packetData;
			this.checkSum = checkSum;
		}
		public String toString() {
			return "Packet Delivered: "+getCommand(replyCommand)+", "+packetSession+", "+checkSum+", "+replyId +", "+MWUtils.getHexString(packetData);
		}		
	}
	
	
	/**
	 * Runs the receive loop on its own thread while callers send from theirs; the two sides meet
	 * only through myPackets and LOCK. sessionId is learned from the first CMD_ACK_OK after a
	 * connect.
	 */
	protected class ReaderThread extends Thread {
		protected DatagramSocket socketToDevice  = null;
		public ReaderThread(DatagramSocket socket) {
			this.socketToDevice  = socket;
		}
		/**
		 * Zero until a CMD_ACK_OK arrives; every CMD_CONNECT sent resets it to zero.
		 */
		protected int sessionId = 0;
		/**
		 * Incremented once per datagram sent, whether or not the send succeeds.
		 */
		protected int replyId = 0;
		/**
		 * Builds header plus payload (a 4-byte payload gives a 12-byte datagram) and returns the
		 * reply id to wait on, or -1 on failure. A SocketException also stops this reader, so the
		 * next outer sendMessage reconnects.
		 */
		synchronized int sendMessage(int command, byte[] dataToSend) {
			int len = dataToSend.length+8;				
			byte[] data = new byte[len];
			if(dataToSend.length > 0) {
				System.arraycopy(dataToSend, 0, data, 8, dataToSend.length);
			}
			// A new connection must go out with session 0 so that its CMD_ACK_OK is taken as the
			// new session.
			if(command == CMD_CONNECT) {
				sessionId=0;
			}
			// Masked to 16 bits to match the two header bytes it is written into.
			int replayIdToReturn = replyId & 0xFFFF;
			setBytes(data,0,command);
			setBytes(data,4,sessionId);
			setBytes(data,6,replyId);
			replyId++;
			// Must come last, once every header field and the payload are in place; bytes 2-3 are
			// still zero in the new array.
			addCheckSum(data);
			try {
				DatagramPacket packet = new DatagramPacket(data, len);
				socketToDevice.send(packet);
				return replayIdToReturn;				
			}
			catch(SocketException se) {
				hpMW.getLog().error("ZKPunch: ("+localPort+", "+remotePort+")","Disconnecting...",se);
				disconnect();
			}
	        catch (Exception e) {
	        	hpMW.getLog().error("ZKPunch: ("+localPort+", "+remotePort+")","",e);
	        }
	        return -1;
		}
		/**
		 * While sessionId is 0, a CMD_ACK_OK sets the session and is queued without waking anyone;
		 * getReply still finds it on its next 20 ms poll. Any other packet is queued, the queue is
		 * capped at 1000 by dropping the oldest, and waiters are woken.
		 */
		protected void packetDelivered(MyInfoPacket mp) {
			if(mp.replyCommand == CMD_ACK_OK && sessionId == 0) {
				sessionId = mp.packetSession;
				myPackets.add(mp);
			}
			else {	
				myPackets.add(mp);
				if(myPackets.size() > 1000) {				
					hpMW.getLog().error("ZKPunch: ("+localPort+", "+remotePort+")","Too Many Packets: Removing First");
					myPackets.remove(0);
				}
				synchronized (LOCK) {
					LOCK.notifyAll();
				}
			}
		}	
		
		/**
		 * Takes packets off the head of the queue. Each one removed is consumed even when its
		 * reply id differs, so a reply meant for a different id is lost. An empty queue makes
		 * remove throw; that exception leads to a wait of up to 20 ms on LOCK. It returns null
		 * once timeOut ms have passed, e.g. about 100 waits on an empty queue for a 2000 ms
		 * timeout.
		 */
		public MyInfoPacket getReply(int replyId, long timeOut) {
			long startedToWait = System.currentTimeMillis();
			int realityCheck = 0;
			// The counter ends the loop after 10000 passes even if the clock check never fires.
			while ((realityCheck++ < 10000) ) {
				try {
					MyInfoPacket mp = myPackets.remove(0);
					if(mp.replyId == replyId) {
						return mp;
					}
				} catch (Exception e) {
					try {
						synchronized(LOCK) {
							LOCK.wait(20);
						}
					} catch (java.lang.Exception e1) {}							
				}
				if((System.currentTimeMillis()-startedToWait) > timeOut) {
					return null;
				}
			}
			return null;
		}
		
		/**
		 * Shared by the reader thread, which adds, and calling threads, which remove, hence the
		 * synchronized wrapper; LOCK is used only for wait/notify.
		 */
		protected List<MyInfoPacket> myPackets = Collections.synchronizedList(new LinkedList<MyInfoPacket>());
		protected Object LOCK = new Object();
		
		@Override
		public void run() {
			// The 5-second receive timeout set in connect, and the socket close done by
			// disconnect, both unblock receive so the loop can recheck bRunning.
			while(bRunning && (!this.isInterrupted())) {
				try {
					byte[] data = new byte[4096];
					DatagramPacket packet = new DatagramPacket(data, data.length);
					socketToDevice.receive(packet);
					// Datagrams shorter than a header are dropped without logging.
					if(packet.getLength() >= 8) {						
						// packet header: command, checksum, session, reply id
						int packetCommand = getInt(packet.getData(),0);
						int packetSession = getInt(packet.getData(),4);
						int packetReplyId = getInt(packet.getData(),6);
						// Read before bytes 2-3 are zeroed for the recomputation below.
						int packetCheckSum = getInt(packet.getData(),2);
						
						// Recomputes the checksum the way a sender does, with bytes 2-3 zeroed.
						// The sum runs over the whole 4096-byte buffer, which is freshly allocated
						// each pass, so the bytes past the datagram are zero.
						packet.getData()[2] = 0;
						packet.getData()[3] = 0;
						addCheckSum(packet.getData());
						if(packetCheckSum != getInt(packet.getData(),2)) {
							hpMW.getLog().error("ZKPunch: ("+localPort+", "+remotePort+")","Bad Checksum: " + packetCheckSum + ", "+ MWUtils.getHexString(packet.getData()));
							continue;
						}
						// The payload is copied out so each MyInfoPacket holds only its own bytes.
						int dataLength = packet.getLength()-8;						
						byte[] packetData = new byte[0];
						if (dataLength > 0) {
							packetData = new byte[dataLength];
							System.arraycopy(data, 8, packetData, 0, dataLength);
						}						
						packetDelivered(new MyInfoPacket(packetCommand,packetSession, packetCheckSum,packetReplyId, dataLength, packetData));
					}					
				} 
				catch(SocketTimeoutException ste) {
				}
				catch (Exception e) {
		        	hpMW.getLog().error("ZKPunch: ("+localPort+", "+remotePort+")","",e);
		        }
			}			
		}
		
		/**
		 * Cleared by disconnect; the outer sendMessage reads it to decide whether to reconnect.
		 */
		protected boolean bRunning = true;
		/**
		 * Closing the socket also makes any send through this reader fail.
		 */
		public void disconnect() {
			bRunning = false;
			if(socketToDevice != null) {
				try {
					socketToDevice.close();
				}
				catch(Exception e) {}
			}
		}
	}
	
	
	// 16-bit ones' complement checksum over the packet, written to bytes 2-3
	public static void addCheckSum(byte[] data) {
		// len counts the bytes still to add, so data.length - len is the current index; bytes are
		// taken two at a time and combined by MWUtils.MAKEINT.
		int len = data.length;
		long sum = 0;
		while (len > 1) {
			byte b1 = data[data.length - len];
			byte b2 = data[data.length - len+1];
			sum += MWUtils.MAKEINT(b1, b2);
			// Folds the carry back in once bit 31 is set, so the running sum stays bounded on long
			// buffers.
			if( (sum & 0x80000000) > 0 ) {
				sum = (sum & 0xffff) + (sum >> 16);
			}
			len -= 2;
		}

		// An odd trailing byte is added on its own as an unsigned value.
		if(len > 0) {
			int b1 = data[data.length - len];
			sum += (b1 & 0xff);
		}

		// Folds carries until the sum fits 16 bits, e.g. 0x12345 becomes 0x2345 + 1 = 0x2346.
		while((sum >> 16) > 0) {
			sum = (sum & 0xffff) + (sum >> 16);
		}

		// Ones' complement, masked to 16 bits: 0x2346 becomes 0xDCB9.
		sum = ~sum;
		sum&= 0xffff;
		// Overwrites bytes 2-3, so the same routine serves both for sending and for verifying.
		setBytes(data,2,(int) sum);
	}
	
	
	/**
	 * Writes the first two bytes of MWUtils.GETINT at pos and pos+1; the header uses positions 0,
	 * 2, 4 and 6.
	 */
	static void setBytes(byte[] dataToSend, int pos, int byteToSet) {
		byte[] b = MWUtils.GETINT(byteToSet);
		dataToSend[pos] = b[0];
		dataToSend[pos+1] = b[1];
	}
	/**
	 * Reads back a 2-byte field written by setBytes.
	 */
	int getInt(byte[] dataToSend, int pos) {
		return MWUtils.MAKEINT(dataToSend[pos],dataToSend[pos+1]);
	}
	
	
	/**
	 * The previous socket is closed first, because the new one binds the same fixed localPort.
	 * Connecting the socket limits receiving to the device's address and port. Returns true once
	 * CMD_CONNECT is sent and its reply has been awaited for up to DEFAULT_DELAY. The reader thread
	 * takes the session from that reply.
	 */
	public synchronized boolean connect() {		
		if(myReaderThread != null) {
			myReaderThread.disconnect();
		}
		myReaderThread = null;
		DatagramSocket socketToDevice = null;
		try {
			socketToDevice = new DatagramSocket(localPort);
			// The timeout lets the reader loop recheck bRunning at least every 5 seconds.
			socketToDevice.setSoTimeout(5000);
			socketToDevice.setBroadcast(false);
			socketToDevice.connect(InetAddress.getByName(ip),remotePort);
			myReaderThread = new ReaderThread(socketToDevice);
			myReaderThread.start();
			int connectReplyId = myReaderThread.sendMessage(CMD_CONNECT,new byte[0]);
			// The reply, if any, is not inspected here; the reader thread records its session as
			// it arrives.
			if(connectReplyId >= 0) {
				myReaderThread.getReply(connectReplyId, DEFAULT_DELAY);
			}
	        return true;
		}
        catch (Exception e) {
        	hpMW.getLog().error("ZKPunch: ("+localPort+", "+remotePort+")","",e);
        	// Once a reader exists it owns the socket, so the socket is closed here only when no
        	// reader was created.
        	if(socketToDevice != null && myReaderThread == null) {
        		socketToDevice.close();
        	}
        }
        return false;
	}
		
	protected synchronized int sendMessage(int command) {
		return sendMessage(command,new byte[0]);
	}	
	/**
	 * The String is converted with the platform default charset.
	 */
	protected synchronized int sendMessage(int command, String dataToSend) {
		return sendMessage(command,dataToSend.getBytes());
	}
	protected synchronized int sendMessage(int command, byte[] data) {
		// Reconnects lazily when there is no reader or it has stopped; connect may still fail and
		// leave the reader null.
		if((myReaderThread == null) || !myReaderThread.bRunning) {
			connect();
		}
		if(myReaderThread == null) {
			return -1;
		}
		return myReaderThread.sendMessage(command,data);
	}
	
	public synchronized void disconnect() {
		if(myReaderThread != null) {
			myReaderThread.disconnect();
		}		
	}
	/**
	 * Sends CMD_CONNECT on the current reader, which resets sessionId so the next CMD_ACK_OK sets
	 * a new one.
	 */
	public synchronized boolean getSession() {
		return sendBooleanMessage(CMD_CONNECT);
	}
	public synchronized boolean sendBooleanMessage(int msg) {
		return sendBooleanMessage(msg, new byte[0]);
	}
	/**
	 * Returns true when any reply with the matching id arrives in time; its reply command is not
	 * checked, so an error ack also counts as success.
	 */
	public synchronized boolean sendBooleanMessage(int msg, byte[] data) {
		int myReplyId = sendMessage(msg, data);
		if(myReplyId < 0) {
			return false;
		}
		MyInfoPacket mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
		if(mp == null) {
			return false;
		}
		return  true;
	}
	
	
	/**
	 * Returns "???" on send failure, timeout or an empty payload; otherwise the payload is decoded
	 * with the default charset and trimmed.
	 */
	public synchronized String getVersion() {
		int myReplyId = sendMessage(CMD_GET_VERSION);
		if(myReplyId < 0) {
			return "???";
		}
		MyInfoPacket mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
		if(mp == null || mp.dataLength == 0) {
			return "???";
		}
		return new String(mp.packetData).trim();
	}
	public synchronized String getOption(String optionName) {
		// The request is the name followed by one zero byte.
		byte[] data = new byte[optionName.length()+1];
		System.arraycopy(optionName.getBytes(), 0, data, 0, optionName.length());
		int myReplyId = sendMessage(CMD_OPTIONS_RRQ, data);
		if(myReplyId < 0) {
			return "???";
		}
		MyInfoPacket mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
		if(mp == null || mp.dataLength == 0) {
			return "???";
		}
		String ret = new String(mp.packetData);
		// A trailing NUL triggers trim, which also drops spaces and control characters at both
		// ends. E.g. name "X" with reply "X=5\0" becomes "X=5" and then "5" after skipping the
		// name and one separator character.
		if(ret.charAt(ret.length()-1) == 0) {
			ret = ret.trim();
		}		
		if(ret.startsWith(optionName)) {
			ret = ret.substring(optionName.length()+1);
		}
		return ret;
	}
	
	
	
	public synchronized boolean refreshData() {
		return sendBooleanMessage(CMD_REFRESHDATA);
	}
	
	public synchronized boolean refreshOptions() {
		return sendBooleanMessage(CMD_REFRESHOPTION);
	}
	
	public synchronized boolean cancelCapture() {
		return sendBooleanMessage(CMD_CANCELCAPTURE);
	}
	
	
	/**
	 * Sends "name=value"-style text plus a zero byte; success requires CMD_ACK_OK, not just any
	 * reply.
	 */
	public synchronized boolean setOption(String option) {
		log("setOption:"+option);
		byte[] data = new byte[option.length()+1];
		System.arraycopy(option.getBytes(), 0, data, 0, option.length());
		int myReplyId = sendMessage(CMD_OPTIONS_WRQ, data);
		if(myReplyId < 0) {
			return false;
		}
		MyInfoPacket mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
		if(mp == null || mp.replyCommand != CMD_ACK_OK) {
			return false;
		}
		return true;
	}
	
	/**
	 * No reply is awaited; a failed send is not reported.
	 */
	public synchronized void restartDevice() {
		sendMessage(CMD_RESTART);
	}
	public synchronized void clearLCD() {
		sendMessage(CMD_CLEAR_LCD);
	}
	/**
	 * Sends a 4-byte zero payload, while enableDevice sends none.
	 */
	public synchronized boolean disableDevice() {
		return sendBooleanMessage(CMD_DISABLEDEVICE,new byte[4]);
	}
	public synchronized boolean enableDevice() {
		return sendBooleanMessage(CMD_ENABLEDEVICE);
	}
	/**
	 * Called in queryData's finally block after every bulk read.
	 */
	public synchronized boolean freeData() {
		return sendBooleanMessage(CMD_FREE_DATA);
	}
	
	/**
	 * Fixed 72-byte records; a partial tail is ignored, e.g. 150 bytes gives 2 users.
	 */
	protected List<UserRecord> convertBytesToUsers(byte[] data) {
		List<UserRecord>users = new ArrayList<UserRecord>();
		int numRecords = data.length/72;
		for(int i=0;i < numRecords;i++) {
			UserRecord ur = new UserRecord(data,i*72);
			users.add(ur);
		}
		return users;
	}
	
	/**
	 * Fixed 40-byte records, each logged as it is parsed.
	 */
	protected List<Punch> convertBytesToPunches(byte[] data) {
		List<Punch>punches = new ArrayList<Punch>();
		int len = 40;
		int numRecords = data.length/len;
		for(int i=0;i < numRecords;i++) {
			Punch punch = new Punch(data,i*len);
			punches.add(punch);
			log(punch.toString());
		}
		return punches;
	}
	
	/**
	 * Fixed 16-byte records, each logged.
	 */
	protected List<OpRecord> convertBytesToOps(byte[] data) {
		List<OpRecord>ops = new ArrayList<OpRecord>();
		int numRecords = data.length/16;
		for(int i=0;i < numRecords;i++) {
			OpRecord op = new OpRecord(data,i*16);
			ops.add(op);
			log(op.toString());
		}
		return ops;
	}
	/**
	 * Indexes into the array returned by getDeviceCounters; queryUsers reads DEVICE_COUNTER_USERS.
	 */
	public static int DEVICE_COUNTER_USERS =4;
	public static int DEVICE_COUNTER_PUNCHES =8;
	public static int DEVICE_COUNTER_NUM_FINGER_PRINTS =6;
	public static int DEVICE_COUNTER_NUM_SUPER_LOG =10;
	public static int DEVICE_COUNTER_NUM_ADMINS =0;
	public static int DEVICE_COUNTER_NUM_PASSWORDS =0;
	
	public static int DEVICE_COUNTER_CAPACITY_USER =15;
	public static int DEVICE_COUNTER_CAPACITY_LOG =16;
	public static int DEVICE_COUNTER_CAPACITY_FINGER_PRINT =14;
	public static int DEVICE_COUNTER_NUMBER_OF_ADMINS =12;
	public static int DEVICE_COUNTER_NUMBER_OF_PASSWORD =13;
	
	/**
	 * Accepts only a 92-byte payload: 23 four-byte values, each assembled from two 2-byte halves.
	 * Any other length, a send failure or a timeout gives null.
	 */
	public synchronized int[] getDeviceCounters() {
		int myReplyId = sendMessage(CMD_GET_FREE_SIZES);
		if(myReplyId < 0) {
			return null;
		}
		MyInfoPacket mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
		if(mp == null) {
			return null;
		}
		if(mp.dataLength == 92) {
			int[] ret = new int[23];
			for(int i=0;i < 23;i++) {
				ret[i] = (int)MWUtils.MAKELONG(
						MWUtils.MAKEINT(mp.packetData[i*4+0],mp.packetData[i*4+1]),
						MWUtils.MAKEINT(mp.packetData[i*4+2],mp.packetData[i*4+3]));
			}
			return ret;
		}
		else {
			return null;
		}
	}
	
	/**
	 * The 11-byte request carries compress at offset 0, readType at 1 and type at 3, with the rest
	 * zero. Any exception or malformed reply yields null.
	 */
	private synchronized byte[] queryData(byte compress, byte readType, byte type) {
		try {
			byte[] bs = new byte[11];
			bs[0]=compress;
			bs[1]=readType;
			bs[3] = type;
			int myReplyId = sendMessage(CMD_QUERY_DATA, bs);
			MyInfoPacket mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
			// The single-packet answer starts with a 4-byte count of record bytes; a count beyond
			// the payload is rejected. E.g. an 80-byte payload with count 76 returns 76 bytes.
			if((mp != null) && (mp.replyCommand == CMD_DATA)) {
				
				// single packet
				// PacketResult[0:3], PacketResult[4:7]
				if(mp.dataLength < 4) {
					return null;
				}
				int numBytesForRecords = (int)MWUtils.MAKELONG(
						MWUtils.MAKEINT(mp.packetData[0],mp.packetData[1]),
						MWUtils.MAKEINT(mp.packetData[2],mp.packetData[3]));
				if(numBytesForRecords < 0 || numBytesForRecords > mp.dataLength - 4) {
					return null;
				}
				byte[] data = new byte[numBytesForRecords];
				System.arraycopy(mp.packetData, 4, data, 0, numBytesForRecords);
				return data;
			} else if((mp != null) && (mp.replyCommand == CMD_ACK_OK)) {
				
				// several packets
				// PacketResult[1:5]
				long dataLen = MWUtils.convertToLong(mp.packetData,1,4);
				byte[] containing = new byte[8];
				System.arraycopy(MWUtils.GETLONG(dataLen), 0, containing, 4, 4);
				myReplyId = sendMessage(CMD_READ_DATA, containing);
				mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
				if((mp == null) || (mp.replyCommand != CMD_PREPARE_DATA) || (mp.dataLength < 8)) {
					return null;
				}
				// PacketResult[0:3], PacketResult[4:7] 
				long expectToRead = MWUtils.convertToLong(mp.packetData,0,4);
				long packetSize = MWUtils.convertToLong(mp.packetData,4,4);
				if(expectToRead < 0 || packetSize <= 0) {
					return null;
				}
				// E.g. 10000 bytes in 1024-byte chunks gives 10 CMD_DATA packets.
				int numPacketsToRead = (int) Math.ceil((double) expectToRead / packetSize);
				List<MyInfoPacket> packets = new ArrayList<MyInfoPacket>();
				int readLength = 0;
				for(int i=0;i < numPacketsToRead;i++) {
					// Every chunk and the closing ack carry the reply id of the CMD_READ_DATA
					// request.
					mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
					if((mp == null) || (mp.replyCommand != CMD_DATA)) {
						return null;
					}
					readLength += mp.dataLength;
					// The running total is checked against both advertised lengths so an oversized
					// transfer stops early.
					if(readLength > dataLen || readLength > expectToRead) {
						return null;
					}
					packets.add(mp);
				}
				mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
				if(mp == null || mp.replyCommand != CMD_ACK_OK) {
					return null;
				}
				// The total must equal the length from the first reply exactly.
				if(readLength != dataLen) {
					return null;
				}
				byte[] data = new byte[readLength];
				int dataOffset = 0;
				for(int i=0;i < packets.size();i++) {
					mp = packets.get(i);
					System.arraycopy(mp.packetData, 0, data, dataOffset, mp.dataLength);
					dataOffset += mp.dataLength;
				}
				if(data.length < 4) {
					return null;
				}
				// The first four bytes of the reassembled buffer are dropped, as the single-packet
				// branch also skips its first four.
				byte[] data2 = new byte[data.length-4];
				System.arraycopy(data, 4, data2, 0, data.length-4);
				return data2;
			}
			else {
				return null;
			}

		}
		catch (Exception e) {
			hpMW.getLog().error("ZKPunch: ("+localPort+", "+remotePort+")","queryData",e);
		}
		finally{
			freeData();
		}
		return null;
	}
	
	public synchronized List<UserRecord> queryUsers() {
		// read users
		byte compress =0x01;
		byte readType = 9;
		byte type = 5;
		disableDevice();
		try {
			byte[] data = queryData(compress,readType,type);
			// A null result is ambiguous; the user counter decides between an empty device, which
			// gives an empty list, and a failed read, which gives null.
			if(data != null) {
				return convertBytesToUsers(data);
			}
			int[] c = getDeviceCounters();
			if(c == null) {
				return null;
			}
			if(c[DEVICE_COUNTER_USERS] != 0) {
				return null;
			}
			return new ArrayList<UserRecord>();
		}
		finally {
			enableDevice();
		}
	}
	
	public synchronized boolean updateUser(UserRecord ur) {
		// Records with a non-positive device id are skipped and reported as success.
		if(ur.getIdOnDevice() <= 0) {
			return true;
		}
		int myReplyId = sendMessage(CMD_USER_WRQ, ur.mydata);
		if(myReplyId < 0) {
			return false;
		} 
		MyInfoPacket mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
		if(mp == null || mp.replyCommand != CMD_ACK_OK) {
			return false;
		}
		return true;
	}
	
	public synchronized void clearAttentionLogs(List<Punch>oldPunches) {
		// The re-read runs inside this disabled window, and false is passed so queryAttentionLogs
		// does not re-enable the device before the clear.
		disableDevice();
		try {
			List<Punch> newPunches = queryAttentionLogs(false);
			if(newPunches == null) {
				return;
			}
			// The clear is sent only when both lists have the same count and the first 8 bytes of
			// each record match in order; any difference returns without clearing. The clear's own
			// result is not reported.
			if(newPunches.size() != oldPunches.size()) {
				return;
			}
			for(int i=0;i < newPunches.size();i++) {
				Punch punchOld = oldPunches.get(i);
				Punch punchNew = newPunches.get(i);
				for(int j=0;j < 8;j++) {
					if(punchOld.mydata[j] != punchNew.mydata[j]) {
						return;
					}
				}
			}
			sendBooleanMessage(CMD_CLEAR_ATTLOG);
			
		}
		finally {
			enableDevice();
		}
	}
	
	public synchronized List<Punch> queryAttentionLogs() {
		return queryAttentionLogs(true);
	}
	/**
	 * bDisable is false when the caller already holds the device disabled, as clearAttentionLogs
	 * does.
	 */
	public synchronized List<Punch> queryAttentionLogs(boolean bDisable) {
		byte compress =0x01;
		byte readType = 13;
		byte type = 0;
		if(bDisable)
			disableDevice();
		try {
			byte[] data = queryData(compress,readType,type);
			if(data == null) {
				return null;
			}
			return convertBytesToPunches(data);
		}
		finally {
			if(bDisable)
				enableDevice();
		}
	}
	/**
	 * Same re-read-and-compare guard as clearAttentionLogs, comparing all 16 bytes of each record.
	 */
	public synchronized void clearOps(List<OpRecord>oldOps) {
		disableDevice();
		try {
			List<OpRecord> newOps = queryOps(false);
			if(newOps == null) {
				return;
			}
			if(newOps.size() != oldOps.size()) {
				return;
			}
			for(int i=0;i < newOps.size();i++) {
				OpRecord opOld = oldOps.get(i);
				OpRecord opNew = newOps.get(i);
				for(int j=0;j < 16;j++) {
					if(opOld.mydata[j] != opNew.mydata[j]) {
						return;
					}
				}
			}
			sendBooleanMessage(CMD_CLEAR_OPLOG);
			
		}
		finally {
			enableDevice();
		}
	}	
	public synchronized List<OpRecord> queryOps() {
		return queryOps(true);
	}
	public synchronized List<OpRecord> queryOps(boolean bDisable) {
		byte compress =0x01;
		byte readType = 34;
		byte type = 0;
		if(bDisable)
			disableDevice();
		try {
			byte[] data = queryData(compress,readType,type);
			if(data == null) {
				return null;
			}
			return convertBytesToOps(data);
		}
		finally {
			if(bDisable)
				enableDevice();
		}
	}
	
	/**
	 * Unpacks a seconds count built on 31-day months and 12-month years from 2000, without zero
	 * padding. E.g. 2678400 is 31 days, which gives "2/1/2000 0:0:0".
	 */
	public static String decodeTime(long t) {
		int sec = (int) (t % 60);
		t /= 60;
		int min = (int) (t % 60);
		t /= 60;
		int hour = (int) (t % 24);
		t /= 24;
		int mday = (int) (t % 31) + 1;
		t /= 31;
		int mon = (int) (t % 12) + 1;
		t /= 12;
		int year = (int) (t + 2000);
		if(min < 0) {
			min = 0;
		}
		return ""+mon+"/"+mday+"/"+year+" "+hour+":"+min+":"+sec;
	}
	/**
	 * Same unpacking as decodeTime, but the year is not offset and the fields are joined as
	 * MMDDYYHHMMSS, each passed through MWUtils.padLeft with '0' to width 2.
	 */
	public static String decodeTime2(long t) {
		int sec = (int) (t % 60);
		t /= 60;
		int min = (int) (t % 60);
		t /= 60;
		int hour = (int) (t % 24);
		t /= 24;
		int mday = (int) (t % 31) + 1;
		t /= 31;
		int mon = (int) (t % 12) + 1;
		t /= 12;
		int year = (int) (t);
		if(min < 0) {
			min = 0;
		}
		return ""+
			MWUtils.padLeft(mon,2,'0')+
			MWUtils.padLeft(mday,2,'0')+
			MWUtils.padLeft(year,2,'0')+
			MWUtils.padLeft(hour,2,'0')+
			MWUtils.padLeft(min,2,'0')+
			MWUtils.padLeft(sec,2,'0');
	}
	
	public synchronized boolean hereIsTime(String timeZone) throws Exception {
		Date curDate = new Date();
		log("hereIsTime:currentTimeMillis = "+System.currentTimeMillis());
		log("hereIsTime:TimezoneOffset = "+curDate.getTimezoneOffset());
		// "EST" is mapped to a region id; other strings go to TimeZone.getTimeZone, which yields
		// GMT for unknown ids.
		if(timeZone.equals("EST")) {
			timeZone = "America/New_York";
		}
		log("hereIsTime:TZ = "+timeZone);
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
		curDate.setTime(System.currentTimeMillis());
		c.setTime(curDate);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hr = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		int sec = c.get(Calendar.SECOND);
		// Inverse of decodeTime's packing. E.g. 1 Jan 2001 00:00:00 gives (1*12*31)*86400 =
		// 32140800, which decodeTime turns back into 1/1/2001.
		long timeToSend = (year % 100 * 12 * 31 + (month - 1) * 31 + day - 1) * (24
				* 60 * 60) + (hr * 60 + min) * 60 + sec;
		int myReplyId = sendMessage(CMD_SET_TIME,MWUtils.GETLONG(timeToSend));
		MyInfoPacket mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
		// Success requires CMD_ACK_OK.
		if((mp == null) || (mp.replyCommand != CMD_ACK_OK)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns "????" on send failure, timeout or a payload shorter than 4 bytes.
	 */
	public synchronized String getTime() throws Exception {
		int myReplyId = sendMessage(CMD_GET_TIME);
		if(myReplyId < 0) {
			return "????";
		}
		MyInfoPacket mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
		if(mp == null || mp.dataLength < 4) {
			return "????";
		}
		long t = MWUtils.MAKELONG(
				MWUtils.MAKEINT(mp.packetData[0],mp.packetData[1]),
				MWUtils.MAKEINT(mp.packetData[2],mp.packetData[3]));
		return decodeTime(t);
	}
	
	/**
	 * The request is the 2-byte device id plus a finger index. Fingers 0-9 are tried in order, and
	 * the loop stops at the first reply that is not CMD_PREPARE_DATA. A malformed transfer returns
	 * null and discards the templates already collected.
	 */
	public synchronized List<FingerPrint> getUserFingerPrints(int idOnDevice) {		
		byte[] data = new byte[3];		
		data[0] = MWUtils.GETINT(idOnDevice)[0];
		data[1] = MWUtils.GETINT(idOnDevice)[1];
		List<FingerPrint>ret = new ArrayList<FingerPrint>();
		for(int i=0;i < 10;i++) {
			byte fingerNum = (byte) i;
			data[2] = fingerNum;
			int myReplyId = sendMessage(CMD_USERTEMP_RRQ,data);
			MyInfoPacket mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
			if((mp != null) && (mp.replyCommand == CMD_PREPARE_DATA)) {
				if(mp.dataLength < 8) {
					return null;
				}
				// PacketResult[0:3], PacketResult[4:7] 
				long expectToRead = MWUtils.convertToLong(mp.packetData,0,4);
				long packetSize = MWUtils.convertToLong(mp.packetData,4,4);
				if(expectToRead < 0 || packetSize <= 0) {
					return null;
				}
				int numPacketsToRead = (int) Math.ceil((double) expectToRead / packetSize);
				List<MyInfoPacket> packets = new ArrayList<MyInfoPacket>();
				int readLength = 0;
				// Every chunk for this finger carries the reply id of its CMD_USERTEMP_RRQ
				// request.
				for(int j=0;j < numPacketsToRead;j++) {
					mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
					if((mp == null) || (mp.replyCommand != CMD_DATA)) {
						return null;
					}
					readLength += mp.dataLength;
					if(readLength > expectToRead) {
						return null;
					}
					packets.add(mp);
				}
				mp = myReaderThread.getReply(myReplyId, DEFAULT_DELAY);
				if((mp == null) || (mp.replyCommand != CMD_ACK_OK)) {
					return null;
				}
				// The assembled size must match the advertised size exactly before the template is
				// kept.
				if(readLength != expectToRead) {
					return null;
				}
				byte[] data2 = new byte[readLength];
				int dataOffset = 0;
				for(int j=0;j < packets.size();j++) {
					mp = packets.get(j);
					System.arraycopy(mp.packetData, 0, data2, dataOffset, mp.dataLength);
					dataOffset += mp.dataLength;
				}
				ret.add(new FingerPrint(15,data2));				
			}
			else {
				break;
			}
		}		
		return ret;		
	}
	
	public synchronized boolean uploadUserFingerPrint(int idOnDevice, int fingerNum, byte[] template) {		
			return true;
	}
	public synchronized boolean deleteUserTemplate(int idOnDevice,int finger) {		
		return true;
	}
	public synchronized boolean deleteUser(int idOnDevice) {
		return true;
	}
	public static void main(String[] args) {
		byte[] b = new byte[2];
		b[0] = (byte) 0xd0;
		b[1] = (byte) 0x07;
		System.out.println(MWUtils.MAKEINT(b[0], b[1]));
	}
}
