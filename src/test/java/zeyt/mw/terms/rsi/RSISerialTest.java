package zeyt.mw.terms.rsi;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static zeyt.mw.MWTestSupport.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import serialsim.PtyPair;
import terminals.HandPunchSim;

/**
 * HandPunch readers on a serial line (RSI_Serial) and behind a modem (RSI_Modem), each against the
 * terminal stand-in on the other end of a socat pty pair, through the javax.comm stand-in.
 */
public class RSISerialTest
{
	static PtyPair serialLine, modemLine;
	static HandPunchSim serialHp, modemHp;
	static File dir = new File("").getAbsoluteFile();

	@BeforeAll
	static void startProgram() throws Exception
	{
		start(data -> {
			try
			{
				serialLine = new PtyPair(dir, "serial");
				modemLine = new PtyPair(dir, "modem");
				File f1 = new File(dir, "serial.txt");
				Files.write(f1.toPath(), Arrays.asList("user 2002 0A0B0C0D0E0F101112 0 0 0", "punch 7 1001 1 0", "punch 3 555"));
				File f2 = new File(dir, "modem.txt");
				Files.write(f2.toPath(), Arrays.asList("punch 7 1001 3 0"));
				serialHp = new HandPunchSim(f1);
				serialHp.startSerial(serialLine.deviceEnd, false);
				modemHp = new HandPunchSim(f2);
				modemHp.startSerial(modemLine.deviceEnd, true);
				writeProps(new File(data, "accounts/1.properties"), "BadgeId", "1001", "CompId", "1",
						"HandTemplate", "\u0001\u0002\u0003\u0004\u0005\u0006\u0007\u0008\u0009");
				String nextMinute = ZonedDateTime.now(ZoneId.of("US/Eastern")).plusMinutes(1).format(DateTimeFormatter.ofPattern("HH:mm"));
				writeProps(new File(data, "devices/31.properties"), "Type", "5", "Name", "Serial", "TZ", "US/Eastern", "Accounts", "1",
						"ExtraInfo.RSI_COM", serialLine.mwEnd, "ExtraInfo.RSI_USE_BADGE", "true",
						"ExtraInfo.RSI_UPDATE_AT_TIMES", nextMinute);
				writeProps(new File(data, "devices/32.properties"), "Type", "3", "Name", "Modem", "TZ", "US/Eastern", "Accounts", "1",
						"ExtraInfo.RSI_COM", modemLine.mwEnd, "ExtraInfo.RSI_PHONE", "5551234", "ExtraInfo.RSI_USE_BADGE", "true");
				writeProps(new File(data, "messages/80.properties"), "TermId", "32", "Type", "FULL_UPDATE", "Data", "");
				writeProps(new File(data, "settings.properties"), "ActiveDevices", "31|32");
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
	}

	@AfterAll
	static void stopPtys()
	{
		serialLine.close();
		modemLine.close();
	}

	static boolean receivedRequest(String... parts)
	{
		for (String l : received().split("\n(?=\\d{4}-\\d\\d-\\d\\d )"))
			if (Arrays.stream(parts).allMatch(l::contains))
				return true;
		return false;
	}

	@Test
	void serialReaderIsPolledAndUpdatedAtTheSetTime()
	{
		waitFor("serial punch", 30000, () -> receivedRequest("DATA", "BadgeId=0000001001", "TerminalId=31"));
		// the update at RSI_UPDATE_AT_TIMES: time, reader reads and user backup
		waitFor("update at the set minute", 100000, () -> serialHp.received().contains("TIME ") && serialHp.received().contains("IDLE"));
		waitFor("reads", 20000, () -> receivedRequest("RSI_HERE_IS_STATUS", "RSI_TerminalId=31")
				&& receivedRequest("RSI_HERE_IS_DATA_BANK", "RSI_TerminalId=31", "00000020020A0B0C0D0E0F1011120000"));
		waitFor("user pushed", 20000, () -> serialHp.received().contains("USER 0000001001 010203040506070809"));
	}

	@Test
	void modemReaderDialsOnFullUpdate()
	{
		waitFor("dial", 60000, () -> modemHp.received().contains("DIAL 5551234"));
		waitFor("modem punch", 30000, () -> receivedRequest("DATA", "BadgeId=0000001001", "DevID=5551234", "TerminalId=32"));
		waitFor("time and hang-up", 60000, () -> modemHp.received().contains("TIME ") && modemHp.received().contains("HANGUP"));
	}

	@Test
	void testProgramListsSerialPorts() throws Exception
	{
		PrintStream old = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bos, true));
		try
		{
			Class.forName("Test").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		}
		finally
		{
			System.setOut(old);
		}
		String pts = new File(serialLine.deviceEnd).toPath().toRealPath().toString();
		assertTrue(bos.toString().contains("PORT: " + pts), bos.toString());
	}
}
