package zeyt.mw;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static zeyt.mw.MWTestSupport.*;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The connection is set in the main window's connection dialog; a wrong password is refused. The
 * window's status lines follow the connection.
 */
public class ConnectionTest
{
	@Test
	void connectionDialogSetsCompanyAndPassword() throws Exception
	{
		startServer(null);
		// The sync-clock check is marked as already run, as MWTestSupport.start does, while the
		// company and password stay unset.
		seedPreferences(false).setPref("SyncClockCheckWasRun", true);
		launch();
		waitFor("no company yet", 10000, () -> "Invalid Company Configuration".equals(mw.getWebAppsConnectionStatus()));

		save("DEMO", "wrong");
		waitFor("wrong password refused", 10000, () -> "Invalid Password".equals(mw.getWebAppsConnectionStatus()));
		// the window's status lines follow the connection, as the status page does
		waitFor("refusal shown", 10000, () -> mw.getGUI().lblStatus.getText().equals("Invalid Password"));

		save("DEMO", "demo");
		// A null status is read as connected here; each wait may last twice the time given, so
		// 10000 can take 20 seconds.
		waitFor("connected", 10000, () -> mw.getWebAppsConnectionStatus() == null);
		waitFor("installation id", 10000, () -> mw.getPreferences().getInstallationId() > 0);
		waitForReceived("CHANGE_MW", 10000);
		// The logged CHANGE_MW must carry the server name typed into the dialog.
		assertTrue(received().contains("WebappsIP=localhost"), received());
		waitFor("status shown", 5000, () -> mw.getGUI().lblStatus.getText().equals("Connected"));
		waitFor("installation id shown", 5000, () -> mw.getGUI().lblInstallationId.getText().equals("" + mw.getPreferences().getInstallationId()));

		server.stop();
		waitFor("server gone shown", 10000, () -> !mw.getGUI().lblStatus.getText().equals("Connected"));
	}

	static void save(final String comp, final String pwd) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			GUI.ConnectionSettings d = mw.getGUI().new ConnectionSettings();
			d.txtCompId.setText(comp);
			d.txtPassword.setText(pwd);
			d.txtServer.setText("localhost");
			d.txtPort.setText("" + server.getPort());
			d.doSave();
		});
	}
}
