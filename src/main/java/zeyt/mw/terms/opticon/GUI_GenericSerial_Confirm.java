/*
 * Shows a small modeless dialog with the result of one badge read (the account name or an error,
 * the id read, and the local time) and then closes it on its own. showMessage fills the labels,
 * brings the dialog forward and sets a close deadline under LOCK. A background thread started in
 * the constructor checks that deadline once a second and disposes the dialog once it has passed.
 * Closing the window by hand clears the deadline.
 */
package zeyt.mw.terms.opticon;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import zeyt.mw.Account;

public class GUI_GenericSerial_Confirm extends JDialog {
    
    private static final long serialVersionUID = -2203741867387245888L;
    
    protected JPanel mainPanel;
    protected JLabel nameLabel;
    protected JLabel badgeLabel;
    protected JLabel timeLabel;
    
    /**
     * Builds the absolute-positioned panel, wires the listeners and starts the close poller at
     * once, so the poller runs for the dialog's whole lifetime, even before the first message.
     */
    public GUI_GenericSerial_Confirm(Frame parent) {
        super(parent, "Read Results", false);
        this.mainPanel = new JPanel(null);
        this.mainPanel.setSize(400,300);
        this.getContentPane().add(this.mainPanel);
        createMainPanel();
        this.addWindowListener(new CloseWindowListener());
        this.addFocusListener(new FocusWindowListener());
        this.setSize(400,300);
        this.setResizable(false);
        myThread = new MyCloseThread();
        myThread.start();
    }
    
    protected MyCloseThread myThread = null;
    
    protected void createMainPanel() {
        // Labels are stacked by advancing curTop 55 pixels after each 50-pixel-high label, giving
        // tops of 16, 71 and 126 inside the bordered box.
        int curTop = 16;
        JPanel settingsBorderBox = new JPanel(null);
        settingsBorderBox.setBorder(new CompoundBorder(new TitledBorder(null,"",TitledBorder.LEFT, TitledBorder.TOP),new EmptyBorder(5,5,5,5)));
        settingsBorderBox.setSize(360,235);
        settingsBorderBox.setLocation(10,10);
        this.mainPanel.add(settingsBorderBox);
        
        int labelWidth = 300;
        nameLabel = new JLabel("");
        nameLabel.setSize(labelWidth, 50);
        nameLabel.setLocation(10,curTop);
        settingsBorderBox.add(this.nameLabel);
        curTop += 55;
        
        badgeLabel = new JLabel("");
        badgeLabel.setSize(labelWidth, 50);
        badgeLabel.setLocation(10,curTop);
        settingsBorderBox.add(badgeLabel);
        curTop += 55;
        
        timeLabel = new JLabel("");
        timeLabel.setSize(labelWidth,50);
        timeLabel.setLocation(10,curTop);
        settingsBorderBox.add(timeLabel);
    }
    
    class CloseWindowListener extends WindowAdapter {
        public void windowClosing(WindowEvent evt) {
            // Clearing the deadline stops the poller from disposing again a dialog the user has
            // already closed.
            CLOSE_AT = -1;
            dispose();
        }
    }
    
    class FocusWindowListener extends FocusAdapter {
        public void focusLost(FocusEvent evt) {
            //TODO: HIDE WHEN FOCUS LOST.
        }
    }
    
    /**
     * Epoch-millisecond time after which the poller disposes the dialog, or -1 for none;
     * showMessage and the poller touch it only while holding LOCK.
     */
    protected long CLOSE_AT = -1;
    protected Object LOCK = new Object();
    
    class MyCloseThread extends Thread {
        public void run() {
            while(!isInterrupted()) {
                try {
                    synchronized(LOCK) {
                        // A deadline of -1 means nothing is pending. Because this check runs once
                        // a second, the dialog closes between about 2 and 3 seconds after the last
                        // showMessage call.
                        if(CLOSE_AT != -1 && CLOSE_AT < System.currentTimeMillis()) {
                            dispose();
                            CLOSE_AT = -1;
                        }
                    }
                    
                    sleep(1000);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    
    public void showMessage(String readId, Account account) {
        SimpleDateFormat punchInFrmtr = new SimpleDateFormat("HH:mm:ss");
        
        badgeLabel.setText("Badge Id: " + readId);
        timeLabel.setText("Time: " + punchInFrmtr.format(new Date()));
        
        nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, 35f));
        badgeLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, 25f));
        timeLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, 25f));
        
        if(account == null) {
            this.nameLabel.setText("Invalid Badge");
            this.nameLabel.setForeground(Color.RED);
        } else {
            this.nameLabel.setText(account.getFirstName() + " " + account.getLastName());
            this.nameLabel.setForeground(Color.BLACK);
        }
        
        this.getParent().requestFocus();
        this.setVisible(true);
        this.requestFocus();
        this.toFront();
        
        synchronized(LOCK) {
            // Each new read moves the deadline to two seconds from now, so reads in quick
            // succession keep the dialog open.
            this.CLOSE_AT = System.currentTimeMillis() + (2 * 1000);
        }
    }
}
