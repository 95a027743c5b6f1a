/*
 * Settings panel for a device's punch web server, laid out with absolute coordinates and driven
 * through the MWDeviceSettings calls init and doSave. init must come first: it builds every
 * control, then fills them either from the device's stored PUNCH_WEB_SERVER_* values or, for a new
 * device, from fixed defaults. doSave checks the port and the clock size, marking a bad field
 * yellow and resetting it to its default. Only when both checks pass are all ten values written
 * back to the device; otherwise nothing is written and the system beeps.
 */
package zeyt.mw.terms.webpunch;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;
import zeyt.mw.MWUtils;

public class GUI_PunchWebServer_Settings extends JPanel implements MWDeviceSettings 
{
	private static final long serialVersionUID = -1193125040088717718L;

	/** true if we are creating a new device. */
	protected boolean bNew = false;
	/** Device which settings we are editing. */
	protected MWDeviceInfo devInfo;	
	
	//--------------------------------------------------------------
	protected JCheckBox clockOn;
	protected JCheckBox fldPunchInOut;
	/**
	 * Port number; doSave accepts any whole number above zero.
	 */
	protected JTextField fldPort;
	/**
	 * Clock size; doSave accepts only 11 to 40.
	 */
	protected JTextField fldClockSize;
	/**
	 * Message time-out in seconds, saved as PUNCH_WEB_SERVER_VALIDATION without any check.
	 */
	protected JTextField vTime;
	protected JTextArea fldMessageText;
	/**
	 * Title text, saved as PUNCH_WEB_SERVER_TITLE without any check.
	 */
	protected JTextField titleI;
	/**
	 * Shares a ButtonGroup with fldUseBadge, so choosing one clears the other; the password check
	 * box is independent of both.
	 */
	protected JRadioButton fldUseUsername;
	protected JRadioButton fldUseBadge;
	protected JCheckBox fldUsePassword;
	
	//---------------------------------------------------------------
	@Override
	public void init(HandPunchMW hpMW, MWDeviceInfo _devInfo, boolean bAddNew) 
	{
		devInfo = _devInfo;
		bNew = bAddNew;
		
		// With no layout manager the controls keep the coordinates set in createMainPanel, which
		// must run before the fields are filled below.
		setLayout(null);
		setPreferredSize(new Dimension(320,320));
		createMainPanel();
		
		if( !bNew )
		{
			// Existing device: each field takes its stored value, with the second argument as the
			// fallback.
			fldPort.setText(devInfo.getValue("PUNCH_WEB_SERVER_PORT", "8888"));
			fldMessageText.setText(devInfo.getValue("PUNCH_WEB_SERVER_MESSAGE", "Welcome"));
			titleI.setText(devInfo.getValue("PUNCH_WEB_SERVER_TITLE", "Company Name"));
			vTime.setText(devInfo.getValue("PUNCH_WEB_SERVER_VALIDATION", "6"));
			// The fallback for badge here is false, whereas a new device starts with badge
			// selected.
			fldUseBadge.setSelected(devInfo.getValue("PUNCH_WEB_SERVER_USE_BADGE", false));
			fldUseUsername.setSelected(devInfo.getValue("PUNCH_WEB_SERVER_USE_USERNAME", false));
			fldUsePassword.setSelected(devInfo.getValue("PUNCH_WEB_SERVER_USE_PASSWORD", true));
			fldPunchInOut.setSelected(devInfo.getValue("PUNCH_WEB_SERVER_PUNCH_IN_OUT", true));
			clockOn.setSelected(devInfo.getValue("PUNCH_WEB_SERVER_CLOCK", true));
			fldClockSize.setText(devInfo.getValue("PUNCH_WEB_SERVER_CLOCK_SIZE", "12"));
		}
		else
		{
			// New device: fixed defaults, with badge rather than username chosen as the required
			// login.
			fldPort.setText("8888");
			fldClockSize.setText("12");
			fldMessageText.setText("Welcome");
			titleI.setText("Company Name");
			vTime.setText("6");
			clockOn.setSelected(true);
			fldPunchInOut.setSelected(true);
			fldUseBadge.setSelected(true);
			fldUseUsername.setSelected(false);
			fldUsePassword.setSelected(true);
		}
	}
	
	@Override
	public boolean doSave() 
	{
		boolean bOK = true;
		
		// Parsed with -1 as the fallback, so any result of 0 or below fails; for example, "0"
		// turns the field yellow and resets it to 8888.
		int port = MWUtils.parseInt( fldPort.getText(), -1 );
		if( port <= 0 )
		{
			bOK = false;
			fldPort.setBackground(Color.YELLOW);
			// Because the text is reset, a second save goes through with 8888, once the clock size
			// also passes, unless the user edits the field again.
			fldPort.setText("8888");
		}
		else fldPort.setBackground(Color.WHITE);
		
		int clockSize = MWUtils.parseInt( fldClockSize.getText(), -1 );
		// Valid sizes are 11 to 40 inclusive: "10" and "41" fail, while "11" and "40" pass.
		if( clockSize <=10 || clockSize>40)
		{
			bOK = false;
			fldClockSize.setBackground(Color.YELLOW);
			fldClockSize.setText("12");
		}
		else fldClockSize.setBackground(Color.WHITE);
	
		// Nothing is written unless both checks pass, so a failed save leaves every stored value
		// untouched by this method.
		if( bOK )
		{
			devInfo.setValue("PUNCH_WEB_SERVER_VALIDATION", vTime.getText());
			devInfo.setValue("PUNCH_WEB_SERVER_TITLE", titleI.getText());	
			devInfo.setValue("PUNCH_WEB_SERVER_PORT", fldPort.getText());
			devInfo.setValue("PUNCH_WEB_SERVER_MESSAGE", fldMessageText.getText());
			devInfo.setValue("PUNCH_WEB_SERVER_CLOCK", clockOn.isSelected());
			devInfo.setValue("PUNCH_WEB_SERVER_CLOCK_SIZE", fldClockSize.getText());
			devInfo.setValue("PUNCH_WEB_SERVER_PUNCH_IN_OUT", fldPunchInOut.isSelected());
			// These three flags are stored as "1"/"0" strings, while the clock and in/out flags
			// above pass the boolean directly to setValue.
			devInfo.setValue("PUNCH_WEB_SERVER_USE_BADGE",fldUseBadge.isSelected()?"1":"0");
			devInfo.setValue("PUNCH_WEB_SERVER_USE_USERNAME",fldUseUsername.isSelected()?"1":"0");
			devInfo.setValue("PUNCH_WEB_SERVER_USE_PASSWORD",fldUsePassword.isSelected()?"1":"0");
		}
		else
		{
			// Audible cue for a failed save; the yellow fields show which entries were reset.
			Toolkit.getDefaultToolkit().beep();
		}
		return bOK;
	}

	//---------------------------------------------------------------
	
	protected void createMainPanel()
	{
		// Each row is 20 pixels tall and sits 25 pixels below the one before; labels start at x 5
		// and inputs at x 150, the label width.
		int labelWidth = 150;
		int curTop = 5;
		
		JLabel title = new JLabel("Title: ");
		title.setSize(labelWidth,20);
		title.setLocation(5,curTop);
		add(title);	
		titleI = new JTextField();
		titleI.setSize(labelWidth,20);
		titleI.setLocation(labelWidth,curTop);
		add(titleI);
		curTop += 25;
		
		// port
		JLabel fldPortLabel = new JLabel("Web Server Port: ");
		fldPortLabel.setSize(labelWidth,20);
		fldPortLabel.setLocation(5,curTop);
		add(fldPortLabel);	
		fldPort = new JTextField();
		fldPort.setSize(40,20);
		fldPort.setLocation(labelWidth,curTop);
		add(fldPort);
		curTop += 25;
		
		// username, password and badge require
		ButtonGroup group = new ButtonGroup();
		// The two radio buttons are created and grouped here, ahead of the row that places them
		// beside the password check box.
		fldUseUsername = new JRadioButton();
		fldUseBadge = new JRadioButton();
		group.add(fldUseUsername);
		group.add(fldUseBadge);
		fldUsePassword = new JCheckBox();
		
		
		JLabel lbToPunchRequire = new JLabel("To Punch Require: ");
		lbToPunchRequire.setSize(labelWidth,20);
		lbToPunchRequire.setLocation(5,curTop);
		
		add(lbToPunchRequire);	
		// Row positions from x 150: the username button, its label at 170, the badge button at
		// 230, its label at 250, the password box at 310 and its label at 330.
		fldUseUsername.setLocation(labelWidth,curTop);
		fldUseUsername.setSize(20, 20);
		add(fldUseUsername);
		JLabel lbToPunchRequireUsername = new JLabel("Username" );
		lbToPunchRequireUsername.setSize(60,20);
		lbToPunchRequireUsername.setLocation(labelWidth+20,curTop);
		add(lbToPunchRequireUsername);
		fldUseBadge.setLocation(labelWidth+80,curTop);
		fldUseBadge.setSize(20, 20);
		add(fldUseBadge);
		JLabel lbToPunchRequireBadge = new JLabel("Badge");
		lbToPunchRequireBadge.setSize(60,20);
		lbToPunchRequireBadge.setLocation(labelWidth+100,curTop);
		add(lbToPunchRequireBadge);
		fldUsePassword.setLocation(labelWidth+160,curTop);
		fldUsePassword.setSize(20, 20);
		add(fldUsePassword);
		JLabel lbToPunchRequirePassword = new JLabel("Password");
		lbToPunchRequirePassword.setSize(80,20);
		lbToPunchRequirePassword.setLocation(labelWidth+180,curTop);
		add(lbToPunchRequirePassword);
		curTop += 25;
		
		
		// punch in/out
		JLabel fldPunchInOutLabel = new JLabel("Specify In or Out: ");
		fldPunchInOutLabel.setSize(labelWidth,20);
		fldPunchInOutLabel.setLocation(5,curTop);
		add(fldPunchInOutLabel);	
		fldPunchInOut = new JCheckBox();
		fldPunchInOut.setSize(20,20);
		fldPunchInOut.setLocation(labelWidth,curTop);
		add(fldPunchInOut);
		curTop += 25;
		
		
		JLabel clockLabel = new JLabel("Display Clock: ");
		clockLabel.setSize(labelWidth,20);
		clockLabel.setLocation(5,curTop);
		add(clockLabel);	
		
		clockOn = new JCheckBox();
		clockOn.setSize(20,20);
		clockOn.setLocation(labelWidth,curTop);
		add(clockOn);
		curTop += 25;
		
		JLabel fldClockSizeLabel = new JLabel("Clock Size: ");
		fldClockSizeLabel.setSize(labelWidth,20);
		fldClockSizeLabel.setLocation(5,curTop);
		add(fldClockSizeLabel);	
		fldClockSize = new JTextField();
		fldClockSize.setSize(40,20);
		fldClockSize.setLocation(labelWidth,curTop);
		add(fldClockSize);
		curTop += 25;
	
		
		// validation
		JLabel vTimeo = new JLabel("Message Time Out (Sec): ");
		vTimeo.setSize(labelWidth,20);
		vTimeo.setLocation(5,curTop);
		add(vTimeo);	
		vTime = new JTextField();
		vTime.setSize(30,20);
		vTime.setLocation(labelWidth,curTop);
		add(vTime);
		curTop += 25;
		
		// message		
		JLabel fldMessageTextLabel = new JLabel("Message: ");
		fldMessageTextLabel.setSize(labelWidth,20);
		fldMessageTextLabel.setLocation(5,curTop);
		add(fldMessageTextLabel);	
		
		// The text area sits in a scroll pane inside a BorderLayout panel, so it scrolls within a
		// fixed 340 by 60 box placed at x 80 (150 - 70).
		fldMessageText = new JTextArea();
		JScrollPane fldMessageTextScrollingArea = new JScrollPane(fldMessageText);
		JPanel fldMessageTextPanel = new JPanel();
		fldMessageTextPanel.setLayout(new BorderLayout());
		fldMessageTextPanel.add(fldMessageTextScrollingArea, BorderLayout.CENTER);
		fldMessageTextPanel.setSize(340, 60);
		fldMessageTextPanel.setLocation(labelWidth-70,curTop);
		
		add(fldMessageTextPanel);
		// Steps past the 60-pixel message box plus a 5-pixel gap.
		curTop += 65;
		
	}
}
