/*
 * Modal dialog that shows one device's name read-only and offers a single Process button, which
 * sends a PROCESS message for that device through the HandPunchMW instance and then closes the
 * dialog. The constructor stores the device info and HandPunchMW before building the panel,
 * because the button's listener reads both. It fills the name field only after createMainPanel has
 * created it. Closing the window through its frame also disposes the dialog, without sending
 * anything.
 */
package zeyt.mw.terms.job;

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

public class GUI_Job_Func extends JDialog {
	private static final long serialVersionUID = 4988652188110407677L;

	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW = null;
	protected JPanel mainPanel;
	protected JTextField nameTextBox;

	public GUI_Job_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		super(parent, "Synel Functionality", true);

		devInfo = _devInfo;
		hpMW = _hpMW;

		// Null layout: every child below is placed with explicit sizes and locations, so the
		// 400x400 dialog size must stay in step with them.
		mainPanel = new JPanel(null);
		mainPanel.setSize(400, 400);
		getContentPane().add(mainPanel);

		createMainPanel();

		addWindowListener(new CloseWindowListener());

		setSize(400, 400);

		// This must come after createMainPanel, which is what creates nameTextBox; before that
		// call the field is still null.
		nameTextBox.setText(devInfo.getName());
		nameTextBox.setEditable(false);

		setResizable(false);
	}

	int buttonWidth = 200;
	JPanel settingsBorderBox = new JPanel(null);

	/**
	 * Returns the y offset of the last row (16 + 45 = 61), which the constructor ignores.
	 */
	protected int createMainPanel() {
		settingsBorderBox.setBorder(new CompoundBorder(new TitledBorder(null, "Functionality", TitledBorder.LEFT,
				TitledBorder.TOP), new EmptyBorder(5, 5, 5, 5)));
		settingsBorderBox.setSize(360, 335);
		settingsBorderBox.setLocation(10, 10);
		mainPanel.add(settingsBorderBox);

		int curTop = 16;
		int labelWidth = 45;

		JLabel nameLabel = new JLabel("Name: ");
		nameLabel.setSize(labelWidth, 20);
		nameLabel.setLocation(10, curTop);
		settingsBorderBox.add(nameLabel);

		nameTextBox = new JTextField();
		nameTextBox.setSize(290, 20);
		nameTextBox.setLocation(labelWidth + 10, curTop);
		settingsBorderBox.add(nameTextBox);

		curTop += 45;
		JButton jButtonProcess = new JButton("Process");
		// Centres the button in the 360-wide box: (360 - 200) / 2 = 80.
		jButtonProcess.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonProcess);
		jButtonProcess.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				hpMW.sendMessage(devInfo, "PROCESS", null);
				dispose();
			}
		});

		return curTop;
	}

	class CloseWindowListener extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent evt) {
			dispose();
		}
	}
}
