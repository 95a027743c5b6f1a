/*
 * Shows a modal warning that no local-clock sync terminal (device type 16) is active and offers to
 * add one or ignore the warning. "Add Terminal" closes the dialog and first looks for an existing
 * type-16 device that is not in the active-devices string, enabling the first one found. If there
 * is none, it builds a new type-16 device that syncs against the web-app server's CurrentTime.jsp
 * page and saves it. Both buttons set the SyncClockCheckWasRun preference, but closing the window
 * does not.
 */
package zeyt.mw;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;

public class GUINeedSyncClock
	extends JDialog
{
	protected HandPunchMW hpMW;
	public GUINeedSyncClock(Frame parent, HandPunchMW hpMW)
	{
		super(parent, "Sync. Clock Not Added", true);
		this.hpMW = hpMW;
		
		this.setBackground(SystemColor.control);
		
		JPanel mainPanel = new JPanel(null);
		GridLayout gl = new GridLayout(0, 1);
		mainPanel.setLayout(gl);
		mainPanel.setSize(450, 124 + 38);
		mainPanel.setLocation(10, 10);
		
		getContentPane().add(mainPanel);
		// With a null layout the content pane keeps the size and location given to the panel
		// above, rather than stretching it.
		getContentPane().setLayout(null);
		
		mainPanel.add(new Label("Current installation does not have 'Sync. Local Time' terminal added. Without this "));
		mainPanel.add(new Label("terminal Middleware will rely on the clock of the computer where the Middleware "));
		mainPanel.add(new Label("is installed. If that clock drifts, it may cause punches and other processes "));
		mainPanel.add(new Label("to show an incorrect time stamp."));
		mainPanel.add(new Label("Do you want to add required terminal?"));
		
		Panel buttons = new Panel();
		buttons.setLayout(new FlowLayout());
		Button buttonOK = new Button(" Add Terminal ");
		buttonOK.addActionListener(new AddListener());
		buttons.add(buttonOK);
		Button buttonIgnore = new Button("  Ignore  ");
		buttonIgnore.addActionListener(new IgnoreListener());
		buttons.add(buttonIgnore);
		// The grid places the button panel as the sixth row, below the five text labels.
		mainPanel.add(buttons, BorderLayout.SOUTH);
		
		addWindowListener(new CloseWindowListener());
		
		pack();
		// An explicit size after pack() replaces the packed size.
		setSize(470, 210); 
	}
	
	
	class IgnoreListener implements ActionListener
	{
		public void actionPerformed(ActionEvent evt)
		{
			hpMW.getPreferences().setPref("SyncClockCheckWasRun", true);
			
			GUINeedSyncClock.this.dispose();
		}
	}
	
	class AddListener implements ActionListener
	{
		public void actionPerformed(ActionEvent evt)
		{
			// The dialog is disposed before any device work starts, so the rest runs with the
			// window already gone.
			GUINeedSyncClock.this.dispose();

			String aDevices = hpMW.getActiveDevices();
			List<MWDeviceInfo> deviceInfos = hpMW.getDeviceInfos();
			
			if (deviceInfos != null)
			{
				// The loop walks a copy of the device list rather than the list returned by
				// getDeviceInfos.
				ArrayList<MWDeviceInfo> devInfos = new ArrayList<MWDeviceInfo>(deviceInfos);

				for (int i = 0; i < devInfos.size(); i++)
				{
					MWDeviceInfo devInfo = devInfos.get(i);
					// type 16 is the local clock sync terminal
					if (devInfo.getType() == 16 && aDevices.indexOf("|" + devInfo.getId() + "|") == -1)
					{
						hpMW.deviceEnabled(devInfo);
						hpMW.getPreferences().setPref("SyncClockCheckWasRun", true);
						return;
					}
				}
			}
			
			// Reached when the device list is null or every type-16 device is already active. A
			// new device is created with check interval 5, max drift 15 and URL sync against the
			// server URL plus "/ta/CurrentTime.jsp".
			MWDeviceInfo devInfoNew = new MWDeviceInfo();
			devInfoNew.setName("Sync. Local Clock");
			devInfoNew.setType(16);
			devInfoNew.setTimeZone("US/Eastern");
			devInfoNew.setValue("LOCAL_CLOCK_SYNCH_CHECK_INTERVAL", "5");	
			devInfoNew.setValue("LOCAL_CLOCK_SYNCH_TYPE", "URL");	
			devInfoNew.setValue("LOCAL_CLOCK_SYNCH_TIME_SERVER_URL", hpMW.getWebAppsConnection().getServerURL() + "/ta/CurrentTime.jsp");	
			devInfoNew.setValue("LOCAL_CLOCK_SYNCH_MAX_DRIFT", "15");	
			hpMW.updateDeviceInfo(devInfoNew, true);
			hpMW.getPreferences().setPref("SyncClockCheckWasRun", true);
		}
	}
	
	class CloseWindowListener extends WindowAdapter
	{
		public void windowClosing(WindowEvent evt)
		{
			// Closing the window leaves SyncClockCheckWasRun unset.
			GUINeedSyncClock.this.dispose();
		}
	}
}
