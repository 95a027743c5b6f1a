/*
 * Runs remote jobs for one device. When its LOCAL_PORT setting is positive, init starts a
 * ForceJobsThread that listens on that port, and each accepted connection gets its own
 * RequestProcessor thread. A client line of the form pj:id:type becomes a JobRequest. processJob
 * picks a JobProcessor by type and writes the outcome into a JSON object, and postResult sends
 * that object to the server and turns the reply into a result code. bRunning is shared by the
 * device, the listener and every reader thread, so stopRunning ends all of their loops.
 */
package zeyt.mw.terms.job;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONWriter;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;

public class Job implements MWDevice {
	protected MWDeviceInfo cached_devInfo;
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	protected boolean bRunning = true;
	protected ForceJobsThread forceJobsThread = null;

	public static final String CONFIG_PREFIX = "JOB_";

	@Override
	public MWDeviceInfo getDevInfo() {
		// Prefers the copy currently held by hpMW, and falls back to the one passed to init when
		// hpMW returns null for that id.
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
		if (_devInfo == null) {
			_devInfo = cached_devInfo;
		}
		return _devInfo;
	}

	@Override
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
		cached_devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;

		// The value is -1 when the key is absent; a zero, negative or missing port leaves the
		// device without a listener, and init still reports success.
		int localPort = cached_devInfo.getValue(CONFIG_PREFIX + "LOCAL_PORT", -1);
		if (localPort > 0) {
			forceJobsThread = new ForceJobsThread(localPort);
			forceJobsThread.setName("Job Executor (Forced): " + _devInfo.getId());
			forceJobsThread.start();
		}

		return true;
	}

	public void log(String extraId, String msg) {
		if (extraId == null) {
			extraId = "";
		}
		// A non-blank extraId becomes a suffix: a tag of abc gives the source Job-<name>-abc,
		// while a blank or null tag gives Job-<name>.
		if (!MWUtils.isBlank(extraId)) {
			extraId = "-" + extraId;
		}
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.log("Job-" + devInfo.getName() + extraId, msg);
	}

	public void log(String msg) {
		log("", msg);
	}

	public void error(String extraId, String msg) {
		if (extraId == null) {
			extraId = "";
		}
		if (!MWUtils.isBlank(extraId)) {
			extraId = "-" + extraId;
		}
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("Job-" + devInfo.getName() + extraId, msg);
	}

	public void error(String extraId, String msg, Throwable e) {
		if (extraId == null) {
			extraId = "";
		}
		if (!MWUtils.isBlank(extraId)) {
			extraId = "-" + extraId;
		}
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("Job-" + devInfo.getName() + extraId, msg, e);
	}

	@Override
	public void stopRunning() {
		log("", "Stopping Service");
		if (forceJobsThread != null) {
			forceJobsThread.stopRunning();
		}
		bRunning = false;
	}

	@Override
	public Object sendMessage(String messageType, String data) {
		// Only logs the message type; data is ignored and null is returned.
		log("", "Sending Job Message: " + messageType);
		return null;
	}

	public int processJob(JobRequest job) {
		JobProcessor jobProcessor;
		try {
			// Unknown types throw here; a null processor is still turned into an Error result
			// below, so the server always gets a reply for the job.
			jobProcessor = JobProcessorHome.getJobProcessor(job.getType());
		} catch (IllegalArgumentException e) {
			// unknown types are reported back as an error result below
			jobProcessor = null;
		}
		StringWriter resultStr = new StringWriter();
		JSONWriter result = new JSONWriter(resultStr);
		long startTime = System.currentTimeMillis();

		try {
			result.object();

			// Keys are written in this order: JobId, JobType, TerminalId and StartTime, then
			// Status, then Result or Message, and finally Duration in milliseconds.
			result.key("JobId").value(job.getId());
			result.key("JobType").value(job.getType());
			result.key("TerminalId").value(getDevInfo().getId());
			result.key("StartTime").value(startTime);

			if (jobProcessor == null) {
				result.key("Status").value("Error");
				result.key("Message").value("Missing job type : " + job.getType());
			} else {
				try {
					JobResult jr = jobProcessor.process(job);
					if (jr == null) {
						result.key("Status").value("Error");
						result.key("Message").value("Missing job result");
					} else {
						result.key("Status").value("OK");
						result.key("Result").value(jr.getResult());
					}
				} catch (Throwable e) {
					e.printStackTrace();
					error("", "", e);
					result.key("Status").value("Error");
					result.key("Message").value(e.toString());
				}
			}

			result.key("Duration").value((System.currentTimeMillis() - startTime));
			result.endObject();

			// Returns postResult's code as is; processJob itself does not act on RERUN.
			return postResult(job, resultStr.toString());
		} catch (Exception e) {
			// Reached when building the JSON fails; in that case nothing is posted.
			error("", "", e);
			return POST_RESULT_CODE_ERROR;
		}
	}

	/**
	 * OK and RERUN come back only for those exact reply bodies; every other reply, and any
	 * failure, gives ERROR.
	 */
	static final int POST_RESULT_CODE_OK = 1;
	static final int POST_RESULT_CODE_ERROR = 2;
	static final int POST_RESULT_CODE_RERUN = 3;

	int postResult(JobRequest jobRequest, String jobResult) {
		String processingPage = "/ta/jq/postJobResult.jsp";
		String server = hpMW.getServerURL();

		try {
			URL url = new URL(server + processingPage);
			URLConnection uConn = url.openConnection();

			uConn.setDoOutput(true);
			uConn.setRequestProperty("Content-Type", "application/json");
			PrintWriter out = new PrintWriter(uConn.getOutputStream());

			out.print(jobResult);

			// Logs at most the first 512 characters of the posted JSON.
			if (jobResult.length() > 512) {
				log(jobResult.substring(0, 512));
			} else {
				log(jobResult);
			}

			out.flush();
			out.close();

			InputStream uConnIn = uConn.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(uConnIn));
			char[] charBuffer = new char[128];
			StringBuffer resultBuffer = new StringBuffer();
			int iCharBuffer;

			try {
				// Reads the whole reply in 128-character chunks. The comparisons below are exact,
				// so a trailing newline after OK gives ERROR.
				while ((iCharBuffer = in.read(charBuffer)) > -1) {
					resultBuffer.append(charBuffer, 0, iCharBuffer);
				}
			} finally {
				in.close();
			}

			String result = resultBuffer.toString();
			if ("RERUN".equals(result)) {
				return POST_RESULT_CODE_RERUN;
			}

			if ("OK".equals(result)) {
				return POST_RESULT_CODE_OK;
			}
		} catch (Exception e) {
			error("", "", e);
		}

		return POST_RESULT_CODE_ERROR;
	}

	public class ForceJobsThread extends Thread {
		protected int port = 7575;

		public ForceJobsThread(int localPort) {
			port = localPort;
		}

		/**
		 * Lets stopRunning wake the listener during its 15-second pause between restarts.
		 */
		protected Object MY_LOCK = new Object();

		@Override
		public void run() {
			log("", "ForceJobsThread: Starting Service");
			boolean bFirstTime = true;
			// Each reader's readLine times out after 1000 * 60 * 10 = 600000 ms of silence.
			int sTimeout = 1000 * 60 * 10;

			while ((bRunning) && (!forceJobsThread.isInterrupted())) {
				try {
					// After a failure, the server socket is rebound only after up to 15 seconds,
					// or sooner if stopRunning notifies MY_LOCK.
					if (!bFirstTime) {
						try {
							synchronized (MY_LOCK) {
								MY_LOCK.wait(15000);
							}
						} catch (Exception e) {
							// acceptable to hide this exception
						}
					}
					bFirstTime = false;
					ss = new ServerSocket(port);

					log("", "Waiting for Connection on port #" + port);

					// Accepts connections until the server socket throws or is closed, for
					// instance by stopRunning. Each connection gets its own thread, which is
					// tracked in allReader so it can be shut down.
					while (true) {
						Socket s = ss.accept();
						try {
							s.setSoTimeout(sTimeout);

							Object SOCKET_LOCK = new Object();
							RequestProcessor reqProcessor = new RequestProcessor(s, SOCKET_LOCK);
							allReader.add(reqProcessor);
							reqProcessor.start();
						} catch (Exception e) {
							error("", "Error Starting Thread ", e);
						}
					}
				} catch (SocketTimeoutException ex) {
					// acceptable to hide this exception
				} catch (Exception e) {
					error("", "Error Initializing Threads  ", e);
				} finally {
					try {
						if ((ss != null) && (!ss.isClosed())) {
							ss.close();
						}
					} catch (Exception _ex) {
						// acceptable to hide this exception
					}
				}
			}

			try {
				if ((ss != null) && (!ss.isClosed())) {
					ss.close();
				}
			} catch (Exception e) {
				// acceptable to hide this exception
			}

			log("", "ForceJobsThread: Service Stopped");
		}

		public void stopRunning() {
			log("", "ForceJobsThread: Stopping Service");
			bRunning = false;
			// Drains the list, closing each reader's streams and socket so that blocked readLine
			// calls end.
			while (allReader.size() > 0) {
				try {
					RequestProcessor reqProcessor = allReader.remove(0);
					if (reqProcessor != null) {
						reqProcessor.shutdown();
					}
				} catch (Exception e) {
					// acceptable to hide this exception
				}
			}

			try {
				if ((ss != null) && (!ss.isClosed())) {
					ss.close();
				}
			} catch (Exception e) {
				// acceptable to hide this exception
			}

			// Wakes the listener if it is in its retry pause, so it sees that bRunning is false.
			synchronized (MY_LOCK) {
				MY_LOCK.notify();
			}
		}

		protected ServerSocket ss = null;
		/**
		 * Synchronized, because readers remove themselves from their own threads while stopRunning
		 * drains the list from another thread.
		 */
		protected List<RequestProcessor> allReader = Collections.synchronizedList(new ArrayList<RequestProcessor>());

		public class RequestProcessor extends Thread {
			protected String myId = "";
			Socket mySocket;
			BufferedReader in;
			OutputStream out;
			Object SOCKET_LOCK;

			RequestProcessor(Socket s, Object lock) throws IOException {
				SOCKET_LOCK = lock;
				mySocket = s;
				in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				out = s.getOutputStream();

				log("", "Connected from: " + mySocket.getRemoteSocketAddress().toString());
			}

			public void shutdown() {
				try {
					in.close();
				} catch (Exception e) {
					error(myId, "", e);
				}
				try {
					out.close();
				} catch (Exception e) {
					error(myId, "", e);
				}
				try {
					mySocket.close();
				} catch (Exception e) {
					error(myId, "", e);
				}
			}

			@Override
			public void run() {
				try {
					_run();
				} catch (Exception e) {
					// acceptable to hide this exception
				}
				try {
					allReader.remove(this);
				} catch (Exception e) {
					// acceptable to hide this exception
				}
			}

			protected void _run() {
				try {
					log("", "Connection Established: " + mySocket.getInetAddress());
					String line = null;
					// Lines are matched case-insensitively. exit ends the session, and every line
					// that is not a parsed job marks the terminal as just connected.
					while ((bRunning) && ((line = in.readLine()) != null)) {
						log(myId, "Read: |" + line + "|");
						String lcLine = line.toLowerCase();
						if (MWUtils.equals(lcLine, "exit")) {
							break;
						}
						// The prefix is cut from the original line, so the id and type keep their
						// case; after one parsed job, the method returns and the connection is
						// closed.
						if (lcLine.startsWith("pj:")) {
							JobRequest jr = parse(line.substring(3));
							if (jr != null) {
								processJob(jr);
								return;
							}
						}
						getDevInfo().setLastTimeConnectedToTerminal(System.currentTimeMillis());
					}
				} catch (IOException e) {
					error(myId, "", e);
				} finally {
					try {
						mySocket.close();
					} catch (Exception _ex) {
						// acceptable to hide this exception
					}
				}
			}

			private JobRequest parse(String str) {
				if (str == null) {
					return null;
				}
				// Example: 42:Foo:x gives id 42 and type Foo, and extra parts are ignored. With
				// fewer than two parts, such as 42 or 42:, the method returns null and the line
				// counts as ordinary input.
				final String[] split = str.split(":");
				if (split.length < 2) {
					return null;
				}

				return new JobRequest() {
					@Override
					public String getId() {
						return split[0];
					}

					@Override
					public String getType() {
						return split[1];
					}

					@Override
					public String getInputData() {
						// Lines carry no payload, so this request's input data is always null.
						return null;
					}
				};
			}
		}
	}
}
