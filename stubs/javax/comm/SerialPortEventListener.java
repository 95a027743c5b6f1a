// Stand-in for javax.comm (Java Communications API): receives the events of a SerialPort.
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener
{
	public void serialEvent(SerialPortEvent event);
}
