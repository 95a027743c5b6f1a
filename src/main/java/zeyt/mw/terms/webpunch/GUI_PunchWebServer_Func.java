/*
 * Modal dialog that shows a device's name in a read-only field and offers one Upload button. The
 * constructor stores the device and the HandPunchMW instance, builds the absolutely positioned
 * controls, and then fills in the name. Pressing Upload passes the device and the "DO_LOAD"
 * command to sendMessage on that instance and closes the dialog. Closing the window only disposes
 * the dialog.
 */
package zeyt.mw.terms.webpunch;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

/**
 * This is the basic dialog for editing terminal functions.
 * 
 */
public class GUI_PunchWebServer_Func extends JDialog
{
	private static final long serialVersionUID = 6282275557380430594L;

	/** Main container component. */
	protected JPanel mainPanel;
	
	//------------------- Main Panel Controls -------------
	/** Read-only field showing the name of the device. */
	protected JTextField nameTextBox;	
	
	/** Device which function we are editing. */
	protected MWDeviceInfo devInfo;	
	/**
	 * Used only by the Upload button's listener, so it must be non-null by the time that button is
	 * pressed.
	 */
	protected HandPunchMW hpMW = null;
	
	public GUI_PunchWebServer_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo)
	{
		// The third argument makes the dialog modal, so a caller's setVisible(true) blocks until
		// the dialog is disposed.
		super(parent, "Web Server Functions", true);
		devInfo = _devInfo;
		hpMW = _hpMW;
		// A null layout means each child must be placed by hand with setSize/setLocation or
		// setBounds in createMainPanel.
		mainPanel = new JPanel(null);
		mainPanel.setSize(400,300);
		getContentPane().add(mainPanel);

		// Must run before the name is filled in below, because nameTextBox is only created here;
		// moving the name lines above this would throw a NullPointerException.
		createMainPanel();

		addWindowListener(new CloseWindowListener()); 

		setSize(400,300);
		
		nameTextBox.setText(devInfo.getName());
		nameTextBox.setEditable(false);
		
		setResizable( false ); // we do not allow re-size
	}
	
	
	protected void createMainPanel()
	{
		JPanel settingsBorderBox = new JPanel(null);
		settingsBorderBox.setBorder(new CompoundBorder
				(new TitledBorder(null, "Functionality", TitledBorder.LEFT, TitledBorder.TOP), new EmptyBorder(5,5,5,5)));
		settingsBorderBox.setSize(360, 235);
		settingsBorderBox.setLocation(10,10);
		mainPanel.add(settingsBorderBox);
		
		int curTop = 16, labelWidth = 45;
		
		JLabel nameLabel = new JLabel("Name: ");
		nameLabel.setSize(labelWidth, 20);
		nameLabel.setLocation(10,curTop);
		settingsBorderBox.add(nameLabel);
		nameTextBox = new JTextField();
		nameTextBox.setSize(290,20);
		nameTextBox.setLocation(labelWidth+10,curTop);
		settingsBorderBox.add(nameTextBox);
		curTop += 45;
		
		int buttonWidth = 200;
		JButton jButtonSyncTime = new JButton("Upload");
		// Centres the button in the 360-pixel-wide box: (360 - 200) / 2 = 80.
		jButtonSyncTime.setBounds((360-buttonWidth)/2,curTop,buttonWidth,20);
		settingsBorderBox.add(jButtonSyncTime);
		jButtonSyncTime.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent evt) {
				// Sends the command for this device first, then closes the dialog.
				hpMW.sendMessage(devInfo, "DO_LOAD", null);
				dispose();
			}
		});
	}

	
	//---------------------------------------------------------------
	class CloseWindowListener extends WindowAdapter
	{
		@Override
		public void windowClosing(WindowEvent evt)
		{
			// Closing the window just disposes the dialog; no command is sent.
			dispose();
		}
	}
}
