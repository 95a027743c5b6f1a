/*
 * Modal dialog that adds a new device or edits an existing one, writing its name, type and time
 * zone into the given device info. The constructor loads a settings panel by reflection for each
 * terminal type, naming each class from the type's package and type name. createMainPanel then
 * lays out the fields and stacks all panels in the same spot, and updateDeviceType shows only the
 * panel for the selected type. Saving asks that panel to check and store its own values, then sets
 * the shared fields and closes the dialog. Callers check isChangesMade after the modal dialog
 * returns. Panels sit in arrays indexed by position in the terminal type list, and each combo
 * entry remembers that position.
 */
package zeyt.mw;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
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

import zeyt.util.StringUtils;

public class GUIDeviceSettings extends JDialog {
	private static final long serialVersionUID = -1980302626394946410L;

	/**
	 * Combo box entry. id is the terminal type id, and indx is the type's position in the terminal
	 * type list, and so in the panel arrays. Entries sort by name.
	 */
	protected class TypeItem implements Comparable<TypeItem>
		{
		protected int id;
		protected int indx;
		protected String name;
		protected TypeItem(int _id, String _name, int _indx) 
			{
			name = _name;
			id = _id;
			indx = _indx;
			}
		public String toString()
			{
			return name;
			}
		public int compareTo(TypeItem o) 
			{
			// Uses case-sensitive String order, so "Zeta" sorts before "alpha".
			return name.compareTo(o.name);
			}
		}
	
	
	/**
	 * True when adding a device. For an existing device, name and type are locked.
	 */
	protected boolean bNew = false;
	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW;
	protected boolean bChangesMade = false;
	
	protected JPanel mainPanel;
	protected JTextField nameTextBox;
	protected JComboBox tzTextBox;
	protected JComboBox typeComboBox;
	
	/**
	 * One slot per terminal type. A slot stays null when the type has no settings class or its
	 * class failed to load, and each later use checks for null.
	 */
	private final JPanel[] deviceSettings;
	private final JScrollPane[] deviceSettingsScroll;
	protected JButton saveSettingsButton;
	
	public GUIDeviceSettings( Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew )
		{
		super( parent, "Device Settings", true);
		
		// tzMapIdToName is set by its field initializer, which runs before this constructor body;
		// tzMapNameToId is created just below.
		tzMapIdToName.put("US/Eastern", "Eastern Time Zone");
		tzMapIdToName.put("US/Central", "Central Time Zone");
		tzMapIdToName.put("US/Mountain", "Mountain Time Zone");
		tzMapIdToName.put("America/Phoenix", "Arizona Time Zone");
		// Two ids share "Arizona Time Zone", but the reverse map gives only US/Arizona. So an
		// edited device stored as America/Phoenix is saved back as US/Arizona.
		tzMapIdToName.put("US/Arizona", "Arizona Time Zone");
		tzMapIdToName.put("US/Pacific", "Pacific Time Zone");
		tzMapIdToName.put("US/Alaska", "Alaska Time Zone");
		tzMapIdToName.put("America/Adak", "Alaska Aleutian Time Zone");
		tzMapIdToName.put("US/Hawaii", "Hawaii Time Zone");
		tzMapIdToName.put("America/Puerto_Rico", "Eastern Caribbean");
		tzMapIdToName.put("Africa/Johannesburg", "South Africa Standard Time");
		tzMapIdToName.put("Pacific/Auckland", "New Zealand Standard Time");
		
		tzMapNameToId = new HashMap<String, String>();
		tzMapNameToId.put("Eastern Time Zone", "US/Eastern");
		tzMapNameToId.put("Central Time Zone", "US/Central");
		tzMapNameToId.put("Mountain Time Zone", "US/Mountain");
		tzMapNameToId.put("Arizona Time Zone", "US/Arizona");
		tzMapNameToId.put("Pacific Time Zone", "US/Pacific");
		tzMapNameToId.put("Alaska Time Zone", "US/Alaska");
		tzMapNameToId.put("Alaska Aleutian Time Zone", "America/Adak");
		tzMapNameToId.put("Hawaii Time Zone", "US/Hawaii");
		tzMapNameToId.put("Eastern Caribbean", "America/Puerto_Rico");
		tzMapNameToId.put("South Africa Standard Time", "Africa/Johannesburg");
		tzMapNameToId.put("New Zealand Standard Time", "Pacific/Auckland");
		
		
		devInfo = _devInfo;
		bNew = bAddNew;
		hpMW = _hpMW;

		mainPanel = new JPanel(null);
		mainPanel.setSize(500, 450);
		getContentPane().add(mainPanel);

		List<TerminalType> allTermTypes = hpMW.getTerminalTypes().getAllTerminalTypes();
		deviceSettings = new JPanel[ allTermTypes.size() ];
		deviceSettingsScroll = new JScrollPane[ allTermTypes.size() ];
		for ( int i = 0; i < allTermTypes.size(); i++)
			{
			TerminalType tt = allTermTypes.get(i);
			// Types with neither a package nor a type name have no settings class to look up.
			if ( StringUtils.isBlank( tt.getMWPackage() ) && StringUtils.isBlank( tt.getMWTypeName() ) )
				continue;
			// A device whose type is above 0 gets only the panel for its own type. A device with
			// type 0 or below gets a panel for every type not skipped above.
			if ( tt.getTypeId() != _devInfo.getType() && _devInfo.getType() > 0 )
				continue;
			try
				{
				// Example: package "abc" and type name "X1" give class
				// zeyt.mw.terms.abc.GUI_X1_Settings. The class must be a JPanel that implements
				// MWDeviceSettings and has a no-argument constructor.
				Class<?> c = Class.forName("zeyt.mw.terms." + tt.getMWPackage() + "." + "GUI_" + tt.getMWTypeName() + "_Settings");
				if ( c!= null )
					{
					deviceSettings[ i] = (JPanel) c.newInstance();
					deviceSettings[ i].setPreferredSize(new Dimension(420, 210));
					deviceSettingsScroll[ i ] = new JScrollPane(deviceSettings[ i ]);
					((MWDeviceSettings) deviceSettings[ i ]).init( hpMW, devInfo, bAddNew );
					}
				}
			catch (Exception e)
				{
				// A missing class or failed cast leaves the slot null, so that type shows no
				// panel. The error is logged only in debug mode.
				if ( hpMW.isDebug() )
					hpMW.getLog().error("Error", e.getMessage(), e );
				}
			}
	
		
		// Must come after the loop, because it adds the scroll panes built there to the layout.
		createMainPanel();
		addWindowListener(new CloseWindowListener());
		setSize(500, 475);
		setResizable(false);
		
		if ( ! bNew )
			{
			nameTextBox.setText( devInfo.getName() );
			nameTextBox.setEditable(false);
			
			// Set the selected type
			setSelectedType( devInfo.getType() );
			typeComboBox.setEnabled(false);

			String tzName = tzMapIdToName.get(devInfo.getTimeZone() );
			if ( tzName == null )
				{
				tzName = devInfo.getTimeZone();
				}
			// The South Africa and New Zealand names, and raw ids with no display name, are not in
			// tzNames, so they are added to the list before being selected.
			if ( ! Arrays.asList( tzNames ).contains( tzName ) )
				{
				tzTextBox.addItem( tzName );
				}
			tzTextBox.setSelectedItem(tzName);
			
			}

		// Runs again so the panel shown matches the type just selected.
		updateDeviceType();
		}
	
	protected void setSelectedType( int type)
		{
		for ( int i = 0; i < typeComboBox.getItemCount(); i++)
			{
			TypeItem typeItem = (TypeItem) typeComboBox.getItemAt(i);
			// With no match the selection stays as it is: the first, alphabetical, entry that the
			// combo box selected when it was filled.
			if ( typeItem.id == type )
				{
				typeComboBox.setSelectedIndex( i );
				return;
				}
			}
		}
	protected void updateDeviceType()
		{
		for ( int i = 0; i < deviceSettings.length; i++)
			{
			if ( deviceSettings[i] != null )
				{
				deviceSettingsScroll[i].setVisible(false);
				}
			}
		
		Object selectedItem = typeComboBox.getSelectedItem();
		// indx maps the sorted combo entry back to its slot in the panel arrays.
		if ( null != selectedItem && deviceSettings[ ((TypeItem)selectedItem).indx ] != null )
			{
			deviceSettingsScroll[ ((TypeItem)selectedItem).indx ].setVisible(true);
			}
		typeComboBox.setEditable(false);
		}

	
	protected void doSave( ) 
		{
		boolean bOK = true;
		if ( bNew )
			{
			if ( MWUtils.isBlank( nameTextBox.getText() ) )
				{
				bOK = false;
				nameTextBox.setBackground(Color.YELLOW);
				}
			else nameTextBox.setBackground(Color.WHITE);
			}
		if ( deviceSettings[ ((TypeItem)typeComboBox.getSelectedItem()).indx ] != null )
			{
			// The panel's doSave runs before the results are combined, so its own checks still
			// show when the name is blank.
			boolean bOKDev = ((MWDeviceSettings)deviceSettings[ ((TypeItem)typeComboBox.getSelectedItem()).indx ]).doSave();
			bOK = bOKDev && bOK;
			}
		if ( bOK )
			{
			// Name and type are written only for new devices, since both are locked when editing.
			if ( bNew )
				{
				devInfo.setName( nameTextBox.getText() );
				TypeItem ti = (TypeItem)typeComboBox.getItemAt( typeComboBox.getSelectedIndex() );
				devInfo.setType( ti.id );
				}
			// Display names map back to ids. An item added from a raw id is not in the map and is
			// saved back as that same string.
			String tzId = tzMapNameToId.get( tzTextBox.getSelectedItem() );
			if ( tzId == null )
				{
				tzId = tzTextBox.getSelectedItem()+"";
				}
			devInfo.setTimeZone( tzId );
			
			// Note that we have made changes
			bChangesMade = true;
			dispose();
			}
		}
	
	public boolean isChangesMade()
		{
		return bChangesMade;
		}
	
	/**
	 * Time zones offered by default, in display order. Other display names in the maps appear only
	 * when a device already uses them.
	 */
	protected String[] tzNames = { "Eastern Time Zone", "Central Time Zone", "Mountain Time Zone", "Arizona Time Zone", "Pacific Time Zone", "Alaska Time Zone", "Alaska Aleutian Time Zone", "Hawaii Time Zone", "Eastern Caribbean" };
	protected Map<String, String> tzMapIdToName = new HashMap<String, String>();
	protected Map<String, String> tzMapNameToId ;

	protected void createMainPanel( )
		{
        JPanel settingsBorderBox = new JPanel(null);
        settingsBorderBox.setBorder(new CompoundBorder(new TitledBorder(null, "Settings", TitledBorder.LEFT, TitledBorder.TOP),
        		new EmptyBorder(5,5,5,5)));
        settingsBorderBox.setSize(470, 420);
        settingsBorderBox.setLocation(10, 10);
        mainPanel.add(settingsBorderBox);

        // Rows are 25 pixels apart: name at 16, time zone at 41, type at 66 and the type panels at
        // 91.
        int curTop = 16;
        int labelWidth = 140;
        int boxWidth = 240;
        
        
		JLabel nameLabel = new JLabel("Name: ");
		nameLabel.setSize(labelWidth, 20);
		nameLabel.setLocation(10, curTop);
	    settingsBorderBox.add(nameLabel);
        
	    nameTextBox = new JTextField(); 
	    nameTextBox.setSize(boxWidth, 20);
	    nameTextBox.setLocation(labelWidth+10, curTop);
	    settingsBorderBox.add(nameTextBox);
	    curTop += 25;

		JLabel timeZoneLabel = new JLabel("Time Zone: ");
		timeZoneLabel.setSize(labelWidth, 20);
		timeZoneLabel.setLocation(10, curTop);
	    settingsBorderBox.add(timeZoneLabel);
        
	    tzTextBox = new JComboBox(); 
	    tzTextBox.setSize(boxWidth, 20);
	    tzTextBox.setLocation(labelWidth+10, curTop);
	    for ( int i = 0; i < tzNames.length; i++)
	    	{
	    	tzTextBox.addItem( tzNames[i] );
	    	}
	    settingsBorderBox.add(tzTextBox);
	    curTop += 25;
	  
	    
		JLabel typeLabel = new JLabel("Type: ");
		typeLabel.setSize(labelWidth, 20);
		typeLabel.setLocation(10, curTop);
	    settingsBorderBox.add(typeLabel);

        typeComboBox = new JComboBox();
        List<TerminalType> allTermTypes = hpMW.getTerminalTypes().getAllTerminalTypes();
        List<TypeItem> allTypeItems = new ArrayList<GUIDeviceSettings.TypeItem>();
        for ( int i = 0; i < allTermTypes.size(); i++)
			{
        	TerminalType tt = allTermTypes.get(i);
        	allTypeItems.add( new TypeItem(tt.getTypeId(), tt.getName(), i) );
   			}
        // Entries are sorted by name, but each keeps its original index for the panel arrays.
        Collections.sort(allTypeItems);
        for ( int i = 0; i < allTypeItems.size(); i++)
			{
        	typeComboBox.addItem(allTypeItems.get(i));
			}
        
	    typeComboBox.setSize(boxWidth, 20);
	    typeComboBox.setLocation(labelWidth+10, curTop);
	    settingsBorderBox.add(typeComboBox);
	    typeComboBox.addActionListener( new ActionListener() {
	    	public void actionPerformed( ActionEvent evt ) {
	    		updateDeviceType();
	    		}
		    });
	    curTop += 25;
		
		
		
        for ( int i = 0; i < deviceSettings.length; i++ )
        	{
            if ( deviceSettings[ i ] != null )
            	{
            	// All panels share one position and start hidden; updateDeviceType shows the
            	// selected one.
            	deviceSettingsScroll[ i ].setSize( 450, 295 );
                deviceSettingsScroll[ i ].setLocation(10, curTop);
                deviceSettingsScroll[ i ].setVisible(false);
                settingsBorderBox.add(deviceSettingsScroll[ i ]); 
            	}
        	}
        

        int ssPanelW = (int) settingsBorderBox.getSize().getWidth();
        int ssPanelH = (int) settingsBorderBox.getSize().getHeight();
        saveSettingsButton = new JButton( bNew ? "Add Device" : "Save Settings");
        saveSettingsButton.setSize(140, 20);
		// Centers the 140-pixel button in the 470-pixel-wide box at x = 165, and places it 30
		// pixels above the box's bottom edge, at y = 390.
		saveSettingsButton.setLocation( (int) (ssPanelW - saveSettingsButton.getSize().getWidth() )/2, ssPanelH - 30);
        saveSettingsButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent evt ) {
                doSave( );
                }
        	});
        settingsBorderBox.add(saveSettingsButton);
		// Saving is disabled whenever getWebAppsConnectionStatus returns a non-null value.
		if ( hpMW.getWebAppsConnectionStatus() != null )
			{
			saveSettingsButton.setEnabled(false);
			}

		
		updateDeviceType();
	    }
	
	
	
	class CloseWindowListener extends WindowAdapter
		{                                                   
		public void windowClosing(WindowEvent evt) 
			{
			dispose();
			}                                                                   
		}                                                                     
	}
