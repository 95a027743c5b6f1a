/*
 * Shows a modal dialog that lists device user records sorted by badge id. Each record gets one row
 * with badge, card and name labels, an editable password field and a security-level combo box. The
 * constructor builds the whole layout through createMainPanel, which calls addInfo for each
 * record. addInfo registers each row's widgets in passwordBoxes and permBoxes under the badge id
 * as text. The Save handler reads those maps back, sends a ZK_HERE_IS_ACCOUNT_INFO message for
 * each changed password or level, updates and saves the matching Account when one exists, asks
 * each device whose type is 25 to upload that employee, and closes the dialog.
 */
package zeyt.mw.terms.zksoftware;

import java.awt.Dialog;
import java.util.Collections;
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

public class GUI_Users extends JDialog  {
    /**
     * The caller's list, which createMainPanel sorts in place; Save walks it and compares each
     * record's password and level with the edited widgets.
     */
    protected java.util.List<UserRecord> myData;

    /**
     * Row widgets are keyed by the badge id as a decimal string, so a later record with the same
     * badge id replaces the earlier entry and Save reads the last-added row's widgets for both.
     */
    protected Map<String,JTextField> passwordBoxes = new java.util.HashMap<String,JTextField>();
    protected Map<String,JComboBox> permBoxes = new java.util.HashMap<String,JComboBox>();
    protected int labelWidth = 45;
    protected MWDeviceInfo devInfo;
    protected HandPunchMW hpMW = null;

    public GUI_Users(Dialog parent, String title, HandPunchMW _hpMW, MWDeviceInfo _devInfo, java.util.List<UserRecord> data, int lWidth) {
        // The true argument makes the dialog modal, so showing it blocks input to the parent until
        // Save or a window close disposes it.
        super(parent,title,true);

        myData = data;
        labelWidth = lWidth;
        devInfo = _devInfo;
        hpMW = _hpMW;


        mainPanel = new JPanel(null);
        // With height 355, the content panel is 580x555, the bordered panel 550x295 and the scroll
        // area 530x265; the Save button sits at y 325 and the window is 580x395.
        int height = 250 + 105;
        mainPanel.setSize(580,height + 200);

        getContentPane().add(mainPanel);

        createMainPanel(height);

        this.addWindowListener(new CloseWindowListener());
        setSize(580,height + 40);

        this.setResizable(false);

    }

    protected JPanel mainPanel;



    protected void createMainPanel(int height) {
        JPanel settingsBorderBoxBorder = new JPanel(null);
        settingsBorderBoxBorder.setBorder(new CompoundBorder(new TitledBorder(null, "Information", TitledBorder.LEFT, TitledBorder.TOP),
                new EmptyBorder(5, 5, 5, 5)));
        settingsBorderBoxBorder.setSize(550, height - 60);
        settingsBorderBoxBorder.setLocation(10, 10);
        mainPanel.add(settingsBorderBoxBorder);

        JPanel settingsBorderBox = new JPanel(null);
        settingsBorderBox.setSize(530, height - 90);
        settingsBorderBox.setLocation(0, 0);
        settingsBorderBox.setLayout(null);
        // Preferred height grows by 25 pixels per row plus the header row, e.g. 10 users give 20 +
        // 25*11 = 295, which exceeds the 265-pixel scroll area and brings up a scroll bar.
        settingsBorderBox.setPreferredSize(new java.awt.Dimension(330, 20 + (25 * (myData.size() + 1))));
        JScrollPane scrollBox = new JScrollPane(settingsBorderBox);
        settingsBorderBoxBorder.add(scrollBox);
        scrollBox.setSize(530, height - 90);
        scrollBox.setLocation(10, 20);

        int curTop2 = 0;


        JLabel lblBadge = new JLabel("Badge");
        lblBadge.setSize(80, 20);
        lblBadge.setLocation(10, curTop2);
        settingsBorderBox.add(lblBadge);

        JLabel lblCard = new JLabel("Card #");
        lblCard.setSize(80, 20);
        lblCard.setLocation(80, curTop2);
        settingsBorderBox.add(lblCard);

        JLabel lblName = new JLabel("Name");
        lblName.setSize(70, 20);
        lblName.setLocation(160, curTop2);
        settingsBorderBox.add(lblName);

        JLabel lblPass = new JLabel("Password");
        lblPass.setSize(80, 20);
        lblPass.setLocation(230, curTop2);
        settingsBorderBox.add(lblPass);

        JLabel lblPerm = new JLabel("Security");
        lblPerm.setSize(50, 20);
        lblPerm.setLocation(320, curTop2);
        settingsBorderBox.add(lblPerm);

        if (myData.size() > 0) {

            // Data rows start 25 pixels below the header at y 0 and step by 25, matching the
            // preferred-height formula above.
            curTop2 = curTop2 + 25;

            // UserRecord.compareTo orders the rows by ascending badge id.
            Collections.sort(myData);

            for (int i=0;i < myData.size();i++) {
                UserRecord ur = myData.get(i);
                addInfo(settingsBorderBox, ur, curTop2);

                curTop2 = curTop2 + 25;
            }
        }
        else {
            JLabel lblNoUsers = new JLabel("No Users");
            lblNoUsers.setSize(180, 20);
            lblNoUsers.setLocation(180, curTop2 + 80);
            settingsBorderBox.add(lblNoUsers);
        }

        int buttonWidth = 85;
        JButton jButtonSave = new JButton("Save");
        // Centred on a 460-pixel width: (460-85)/2 = 187, at y 355-40+10 = 325.
        jButtonSave.setBounds((460-buttonWidth)/2,height - 40 + 10,buttonWidth,25);
        mainPanel.add(jButtonSave);
        jButtonSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {

                // Records are handled one at a time, so a record whose password and level both
                // changed sends two separate messages.
                for (int i=0;i < myData.size();i++) {
                    UserRecord ur = myData.get(i);
                    // Null when no account matches; in that case the device messages are still
                    // sent, but nothing is stored or uploaded.
                    Account account = GUI_Users.this.hpMW.getAccounts().findAccountByBadgeId("" + ur.getBadgeId());

                    JTextField txtPass = passwordBoxes.get("" + ur.getBadgeId());
                    boolean bDoUpload = false;

                    // The edited text is compared with the password held in the record, not with
                    // the Account's stored value.
                    if (!MWUtils.equals(txtPass.getText(),ur.getPassword())) {

                        // This message carries the badge id and new password with Op 7.
                        Message m = new Message(hpMW,"ZK_HERE_IS_ACCOUNT_INFO");
                        m.addValue("BadgeId","" + ur.getBadgeId());
                        m.addValue("Password",txtPass.getText());
                        m.addValue("Op","7");
                        hpMW.sendMessage(m);

                        if (account != null) {
                            bDoUpload = true;
                            account.addValue("ZKPassword",txtPass.getText());
                        }

                    }

                    JComboBox cmbPerm = permBoxes.get("" + ur.getBadgeId());
                    // The cast holds because addInfo fills each combo only with Permission items.
                    Permission perm = (Permission)cmbPerm.getSelectedItem();

                    // Levels compare by number, so leaving the pre-selected item alone, including
                    // the extra one for a non-standard level, never counts as a change.
                    if (perm.getPermission() != ur.getSecurityLevel()) {

                        if (account != null) {
                            bDoUpload = true;
                            account.addValue("ZKAuthority","" + perm.getPermission());
                        }

                        // The level message also carries the password field's current text,
                        // whether or not the user edited it.
                        Message m = new Message(hpMW,"ZK_HERE_IS_ACCOUNT_INFO");
                        m.addValue("BadgeId","" + ur.getBadgeId());
                        m.addValue("Password",txtPass.getText());
                        m.addValue("Authority",""+ perm.getPermission());
                        m.addValue("Op","10000");
                        hpMW.sendMessage(m);

                    }

                    // The account is saved at most once per record, even when both the password
                    // and the level changed.
                    if (bDoUpload && account != null) {
                        account.saveToFile();

                        java.util.List<MWDeviceInfo> devInfos = hpMW.getDeviceInfos();
                        if (devInfos != null) {
                            // Copying gives the loop a fixed snapshot, so a change to the
                            // middleware's list during sendMessage does not shift the indexes.
                            devInfos = new java.util.ArrayList<MWDeviceInfo>(devInfos);
                        }

                        for (int j=0;devInfos != null && j < devInfos.size();j++) {
                            MWDeviceInfo devInfo = devInfos.get(j);
                            // Only devices whose type is 25 receive UPLOAD_EMPLOYEE with this
                            // badge id.
                            if (devInfo.getType() == 25) {
                                hpMW.sendMessage(devInfo,"UPLOAD_EMPLOYEE",""+ur.getBadgeId());
                            }
                        }
                    }

                }

                // The dialog closes after the loop whether or not anything changed.
                dispose();
            }  }
        );


    }

    /**
     * Adds one row at vertical offset curTop2 and records its password field and combo in the maps
     * that Save reads; the annotation silences the raw-type warnings from the untyped JComboBox.
     */
    @SuppressWarnings(value = {"unchecked"})
    protected void addInfo(JPanel settingsBorderBox, UserRecord ur, int curTop2) {



        JLabel lblBadge = new JLabel("" + ur.getBadgeId());
        lblBadge.setSize(80, 20);
        lblBadge.setLocation(10, curTop2);
        settingsBorderBox.add(lblBadge);

        JLabel lblCard = new JLabel("" + ur.getCardNum());
        lblCard.setSize(70, 20);
        lblCard.setLocation(80, curTop2);
        settingsBorderBox.add(lblCard);

        JLabel lblName = new JLabel(ur.getName());
        lblName.setSize(70, 20);
        lblName.setLocation(160, curTop2);
        settingsBorderBox.add(lblName);

        // The field starts with the record's password, so an untouched field compares equal at
        // Save.
        JTextField txtPass = new JTextField(ur.getPassword());
        txtPass.setSize(80,20);
        txtPass.setLocation(230, curTop2);
        settingsBorderBox.add(txtPass);
        passwordBoxes.put("" + ur.getBadgeId(),txtPass);

        JComboBox cmbPerm = new JComboBox();
        cmbPerm.addItem(new Permission(0));
        cmbPerm.addItem(new Permission(1));
        cmbPerm.addItem(new Permission(3));
        cmbPerm.addItem(new Permission(7));
        // The four standard levels are always offered; e.g. a record with level 5 gets a fifth
        // item shown as "5" so that its current level can be selected.
        if (ur.getSecurityLevel() != 0 && ur.getSecurityLevel() != 1 && ur.getSecurityLevel() != 3 && ur.getSecurityLevel() != 7) {
            cmbPerm.addItem(new Permission(ur.getSecurityLevel()));
        }
        // A fresh Permission selects the matching existing item only because Permission.equals
        // compares the number.
        cmbPerm.setSelectedItem(new Permission(ur.getSecurityLevel()));
        cmbPerm.setSize(150,20);
        cmbPerm.setLocation(320, curTop2);
        settingsBorderBox.add(cmbPerm);
        permBoxes.put("" + ur.getBadgeId(),cmbPerm);

    }

    class CloseWindowListener extends java.awt.event.WindowAdapter {

        /**
         * Closing through the window frame disposes the dialog without sending anything, so all
         * edits are dropped.
         */
        public void windowClosing(java.awt.event.WindowEvent evt) {
            dispose();
        }

    }

    /**
     * Wraps a numeric security level so the combo box shows a name and Save can read the number
     * back.
     */
    public class Permission {

        protected int perm;

        public Permission(int perm) {
            this.perm = perm;
        }

        public String toString() {
            if (perm == 0) {
                return "NONE";
            }
            if (perm == 1) {
                return "ENROLLER";
            }
            if (perm == 3) {
                return "ADMIN";
            }
            if (perm == 7) {
                return "SUPERVISOR";
            }

            // Any other level is shown as its number, e.g. 5 shows "5".
            return "" + perm;
        }

        public int getPermission() {
            return perm;
        }

        /**
         * Equality by number lets setSelectedItem match a new instance to an existing combo item;
         * hashCode uses the same field to stay consistent with it.
         */
        public boolean equals(Object o) {
            if (o instanceof Permission) {
                if (perm == ((Permission)o).perm) {
                    return true;
                }
            }

            return false;
        }

        public int hashCode() {
            return zeyt.util.Util.hashCode(perm);
        }

    }


}
