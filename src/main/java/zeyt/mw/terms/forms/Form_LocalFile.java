/*
 * Builds a panel with a save directory field and a Browse button, and moves that field to and from
 * the device setting named <field name>_SAVE_DIRECTORY. getPanel has to run before the other
 * methods, since it creates the field and file chooser they use. Browse opens a directory chooser
 * that starts from the typed path and copies the chosen directory's absolute path into the field.
 */
package zeyt.mw.terms.forms;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;

public class Form_LocalFile extends JPanel {


    // ----------------------------------------------
    // Variables
    // ----------------------------------------------
    private static final long serialVersionUID = -6981900616527603835L;
    
    protected MWDeviceInfo devInfo;
    protected String fieldName;

    /**
     * Created once in getPanel and reused by every Browse click, so it keeps its last directory
     * between clicks.
     */
    protected JFileChooser fileChooser;
    protected JTextField localDirectoryName;
    protected JPanel localFilePanel;
    protected int curTop;
    protected int curTopLocal;

    
    
    /**
     * Constructor 
     */
    public Form_LocalFile(final String field, final int top, final MWDeviceInfo _devInfo){

        init(field, top, _devInfo);
        
    }

    
    
    /**
     * Initialize Class
     */
    protected void init(final String field, final int top, final MWDeviceInfo _devInfo){

        fieldName = field;
        curTop = top;
        devInfo = _devInfo;
        curTopLocal = 5;
        
    }
    
    
    
    
    /**
     * Build the local save directory panel.
     */
    public JPanel getPanel(){
        
        // Field and button x positions equal the label width, so both line up after the 200 pixel
        // label.
        final int labelWidth = 200;
        
        // --------------------------------------------------------------------
        // Panel
        // --------------------------------------------------------------------
        localFilePanel = new JPanel();
        localFilePanel.setSize(400, 250);
        localFilePanel.setLocation(0, curTop);
        
        
        // Save Directory
        JLabel fileNameLabel = new JLabel("Save Directory Name: ");
        fileNameLabel.setSize(labelWidth, 20);
        fileNameLabel.setLocation(5, curTopLocal);
        localFilePanel.add(fileNameLabel);
        localDirectoryName = new JTextField();
        localDirectoryName.setSize(200, 20);
        localDirectoryName.setLocation(labelWidth, curTopLocal);
        localFilePanel.add(localDirectoryName);
        // The button goes on the next row, at y = 30, below the field at y = 5.
        curTopLocal += 25;

        
        
        // Save Directory Browse Button
        fileChooser = new JFileChooser();
        // Only directories can be selected in the chooser.
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        final JButton browseButton = new JButton("Browse");
        browseButton.setSize(80, 20);
        browseButton.setLocation(labelWidth, curTopLocal);
        browseButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent evt) {
                
                // Start from the previously entered directory
                final String previousFilename = localDirectoryName.getText();
                // A typed path that is not an existing directory is replaced by its parent, so
                // /data/out/x.txt starts the chooser in /data/out. A bare name with no parent
                // gives null, and the chooser keeps its current directory.
                if(!MWUtils.isBlank(previousFilename)){
                    File file = new File(previousFilename);
                    if(!file.isDirectory()){
                        file = file.getParentFile();
                    }
                    if(file != null){
                        fileChooser.setCurrentDirectory(file);
                    }
                }
                final int returnVal = fileChooser.showOpenDialog(Form_LocalFile.this);

                // Cancelling or closing the dialog leaves the field unchanged.
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    final String filename = fileChooser.getSelectedFile().getAbsolutePath();
                    localDirectoryName.setText(filename);
                }
            }
        });

        localFilePanel.add(browseButton);
        curTopLocal += 25;
        
        
        // Null Layout
        localFilePanel.setLayout(null);
        
        // Unlike the FTP form's panel, this panel is returned visible.
        return localFilePanel;
    }
 
    
    
    /**
     * Load the field from the device settings.
     */
    public void getValues() {
        localDirectoryName.setText(devInfo.getValue(fieldName+"_SAVE_DIRECTORY", ""));
    }
    
    

    /**
     * Highlight the directory field if blank; returns false if it is.
     */
    public boolean checkValues(){
        
        boolean ok = true;
        
        // Only a blank value fails; the path is not checked for existence.
        if(MWUtils.isBlank(localDirectoryName.getText())){
            ok = false;
            localDirectoryName.setBackground(Color.YELLOW);
        }else{
            localDirectoryName.setBackground(Color.WHITE);
        }        
        
        return ok;
    }

    
    /**
     * Store the field in the device settings.
     */
    public void writeValues(){
     
        devInfo.setValue(fieldName+"_SAVE_DIRECTORY", localDirectoryName.getText());
    }
    
    
    public void setVisibility(final boolean visible){
        localFilePanel.setVisible(visible);
    }
    
    
    
    public void clear(){
        localDirectoryName.setText("");
    }

    
}
