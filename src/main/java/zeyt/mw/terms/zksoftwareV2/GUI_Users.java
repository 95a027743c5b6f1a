/*
 * A modal dialog that lists device user records in a fixed-position grid, with an editable
 * password and security level on each row, and sends any changes back when Save is pressed. The
 * constructor builds mainPanel and calls createMainPanel. That method sorts the records, lays out
 * a header row and calls addInfo once per record. addInfo registers each row's text field and
 * combo box in passwordBoxes and permBoxes, keyed by the record's id on device. The Save handler
 * reads those widgets back by the same key and compares them with the record. For each change it
 * sends a ZK_HERE_IS_ACCOUNT_INFO message, updates and saves the matching Account, and sends
 * UPLOAD_EMPLOYEE to devices of type 25. Closing the window disposes the dialog without sending
 * anything.
 */
package zeyt.mw.terms.zksoftwareV2;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import zeyt.mw.Account;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;
import zeyt.util.Util;

public class GUI_Users extends JDialog
{
	/**
	 * The records shown. createMainPanel sorts this list in place, so the caller's list is
	 * reordered too.
	 */
	protected List<UserRecord> myData;
	/**
	 * Password fields keyed by the decimal string of each record's id on device. If two records
	 * share an id, the later row replaces the earlier one here, and Save then reads that one field
	 * for both records.
	 */
	protected Map<String, JTextField> passwordBoxes = new HashMap<String, JTextField>();
	protected Map<String, JComboBox> permBoxes = new HashMap<String, JComboBox>();
	protected int labelWidth = 45;
	protected MWDeviceInfo devInfo;
	/**
	 * Used by the Save handler to look up accounts and to send messages to devices.
	 */
	protected HandPunchMW hpMW = null;
	
	protected JPanel mainPanel;

	public GUI_Users(Dialog parent, String title, HandPunchMW _hpMW, MWDeviceInfo _devInfo, List<UserRecord> data, int lWidth)
	{
		// The third argument makes the dialog modal, so showing it blocks the caller until Save or
		// closing disposes it.
		super(parent, title, true);
		
		myData = data;
		labelWidth = lWidth;
		devInfo = _devInfo;
		hpMW = _hpMW;

		// A null layout means every child is placed only by its explicit setSize/setLocation
		// calls.
		mainPanel = new JPanel(null);
		// All sizes derive from this value. With 355, the bordered panel is 295 px tall, the
		// scroll area 265 px, the Save button sits at y=325 and the dialog is 395 px tall.
		int height = 355;
		mainPanel.setSize(580, height + 200);
		getContentPane().add(mainPanel);

		createMainPanel(height);

		addWindowListener(new CloseWindowListener());

		setSize(580, height + 40);
		setResizable(false);
	}
	
	protected void createMainPanel(int height)
	{
		JPanel settingsBorderBoxBorder = new JPanel(null);
		settingsBorderBoxBorder.setBorder(new CompoundBorder(new TitledBorder(null, "Information", TitledBorder.LEFT, TitledBorder.TOP), new EmptyBorder(5, 5, 5, 5)));
		settingsBorderBoxBorder.setSize(550, height - 60);
		settingsBorderBoxBorder.setLocation(10, 10);
		mainPanel.add(settingsBorderBoxBorder);

		JPanel settingsBorderBox = new JPanel(null);
		settingsBorderBox.setSize(530, height - 90);
		settingsBorderBox.setLocation(0, 0);
		settingsBorderBox.setLayout(null);
		// The height grows with the number of rows so the scroll pane can scroll. For example, 10
		// users gives 20 + 25*11 = 295 px, which is more than the 265 px viewport, so a vertical
		// scroll bar appears.
		settingsBorderBox.setPreferredSize(new Dimension(330, 20 + 25 * (myData.size() + 1)));

		JScrollPane scrollBox = new JScrollPane(settingsBorderBox);
		settingsBorderBoxBorder.add(scrollBox);
		scrollBox.setSize(530, height - 90);
		scrollBox.setLocation(10, 20);
		
		// The y coordinate of the current row. The header is at 0 and each record row is placed 25
		// px below the previous one.
		int curTop = 0;
		
		JLabel lblBadge = new JLabel("Badge");
		lblBadge.setSize(80, 20);
		lblBadge.setLocation(10, curTop);
		settingsBorderBox.add(lblBadge);

		JLabel lblCard = new JLabel("Card #");
		lblCard.setSize(80, 20);
		lblCard.setLocation(80, curTop);
		settingsBorderBox.add(lblCard);

		JLabel lblName = new JLabel("Name");
		lblName.setSize(70, 20);
		lblName.setLocation(160, curTop);
		settingsBorderBox.add(lblName);

		JLabel lblPass = new JLabel("Password");
		lblPass.setSize(80, 20);
		lblPass.setLocation(230, curTop);
		settingsBorderBox.add(lblPass);

		JLabel lblPerm = new JLabel("Security");
		lblPerm.setSize(50, 20);
		lblPerm.setLocation(320, curTop);
		settingsBorderBox.add(lblPerm);

		if (myData.size() > 0)
		{
			curTop += 25;
			
			// Rows are listed in ascending id on device, using UserRecord.compareTo.
			Collections.sort(myData);
			
			for (int i = 0; i < myData.size(); i++)
			{
				UserRecord ur = myData.get(i);
				addInfo(settingsBorderBox, ur, curTop);

				curTop += 25;
			}
		}
		else
		{
			// With no records there are no rows, so a placeholder label is shown 80 px below the
			// header instead.
			JLabel lblNoUsers = new JLabel("No Users");
			lblNoUsers.setSize(180, 20);
			lblNoUsers.setLocation(180, curTop + 80);
			settingsBorderBox.add(lblNoUsers);
		}
		
		int buttonWidth = 85;

		JButton jButtonSave = new JButton("Save");
		// The button is centred within a 460 px span: x = (460 - 85) / 2 = 187, and y = height -
		// 30 = 325.
		jButtonSave.setBounds( (460 - buttonWidth) / 2, height - 30, buttonWidth, 25);
		mainPanel.add(jButtonSave);
		
		jButtonSave.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent evt) 
			{
				for (int i = 0; i < myData.size(); i++)
				{
					UserRecord ur = myData.get(i);
					
					// This can be null. In that case the device messages below are still sent, but
					// no account is updated, saved or uploaded.
					Account a = hpMW.getAccounts().findAccountByBadgeId(ur.getBadgeId());

					// The lookup uses the same key that addInfo stored the field under. Every
					// record in myData got a row, so the field is found.
					JTextField txtPass = passwordBoxes.get("" + ur.getIdOnDevice());
					boolean bDoUpload = false;
					if (!MWUtils.equals(txtPass.getText(), ur.getPassword()))
					{
						Message m = new Message(hpMW, "ZK_HERE_IS_ACCOUNT_INFO");
						m.addValue("BadgeId", ur.getBadgeId());
						m.addValue("Password", txtPass.getText());
						m.addValue("Op", "7");
						hpMW.sendMessage(m);

						if (a != null)
						{
							bDoUpload = true;
							a.addValue("ZKPassword", txtPass.getText());
						}
					}

					JComboBox cmbPerm = permBoxes.get("" + ur.getIdOnDevice());
					// The combo box holds Permission objects, so the cast is valid. The numeric
					// value is compared with the level the record was loaded with.
					Permission perm = (Permission) cmbPerm.getSelectedItem();
					if (perm.getPermission() != ur.getSecurityLevel())
					{
						if (a != null)
						{
							bDoUpload = true;
							a.addValue("ZKAuthority", "" + perm.getPermission());
						}

						// If both the password and the level changed, two messages go out for the
						// record. This one also carries the current password text along with the
						// new authority.
						Message m = new Message(hpMW, "ZK_HERE_IS_ACCOUNT_INFO");
						m.addValue("BadgeId", ur.getBadgeId());
						m.addValue("Password", txtPass.getText());
						m.addValue("Authority", "" + perm.getPermission());
						m.addValue("Op", "10000");
						hpMW.sendMessage(m);
					}
					
					// The account is saved once per record, even when both fields changed. Then
					// every device of type 25 gets an UPLOAD_EMPLOYEE message with the badge id.
					if (bDoUpload && a != null)
					{
						a.saveToFile();
						
						// The loop runs over a copy. If hpMW's list is changed while the messages
						// are being sent, the loop is not disturbed.
						List<MWDeviceInfo> devInfos = hpMW.getDeviceInfos();
						if (devInfos != null)
							devInfos = new ArrayList<MWDeviceInfo>(devInfos);
						
						for (int j = 0; devInfos != null && j < devInfos.size(); j++)
						{
							// This local variable hides the devInfo field within the loop.
							MWDeviceInfo devInfo = devInfos.get(j);
							if (devInfo.getType() == 25)
							{
								hpMW.sendMessage(devInfo, "UPLOAD_EMPLOYEE", ur.getBadgeId());
							}
						}
					}
				}

				// The dialog closes after every record has been checked, whether or not anything
				// changed.
				dispose();
			}
		});
	}
	
	/**
	 * Adds one row at y=curTop and registers its editable widgets under the record's id on device,
	 * so the Save handler can find them.
	 */
	protected void addInfo(JPanel settingsBorderBox, UserRecord ur, int curTop)
	{
		JLabel lblBadge = new JLabel("" + ur.getBadgeId());
		lblBadge.setSize(80, 20);
		lblBadge.setLocation(10, curTop);
		settingsBorderBox.add(lblBadge);

		// A card number of zero or less is shown as a blank label.
		String cn = "";
		if (ur.getCardNum() > 0)
			cn = "" + ur.getCardNum();

		JLabel lblCard = new JLabel(cn);
		lblCard.setSize(70, 20);
		lblCard.setLocation(80, curTop);
		settingsBorderBox.add(lblCard);

		JLabel lblName = new JLabel(ur.getName());
		lblName.setSize(70, 20);
		lblName.setLocation(160, curTop);
		settingsBorderBox.add(lblName);

		JTextField txtPass = new JTextField(ur.getPassword());
		txtPass.setSize(80, 20);
		txtPass.setLocation(230, curTop);
		settingsBorderBox.add(txtPass);
		passwordBoxes.put("" + ur.getIdOnDevice(), txtPass);
		
		JComboBox cmbPerm = new JComboBox();
		cmbPerm.addItem(new Permission(0));
		cmbPerm.addItem(new Permission(1));
		cmbPerm.addItem(new Permission(3));
		cmbPerm.addItem(new Permission(7));
		
		// Any other level is added as an extra item that shows the raw number, so the current
		// value can still be selected. For example, level 5 gives the items NONE, ENROLLER, ADMIN,
		// SUPERVISOR, 5.
		if (ur.getSecurityLevel() != 0 &&
			ur.getSecurityLevel() != 1 &&
			ur.getSecurityLevel() != 3 &&
			ur.getSecurityLevel() != 7)
		{
			cmbPerm.addItem(new Permission(ur.getSecurityLevel()));
		}

		// A new Permission can select the existing item because equals compares perm values.
		// Without that, the selection would stay on NONE and Save would see a change.
		cmbPerm.setSelectedItem(new Permission(ur.getSecurityLevel()));
		cmbPerm.setSize(150, 20);
		cmbPerm.setLocation(320, curTop);
		settingsBorderBox.add(cmbPerm);
		permBoxes.put("" + ur.getIdOnDevice(), cmbPerm);
	}

	/**
	 * Closing only disposes the dialog. Edits reach the device only through Save.
	 */
	class CloseWindowListener extends WindowAdapter
	{
		public void windowClosing(WindowEvent evt)
		{
			dispose();
		}
	}
	
	/**
	 * Wraps a numeric security level. toString gives the label shown in the combo box, and
	 * equals/hashCode compare by the number.
	 */
	public class Permission
	{
		protected int perm;
		
		public Permission(int perm)
		{
			this.perm = perm;
		}
		
		public String toString()
		{
			if (perm == 0)
				return "NONE";
			else if (perm == 1)
				return "ENROLLER";
			else if (perm == 3)
				return "ADMIN";
			else if (perm == 7)
				return "SUPERVISOR";
			else
				return "" + perm;
		}
		
		public int getPermission()
		{
			return perm;
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (o instanceof Permission && perm == ((Permission) o).perm)
				return true;
			else
				return false;
		}
		
		@Override
		public int hashCode()
		{
			return Util.hashCode(perm);
		}
	}
}
