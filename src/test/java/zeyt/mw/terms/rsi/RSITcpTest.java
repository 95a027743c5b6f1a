package zeyt.mw.terms.rsi;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static zeyt.mw.MWTestSupport.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import terminals.HandPunchSim;

/**
 * HandPunch readers over TCP, listed by the central-server stand-in: a HandPunch 3000 (RSI,
 * a connection per message) and a 4000 (RSI4000, connection kept open), each against the terminal
 * stand-in on loopback.
 */
public class RSITcpTest
{
	static HandPunchSim hp3000, hp4000;

	@BeforeAll
	static void startProgram() throws Exception
	{
		File wd = new File("").getAbsoluteFile();
		start(data -> {
			try
			{
				File f1 = new File(wd, "hp3000.txt");
				Files.write(f1.toPath(), Arrays.asList("user 2002 0A0B0C0D0E0F101112 0 0 0", "punch 7 1001 1 0",
						"punch 7 1001 64 12345", "punch 7 1001 52 1500", "punch 7 1001 32 1", "punch 3 555", "punch 1 2002"));
				File f2 = new File(wd, "hp4000.txt");
				Files.write(f2.toPath(), Arrays.asList("model 4000", "user 3003 0102030405060708AA 1 60 0 Doe,Jane", "punch 7 1001 3 0", "punch 3 999"));
				hp3000 = new HandPunchSim(f1);
				hp4000 = new HandPunchSim(f2);
				long nowMin = System.currentTimeMillis() / 60000;
				writeProps(new File(data, "accounts/1.properties"), "BadgeId", "1001", "FirstName", "Ann", "LastName", "Smith", "CompId", "1",
						"HandTemplate", "\u0001\u0002\u0003\u0004\u0005\u0006\u0007\u0008\u0009", "RSIAuthority", "3", "RSIRejectTH", "50",
						"WorkSch", (nowMin + 60) + "-" + (nowMin + 600));
				writeProps(new File(data, "accounts/2.properties"), "BadgeId", "4004", "CompId", "1", "HandTemplate", "\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000");
				writeProps(new File(data, "devices/21.properties"), "Type", "1", "Name", "HP3000", "TZ", "US/Eastern", "Accounts", "1|2",
						"ExtraInfo.RSI_IP", "127.0.0.1", "ExtraInfo.RSI_PORT", "" + hp3000.startTcp(0), "ExtraInfo.RSI_USE_BADGE", "true",
						"ExtraInfo.CHECK_SCHEDULE", "true", "ExtraInfo.RSI_F1_CE1_ID", "77", "ExtraInfo.RSI_GLOBAL_REJECT", "120",
						"ExtraInfo.RSI_READY_STRING", "|HELLO|", "ExtraInfo.RSI_BELLS", "08:00,62,3;12:30,62,5");
				writeProps(new File(data, "devices/22.properties"), "Type", "2", "Name", "HP4000", "TZ", "US/Eastern", "Accounts", "1",
						"ExtraInfo.RSI_IP", "127.0.0.1", "ExtraInfo.RSI_PORT", "" + hp4000.startTcp(0), "ExtraInfo.RSI_USE_BADGE", "true",
						"ExtraInfo.RSI_KEEP_CONNECTION_OPEN", "true");
				writeProps(new File(data, "settings.properties"), "ActiveDevices", "21|22");
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	void punchesReachServerWithExtras()
	{
		waitForLine(30000, "DATA", "BadgeId=0000001001", "InOutType=8", "CCCollected1=00012345", "Amount1=00001500",
				"ExceptionCollected0=77", "ExceptionCollectedVal0=00000001", "TerminalId=21", "DevID=127.0.0.1");
		waitForLine(30000, "DATA", "BadgeId=0000001001", "InOutType=2", "TerminalId=22");
		// the unknown hand (format 3) only closes the punch before it
		assertTrue(!receivedLine("DATA", "0000000555"), received());
	}

	@Test
	void employeesArePushedAndEnrolledTemplatesComeBack()
	{
		waitFor("user 1001 on the 3000", 60000, () -> hp3000.received().contains("USER 0000001001 010203040506070809 3 50 1"));
		waitFor("time zones after the user", 10000, () -> hp3000.received().contains("TIME_ZONES "));
		waitFor("zero template removes 4004", 10000, () -> hp3000.received().contains("REMOVE 0000004004"));
		waitFor("77-byte record on the 4000", 60000, () -> hp4000.received().contains("USER 0000001001 010203040506070809 3 50 0 Smith,Ann"));
		waitForLine(30000, "RSI_HERE_IS_ACCOUNT_INFO", "RSI_IdUsed=0000002002", "RSI_TerminalId=21");
	}

	@Test
	void readerSettingsTimeAndBellsAreSentAndReadBack()
	{
		waitFor("settings", 30000, () -> hp3000.received().contains("SETUP reject=120")
				&& hp3000.received().contains("EXT_SETUP ready=HELLO"));
		assertTrue(hp3000.received().contains("BELLS 08:00,62,3 12:30,62,5"), hp3000.received());
		assertTrue(hp3000.received().contains("TIME "), hp3000.received());
		waitForLine(30000, "RSI_HERE_IS_STATUS", "RSI_TerminalId=21");
		waitForLine(30000, "RSI_HERE_IS_SETUP_DATA", "RSI_TerminalId=21");
		waitForLine(30000, "RSI_HERE_IS_EXT_SETUP_DATA", "RSI_TerminalId=21");
		waitForLine(30000, "RSI_HERE_IS_DATA_BANK", "RSI_TerminalId=21", "00000020020A0B0C0D0E0F1011120000");
	}

	@Test
	void terminalMessagesActOnTheReader()
	{
		waitFor("first pass", 30000, () -> hp3000.received().contains("TIME "));
		String[][] msgs = { { "21", "BEEP", "" }, { "22", "GET_USER_INFORMATION", "3003" }, { "22", "BACKUP_USERS", "" },
				{ "21", "REMOVE_ACCOUNT", "2002" }, { "21", "RELOAD_ALL_ACCOUNTS", "" }, { "21", "CLEAR_USER_DB", "" } };
		for (int i = 0; i < msgs.length; i++)
			writeProps(new File(dataDir, "messages/" + (90 + i) + ".properties"), "TermId", msgs[i][0], "Type", msgs[i][1], "Data", msgs[i][2]);
		for (int i = 0; i < msgs.length; i++)
			waitForReceived("MESSAGE_PROCESSED TerminalMessageId=" + (90 + i), 30000);
		String r = hp3000.received();
		assertTrue(r.contains("BEEP 10 2") && r.contains("REMOVE 0000002002") && r.contains("CLEAR_USERS"), r);
		// forced: written again though unchanged
		assertTrue(r.indexOf("USER 0000001001") != r.lastIndexOf("USER 0000001001"), r);
		waitForLine(30000, "RSI_HERE_IS_ACCOUNT_INFO", "RSI_IdUsed=0000003003", "RSI_TerminalId=22");
		waitForLine(30000, "RSI_HERE_IS_DATA_BANK", "RSI_TerminalId=22", "0000003003");
	}
}
