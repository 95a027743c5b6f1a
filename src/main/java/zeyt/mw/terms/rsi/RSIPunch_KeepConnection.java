package zeyt.mw.terms.rsi;

import zeyt.mw.MWLogger;

/**
 * RSIPunch that keeps its TCP connection open between messages. The socket is closed only on a
 * forced disconnect (stopRunning, or a send that failed).
 */
public class RSIPunch_KeepConnection extends RSIPunch {
	public RSIPunch_KeepConnection(MWLogger mwLog, String id, String ip, int port, int readerId, int delayOnDisconnectMS) {
		super(mwLog, id, ip, port, readerId, delayOnDisconnectMS);
	}

	@Override
	public void rsiSendMessage_disconnect(boolean force) {
		if (force)
			super.rsiSendMessage_disconnect(force);
	}
}
