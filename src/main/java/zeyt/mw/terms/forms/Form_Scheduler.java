/*
 * Holds the scheduling settings for one task as a Swing form, and decides whether that task may
 * run at the current moment. In interval mode the form edits a check interval in hours, a start
 * and end time and seven day flags. In specific-time mode it edits one start time and the day
 * flags, under keys ending in "_SPEC". getPanel creates the components that getValues,
 * checkValues, writeValues and setVisibility use, so it must be called first. The static
 * checkSchedule reads the same keys from an MWDeviceInfo, with no form needed.
 */
package zeyt.mw.terms.forms;

import java.awt.Color;
import java.util.Calendar;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;

public class Form_Scheduler extends JPanel {
	private static final long serialVersionUID = -9090132034141963275L;

	protected JTextField txtCheckInterval;
	protected JTextField txtStartTime;
	protected JTextField txtEndTime;

	/**
	 * Index order matches the key suffixes _MON through _SUN used in getValues and writeValues.
	 */
	protected JCheckBox[] daysEnabled;  // 0-Mon 1-Tues 2-Wed 3-Thurs 4-Fri 5-Sat 6-Sun
	protected MWDeviceInfo devInfo;
	/**
	 * Start of every settings key; each key is prefix plus a fixed suffix such as "_START_TIME".
	 */
	protected String prefix;
	protected JPanel schedulerPanel;
	/**
	 * Vertical position of the panel inside its parent, stored by init and applied in getPanel.
	 */
	protected int curTop;
	/**
	 * When true the interval and end-time fields are never created and stay null, so each method
	 * that touches them checks this flag first.
	 */
	protected boolean useSpecTimeScheduler=false;
	/**
	 * Subclasses replace this suffix, but the static checkSchedule in this class reads the literal
	 * "_CHECK_INTERVAL" and not this field.
	 */
	protected String checkIntervalKey = "_CHECK_INTERVAL";
	
	public Form_Scheduler(String field, int top, MWDeviceInfo _devInfo) {
		init(field, top, _devInfo);
	}
	public Form_Scheduler(String field, int top, MWDeviceInfo _devInfo, boolean useSpecificTime) {
		init(field, top, _devInfo, useSpecificTime);
	}

	
	protected void init(String field, int top, MWDeviceInfo _devInfo) {
		init(field, top, _devInfo, false);
	}

	protected void init(String field, int top, MWDeviceInfo _devInfo, boolean useSpecificTime) {
		prefix = field;

		curTop = top;
		devInfo = _devInfo;

		useSpecTimeScheduler = useSpecificTime;
	}

	
	/**
	 * Creates new components on every call and reassigns the shared fields, so values typed into
	 * an earlier panel are no longer reachable.
	 */
	public JPanel getPanel() {
		final int labelWidth = 150;
		int curTopLocal = 5;

		// Time Panel
		schedulerPanel = new JPanel();
		schedulerPanel.setSize(400, 100);
		schedulerPanel.setLocation(0, curTop);

		if (!useSpecTimeScheduler) {
			JLabel checkIntLabel = new JLabel("Check Interval (Hrs): ");
			checkIntLabel.setSize(labelWidth, 20);
			checkIntLabel.setLocation(5, curTopLocal);
			schedulerPanel.add(checkIntLabel);

			txtCheckInterval = new JTextField();
			txtCheckInterval.setSize(80, 20);
			txtCheckInterval.setLocation(labelWidth, curTopLocal);
			schedulerPanel.add(txtCheckInterval);

			curTopLocal += 25;
			JLabel startTimeLabel = new JLabel("Start Time:");
			startTimeLabel.setSize(labelWidth, 20);
			startTimeLabel.setLocation(5, curTopLocal);
			schedulerPanel.add(startTimeLabel);

			txtStartTime = new JTextField();
			txtStartTime.setSize(80, 20);
			txtStartTime.setLocation(labelWidth, curTopLocal);
			schedulerPanel.add(txtStartTime);

			curTopLocal += 25;
			JLabel endTimeLabel = new JLabel("End Time:");
			endTimeLabel.setSize(labelWidth, 20);
			endTimeLabel.setLocation(5, curTopLocal);
			schedulerPanel.add(endTimeLabel);

			txtEndTime = new JTextField();
			txtEndTime.setSize(80, 20);
			txtEndTime.setLocation(labelWidth, curTopLocal);
			schedulerPanel.add(txtEndTime);
		} else {
			JLabel specificTimeLabel = new JLabel("Start Time:");
			specificTimeLabel.setSize(labelWidth, 20);
			specificTimeLabel.setLocation(5, curTopLocal);
			schedulerPanel.add(specificTimeLabel);

			txtStartTime = new JTextField();
			txtStartTime.setSize(80, 20);
			txtStartTime.setLocation(labelWidth, curTopLocal);
			schedulerPanel.add(txtStartTime);
		}

		// The day row sits 25 pixels below the last time field: at y=30 in specific-time mode and
		// y=80 in interval mode.
		curTopLocal += 25;
		daysEnabled = new JCheckBox[7];
		JLabel[] schedulerDayLabel = new JLabel[7];

		int currLeft = 5;
		schedulerDayLabel[0] = new JLabel("Mon");
		schedulerDayLabel[1] = new JLabel("Tues");
		schedulerDayLabel[2] = new JLabel("Wed");
		schedulerDayLabel[3] = new JLabel("Thurs");
		schedulerDayLabel[4] = new JLabel("Fri");
		schedulerDayLabel[5] = new JLabel("Sat");
		schedulerDayLabel[6] = new JLabel("Sun");

		// Every day label is 35 wide and right-aligned so it hugs the checkbox that follows it;
		// every checkbox is 20 wide.
		for (int i=0; i < 7; i++) {
			schedulerDayLabel[i].setSize(35, 20);
			schedulerDayLabel[i].setHorizontalAlignment(SwingConstants.RIGHT);
			daysEnabled[i] = new JCheckBox();
			daysEnabled[i].setSize(20, 20);
		}
		// Tracing the x offsets gives labels at 5, 60, 115, 175, 220, 270, 320 and boxes at 40,
		// 95, 150, 210, 255, 305, 355; the last box ends at 375, inside the 400-wide panel.
		schedulerDayLabel[0].setLocation(currLeft, curTopLocal);
		schedulerPanel.add(schedulerDayLabel[0]);
		currLeft += 35;
		daysEnabled[0].setLocation(currLeft, curTopLocal);
		schedulerPanel.add(daysEnabled[0]);
		currLeft += 20;
		schedulerDayLabel[1].setLocation(currLeft, curTopLocal);
		schedulerPanel.add(schedulerDayLabel[1]);
		currLeft += 35;
		daysEnabled[1].setLocation(currLeft, curTopLocal);
		schedulerPanel.add(daysEnabled[1]);
		currLeft += 20;
		schedulerDayLabel[2].setLocation(currLeft, curTopLocal);
		schedulerPanel.add(schedulerDayLabel[2]);
		currLeft += 35;
		daysEnabled[2].setLocation(currLeft, curTopLocal);
		schedulerPanel.add(daysEnabled[2]);
		currLeft += 25;
		schedulerDayLabel[3].setLocation(currLeft, curTopLocal);
		schedulerPanel.add(schedulerDayLabel[3]);
		currLeft += 35;
		daysEnabled[3].setLocation(currLeft, curTopLocal);
		schedulerPanel.add(daysEnabled[3]);

		currLeft += 10;
		schedulerDayLabel[4].setLocation(currLeft, curTopLocal);
		schedulerPanel.add(schedulerDayLabel[4]);
		currLeft += 35;
		daysEnabled[4].setLocation(currLeft, curTopLocal);
		schedulerPanel.add(daysEnabled[4]);

		currLeft += 15;
		schedulerDayLabel[5].setLocation(currLeft, curTopLocal);
		schedulerPanel.add(schedulerDayLabel[5]);
		currLeft += 35;
		daysEnabled[5].setLocation(currLeft, curTopLocal);
		schedulerPanel.add(daysEnabled[5]);

		currLeft += 15;
		schedulerDayLabel[6].setLocation(currLeft, curTopLocal);
		schedulerPanel.add(schedulerDayLabel[6]);
		currLeft += 35;
		daysEnabled[6].setLocation(currLeft, curTopLocal);
		schedulerPanel.add(daysEnabled[6]);

		// With no layout manager, the sizes and locations set above are used as given.
		schedulerPanel.setLayout(null);

		return schedulerPanel;
	}
	
	/**
	 * Fills the fields from devInfo; a missing or empty value falls back to 12:00a, 1 and 11:59p,
	 * and a missing day flag reads as unchecked.
	 */
	public void getValues() {
		String postfix = useSpecTimeScheduler ? "_SPEC" : "";
		txtStartTime.setText(devInfo.getValue(prefix + "_START_TIME" + postfix, ""));
		if (txtStartTime.getText().equals(""))
			txtStartTime.setText("12:00a");
		
		if (!useSpecTimeScheduler) {
			txtCheckInterval.setText(devInfo.getValue(prefix + checkIntervalKey, ""));
			if (txtCheckInterval.getText().equals(""))
				txtCheckInterval.setText("1");

			txtEndTime.setText(devInfo.getValue(prefix + "_END_TIME", ""));
			if (txtEndTime.getText().equals(""))
				txtEndTime.setText("11:59p");
		}

		daysEnabled[0].setSelected(devInfo.getValue(prefix + "_MON" + postfix, false));
		daysEnabled[1].setSelected(devInfo.getValue(prefix + "_TUES" + postfix, false));
		daysEnabled[2].setSelected(devInfo.getValue(prefix + "_WED" + postfix, false));
		daysEnabled[3].setSelected(devInfo.getValue(prefix + "_THURS" + postfix, false));
		daysEnabled[4].setSelected(devInfo.getValue(prefix + "_FRI" + postfix, false));
		daysEnabled[5].setSelected(devInfo.getValue(prefix + "_SAT" + postfix, false));
		daysEnabled[6].setSelected(devInfo.getValue(prefix + "_SUN" + postfix, false));
	}
	
	/**
	 * Marks each bad field yellow and resets it to its default, otherwise turns it white; returns
	 * false if any check failed.
	 */
	public boolean checkValues() {
		boolean ok = true;
		
		if (!useSpecTimeScheduler) {
		    // Any result below 1 fails, including the -1 passed as the fallback.
		    int checkIntValue = MWUtils.parseInt(txtCheckInterval.getText(),-1);
	        if (checkIntValue < 1) {
		    	ok = false;
		    	txtCheckInterval.setBackground(Color.YELLOW);
		    	txtCheckInterval.setText("1");
		    } else
		    	txtCheckInterval.setBackground(Color.WHITE);
		}
	    
		int start = MWUtils.parseDayTimeInMS(txtStartTime.getText(), true);
		if (start < 0) {
	    	ok = false;
	    	txtStartTime.setBackground(Color.YELLOW);
	    	txtStartTime.setText("12:00a");
		} else {
	    	txtStartTime.setBackground(Color.WHITE);
	    	// Rewrites a valid time in the form produced by format12HoursMS, so writeValues stores
	    	// text in that form when this runs first.
	    	txtStartTime.setText(MWUtils.format12HoursMS(start));
		}

		if (!useSpecTimeScheduler) {
			int end = MWUtils.parseDayTimeInMS(txtEndTime.getText(), true);
			if (end < 0) {
		    	ok = false;
		    	txtEndTime.setBackground(Color.YELLOW);
		    	txtEndTime.setText("11:59p");
			} else {
		    	txtEndTime.setBackground(Color.WHITE);
		    	txtEndTime.setText(MWUtils.format12HoursMS(end));
			}

			// An empty or reversed window fails; a start equal to the end is rejected too.
			if (start >= end) {
				txtStartTime.setBackground(Color.YELLOW);
				txtEndTime.setBackground(Color.YELLOW);
				ok = false;
			}
		}
		
		return ok;
	}
	
	/**
	 * Stores the field text as it stands, without checking it.
	 */
	public void writeValues() {
		String postfix = useSpecTimeScheduler ? "_SPEC" : "";
		
		devInfo.setValue(prefix + "_START_TIME" + postfix, txtStartTime.getText());

		if (!useSpecTimeScheduler) {
			devInfo.setValue(prefix + "_END_TIME", txtEndTime.getText());
			devInfo.setValue(prefix + checkIntervalKey, txtCheckInterval.getText());
		}
		
		devInfo.setValue(prefix + "_MON" + postfix, daysEnabled[0].isSelected());
		devInfo.setValue(prefix + "_TUES" + postfix, daysEnabled[1].isSelected());
		devInfo.setValue(prefix + "_WED" + postfix, daysEnabled[2].isSelected());
		devInfo.setValue(prefix + "_THURS" + postfix, daysEnabled[3].isSelected());
		devInfo.setValue(prefix + "_FRI" + postfix, daysEnabled[4].isSelected());
		devInfo.setValue(prefix + "_SAT" + postfix, daysEnabled[5].isSelected());
		devInfo.setValue(prefix + "_SUN" + postfix, daysEnabled[6].isSelected());
	}

	/**
	 * Needs getPanel to have run, or schedulerPanel is null.
	 */
	public void setVisibility(boolean visible) {
		schedulerPanel.setVisible(visible);
	}
	
	public void clear() {
	}
	
	
	/**
	 * Returns false unless today is enabled; each later test can also return false. Interval mode
	 * then needs the interval to have passed since lastRun and the current time to fall between
	 * today's start and end, inclusive. Specific-time mode needs the start time to have passed and
	 * no run recorded at or after one minute before it.
	 */
	public static boolean checkSchedule(MWDeviceInfo _devInfo, String prefix, long lastRun, boolean isSpecTime) {
		MWDeviceInfo devInfo = _devInfo;
		String postfix = isSpecTime ? "_SPEC" : "";
		
		// Check for correct day
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DAY_OF_WEEK);
		if (day == Calendar.MONDAY && (!devInfo.getValue(prefix + "_MON" + postfix, false)))
			return false;
		if (day == Calendar.TUESDAY && (!devInfo.getValue(prefix + "_TUES" + postfix, false)))
			return false;
		if (day == Calendar.WEDNESDAY && (!devInfo.getValue(prefix + "_WED" + postfix, false)))
			return false;
		if (day == Calendar.THURSDAY && (!devInfo.getValue(prefix + "_THURS" + postfix, false)))
			return false;
		if (day == Calendar.FRIDAY && (!devInfo.getValue(prefix + "_FRI" + postfix, false)))
			return false;
		if (day == Calendar.SATURDAY && (!devInfo.getValue(prefix + "_SAT" + postfix, false)))
			return false;
		if (day == Calendar.SUNDAY && (!devInfo.getValue(prefix + "_SUN" + postfix, false)))
			return false;

		// Check for proper time interval
		long currTime = c.getTimeInMillis();

		if (!isSpecTime) {
			int checkIntValue = MWUtils.parseInt(devInfo.getValue(prefix + "_CHECK_INTERVAL", ""), 1);
			// A value of 2 gives 2*60*60*1000 = 7,200,000 ms, so a run at 08:00 blocks the next
			// one until 10:00.
			long interval = (long) (checkIntValue * 60 * 60 * 1000);
			if (currTime < (lastRun + interval)) return false;
		}

		// Now see whether within start/end time
		// First build midnight time for today
		Calendar beginningOfDay = Calendar.getInstance();
		// Midnight of today in the default time zone; the parsed start and end offsets are added
		// to it.
		beginningOfDay.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0);
		beginningOfDay.set(Calendar.SECOND, 0);
		beginningOfDay.set(Calendar.MILLISECOND, 0);

		long start = MWUtils.parseDayTimeInMS(devInfo.getValue(prefix + "_START_TIME" + postfix, ""), true);
		start += beginningOfDay.getTimeInMillis();

		if (isSpecTime) {
			if (currTime < start) return false;
			// With start at 08:00, a lastRun of 07:58:30 gives 07:59:30, which is before the
			// start, so the task runs; a lastRun of 07:59:30 gives 08:00:30, so it is skipped for
			// the rest of the day.
			if (start <= (lastRun + (60 * 1000))) return false;  // Don't run again if already done within last minute
			return true;
		} else {
			long end = MWUtils.parseDayTimeInMS(devInfo.getValue(prefix + "_END_TIME", ""), true);
			end += beginningOfDay.getTimeInMillis();
			if (currTime >= start && currTime <= end) return true;
			return false;
		}
	}
	
}
