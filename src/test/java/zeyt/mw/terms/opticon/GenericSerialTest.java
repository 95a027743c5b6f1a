/*
 * Drives the serial badge reader through a pseudo-terminal pair, with a scanner object on one end
 * and the device's port on the other. It checks both the punch sent to the server and the commands
 * written back to the scanner. A known badge gets six commands and the account name on the panel,
 * while an unknown badge gets three commands and the invalid-badge text.
 */
package zeyt.mw.terms.opticon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static zeyt.mw.MWTestSupport.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import serialsim.BadgeScanner;
import serialsim.PtyPair;

/**
 * The serial badge reader against the scanner stand-in on a pty pair.
 */
public class GenericSerialTest
{
	@Test
	void scannedBadgeIsSentAndNamedUnknownOneGetsErrorBeep() throws Exception
	{
		try (PtyPair line = new PtyPair("scanner");
				BadgeScanner scanner = new BadgeScanner(line.deviceEnd))
		{
			start(data -> addDevice(data, 70, 17, "Scanner", "COM", line.mwEnd, "USE_BADGE", "1"));
			waitFor("account cached", 20000, () -> mw.getAccounts().getAccount(1) != null);
			waitFor("device", 20000, () -> mw.getDevice(mw.getMWDeviceInfo(70)) != null);
			GenericSerial dev = (GenericSerial) mw.getDevice(mw.getMWDeviceInfo(70));
			waitFor("port open", 10000, () -> dev.myPort.portToUse != null);

			scanner.scan("1001");
			waitForReceived("BadgeId=1001", 10000);
			waitFor("LED", 5000, () -> scanner.commands.size() == 6);
			assertEquals(Arrays.asList("W8", "B", "W0", "T5", "L", "T4"), scanner.commands);
			assertEquals("Ann Smith", dev.guiConf.nameLabel.getText());

			// Cleared so the second size check counts only the commands for the unknown badge.
			scanner.commands.clear();
			scanner.scan("9999");
			waitForReceived("BadgeId=9999", 10000);
			waitFor("beep", 5000, () -> scanner.commands.size() == 3);
			assertEquals(Arrays.asList("W8", "E", "W0"), scanner.commands);
			assertEquals("Invalid Badge", dev.guiConf.nameLabel.getText());
		}
	}
}
