package zeyt.mw.terms.smartclock;

import java.io.FilterInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import zeyt.mw.HandPunchMW;

/**
 * SmartClockPunch over TCP: one socket, opened on demand and kept open between commands.
 */
public class SmartClockPunchIP extends SmartClockPunch {
  protected String ip;
  protected int port;
  protected Socket socket = null;

  public SmartClockPunchIP(HandPunchMW hp, String _ip, int _port, int rId, String name) {
    super(hp, rId, name);
    ip = _ip;
    port = _port;
  }

  @Override
  public String getDevId() {
    return ip;
  }

  @Override
  public synchronized boolean connect() {
    if (socket != null && !socket.isClosed())
      return true;
    try {
      socket = new Socket();
      socket.connect(new InetSocketAddress(ip, port), 10000);
      socket.setSoTimeout(10000);
      // A closed or silent link is dropped, so the next command connects again.
      in = new FilterInputStream(socket.getInputStream()) {
        @Override
        public int read() throws IOException {
          try {
            int b = super.read();
            if (b < 0)
              disconnect();
            return b;
          } catch (IOException e) {
            disconnect();
            throw e;
          }
        }
      };
      out = socket.getOutputStream();
      return true;
    } catch (Exception e) {
      log("Could not connect to " + ip + ":" + port + ": " + e);
      disconnect();
      return false;
    }
  }

  /**
   * Not synchronized, so it can break a read that blocks another thread; safe to call again.
   */
  @Override
  public void disconnect() {
    Socket s = socket;
    socket = null;
    try {
      if (s != null)
        s.close();
    } catch (Exception e) {
    }
  }
}
