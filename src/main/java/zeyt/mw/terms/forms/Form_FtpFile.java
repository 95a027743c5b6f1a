/*
 * Builds a hidden panel of FTP fields (server, port, user, password, directory) and moves them to
 * and from device settings whose keys start with the given field name, such as EMP_FTP_SERVER for
 * field name EMP. getPanel has to be called before the other methods, since it creates the text
 * fields they all use. The other methods then load, validate, show, store or clear those fields.
 */
package zeyt.mw.terms.forms;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;

public class Form_FtpFile extends JPanel {

    
    // ----------------------------------------------
    // Variables
    // ----------------------------------------------
    private static final long serialVersionUID = -6303306901501468348L;
    
    protected MWDeviceInfo devInfo;
    /**
     * Prefix of every settings key this form reads and writes.
     */
    protected String fieldName;

    
    protected JTextField ftpUploadServer;
    protected JTextField ftpUploadPort;
    protected JTextField ftpUploadUser;
    protected JPasswordField ftpUploadPassword;
    protected JTextField ftpDirectory;
    protected JPanel ftpFilePanel;
    /**
     * Vertical position of the panel inside its parent.
     */
    protected int curTop;
    /**
     * Vertical position of the next row inside the panel; starts at 5 and grows by 25 for each row
     * added.
     */
    protected int curTopLocal;
    
    /**
     * Constructor 
     */
    public Form_FtpFile(final String field, final int top, final MWDeviceInfo _devInfo){
        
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
     * Build the (initially hidden) FTP settings panel.
     */
    public JPanel getPanel(){
        
        // Each field's x position equals the label width, so fields start right after their 140
        // pixel labels.
        final int labelWidth = 140;
        
        // --------------------------------------------------------------------
        // Panel
        // --------------------------------------------------------------------
        ftpFilePanel = new JPanel();
        ftpFilePanel.setSize(350, 290);
        // On the first call the five rows land at y = 5, 30, 55, 80 and 105 within this 350 by 290
        // panel.
        ftpFilePanel.setLocation(0, curTop);
        
        
        // Server
        JLabel empUpdFtpServerLabel = new JLabel("Server: ");
        empUpdFtpServerLabel.setSize(labelWidth, 20);
        empUpdFtpServerLabel.setLocation(5, curTopLocal);
        ftpFilePanel.add(empUpdFtpServerLabel);
        ftpUploadServer = new JTextField();
        ftpUploadServer.setSize(200, 20);
        ftpUploadServer.setLocation(labelWidth, curTopLocal);
        ftpFilePanel.add(ftpUploadServer);
        curTopLocal += 25;
        
         
        // Port
        JLabel empUpdFtpPortLabel = new JLabel("Port: ");
        empUpdFtpPortLabel.setSize(labelWidth, 20);
        empUpdFtpPortLabel.setLocation(5, curTopLocal);
        ftpFilePanel.add(empUpdFtpPortLabel);
        ftpUploadPort = new JTextField();
        ftpUploadPort.setSize(60, 20);
        ftpUploadPort.setLocation(labelWidth, curTopLocal);
        ftpFilePanel.add(ftpUploadPort);
        curTopLocal += 25;
        
        
        // User Name
        JLabel empUpdFtpUserLabel = new JLabel("Username: ");
        empUpdFtpUserLabel.setSize(labelWidth, 20);
        empUpdFtpUserLabel.setLocation(5, curTopLocal);
        ftpFilePanel.add(empUpdFtpUserLabel);
        ftpUploadUser = new JTextField();
        ftpUploadUser.setSize(200, 20);
        ftpUploadUser.setLocation(labelWidth, curTopLocal);
        ftpFilePanel.add(ftpUploadUser);
        curTopLocal += 25;
        
        
        // Password
        JLabel empUpdFtpPasswordLabel = new JLabel("Password: ");
        empUpdFtpPasswordLabel.setSize(labelWidth, 20);
        empUpdFtpPasswordLabel.setLocation(5, curTopLocal);
        ftpFilePanel.add(empUpdFtpPasswordLabel);
        ftpUploadPassword = new JPasswordField();
        ftpUploadPassword.setSize(200, 20);
        ftpUploadPassword.setLocation(labelWidth, curTopLocal);
        ftpFilePanel.add(ftpUploadPassword);
        curTopLocal += 25;
        
        
        // Directory
        JLabel empUpdFtpDirectoryLabel = new JLabel("Directory: ");
        empUpdFtpDirectoryLabel.setSize(labelWidth, 20);
        empUpdFtpDirectoryLabel.setLocation(5, curTopLocal);
        ftpFilePanel.add(empUpdFtpDirectoryLabel);
        ftpDirectory = new JTextField();
        ftpDirectory.setSize(200, 20);
        ftpDirectory.setLocation(labelWidth, curTopLocal);
        ftpFilePanel.add(ftpDirectory);
        curTopLocal += 25;
        
        // Null Layout
        ftpFilePanel.setLayout(null);
        // Without a layout manager, the fixed sizes and locations set above decide placement; the
        // panel stays hidden until setVisibility(true).
        ftpFilePanel.setVisible(false);
        
        return ftpFilePanel;
    }
    
    
    /**
     * Load the fields from the device settings.
     */
    public void getValues() {
        ftpUploadServer.setText(devInfo.getValue(fieldName+"_FTP_SERVER", ""));
        // An unset port shows 21, the standard FTP port; the other fields show empty when unset.
        ftpUploadPort.setText(devInfo.getValue(fieldName+"_FTP_PORT", "21"));
        ftpUploadUser.setText(devInfo.getValue(fieldName+"_FTP_USER", ""));
        ftpUploadPassword.setText(devInfo.getValue(fieldName+"_FTP_PASSWORD", ""));
        ftpDirectory.setText(devInfo.getValue(fieldName+"_FTP_DIRECTORY", ""));
    }
    
    
    
    /**
     * Highlight required fields that are blank; returns false if any is.
     */
    public boolean checkValues(){
        
        // Every check runs even after one fails, so all blank required fields are highlighted at
        // once; port and directory are not checked.
        boolean ok = true;
        
        // Check FTP Server
        if(MWUtils.isBlank(ftpUploadServer.getText())){
            ok = false;
            // Yellow marks a blank field; white resets a field that was filled in since the last
            // check.
            ftpUploadServer.setBackground(Color.YELLOW);
        }else{
            ftpUploadServer.setBackground(Color.WHITE);
        }
        
            
        // Check FTP User
        if(MWUtils.isBlank(ftpUploadUser.getText())){
            ok = false;
            ftpUploadUser.setBackground(Color.YELLOW);
        }else{
            ftpUploadUser.setBackground(Color.WHITE);
        }
            
        // Check FTP Password
        if(MWUtils.isBlank(new String(ftpUploadPassword.getPassword()))){
            ok = false;
            ftpUploadPassword.setBackground(Color.YELLOW);
        }else{
            ftpUploadPassword.setBackground(Color.WHITE);
        }
        
        return ok;
    }

    
    /**
     * Store the fields in the device settings.
     */
    public void writeValues(){
     
        devInfo.setValue(fieldName+"_FTP_SERVER", ftpUploadServer.getText());
        devInfo.setValue(fieldName+"_FTP_PORT", ftpUploadPort.getText());
        devInfo.setValue(fieldName+"_FTP_USER", ftpUploadUser.getText());
        // getPassword returns a char array, which is turned into a String for storage.
        devInfo.setValue(fieldName+"_FTP_PASSWORD", new String(ftpUploadPassword.getPassword()));
        devInfo.setValue(fieldName+"_FTP_DIRECTORY", ftpDirectory.getText());
    }
    
    
    public void setVisibility(final boolean visible){
        ftpFilePanel.setVisible(visible);
    }
    
    
    
    /**
     * Empties all five fields, the port included, so writeValues after clear stores an empty port
     * rather than 21.
     */
    public void clear(){
        ftpUploadServer.setText("");
        ftpUploadPort.setText("");
        ftpUploadUser.setText("");
        ftpUploadPassword.setText("");
        ftpDirectory.setText("");
    }
    
    
    
}
