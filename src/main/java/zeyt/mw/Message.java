/*
 * Holds one queued message: a type string and named byte values, tied on disk to a numeric id.
 * Once the id is set, it names a file "Message<id>.dat". saveToFile writes that file as a
 * "MsgType=" line followed by one name=hex line per value, and loadFromFile reads it back. A
 * send-attempt counter travels with the message for the caller, and compareTo orders messages by
 * id when the queue is recovered.
 */
package zeyt.mw;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

public class Message implements Comparable<Message> {
	protected HashMap<String, byte[]> values = new HashMap<String, byte[]>();
	/**
	 * -1 means no id yet; the id-based file methods return false until setId is called.
	 */
	protected long myId = -1;
	protected String type = "DATA";
	protected HandPunchMW hpMW;

	public Message(HandPunchMW mw, String msgType) {
		hpMW = mw;

		type = msgType;
	}

	/**
	 * This form leaves type at "DATA".
	 */
	public Message(HandPunchMW mw, String valueName, byte[] _data) {
		hpMW = mw;

		addValue(valueName, _data);
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	public void setId(long l) {
		myId = l;
	}

	public long getId() {
		return myId;
	}

	public void addValue(String valueName, byte[] _data) {
		values.put(valueName, _data);
	}

	public void addValue(String valueName, String _data) {
		values.put(valueName, _data.getBytes());
	}

	public String getValue(String valueName) {
		// The name must be present, since a missing name passes null to the String constructor,
		// which throws; bytes are decoded with the platform default charset, matching getBytes in
		// addValue.
		return new String(values.get(valueName));
	}

	/**
	 * Number of attempts made to send this Message.
	 */
	protected int numTriesToSend = 0;

	public void sendingMessage() {
		numTriesToSend++;
	}

	public void resetTries() {
		numTriesToSend = 0;
	}

	public int getNumSendTries() {
		return numTriesToSend;
	}

	public HashMap<String, byte[]> getData() {
		return values;
	}

	public boolean saveToFile() {
		if (myId == -1) {
			return false;
		}

		return saveToFile("Message" + myId + ".dat");
	}

	public boolean saveToFile(String fileName) {
		try {
			PrintWriter writer = new PrintWriter(new FileWriter(fileName));

			writer.write("MsgType=");
			writer.write(type);
			writer.println();

			Iterator<String> itr = values.keySet().iterator();

			while (itr.hasNext()) {
				String key = itr.next();
				byte[] data = values.get(key);

				writer.write(key);
				writer.write("=");
				writer.write(MWUtils.getHexString(data));
				writer.println();
			}

			writer.close();

			// close does not throw on a write failure, so the writer's error flag decides the
			// result.
			return !writer.checkError();
		} catch (Exception e) {
			return false;
		}
	}

	public boolean loadFromFile() {
		if (myId == -1) {
			return false;
		}

		return loadFromFile("Message" + myId + ".dat");
	}

	public boolean loadFromFile(String fileName) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(fileName));

			String line = null;

			while ((line = reader.readLine()) != null) {
				// Splitting at the first '=' keeps any later '=' inside the value, and lines
				// without '=' are skipped; loaded values are added to the existing map rather than
				// replacing it.
				int indx = line.indexOf("=");

				if (indx != -1) {
					String key = line.substring(0, indx);
					String val = line.substring(indx + 1);

					if ("MsgType".equals(key)) {
						type = val;
					} else {
						values.put(key, MWUtils.getHexByteArray(val));
					}
				}
			}

			reader.close();

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean deleteFile() {
		if (myId == -1) {
			return false;
		}

		File f = new File("Message" + myId + ".dat");

		// Returns true whenever the file existed, whatever delete reported; that result only goes
		// to the log, and logging failures are swallowed.
		if (f.exists()) {
			try {
				hpMW.getLog().log("Message", "Deleting: " + f.getName() + " " + f.delete());
			} catch (Exception e) {
			}

			return true;
		} else {
			try {
				hpMW.getLog().log("Message", "Deleting: " + f.getName() + " - Does Not Exist");
			} catch (Exception e) {
			}
		}

		return false;
	}

	@Override
	public int compareTo(Message o) {
		// For example, ids 5 and 9 give -4, so 5 sorts before 9.
		return (int) (myId - o.myId);
	}

	@Override
	public String toString() {
		return myId + "";
	}

	public String toExtString() {
		return type + ": " + myId;
	}
}
