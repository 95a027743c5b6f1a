/*
 * Shows a modal, read-only dialog that lists label/value pairs, one row per String[] in the
 * supplied list. createMainPanel sizes a scrollable inner panel to the number of rows and calls
 * addInfo for each entry, placing every row 25 pixels below the previous one. The caller sets the
 * width of the label column, and the value column starts just after it.
 */
package zeyt.mw;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class GUI_ResultMessages
	extends JDialog 
{
	private static final long serialVersionUID = -7513729570025000712L;
	
	/**
	 * Each array is read as [0] label and [1] value. An array with fewer than two entries throws
	 * when the rows are built.
	 */
	protected List<String[]> myData;
	
	/**
	 * The default of 45 is always overwritten by the constructor's lWidth argument.
	 */
	protected int labelWidth = 45;
	protected JPanel mainPanel;
	
	public GUI_ResultMessages(Dialog parent, String title, List<String[]> data, int lWidth)
	{
		super(parent, title, true);
		this.myData = data;
		
		this.labelWidth = lWidth;
	
		mainPanel = new JPanel(null);
	    int height = 355;
		mainPanel.setSize(420, height);
		getContentPane().add(mainPanel);
		
		createMainPanel(height);
	
		this.addWindowListener(new CloseWindowListener());
	    
		this.setSize(420, height);
		this.setResizable(false);
	}

	protected void createMainPanel(int height)
	{
	   	JPanel settingsBorderBoxBorder = new JPanel(null);
	   	settingsBorderBoxBorder.setBorder(new CompoundBorder(new TitledBorder(null, "Information", TitledBorder.LEFT, TitledBorder.TOP), 
	   		new EmptyBorder(5, 5, 5, 5)));
	    settingsBorderBoxBorder.setSize(390, height - 60);
	   	settingsBorderBoxBorder.setLocation(10, 10);
		mainPanel.add(settingsBorderBoxBorder);
	
	   	final JPanel settingsBorderBox = new JPanel(null);
	   	settingsBorderBox.setSize(370, height - 90);
	   	settingsBorderBox.setLocation(0, 0);
	   	settingsBorderBox.setLayout(null);
	
	   	// The preferred height is 20 plus 25 per row. Ten rows give 270, which is more than the
	   	// 265-pixel scroll area (355 - 90), so a vertical scrollbar appears at about ten rows.
	   	settingsBorderBox.setPreferredSize(new Dimension(330, 20 + 25 * (myData.size())));
	   	JScrollPane scrollBox = new JScrollPane(settingsBorderBox);
		settingsBorderBoxBorder.add(scrollBox);
		scrollBox.setSize(370, height - 90);
		scrollBox.setLocation(10, 20);
	
		int curTop = 0;
		for (int i = 0; i < myData.size(); i++)
		{
			String[] s = myData.get(i);
			addInfo(settingsBorderBox, s[0], s[1], curTop);
			
			curTop += 25;
		}
	}
	
	protected void addInfo(JPanel settingsBorderBox, String label, String value, int curTop)
	{
		// The label gets ": " appended. Its value starts at labelWidth + 10 in a fixed 290-pixel
		// label, so longer text is cut off.
		JLabel lblLeft = new JLabel(label + ": ");
		lblLeft.setSize(labelWidth, 20);
		lblLeft.setLocation(10, curTop);
		settingsBorderBox.add(lblLeft);
		
		JLabel lblRight = new JLabel(value);
		lblRight.setSize(290, 20);
		lblRight.setLocation(labelWidth + 10, curTop);
		settingsBorderBox.add(lblRight);
	}

	class CloseWindowListener
		extends WindowAdapter
	{
		public void windowClosing(WindowEvent evt)
		{
			GUI_ResultMessages.this.dispose();
		}
	}
}
