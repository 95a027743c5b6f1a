/*
 * Builds a Swing form for choosing how an upload file is picked for one configured field. The user
 * can either give a single file path with an optional header file, or give a folder, file-name and
 * extension filter. Two radio buttons in a ButtonGroup switch which of two stacked sub-panels is
 * visible. Values are read from and written to MWDeviceInfo under keys that start with the field
 * name. getPanel must run before getValues, checkValues, writeValues, clear or setVisibility,
 * because those use the components it creates; checkValues and writeValues act only on the
 * selected sub-panel, while getValues and clear touch both.
 */
package zeyt.mw.terms.upload.forms;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;
import zeyt.mw.terms.forms.Form_LocalFile;
import zeyt.util.Util;

public class Form_LocalFile_Upload extends Form_LocalFile {

	private static final long serialVersionUID = -3871778368527282549L;

	/**
	 * Stored choice read in init: "FILE_NAME" selects the single-file sub-panel, and any other
	 * value selects the filtered sub-panel (see initFileChooseType).
	 */
	protected String fileChooseType;
	
	protected JRadioButton localFileNameButton;
	protected JRadioButton filteredFileNameButton;
	protected ButtonGroup fileChooseTypeGroup;
	
	protected Form_LocalFileName localFileNamePanel;
	protected Form_FilteredFileName filteredFileNamePanel;

	public Form_LocalFile_Upload(String field, int top, MWDeviceInfo _devInfo) {
		super(field, top, _devInfo);		
	}
	
	protected void init(String field, int top, MWDeviceInfo _devInfo) {
		super.init(field, top, _devInfo);
		
		// "FILE_NAME" is the default passed to getValue, so a field with no stored choice starts
		// on the single-file sub-panel.
		fileChooseType = devInfo.getValue(field.concat("_FILE_CHOOSE_TYPE"), "FILE_NAME");
	}
	
	/**
	 * Lays out the header row with absolute positions (null layout) and adds both sub-panels,
	 * which share the same top so only visibility decides which one shows.
	 */
	public JPanel getPanel() {						
		int labelWidth = 140;
		int curLeft = 5;
	
		localFilePanel = new JPanel();
		localFilePanel.setSize(450, 250);
		localFilePanel.setLocation(0, curTop);
	
		JLabel fileChooseTypeLabel = new JLabel("File Choose Type: ");
		fileChooseTypeLabel.setSize(120, 20);
		fileChooseTypeLabel.setLocation(curLeft, curTopLocal);
	
		localFilePanel.add(fileChooseTypeLabel);
		
		// x positions advance 5, then 85, 225 and 365: each right-aligned 140-wide label ends
		// where its 20-wide radio button begins.
		curLeft += 80;
		JLabel useFileNameLabel = new JLabel("Use File Name: ");
		useFileNameLabel.setSize(labelWidth, 20);
		useFileNameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		useFileNameLabel.setLocation(curLeft, curTopLocal);
		
		localFilePanel.add(useFileNameLabel);
		
		curLeft += 140;
		// The button text matches the string its listener passes to showFileChooseTypePanel.
		localFileNameButton = new JRadioButton("localFileChooseType");
		localFileNameButton.setSize(20, 20);
		localFileNameButton.setLocation(curLeft, curTopLocal);
		localFileNameButton.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent evt) {				        	
	        	showFileChooseTypePanel("localFileChooseType");
	        }
	    });
		
		// Placed at the first radio button's x; its text is right-aligned, so it ends at 365,
		// beside the second button.
		JLabel filteredFileNameLabel = new JLabel("Filter By File Name: ");
		filteredFileNameLabel.setSize(labelWidth, 20);
		filteredFileNameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		filteredFileNameLabel.setLocation(curLeft, curTopLocal);
		
		localFilePanel.add(filteredFileNameLabel);
		
		curLeft += 140;
		filteredFileNameButton = new JRadioButton("filteredFileChooseType");
		filteredFileNameButton.setSize(20, 20);
		filteredFileNameButton.setLocation(curLeft, curTopLocal);
		filteredFileNameButton.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent evt) {	        	
	        	showFileChooseTypePanel("filteredFileChooseType");
	        }
	    });
		
		// The group makes the two choices mutually exclusive.
		fileChooseTypeGroup  = new ButtonGroup();
		fileChooseTypeGroup.add(localFileNameButton);
		fileChooseTypeGroup.add(filteredFileNameButton);
		
		// Both sub-panels get curTopLocal as their top, so they occupy the same area inside
		// localFilePanel.
		localFileNamePanel = new Form_LocalFileName(fieldName, curTopLocal, devInfo);
		filteredFileNamePanel = new Form_FilteredFileName(fieldName, curTopLocal, devInfo);
		
		localFilePanel.add(localFileNameButton);
		localFilePanel.add(filteredFileNameButton);
		
		// Calling getPanel here builds each sub-panel's components, which setVisibility, getValues
		// and the other delegating methods later depend on.
		localFilePanel.add(localFileNamePanel.getPanel());
		localFilePanel.add(filteredFileNamePanel.getPanel());
		
		curTopLocal += 25;
		localFilePanel.setLayout(null);
		
		// Records the bottom of the header row, after the 25-pixel step, in the inherited curTop.
		curTop = curTopLocal;

		// Must run last: it needs both radio buttons and both built sub-panels.
		initFileChooseType();
		
		return localFilePanel;
	}
	
	/**
	 * Loads both sub-panels, so switching the radio button shows the stored values of either
	 * choice.
	 */
	public void getValues() {
		localFileNamePanel.getValues();
		filteredFileNamePanel.getValues();		
	}
	
	/**
	 * Only the visible choice is validated; if neither button is selected, the result stays true.
	 */
	public boolean checkValues() {
		boolean ok = true;
		
		if (localFileNameButton.isSelected()) {
			ok = localFileNamePanel.checkValues();
		} else if (filteredFileNameButton.isSelected()) {
			ok = filteredFileNamePanel.checkValues();			
		}
		
		return ok;
	}
	
	/**
	 * Each sub-panel also writes _FILE_CHOOSE_TYPE. The single-file panel writes "FILE_NAME" and
	 * the filtered panel writes "FILTERED_FILE", which the next init reads back, so the same radio
	 * button is selected again.
	 */
	public void writeValues() {
		if (localFileNameButton.isSelected()) {
			localFileNamePanel.writeValues();
		} else if (filteredFileNameButton.isSelected()) {
			filteredFileNamePanel.writeValues();
		}
	}
	
	public void setVisibility(boolean visible) {
		localFilePanel.setVisible(visible);
	}
	
	/**
	 * Empties both sub-panels but leaves the radio selection and panel visibility unchanged.
	 */
	public void clear() {
		localFileNamePanel.clear();
		filteredFileNamePanel.clear();
	}
	
	protected void initFileChooseType() {
		if (fileChooseType.equals("FILE_NAME")) {
			localFileNameButton.setSelected(true);
			filteredFileNameButton.setSelected(false);
			
			localFileNamePanel.setVisibility(true);
			filteredFileNamePanel.setVisibility(false);
		} else {
			localFileNameButton.setSelected(false);
			filteredFileNameButton.setSelected(true);
			
			localFileNamePanel.setVisibility(false);
			filteredFileNamePanel.setVisibility(true);
		}		
	}
	
	/**
	 * Any string other than the two listener strings changes nothing.
	 */
	protected void showFileChooseTypePanel(String location) {		
		if (location.equals("localFileChooseType")) {
			localFileNamePanel.setVisibility(true);
			filteredFileNamePanel.setVisibility(false);
		} else if (location.equals("filteredFileChooseType")) {
			localFileNamePanel.setVisibility(false);
			filteredFileNamePanel.setVisibility(true);
		}		
	}
	
	/**
	 * Sub-panel for one fixed file: an optional header file name and a required file name with a
	 * Browse button. getPanel builds a separate inner panel, and setVisibility acts on that inner
	 * panel rather than on this object.
	 */
	private class Form_LocalFileName extends JPanel {

		private static final long serialVersionUID = 4315120500258236816L;
	
		protected MWDeviceInfo devInfo;

		protected String fieldName;

		protected int curTop;
		protected int curTopLocal;
		
		protected JTextField localFileName;
		protected JTextField headerFileName;
		
		protected JPanel panel;

		public Form_LocalFileName(String field, int top, MWDeviceInfo _devInfo) {
			super();
			
			init(field, top, _devInfo);
		}
		
		protected void init(String field, int top, MWDeviceInfo _devInfo) {
			fieldName = field;
			curTop = top;
			devInfo = _devInfo;
			
			// The first row adds 25 before placing, so rows sit at y 30 and 55 inside the
			// sub-panel, and curTop ends at 80.
			curTopLocal = 5;
		}
		
		public JPanel getPanel() {						
			int labelWidth = 140;
		
			panel = new JPanel();
			panel.setSize(450, 250);
			panel.setLocation(0, curTop);
			
			curTopLocal += 25;
			JLabel headerNameLabel = new JLabel("Header File Name: ");
			headerNameLabel.setSize(labelWidth, 20);
			headerNameLabel.setLocation(5, curTopLocal);
		
			panel.add(headerNameLabel);
			
			headerFileName = new JTextField();
			headerFileName.setSize(200, 20);
			headerFileName.setLocation(labelWidth, curTopLocal);
		
			panel.add(headerFileName);
			
			JLabel headerNameOptionalLabel = new JLabel("(Optional)");
			headerNameOptionalLabel.setSize(labelWidth, 20);
			headerNameOptionalLabel.setLocation(labelWidth + 205, curTopLocal);
		
			panel.add(headerNameOptionalLabel);
			
			curTopLocal += 25;
			JLabel fileNameLabel = new JLabel("File Name: ");
			fileNameLabel.setSize(labelWidth, 20);
			fileNameLabel.setLocation(5, curTopLocal);
		
			panel.add(fileNameLabel);
					
			localFileName = new JTextField();
			localFileName.setSize(200, 20);
			localFileName.setLocation(labelWidth, curTopLocal);
		
			panel.add(localFileName);
	
			// Created once per getPanel call, so the chooser persists across Browse clicks.
			final JFileChooser fileChooser = new JFileChooser();
			
			JButton browseButton = new JButton("Browse");
			browseButton.setSize(80, 20);
			browseButton.setLocation(labelWidth + 205, curTopLocal);
			browseButton.addActionListener(new ActionListener() {
		        public void actionPerformed(ActionEvent evt) {
		        	// Starts the chooser at the typed path's folder. For example, "/data/in.csv"
		        	// is not a directory, so it opens in "/data"; a bare name has no parent, so
		        	// the chooser keeps its current directory.
		        	String previousFilename = localFileName.getText();
		        	if (!MWUtils.isBlank(previousFilename)) {
		        		File file = new File(previousFilename);
		        		if (!file.isDirectory()) {
		        			file = file.getParentFile();
			        	}
		        		
		        		if (file != null) {
		        			fileChooser.setCurrentDirectory(file);
		        		}
		        	}
		        	
		        	int returnVal = fileChooser.showOpenDialog(Form_LocalFile_Upload.this);	
		        	// Only an approved selection replaces the text; cancelling leaves the field as
		        	// it was.
		        	if (returnVal == JFileChooser.APPROVE_OPTION) {
		        		String filename = fileChooser.getSelectedFile().getAbsolutePath();
		        		
		        		localFileName.setText(filename);
		            }		        	
		        }
		    });
		
			panel.add(browseButton);
						
			curTopLocal += 25;
			panel.setLayout(null);		
			
			curTop = curTopLocal;
			
			return panel;
		}
		
		public void setVisibility(boolean visible) {
			panel.setVisible(visible);
		}
		
		public void clear() {
			localFileName.setText("");
			
			headerFileName.setText("");
		}
		
		public void getValues() {
			localFileName.setText(devInfo.getValue(fieldName + "_FILE_NAME", ""));
						
			headerFileName.setText(devInfo.getValue(fieldName + "_HEADER_FILE_NAME", ""));
		}
		
		/**
		 * Only the file name is required, since the header is optional; a blank field turns yellow
		 * and a filled one is reset to white.
		 */
		public boolean checkValues() {
			boolean ok = true;
			
			if (MWUtils.isBlank(localFileName.getText())) {
				ok = false;
				localFileName.setBackground(Color.YELLOW);				
			} else {
				localFileName.setBackground(Color.WHITE);
			}
			
			return ok;
		}
		
		public void writeValues() {			
			devInfo.setValue(fieldName + "_FILE_CHOOSE_TYPE", "FILE_NAME");
			
			devInfo.setValue(fieldName + "_FILE_NAME", localFileName.getText());
			
			devInfo.setValue(fieldName + "_HEADER_FILE_NAME", headerFileName.getText());
		}		
	}
	
	/**
	 * Sub-panel for choosing files by rule: a folder (with a directory-only Browse), a file name
	 * and an extension, each paired with a comparison combo whose id is stored.
	 */
	private class Form_FilteredFileName extends JPanel {

		private static final long serialVersionUID = -5832792051923906211L;
	
		protected MWDeviceInfo devInfo;

		protected String fieldName;

		protected int curTop;
		protected int curTopLocal;
		
		protected JComboBox folderNameFilter;
		protected JTextField folderName;
		protected JFileChooser folderChooser;
		
		protected JComboBox fileNameFilter;
		protected JTextField fileName;
		
		protected JComboBox fileExtensionFilter;
		protected JTextField fileExtension;
		
		protected JPanel panel;
		
		/**
		 * Ids are per list. "2" means "Like" here but "Starts With" in folderFilterItems, so an id
		 * is read against its own list.
		 */
		protected ComboItem[] fileFilterItems = {
				new ComboItem("1", "="),
				new ComboItem("2", "Like"),
				new ComboItem("3", "Starts With"),
				new ComboItem("4", "In"),
		};
		
		protected ComboItem[] fileExtensionFilterItems = {
				new ComboItem("1", "="),
				new ComboItem("2", "Like"),
				new ComboItem("3", "Starts With"),
				new ComboItem("4", "In"),
		};
		
		protected ComboItem[] folderFilterItems = {
				new ComboItem("1", "="),
				new ComboItem("2", "Starts With"),
		};

		public Form_FilteredFileName(String field, int top, MWDeviceInfo _devInfo) {
			super();
			
			init(field, top, _devInfo);
		}

		protected void init(String field, int top, MWDeviceInfo _devInfo) {
			fieldName = field;
			curTop = top;
			devInfo = _devInfo;
			
			curTopLocal = 5;
		}

		public JPanel getPanel() {				
			// Combos sit at x 110, 75 wide; text fields start at 190, and the Browse button at
			// 345.
			int labelWidth = 110;

			panel = new JPanel();
			panel.setSize(450, 250);
			panel.setLocation(0, curTop);
	
			curTopLocal += 25;
			JLabel folderNameLabel = new JLabel("Folder: ");
			folderNameLabel.setSize(labelWidth, 20);
			folderNameLabel.setLocation(5, curTopLocal);
	
			panel.add(folderNameLabel);
			
			folderNameFilter = createFilter(labelWidth, folderFilterItems);
		
			panel.add(folderNameFilter);

			folderName = new JTextField();
			folderName.setSize(150, 20);
			folderName.setLocation(labelWidth + 80, curTopLocal);
	
			panel.add(folderName);
			
			folderChooser = new JFileChooser();
			// Restricts selection to folders, so the approved path is a directory.
			folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			
			JButton browseButton = new JButton("Browse");
			browseButton.setSize(80, 20);
			browseButton.setLocation(labelWidth + 235, curTopLocal);
			browseButton.addActionListener(new ActionListener() {
		        public void actionPerformed(ActionEvent evt) {
		        	String previousFilename = folderName.getText();
		        	// Same start-directory logic as the single-file Browse: a non-directory path
		        	// falls back to its parent, and a null parent leaves the chooser unchanged.
		        	if (!MWUtils.isBlank(previousFilename)) {
		        		File file = new File(previousFilename);
		        		if (!file.isDirectory()) {
		        			file = file.getParentFile();
			        	}
		        		
		        		if (file != null) {
		        			folderChooser.setCurrentDirectory(file);
		        		}
		        	}
		        	
		        	// The dialog is parented to this sub-panel object rather than to the outer
		        	// form.
		        	int returnVal = folderChooser.showOpenDialog(Form_FilteredFileName.this);	
		        	if (returnVal == JFileChooser.APPROVE_OPTION) {
		        		String filename = folderChooser.getSelectedFile().getAbsolutePath();
		        		
		        		folderName.setText(filename);
		            }		        	
		        }
		    });
		
			panel.add(browseButton);

			curTopLocal += 25;
			JLabel fileNameLabel = new JLabel("File Name: ");
			fileNameLabel.setSize(labelWidth, 20);
			fileNameLabel.setLocation(5, curTopLocal);
	
			panel.add(fileNameLabel);
			
			fileNameFilter = createFilter(labelWidth, fileFilterItems);
		
			panel.add(fileNameFilter);
			
			fileName = new JTextField();
			fileName.setSize(150, 20);
			fileName.setLocation(labelWidth + 80, curTopLocal);
	
			panel.add(fileName);

			curTopLocal += 25;
			JLabel fileExtensionLabel = new JLabel("File Extension: ");
			fileExtensionLabel.setSize(labelWidth, 20);
			fileExtensionLabel.setLocation(5, curTopLocal);
	
			panel.add(fileExtensionLabel);
			
			fileExtensionFilter = createFilter(labelWidth, fileExtensionFilterItems);
		
			panel.add(fileExtensionFilter);
			
			fileExtension = new JTextField();
			fileExtension.setSize(150, 20);
			fileExtension.setLocation(labelWidth + 80, curTopLocal);
	
			panel.add(fileExtension);

			curTopLocal += 25;
			panel.setLayout(null);
			
			curTop = curTopLocal;
			
			return panel;
		}

		public void setVisibility(boolean visible) {
			panel.setVisible(visible);
		}
		
		public void clear() {
			folderName.setText("");
			folderNameFilter.setSelectedItem(folderFilterItems[0]);

			fileName.setText("");
			fileNameFilter.setSelectedItem(fileFilterItems[0]);
			
			fileExtension.setText("");
			fileExtensionFilter.setSelectedItem(fileExtensionFilterItems[0]);
		}
		
		public void getValues() {
			String folderNameString = devInfo.getValue(fieldName + "_FILTERED_FOLDER_NAME", "");
			// A missing filter key defaults to "1", the first entry ("=") in every list.
			String folderNameFilterString = devInfo.getValue(fieldName + "_FILTERED_FOLDER_NAME_FILTER", "1");
			folderName.setText(folderNameString);
			// getComboItemByKey returns null when the stored id is not in the list.
			folderNameFilter.setSelectedItem(getComboItemByKey(folderNameFilterString, folderFilterItems));

			String fileNameString = devInfo.getValue(fieldName + "_FILTERED_FILE_NAME", "");
			String fileNameFilterString = devInfo.getValue(fieldName + "_FILTERED_FILE_NAME_FILTER", "1");
			fileName.setText(fileNameString);
			fileNameFilter.setSelectedItem(getComboItemByKey(fileNameFilterString, fileFilterItems));
			
			String fileExtensionString = devInfo.getValue(fieldName + "_FILTERED_FILE_EXTENSION", "");
			String fileExtensionFilterString = devInfo.getValue(fieldName + "_FILTERED_FILE_EXTENSION_FILTER", "1");
			fileExtension.setText(fileExtensionString);
			fileExtensionFilter.setSelectedItem(getComboItemByKey(fileExtensionFilterString, fileExtensionFilterItems));
		}

		/**
		 * Folder and file name are required, while the extension may be blank; both checks run, so
		 * every blank required field is highlighted at once.
		 */
		public boolean checkValues() {
			boolean ok = true;
			
			if (MWUtils.isBlank(folderName.getText())) {
				ok = false;
				folderName.setBackground(Color.YELLOW);
			} else {
				folderName.setBackground(Color.WHITE);
			}
			
			if (MWUtils.isBlank(fileName.getText())) {
				ok = false;
				fileName.setBackground(Color.YELLOW);
			} else {
				fileName.setBackground(Color.WHITE);
			}
			
			return ok;
		}

		public void writeValues() {						
			// Marks the filtered choice so the next init selects this sub-panel.
			devInfo.setValue(fieldName + "_FILE_CHOOSE_TYPE", "FILTERED_FILE");
						
			devInfo.setValue(fieldName + "_FILTERED_FOLDER_NAME", folderName.getText());
			devInfo.setValue(fieldName + "_FILTERED_FOLDER_NAME_FILTER", getFilterType(folderNameFilter.getSelectedItem()));
			
			devInfo.setValue(fieldName + "_FILTERED_FILE_NAME", fileName.getText());
			devInfo.setValue(fieldName + "_FILTERED_FILE_NAME_FILTER", getFilterType(fileNameFilter.getSelectedItem()));
			
			devInfo.setValue(fieldName + "_FILTERED_FILE_EXTENSION", fileExtension.getText());
			devInfo.setValue(fieldName + "_FILTERED_FILE_EXTENSION_FILTER", getFilterType(fileExtensionFilter.getSelectedItem()));
		}		

		/**
		 * Linear scan comparing ids; because ids in each list are distinct, at most one item
		 * matches. Returns null when none does.
		 */
		protected ComboItem getComboItemByKey(String key, ComboItem[] items) {
			ComboItem ci = null;
			for (int i = 0; i < items.length; i++) {
				if (items[i].id.equals(key)) {
					ci = items[i];
				}
			}
			
			return ci;
		}
		
		/**
		 * Returns the item's id only when the selection's class is exactly ComboItem; otherwise
		 * "0", which is not an id in any list.
		 */
		protected String getFilterType(Object key) {
			if (key.getClass().equals(ComboItem.class)) {
				return ((ComboItem)key).id;
			}
			
        	return "0";
        }
		
		/**
		 * Places the combo on the current row, so curTopLocal must already be advanced for that
		 * row before this is called.
		 */
		private JComboBox createFilter(int x, ComboItem[] items) {
			JComboBox filter = new JComboBox();
	
			int uploadBoxWidth = 75;
	
			for (int i = 0; i < items.length; i++)
			{
				ComboItem filterItem = items[i];
	
				filter.addItem(filterItem);
			}
	
			filter.setSize(uploadBoxWidth, 20);
			filter.setLocation(x, curTopLocal);
	
			return filter;
		}
	}
	
	/**
	 * The combo shows toString (the label), while equals and hashCode use only the id, so two
	 * items with the same id are treated as the same selection.
	 */
	public class ComboItem {

		private final String id;
		private final String value;

		public ComboItem(String id, String value) {
			this.id = id;
			this.value = value;
		}

		@Override
		public String toString() {
			return this.value;
		}
		
		public boolean equals(Object o) {
			if (o instanceof ComboItem) {
				if (MWUtils.equals(this.id, ((ComboItem) o).id)) {
					return true;
				}
			}

			return false;
		}
		
		public int hashCode() {
		    return Util.hashCode(id);
		}
	}
}
