/*
 * Keeps the first-in, first-out queue of messages waiting for the server and hands them out one at
 * a time. Construction recovers any Message<id>.dat files left in the working directory, sorted by
 * id, so unsent messages survive a restart. A caller takes the head with getMessageToProcess and
 * then reports it through processedMessage, which removes it and deletes its file, or
 * couldNotProcessMessage, which leaves it at the head for another try.
 */
package zeyt.mw;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

public class Messages {
	protected MWPreferences mwPrefs = null;
	protected MWLogger mwLog = null;
	protected HandPunchMW hpMW = null;

	public Messages(HandPunchMW mw) {
		mwLog = mw.getLog();
		mwPrefs = mw.getPreferences();
		hpMW = mw;

		// Field initializers run before this body, so serverMessages already exists here.
		ArrayList<Message> oldMessages = getOldMessages();

		if ((oldMessages != null) && (oldMessages.size() > 0)) {
			mwLog.log("Messages", "WebApps: Recovered " + oldMessages.size() + " Messages");

			synchronized (serverMessages) {
				serverMessages.addAll(oldMessages);
			}
		}
	}

	public synchronized long getNextMessageId() {
		long l = mwPrefs.getPrefLong("LastMessageId", 0);
		l++;

		mwPrefs.setPrefLong("LastMessageId", l);

		return l;
	}

	private synchronized ArrayList<Message> getOldMessages() {
		ArrayList<Message> oldMessages = new ArrayList<Message>();

		File dir = new File(".");
		File[] listOfFiles = dir.listFiles();

		long messageId = 0;

		for (int i = 0; (listOfFiles != null) && (i < listOfFiles.length); i++) {
			File f = listOfFiles[i];

			if (f.isFile() && f.getName().startsWith("Message") && f.getName().endsWith(".dat")) {
				try {
					String fName = f.getName();

					// Id lies between the "Message" prefix and the extension
					long id = Long.parseLong(fName.substring(7, fName.indexOf(".")));

					Message m = new Message(hpMW, "UNKNOWN");
					m.setId(id);

					if (m.loadFromFile()) {
						oldMessages.add(m);
					}

					messageId = Math.max(messageId, id);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		long l = mwPrefs.getPrefLong("LastMessageId", 0);

		// Keeps new ids above recovered ones: with files 4 and 9 and a stored 5, the counter
		// becomes 10 and the next id issued is 11.
		if (l < messageId) {
			mwPrefs.setPrefLong("LastMessageId", messageId + 1);
		}

		Collections.sort(oldMessages);

		return oldMessages;
	}

	private final LinkedList<Message> serverMessages = new LinkedList<Message>();
	protected Message currentlyProcessingMessage;

	public synchronized void addMessage(Message m) {
		if (m.getId() == -1) {
			m.setId(getNextMessageId());
		}

		// The message is written to disk before it is queued, so it can be recovered if the
		// process stops before it is sent.
		m.saveToFile();

		serverMessages.add(m);
	}

	public synchronized Message getMessageToProcess() {
		// Only one message may be in flight; a second request before it is reported logs an error,
		// restarts the system and returns null.
		if (currentlyProcessingMessage != null) {
			mwLog.error("Messages", "New Request For Message to Process was received while another message is still being processed.");

			hpMW.restartSystem();

			return null;
		}

		if (serverMessages.size() > 0) {
			currentlyProcessingMessage = serverMessages.get(0);

			return currentlyProcessingMessage;
		}

		return null;
	}

	public synchronized void couldNotProcessMessage(Message m) {
		if (currentlyProcessingMessage == null) {
			mwLog.error("Messages", "Message was returned as process, but nothing was in the pending state: " + m);
		}

		if (currentlyProcessingMessage != m) {
			mwLog.error("Messages", "Message was returned as process, but it is not the same as the currentlyProcessingMessage: " + m + " " + currentlyProcessingMessage);
		}

		currentlyProcessingMessage = null;
	}

	public synchronized void processedMessage(Message m) {
		if (currentlyProcessingMessage == null) {
			mwLog.error("Messages", "Message was returned as process, but nothing was in the pending state: " + m);
		}

		if (currentlyProcessingMessage != m) {
			mwLog.error("Messages", "Message was returned as process, but it is not the same as the currentlyProcessingMessage: " + m + " " + currentlyProcessingMessage);
		}

		// Expects a non-empty queue, since removeFirst throws otherwise; if the head is some other
		// message it is put back, but m's file is still deleted below.
		Message mFirst = serverMessages.removeFirst();

		if (mFirst != m) {
			mwLog.error("Messages", "First message on the que, does not eqauls the message which was returned as processed: " + m + " " + mFirst);

			serverMessages.addFirst(mFirst);
		}

		m.deleteFile();

		currentlyProcessingMessage = null;
	}

	public synchronized int getNumPendingMessages() {
		return serverMessages.size();
	}
}
