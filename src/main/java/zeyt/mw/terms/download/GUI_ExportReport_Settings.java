package zeyt.mw.terms.download;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.WebAppsConnection;
import zeyt.mw.terms.gui.SettingsGuiScheduler_Base;
import zeyt.net.SOAPUtils;
import zeyt.util.Util;

/**
 * Settings panel for a scheduled report export. Every value is stored in devInfo under prefix
 * followed by a suffix such as _COMP_ID or _REPORT_ID.
 */
public class GUI_ExportReport_Settings extends SettingsGuiScheduler_Base {

	private static final long serialVersionUID = 3251756023383693333L;

	/***************************Custom Subclass for storing report properties Visible in List box**************************/
	public class ReportDescriptor implements Comparable<ReportDescriptor> {
		@Override
		public int compareTo(ReportDescriptor r) {
			int x;
			// Sorting orders by category, then name, then saved name, then owner. Equality and
			// hashing use only id.
			if ((x = category.compareTo(r.getCategory())) != 0) {
				return x;
			}
			if ((x = name.compareTo(r.getName())) != 0) {
				return x;
			}
			if ((x = saveName.compareTo(r.getSaveName())) != 0) {
				return x;
			}
			return owner.compareTo(r.getOwner());
		}
		private String category;
		private String name;
		private final String saveName;
		private String owner;
		private final String id;
		@Override
		public boolean equals(final Object obj) {
			if (obj == null) {
				return false;
			}
			// Two descriptors are equal only when both ids match. A null id on the other object
			// never matches.
			final ReportDescriptor r = (ReportDescriptor) obj;
			final String rId = r.getId();
			if (rId != null) {
				return id.equals(rId);
			}
			return false;
		}
		public String getCategory() {
			return category;
		}
		public String getName() {
			return name;
		}
		public String getSaveName() {
			return saveName;
		}
		public String getOwner() {
			return owner;
		}
		public String getId() {
			return id;
		}
		//This constructor is used when editing an existing report.
		public ReportDescriptor(final String sn, final String i) {
			saveName = sn;
			id = i;
		}
		//This constructor is used when reading the full report list from the SOAP response.
		public ReportDescriptor(final String c, final String n, final String sn, final String o, final String i) {
			category = c;
			name = n;
			saveName = sn;
			owner = o;
			id = i;
		}
		@Override
		public String toString() {
			return saveName;
		}
		@Override
		public int hashCode() {
			return Util.hashCode(id);
		}
		public boolean isMine() {
			// A report counts as the user's own only when the owner text is exactly "My". Other
			// reports are shown only when chkShowOthers is ticked.
			return owner.equals("My");
		}
	}
	/***************************Custom Subclass for storing report properties Visible in List box**************************/


	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;

	protected JTextField txtCompId;
		private String currCompId;			//Keeps track of the current value of the company ID field, so that fields can be cleared if the field changes.
	protected JTextField txtUserLogin;
		private String currUserLogin;		//Keeps track of the current value of the username field, so that fields can be cleared if the field changes.
	protected JPasswordField pwdUserPassword;
		private String currUserPassword;	//Keeps track of the current value of the user password field, so that fields can be cleared if the field changes.
	
	private List<ReportDescriptor> reports;					//This ArrayList is used to populate the cmbReportsAvailable JComboBox.

	protected JCheckBox chkShowOthers;			//Add a way to filter Reports You Own Vs. Other People's Reports List.
	protected JComboBox cmbReportsAvailable;	//Pull all available reports from One Source.
	protected JTextField txtOutputSaveName;
	protected JComboBox cmbOutputFormat;
	
	protected String logPrefix = "ExportReport";

	public GUI_ExportReport_Settings() {
		super( "EXPORTREPORT" );
		reports = new ArrayList<ReportDescriptor>();	//Backing list for the reports shown in cmbReportsAvailable.
	}

	@Override
	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo , boolean bAddNew) {
		
		super.init( _hpMW, _devInfo, bAddNew );

		mwLog = hpMW.getLog();
		mwPrefs = hpMW.getPreferences();
		
		//This control contains a lot of textbox input, and a long combobox list, so it's preferred to be more tall than wide.
		setPreferredSize(new Dimension(320,600));
		
		if( !bNew ) {
			//To accomdate the fact that the full list of Reports Available isn't retrieved until clicking the "Get Reports Available" button, will import the previous report
			//selected (by name) if the window is being launched for an existing report scheduler. 
			final ReportDescriptor r = new ReportDescriptor(
					devInfo.getValue( prefix + "_REPORT_NAME" , "" ),
					devInfo.getValue( prefix + "_REPORT_ID" , "" ));
			reports.clear();
			reports.add(r);
		}
		for( int i=0; i<reports.size(); i++ ) {
			cmbReportsAvailable.addItem( reports.get(i) );
		}
		
		// CSV is the default when nothing is stored. A stored value that is not one of the three
		// formats leaves the current selection unchanged.
		cmbOutputFormat.setSelectedItem( devInfo.getValue( prefix + "_OUTPUT_FORMAT" , "CSV" ) );

		// The saved values and the curr* copies are set here, before the caret listeners are added
		// further down. This way, loading the fields does not clear the restored report from the
		// combo box.
		if( !bNew ) {
			txtCompId.setText( devInfo.getValue( prefix + "_COMP_ID" , "" ) );
			currCompId = txtCompId.getText();
			txtUserLogin.setText( devInfo.getValue( prefix + "_USER_LOGIN" , "" ) );
			currUserLogin = txtUserLogin.getText();
			pwdUserPassword.setText( devInfo.getValue( prefix + "_USER_PASSWORD" , "" ) );
			currUserPassword = new String(pwdUserPassword.getPassword());
			
			// Index 0 is the single placeholder descriptor, so an existing schedule passes
			// validation without downloading the list again.
			cmbReportsAvailable.setSelectedIndex(0);		//This will select the only item in the array list that was created when importing the hpMW configuration
			txtOutputSaveName.setText( devInfo.getValue( prefix + "_OUTPUT_SAVE_NAME" , "" ) );
		}
		
		//To ensure that subsequent "populate the list of reports" events include the right username/password fields, create a bunch of event listeners.
    	txtCompId.addCaretListener(
                new CaretListener() {
                    // Caret events also fire on mere cursor moves. Comparing with the stored value
                    // means only a real change of text clears the list.
                    public void caretUpdate(CaretEvent evt) {
                    	//On Caret Update, clear the list of available reports if the value has changed.
                    	if( !txtCompId.getText().equals(currCompId) ) {
                    		cmbReportsAvailable.removeAllItems();
                    		// With no selection, validateUploadSettings flags the combo box until
                    		// the list is fetched again.
                    		cmbReportsAvailable.setSelectedIndex(-1);
                    		currCompId = txtCompId.getText();
                    	}
                    }
                }
        );
    	txtUserLogin.addCaretListener(
                new CaretListener() {
                    public void caretUpdate(CaretEvent evt) {
                    	//On Caret Update, clear the list of available reports if the value has changed.
                    	if( !txtUserLogin.getText().equals(currUserLogin) ) {
                    		cmbReportsAvailable.removeAllItems();
                    		cmbReportsAvailable.setSelectedIndex(-1);
                    		currUserLogin = txtUserLogin.getText();
                    	}
                    }
                }
        );
    	pwdUserPassword.addCaretListener(
                new CaretListener() {
                    public void caretUpdate(CaretEvent evt) {
                    	//On Caret Update, clear the list of available reports if the value has changed.
                    	if( !new String(pwdUserPassword.getPassword()).equals(currUserPassword) ) {
                    		cmbReportsAvailable.removeAllItems();
                    		cmbReportsAvailable.setSelectedIndex(-1);
                    		currUserPassword = new String(pwdUserPassword.getPassword());
                    	}
                    }
                }
        );
    	
	}
	
	@Override
	public boolean doSave() {
		// Settings are written only when the base class save succeeded.
		boolean validate = super.doSave();
		if( validate ) {

			devInfo.setValue( prefix + "_COMP_ID" , txtCompId.getText() );
			devInfo.setValue( prefix + "_USER_LOGIN" , txtUserLogin.getText() );
			devInfo.setValue( prefix + "_USER_PASSWORD" , new String(pwdUserPassword.getPassword()) );
			ReportDescriptor r = (ReportDescriptor) cmbReportsAvailable.getSelectedItem();
			// The id and the saved name are stored together so init can rebuild the placeholder
			// descriptor.
			devInfo.setValue( prefix + "_REPORT_ID" , r.getId() );
			devInfo.setValue( prefix + "_REPORT_NAME" , r.toString() );		//Be sure to save the report name so it can be initialized later.
			devInfo.setValue( prefix + "_OUTPUT_SAVE_NAME" , txtOutputSaveName.getText() );
			devInfo.setValue( prefix + "_OUTPUT_FORMAT" , cmbOutputFormat.getSelectedItem().toString() );
		}
		return validate;
	}

	@Override
	protected boolean validateUploadSettings() {
		
		// Every field is checked, with no early exit, so each blank field turns yellow at once.
		// Fields that are now filled turn back to white.
		boolean result = super.validateUploadSettings();
		if( MWUtils.isBlank(txtCompId.getText()) ) {
			result = false;
			txtCompId.setBackground(Color.YELLOW);
		} else {
			txtCompId.setBackground(Color.WHITE);
		}
		if( MWUtils.isBlank(txtUserLogin.getText()) ) {
			result = false;
			txtUserLogin.setBackground(Color.YELLOW);
		} else {
			txtUserLogin.setBackground(Color.WHITE);
		}
		if( MWUtils.isBlank(new String(pwdUserPassword.getPassword())) ) {
			result = false;
			pwdUserPassword.setBackground(Color.YELLOW);
		} else {
			pwdUserPassword.setBackground(Color.WHITE);
		}
		if( cmbReportsAvailable.getSelectedIndex()<0 ) {
			result = false;
			cmbReportsAvailable.setBackground(Color.YELLOW);
		} else {
			cmbReportsAvailable.setBackground(Color.WHITE);
		}
		if( MWUtils.isBlank(txtOutputSaveName.getText()) ) {
			result = false;
			txtOutputSaveName.setBackground(Color.YELLOW);
		} else {
			txtOutputSaveName.setBackground(Color.WHITE);
		}
		if( cmbOutputFormat.getSelectedIndex()<0 ) {
			result = false;
			cmbOutputFormat.setBackground(Color.YELLOW);
		} else {
			cmbOutputFormat.setBackground(Color.WHITE);
		}
		
		return result;
	}

	@Override
	protected void createCommonSettingsPanel() {

		final int labelWidth = 200;
		
		int curTopLocal = 5;
		
		final JLabel requiresSOAPHeader = new JLabel( "Requires Premium Feature: Web Services (SOAP)" );
		requiresSOAPHeader.setSize( 400 , 20 );
		requiresSOAPHeader.setLocation( 5 , curTopLocal );
		add( requiresSOAPHeader ); curTopLocal+=25;
		
		final JLabel compIDLabel = new JLabel( "Company Short Name: " );
		compIDLabel.setSize( labelWidth, 20 );
		compIDLabel.setLocation( 5, curTopLocal );
		add( compIDLabel );
		txtCompId = new JTextField();
		txtCompId.setSize( 100, 20 );
		txtCompId.setLocation( labelWidth, curTopLocal );
		add( txtCompId ); curTopLocal+=25;
		
		final JLabel userLoginLabel = new JLabel( "Run Report As Username: " );
		userLoginLabel.setSize( labelWidth, 20 );
		userLoginLabel.setLocation( 5, curTopLocal );
		add( userLoginLabel );
		txtUserLogin = new JTextField();
		txtUserLogin.setSize( 100, 20 );
		txtUserLogin.setLocation( labelWidth, curTopLocal );
		add( txtUserLogin ); curTopLocal+=25;
		
		final JLabel userPasswordLabel = new JLabel( "Username Password: " );		
		userPasswordLabel.setSize( labelWidth, 20 );
		userPasswordLabel.setLocation( 5, curTopLocal );
		add( userPasswordLabel );
		pwdUserPassword = new JPasswordField();
		pwdUserPassword.setSize( 100, 20 );
		pwdUserPassword.setLocation( labelWidth, curTopLocal );
		add( pwdUserPassword ); curTopLocal+=25;

		final int buttonWidth = 160;
		
		final JLabel chkShowOthersLabel = new JLabel( "Show Others' Reports:" );
		chkShowOthersLabel.setSize( labelWidth, 20 );
		chkShowOthersLabel.setLocation( 5, curTopLocal );
		add(chkShowOthersLabel);
		chkShowOthers = new JCheckBox();
		chkShowOthers.setSize( 20, 20 );
		chkShowOthers.setLocation(labelWidth, curTopLocal );
		chkShowOthers.setSelected(false);
		add( chkShowOthers );
		curTopLocal += 25;

		final JButton getAvailReports = new JButton( "Get Available Reports" );
		getAvailReports.setAlignmentX( Component.LEFT_ALIGNMENT );
		// The button and the report combo box share one row. The button ends at x=165 and the
		// combo box starts at labelWidth, 200.
		getAvailReports.setBounds( 5, curTopLocal, buttonWidth, 20 );
		add(getAvailReports);
		getAvailReports.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                    	// The selected id is read before removeAllItems, because clearing the box
                    	// drops the selection.
                    	String selectedId = null;
                    	ReportDescriptor r = (ReportDescriptor) cmbReportsAvailable.getSelectedItem();
                    	if( r != null ) {
                    		selectedId = r.getId();
                    	}
                    	cmbReportsAvailable.removeAllItems();
                    	cmbReportsAvailable.setSelectedIndex(-1);
                    	// A null result means a popup has already been shown, and the combo box
                    	// stays empty.
                    	reports = getAvailableReports();		//Launches a SOAP transmission to request a list of available reports under the specified user login.
                    	if( reports == null ) {
                    		return;
                    	}
                    	Collections.sort(reports);
                    	// Example: 10 reports, 3 of them with owner "My", and the box unchecked
                    	// gives reportCount 3.
                    	int reportCount = 0;	//Stores how many reports were actually imported.  This number can be different from reports.size if the user opted to not show other's reports in the Summary List.
                        for( int i=0; i<reports.size(); i++ ) {
                        	r = reports.get(i);
                        	if( !chkShowOthers.isSelected() ) {
                        		if( r.isMine() ) {
                        			cmbReportsAvailable.addItem( r );
                        			reportCount++;
                        		}
                        	} else {
                        		cmbReportsAvailable.addItem( r );
                        		reportCount++;
                        	}
                        }
                        // When nothing is shown, the selection stays cleared and no success
                        // message appears.
                        if( reportCount==0 ) {
                        	errorPopup( "Selected User Has No Reports Visible" );
                        	cmbReportsAvailable.setSelectedIndex(-1);
                        	return;
                        }
                        
                        //If a prior selected was already selected, find that value in the list of available items, and restore the selection.
                        if( selectedId!=null ) {
                        	boolean reportPresent = false;
	                        // The combo box holds exactly reportCount items, so the search never
	                        // looks past the filtered entries.
	                        for( int i=0; i<reportCount; i++ ) {
	                        	r = (ReportDescriptor) cmbReportsAvailable.getItemAt(i);
	                        	if( r.getId().equals(selectedId) ) {
	                        		cmbReportsAvailable.setSelectedItem(r);
	                        		reportPresent = true;
	                        		break;
	                        	}
	                        }
	                        //If previously selected report can't be found amongst the current list, reset the selection to "unselected" and forcing a user re-selection.
	                        if( !reportPresent ) {
	                        	cmbReportsAvailable.setSelectedIndex(-1);
	                        }
                        } else {	//If a report wasn't previously selected, don't allow default selection to the 1st report.
                        	cmbReportsAvailable.setSelectedIndex(-1);
                        }

                        infoPopup( "Report List Downloaded Successfully" , "" );	//Giving the user some positive feedback that the program is actually behaving as intended.

                    }
                }
        );

		// This field is created after the button listener is registered. That works because the
		// listener reads the field only when clicked.
		cmbReportsAvailable = new JComboBox<ReportDescriptor>();
		cmbReportsAvailable.setSize( 220,20 );
		cmbReportsAvailable.setLocation(labelWidth, curTopLocal );
		add( cmbReportsAvailable ); curTopLocal += 25;
		
		final JLabel outputSaveNameLabel = new JLabel( "Output Save Name: " );
		outputSaveNameLabel.setSize( labelWidth, 20 );
		outputSaveNameLabel.setLocation( 5, curTopLocal );
		add( outputSaveNameLabel );
		txtOutputSaveName = new JTextField();
		txtOutputSaveName.setSize( 200,20 );
		txtOutputSaveName.setLocation(labelWidth, curTopLocal );
		add( txtOutputSaveName ); curTopLocal += 25;
		
		final JLabel outputFormatLabel = new JLabel( "Output Format: " );		
		outputFormatLabel.setSize( labelWidth, 20 );
		outputFormatLabel.setLocation( 5, curTopLocal );
		add( outputFormatLabel );
		cmbOutputFormat = new JComboBox<String>();
		cmbOutputFormat.addItem( "CSV" );
		cmbOutputFormat.addItem( "TXT" );
		cmbOutputFormat.addItem( "XML" );
		cmbOutputFormat.setSize( 100,20 );
		cmbOutputFormat.setLocation(labelWidth, curTopLocal );
		add( cmbOutputFormat );
		curTopLocal += 25;

		// Start 5 plus eight rows of 25 leaves curTop at 205, the next free vertical position.
		curTop = curTopLocal;
	}
	
	protected List<ReportDescriptor> getAvailableReports() {
		
		boolean missingInfo = false;
		// Missing-field messages are appended back to back into one popup.
		StringBuffer msg = new StringBuffer(200);
		
		if( MWUtils.isBlank(txtCompId.getText()) ) {
			txtCompId.setBackground(Color.YELLOW);
			msg.append("Company Short Name Required.");
			missingInfo = true;
		} else {
			txtCompId.setBackground(Color.WHITE);
		}
		if( MWUtils.isBlank(txtUserLogin.getText()) ) {
			txtUserLogin.setBackground(Color.YELLOW);
			msg.append("User Login Required.");
			missingInfo = true;
		} else {
			txtUserLogin.setBackground(Color.WHITE);
		}
		if( MWUtils.isBlank(new String(pwdUserPassword.getPassword())) ) {
			pwdUserPassword.setBackground(Color.YELLOW);
			msg.append("User Password Required.");
			missingInfo = true;
		} else {
			pwdUserPassword.setBackground(Color.WHITE);
		}
		if( missingInfo ) {
			errorPopup( msg.toString() );
			return null;
		}
		
		String username = txtUserLogin.getText();
		String password = new String(pwdUserPassword.getPassword());
		
		//Build SOAP Request using a StringBuffer.
		final StringBuffer sb = new StringBuffer(2000);
		sb.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ta=\"http://saashr.com/ta\">\n");
		sb.append("  <soapenv:Header>\n");
		// Credentials are escaped so characters such as & or < cannot break the envelope. For
		// example, a<b&c is sent as a&lt;b&amp;c.
		sb.append("    <Username>"+escapeXml(username)+"</Username>\n");
		sb.append("    <Password>"+escapeXml(password)+"</Password>\n");
		sb.append("  </soapenv:Header>\n");
		sb.append("  <soapenv:Body>\n");
		sb.append("    <ta:listAvailableReports>\n");
		sb.append("      <ta:version>1</ta:version>\n");
		sb.append("      <!--Optional:-->\n");
		sb.append("      <ta:reportCategory></ta:reportCategory>\n");
		sb.append("      <!--Optional:-->\n");
		sb.append("      <ta:reportName></ta:reportName>\n");
		sb.append("    </ta:listAvailableReports>\n");
		sb.append("  </soapenv:Body>\n");
		sb.append("</soapenv:Envelope>\n");
		
		String request = sb.toString();

		final WebAppsConnection wac = hpMW.getWebAppsConnection();
    	// The endpoint is the server URL, then /ta/, the company short name as typed, and .soap.
    	final String url = wac.getServerURL() + "/ta/" + txtCompId.getText() + ".soap";

        URLConnection conn;
		try {
			conn = SOAPUtils.getConnection( url , mwPrefs );
		} catch (IOException e) {
			errorPopup( "Error Opening Connection" );
			return null;
		}
		try {
			SOAPUtils.sendSOAPReq( conn, request );
		} catch (IOException e) {
			errorPopup( "Error Sending SOAP Request" );
			return null;
		}
		
        File response;
		try {
			response = SOAPUtils.getSOAPResponse(conn);
			// A null response is treated as a login problem, so all three credential fields are
			// highlighted.
			if( response==null ) {
				txtUserLogin.setBackground(Color.YELLOW);
				pwdUserPassword.setBackground(Color.YELLOW);
				txtCompId.setBackground(Color.YELLOW);
				errorPopup( "Empty Response Received, Check Login Information" );	//Some useful ways a SOAP transmission can "Fail", but technically not an error.
				return null;																						
			}
		} catch (IOException e) {
			errorPopup( "Error Receiving SOAP Response" );
			return null;
		}

        final List<ReportDescriptor> tempReports = parseSOAPResponse( response );
        // Runs whether or not parsing produced a list. The earlier failure paths return before any
        // file exists.
        response.delete();		//Remove the response file from disk once it's no longer needed.
        return tempReports;
        
	}

	//Escapes characters that have a special meaning in XML text content.
	private static String escapeXml( String value ) {
		final StringBuilder out = new StringBuilder(value.length());
		for( int i=0; i<value.length(); i++ ) {
			final char c = value.charAt(i);
			switch( c ) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
	
	protected List<ReportDescriptor> parseSOAPResponse( File soapOutput ) {
		List<ReportDescriptor> reportList = null;
		
		try {
			
			//The SOAP message "Feature Not Enabled" is not a valid XML string, and kills the SAX Parser.
			final BufferedReader br = new BufferedReader( new FileReader(soapOutput) );
			// An empty file gives a null first line, which skips this check. The parser then fails
			// and its SAXException is shown in a popup.
			final String firstLine = br.readLine();		//Only the 1st line is needed to detect it.
			br.close();
			if( "Feature Not Enabled".equals(firstLine) ) {
				errorPopup( "SOAP Premium Feature Is Not Enabled." );
				return null;
			}
			
	        final FileInputStream in = new FileInputStream(soapOutput);
	        try {
		        InputSource src = new InputSource( in );
		        SaxReportList saxUms = new SaxReportList();		//Defined as an inner class at the bottom of this file.
		        // The Xerces parser class must be on the classpath. Otherwise a SAXException is
		        // reported through errorPopup and null is returned.
		        XMLReader rdr = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
		        // External entities and external DTD loading are turned off, so parsing reads only
		        // the response file itself.
		        rdr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		        rdr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		        rdr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		        rdr.setContentHandler(saxUms);
		        rdr.parse(src);
		        reportList = saxUms.getReportsAvailable();
	        } finally {
	        	in.close();
	        }
		} catch( FileNotFoundException e ) {
			errorPopup( e.getMessage() );
		} catch( IOException e ) {
			errorPopup( e.getMessage() );
		} catch( SAXException e ) {
			errorPopup( e.getMessage() );
		}
		
		// Null after any read or parse error. A well-formed response with no reportInfo elements
		// gives an empty list, which the caller reports as "no reports visible".
		return reportList;

	}
	public void errorPopup(String msg) {
		JOptionPane.showMessageDialog(this , msg , "Error Retrieving Reports" , JOptionPane.ERROR_MESSAGE );
	}
	public void infoPopup(String msg , String title) {
		JOptionPane.showMessageDialog(this , msg , title , JOptionPane.INFORMATION_MESSAGE );
	}

	/********************Subclass for enumerating through the SOAP envelope***********************/
	class SaxReportList extends DefaultHandler {
		/**
		 * Holds a StringBuffer while a field's text is being read, and a String once that field
		 * has closed.
		 */
		private final Stack<CharSequence> stack = new Stack<CharSequence>();
		private boolean isStackReady;
		@SuppressWarnings("unused")
		private Locator locator;
		private final List<ReportDescriptor> reportsAvail = new ArrayList<ReportDescriptor>();
		public SaxReportList() {
			super();
			isStackReady = false;
		}
		public List<ReportDescriptor> getReportsAvailable() {
			return reportsAvail;
		}
		@Override
		public void setDocumentLocator(Locator rhs) {
			locator = rhs; }
		@Override
		public void startElement(String uri,
				String localName,
				String qName,
				Attributes attribs) {
			
			// Capture starts only when no field is already being read, so start tags nested inside
			// a captured field begin no new buffer.
			if( !isStackReady ) {
				if( localName.equals("settingId") ) {
					stack.push( new StringBuffer() );
					isStackReady = true;
				} else
				if( localName.equals("category") ) {
					stack.push( new StringBuffer() );
					isStackReady = true;
				} else
				if( localName.equals("name") ) {	//Name of the Report
					stack.push( new StringBuffer() );
					isStackReady = true;
				} else
				if( localName.equals("savedName") ) {
					stack.push( new StringBuffer() );
					isStackReady = true;
				} else
				if( localName.equals("ownerFullName") ) {
					stack.push( new StringBuffer() );
					isStackReady = true;
				} else
				if( localName.equals("created") ) {
					isStackReady = false;
				}
			}
		}
		@Override
		public void endElement(String uri, String localName, String qName) {
			String s = null;
			// Capture stops at every end tag. This keeps the whitespace and text between elements
			// out of the last buffer on the stack.
			isStackReady = false;
			if( localName.equals("reportInfo") ) {
				// A reportInfo end tag pops exactly five finished fields. They must have been
				// pushed as settingId, category, name, savedName and ownerFullName, each closed
				// before reportInfo ends. A reportInfo with fewer fields takes values left from
				// elsewhere on the stack, or throws EmptyStackException when the stack runs out.
				final String owner = ((String) stack.pop()).trim();
				final String savedName = ((String) stack.pop()).trim();
				final String name = ((String) stack.pop()).trim();				//Values are popped in the reverse order they were pushed.
				final String category = ((String) stack.pop()).trim();
				final String settingId = ((String) stack.pop()).trim();

				final ReportDescriptor r = new ReportDescriptor( category , name , savedName , owner , settingId );
	        	reportsAvail.add(r);

			} else
			if( localName.equals("settingId") ) {
				// The StringBuffer is swapped for its String to mark the field as complete. The
				// reportInfo branch casts every entry to String, so a field still being read at
				// that point fails the cast.
				s = ((StringBuffer) stack.pop()).toString();
				stack.push( s );
			} else
			if( localName.equals("category") ) {
				s = ((StringBuffer) stack.pop()).toString();
				stack.push( s );
			} else
			if( localName.equals("name") ) {
				s = ((StringBuffer) stack.pop()).toString();
				stack.push( s );
			} else
			if( localName.equals("savedName") ) {
				s = ((StringBuffer) stack.pop()).toString();
				stack.push( s );
			} else
			if( localName.equals("ownerFullName") ) {
				s = ((StringBuffer) stack.pop()).toString();
				stack.push( s );
			} else
			if( localName.equals("created") ) {
			}
		}
		@Override
		public void characters(char[] data, int start, int length) {
				// SAX may split one element's text across several characters calls, so each chunk
				// is appended to the buffer on top.
				if( isStackReady ) {
				((StringBuffer) stack.peek()).append(data, start, length);
			}
		}
	}
	/********************Subclass for enumerating through the SOAP envelope***********************/
}
