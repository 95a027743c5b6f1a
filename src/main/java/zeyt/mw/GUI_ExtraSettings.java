/*
 * Shows a modal, fixed-size settings dialog with one editable value: the maximum total size of the
 * log files in megabytes. The constructor lays out the null-layout panels first, then setup()
 * fills the text field from preferences and wires the save button. Saving stores the value with a
 * floor of 10, logs the change, runs the logger's cleanup at once so the new limit applies, and
 * closes the dialog.
 */
package zeyt.mw;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class GUI_ExtraSettings
	extends JDialog 
{
	protected HandPunchMW hpMW;
	public GUI_ExtraSettings(JFrame parent, String title, HandPunchMW hpMW)
	{
		super(parent, title, true);
	    this.hpMW = hpMW;
	
	    mainPanel = new JPanel(null);
	    int height = 355;
		mainPanel.setSize(420, height);
		getContentPane().add(mainPanel);
		
		// This must run before setup(), because txtLogSize is only created here and setup() writes
		// to it.
		createMainPanel(height);
	
		setup();

		this.addWindowListener(new CloseWindowListener());
	    
		this.setSize(420, height);
		this.setResizable(false);
	}

	/**
	 * Field initializers run right after the super() call, so this button already exists when the
	 * constructor calls createMainPanel.
	 */
	protected JButton btnSave = new JButton();
	protected JTextField txtLogSize;
	protected JPanel mainPanel;
	
	protected void setup()
	{
		btnSave.setText("Save Settings");
		btnSave.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				doSave();
			}
		});
		txtLogSize.setText(hpMW.getPreferences().getMaxSizeOfLogsInMB() + "");
   	}
	
	protected void doSave()
	{
		int logSize = MWUtils.parseInt(txtLogSize.getText(), 10);
		// Any parsed value below 10 is stored as 10, so entering 3 saves 10.
		if (logSize < 10) logSize = 10;
		
		hpMW.getPreferences().setMaxSizeOfLogsInMB(logSize);
	   	hpMW.getLog().log("Extra Settings", "Saved.");
	   	// The cleanup includes the total-size pass, so lowering the limit deletes the oldest logs
	   	// immediately rather than on a later log call.
	   	hpMW.getLog().deleteOldLogFiles();
	   	
		this.dispose();
	}

	protected void createMainPanel(int height)
	{
	   	JPanel settingsBorderBoxBorder = new JPanel(null);
	   	settingsBorderBoxBorder.setBorder(new CompoundBorder(new TitledBorder(null, "Settings", TitledBorder.LEFT, TitledBorder.TOP), 
	   		new EmptyBorder(5, 5, 5, 5)));
	    // Every inner size derives from height. With 355, the border box is 265 tall, the scroll
	    // area 235, and the button sits at y 285.
	    settingsBorderBoxBorder.setSize(390, height - 90);
	   	settingsBorderBoxBorder.setLocation(10, 10);
		mainPanel.add(settingsBorderBoxBorder);
	
	   	final JPanel settingsBorderBox = new JPanel(null);
	   	settingsBorderBox.setSize(370, height - 120);
	   	settingsBorderBox.setLocation(0, 0);
	   	settingsBorderBox.setLayout(null);
	
	   	// The 550-pixel preferred height exceeds the 235-pixel viewport, so the scroll pane can
	   	// scroll the settings box vertically.
	   	settingsBorderBox.setPreferredSize(new Dimension(330, 550));
	   	JScrollPane scrollBox = new JScrollPane(settingsBorderBox);
		settingsBorderBoxBorder.add(scrollBox);
		scrollBox.setSize(370, height - 120);
		scrollBox.setLocation(10, 20);
	
		btnSave.setSize(160, 25);
		btnSave.setLocation(120, height - 70);
		mainPanel.add(btnSave);
		
		txtLogSize = new JTextField();
		
		
		int curTop = 5;
		int labelWidth = 120;
		JLabel rsiReaderIdLabel = new JLabel("Max Log Size (MB): ");
		rsiReaderIdLabel.setSize(labelWidth, 20);
		rsiReaderIdLabel.setLocation(5, curTop);
		settingsBorderBox.add(rsiReaderIdLabel);
		txtLogSize.setSize(40, 20);
		// The field starts at x 130, which is the 120-pixel label width plus a 10-pixel gap.
		txtLogSize.setLocation(labelWidth + 10, curTop);
		settingsBorderBox.add(txtLogSize);
	}

	class CloseWindowListener extends WindowAdapter
	{
		public void windowClosing(WindowEvent evt)
		{
			GUI_ExtraSettings.this.dispose();
		}
	}
}
