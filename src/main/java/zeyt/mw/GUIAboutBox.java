/*
 * Shows a modal dialog with the middleware version, the Windows version reported by the tray icon
 * library, and an OK button. Both the OK button and the window close box dispose the dialog.
 */
package zeyt.mw;

import com.jeans.trayicon.WindowsTrayIcon;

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

import javax.swing.JDialog;

public class GUIAboutBox extends JDialog {
	private static final long serialVersionUID = 7152967896210231588L;
	public GUIAboutBox(Frame parent)
	{
		super(parent, "About TrayIcon", true);
		setBackground(SystemColor.control);
		// One column with as many rows as there are components, filled in the order they are
		// added.
		getContentPane().setLayout(new GridLayout(0,1));
		getContentPane().add(new Label("WebApps Middleware v" + HandPunchMW.VERSION));
		getContentPane().add(new Label("OS version: " + 
				WindowsTrayIcon.getWindowsVersionString()));
		Panel buttons = new Panel();
		buttons.setLayout(new FlowLayout());
		Button button = new Button("OK");
		button.addActionListener(new CloseListener());
		buttons.add(button);
		// GridLayout places components in the order they are added, so the button panel takes the
		// last row.
		getContentPane().add(buttons, "South");
		addWindowListener(new CloseWindowListener());
		pack();
		// Sets a fixed size after pack, overriding the packed size.
		setSize(350, 130);
	}
	                                             
	class CloseListener implements ActionListener
		{                                                                   
		public void actionPerformed(ActionEvent evt)
			{
			dispose();
			}                                                                   
		}                                                                     

	class CloseWindowListener extends WindowAdapter
		{                                                   
		public void windowClosing(WindowEvent evt) 
			{
			dispose();
			}                                                                   
		}                                                                     

	}
