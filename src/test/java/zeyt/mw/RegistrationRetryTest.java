package zeyt.mw;

import static zeyt.mw.MWTestSupport.*;

import org.junit.jupiter.api.Test;

import centralserver.CentralServer;

/**
 * The program starts while the server is down; once the server answers, it registers.
 */
public class RegistrationRetryTest
{
	@Test
	void installationIdIsAskedForAgainOnceTheServerAnswers() throws Exception
	{
		startServer(null);
		int port = server.getPort();
		seedPreferences(true).setPref("SyncClockCheckWasRun", true);
		server.stop();
		launch();
		waitFor("server unreachable", 20000, () -> String.valueOf(mw.getWebAppsConnectionStatus()).startsWith("Could Not Connect"));

		server = new CentralServer(dataDir);
		server.start(port);
		waitFor("installation id", 30000, () -> mw.getPreferences().getInstallationId() > 0);
	}
}
