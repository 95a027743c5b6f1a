package zeyt.mw;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Base of the terminal functions dialogs (GUI_&lt;type&gt;_Func) that only send terminal messages:
 * one button per message, sent to the device with no data. The rows a GET_STATUS returns are
 * shown in GUI_ResultMessages; subclasses show other results in showResult.
 */
public class GUI_Functions extends JDialog
{
	private static final long serialVersionUID = 3920153377265519012L;

	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW;

	public GUI_Functions(Frame parent, String title, HandPunchMW _hpMW, MWDeviceInfo _devInfo, String... messageTypes)
	{
		super(parent, title, true);
		hpMW = _hpMW;
		devInfo = _devInfo;
		JPanel p = new JPanel(new GridLayout(0, 1, 5, 5));
		p.setBorder(new CompoundBorder(new TitledBorder(null, devInfo.getName(), TitledBorder.LEFT, TitledBorder.TOP), new EmptyBorder(5, 5, 5, 5)));
		for (final String msg : messageTypes)
		{
			JButton b = new JButton(msg);
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					showResult(msg, hpMW.sendMessage(devInfo, msg, null));
				}
			});
			p.add(b);
		}
		getContentPane().add(p);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(300, 60 + 30 * messageTypes.length);
	}

	@SuppressWarnings("unchecked")
	protected void showResult(String msg, Object result)
	{
		if ("GET_STATUS".equals(msg) && result != null)
			showDialog(new GUI_ResultMessages(this, devInfo.getName() + " Status", (List<String[]>) result, 150));
	}

	protected void showDialog(JDialog d)
	{
		GUI.centerDialog(d);
		d.setVisible(true);
	}
}
