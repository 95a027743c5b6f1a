package zeyt.mw.terms.forms;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;

/**
 * <p>Title: Form_SftpFile.java</p>
 * <p>Description: This class controls the part of the form that sets up the Sftp File Upload</p>
 */

public class Form_SftpFile extends JPanel {

	private static final long serialVersionUID = -1206790325884570586L;

	protected MWDeviceInfo devInfo;

	protected String fieldName;
	protected JTextField sftpUploadServer;
	protected JTextField sftpUploadPort;
	protected JTextField sftpUploadUser;
	protected JPasswordField sftpUploadPassword;
  protected JTextField sftpDirectory;
  protected JTextField sftpSshFile;
  protected JPasswordField sftpPassPhrase;
  protected JPanel sftpFilePanel;

	protected int curTop;
	protected int curTopLocal;

	/*
	 * Constructor
	 */
	public Form_SftpFile(String field, int top, MWDeviceInfo _devInfo) {
		// Only stores the arguments. getPanel() must run before getValues, checkValues,
		// writeValues, setVisibility or clear, because they use the components it creates.
		init(field,top,_devInfo);
	}

	/**
	 *
	 * @param field The prefix of the value names
	 * @param top The top position of the panel
	 * @param _devInfo The device information
	 */
	protected void init(String field, int top,MWDeviceInfo _devInfo) {
		fieldName = field;
		curTop = top;
		devInfo = _devInfo;
		// Running y offset inside the panel. Each row adds 25 (a 20 px field plus a 5 px gap), so
		// rows sit at 5, 30, 55, 80, 105, 130 and 155. getPanel never resets it.
		curTopLocal=5;
	}
	/**
	 *
	 * @return JPanel The panel with all the fields
	 */
	public JPanel getPanel(){
		// Also the x of the field column. The Browse button at 140+205=345 sits 5 px right of the
		// 200 px key file field, which ends at 340, and it ends at 425 inside the 450 px panel.
		int labelWidth = 140;

		sftpFilePanel = new JPanel();

		sftpFilePanel.setSize(450,290);
    sftpFilePanel.setLocation(0,curTop);

    //SFTP Server
		JLabel empUpdSftpServerLabel = new JLabel("Server: ");
		empUpdSftpServerLabel.setSize(labelWidth,20);
		empUpdSftpServerLabel.setLocation(5, curTopLocal);
		sftpFilePanel.add(empUpdSftpServerLabel);

    //SFTP Server
		sftpUploadServer = new JTextField();
		sftpUploadServer.setSize(200,20);
		sftpUploadServer.setLocation(labelWidth, curTopLocal);
		sftpFilePanel.add(sftpUploadServer);
		curTopLocal+=25;

    //SFTP Port
		JLabel empUpdSftpPortLabel = new JLabel("Port: ");
		empUpdSftpPortLabel.setSize(labelWidth,20);
		empUpdSftpPortLabel.setLocation(5, curTopLocal);
		sftpFilePanel.add(empUpdSftpPortLabel);

    //SFTP Port
		sftpUploadPort = new JTextField();
		sftpUploadPort.setSize(60,20);
		sftpUploadPort.setLocation(labelWidth, curTopLocal);
		sftpFilePanel.add(sftpUploadPort);
		curTopLocal+=25;

    //SFTP User
		JLabel empUpdSftpUserLabel = new JLabel("Username: ");
		empUpdSftpUserLabel.setSize(labelWidth,20);
		empUpdSftpUserLabel.setLocation(5, curTopLocal);
		sftpFilePanel.add(empUpdSftpUserLabel);

    //SFTP User
		sftpUploadUser = new JTextField();
		sftpUploadUser.setSize(100,20);
		sftpUploadUser.setLocation(labelWidth, curTopLocal);
		sftpFilePanel.add(sftpUploadUser);
		curTopLocal+=25;

    //SFTP Password
		JLabel empUpdSftpPasswordLabel = new JLabel("Password: ");
		empUpdSftpPasswordLabel.setSize(labelWidth,20);
		empUpdSftpPasswordLabel.setLocation(5, curTopLocal);
		sftpFilePanel.add(empUpdSftpPasswordLabel);

    //SFTP Password
		sftpUploadPassword = new JPasswordField();
		sftpUploadPassword.setSize(100,20);
		sftpUploadPassword.setLocation(labelWidth, curTopLocal);
		sftpFilePanel.add(sftpUploadPassword);
		curTopLocal+=25;

    //SFTP Upload Directory
		JLabel empUpdSftpDirectoryLabel = new JLabel("Directory: ");
		empUpdSftpDirectoryLabel.setSize(labelWidth,20);
		empUpdSftpDirectoryLabel.setLocation(5, curTopLocal);
		sftpFilePanel.add(empUpdSftpDirectoryLabel);

    //SFTP Directory
		sftpDirectory = new JTextField();
		sftpDirectory.setSize(200,20);
		sftpDirectory.setLocation(labelWidth, curTopLocal);
		sftpFilePanel.add(sftpDirectory);
		curTopLocal+=25;

    //SFTP SSH Public File
		JLabel empUpdSftpPublicKeyFileNameLabel = new JLabel("Public Key File Name: ");
		empUpdSftpPublicKeyFileNameLabel.setSize(labelWidth,20);
		empUpdSftpPublicKeyFileNameLabel.setLocation(5, curTopLocal);
		sftpFilePanel.add(empUpdSftpPublicKeyFileNameLabel);

    //SFTP SSH Public File
		sftpSshFile = new JTextField();
		sftpSshFile.setSize(200,20);
		sftpSshFile.setLocation(labelWidth, curTopLocal);
		sftpFilePanel.add(sftpSshFile);

    //SFTP SSH Public File Button
    final JFileChooser fileChooser = new JFileChooser();
    final JButton browseButton = new JButton("Browse");
    browseButton.setSize(80,20);
		browseButton.setLocation(labelWidth+205, curTopLocal);

    //Process our action event
    browseButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        String previousFilename = sftpSshFile.getText();
        if (!MWUtils.isBlank(previousFilename))
        {
          File file = new File(previousFilename);
          // For a file path the chooser opens in its parent folder. A bare name has no parent, so
          // getParentFile gives null and the chooser keeps its current directory.
          if (!file.isDirectory()) file = file.getParentFile();
          if (file != null) fileChooser.setCurrentDirectory(file);
        }

        // Form_SftpFile.this is the dialog owner. Inside the listener, plain this would be the
        // listener itself.
        int returnVal = fileChooser.showOpenDialog(Form_SftpFile.this);
        if(returnVal == JFileChooser.APPROVE_OPTION)
        {
          String filename = fileChooser.getSelectedFile().getAbsolutePath();
          sftpSshFile.setText(filename);
        }
      }//end actionPerformed
    });

    //Add the button to the SFTP panel
    sftpFilePanel.add(browseButton);

    curTopLocal+=25;

    //SFTP SSH Passphrase
		JLabel empUpdSftpPassPhraseLabel = new JLabel("Passphrase: ");
		empUpdSftpPassPhraseLabel.setSize(labelWidth,20);
		empUpdSftpPassPhraseLabel.setLocation(5, curTopLocal);
		sftpFilePanel.add(empUpdSftpPassPhraseLabel);

    //SFTP Passphrase
		sftpPassPhrase = new JPasswordField();
		sftpPassPhrase.setSize(100,20);
		sftpPassPhrase.setLocation(labelWidth, curTopLocal);
		sftpFilePanel.add(sftpPassPhrase);
		curTopLocal+=25;

    //Set the Layout and initial visibility
		sftpFilePanel.setLayout(null);
		sftpFilePanel.setVisible(false);

		return sftpFilePanel;
	}

	/**
	 * Get the stored values from the DeviceInfo
	 */
	public void getValues(){
		// Keys are the field prefix plus a suffix, e.g. field "X" reads "X_SFTP_SERVER". The port
		// falls back to "22" when nothing is stored, and every other field falls back to empty.
		sftpUploadServer.setText(devInfo.getValue(fieldName+"_SFTP_SERVER",""));
		sftpUploadPort.setText(devInfo.getValue(fieldName+"_SFTP_PORT","22"));
		sftpUploadUser.setText(devInfo.getValue(fieldName+"_SFTP_USER",""));
		sftpUploadPassword.setText(devInfo.getValue(fieldName+"_SFTP_PASSWORD",""));
		sftpDirectory.setText(devInfo.getValue(fieldName+"_SFTP_DIRECTORY",""));
		sftpSshFile.setText(devInfo.getValue(fieldName+"_SFTP_PUBLIC_KEY_FILE_NAME",""));
		sftpPassPhrase.setText(devInfo.getValue(fieldName+"_SFTP_PASSPHRASE",""));
	}

	/**
	 * Validate all of the entered data
	 * @return boolean
	 */
	public boolean checkValues() {
		boolean ok = true;

		// Yellow marks a missing value. White clears a mark left by an earlier check.
		if (MWUtils.isBlank(sftpUploadServer.getText())){
			ok=false;
			sftpUploadServer.setBackground(Color.YELLOW);
		} else {
			sftpUploadServer.setBackground(Color.WHITE);
		}

		if (MWUtils.isBlank(sftpUploadPort.getText())){
			ok=false;
			sftpUploadPort.setBackground(Color.YELLOW);
		} else {
			sftpUploadPort.setBackground(Color.WHITE);
		}

		if (MWUtils.isBlank(sftpUploadUser.getText())){
			ok=false;
			sftpUploadUser.setBackground(Color.YELLOW);
		} else {
			sftpUploadUser.setBackground(Color.WHITE);
		}

		//We MUST have either the SFTP password or the KEY FILE
		if (MWUtils.isBlank(new String(sftpUploadPassword.getPassword()))) {
      if (MWUtils.isBlank(sftpSshFile.getText())) {
        ok=false;
        sftpUploadPassword.setBackground(Color.YELLOW);
        sftpSshFile.setBackground(Color.YELLOW);
      } else {
        sftpUploadPassword.setBackground(Color.WHITE);
        sftpSshFile.setBackground(Color.WHITE);
      }
		} else {
      sftpUploadPassword.setBackground(Color.WHITE);
      sftpSshFile.setBackground(Color.WHITE);
		}

    //We MUST have either the Key File or the SFTP password
    if (MWUtils.isBlank(sftpSshFile.getText())) {
      if (MWUtils.isBlank(new String(sftpUploadPassword.getPassword()))) {
        ok=false;
        sftpUploadPassword.setBackground(Color.YELLOW);
        sftpSshFile.setBackground(Color.YELLOW);
      } else {
        sftpUploadPassword.setBackground(Color.WHITE);
        sftpSshFile.setBackground(Color.WHITE);
      }
    } else {
      sftpUploadPassword.setBackground(Color.WHITE);
      sftpSshFile.setBackground(Color.WHITE);
    }

		return ok;
	}

	/**
	 * Set all of the entered values into the DeviceInfo
	 */
	public void writeValues(){
		devInfo.setValue(fieldName+"_SFTP_SERVER",sftpUploadServer.getText());
		devInfo.setValue(fieldName+"_SFTP_PORT",sftpUploadPort.getText());
		devInfo.setValue(fieldName+"_SFTP_USER",sftpUploadUser.getText());
    // getPassword returns a char array, so it is turned into a String to be stored.
    devInfo.setValue(fieldName+"_SFTP_PASSWORD",new String(sftpUploadPassword.getPassword()));
    devInfo.setValue(fieldName+"_SFTP_DIRECTORY",sftpDirectory.getText());
    devInfo.setValue(fieldName+"_SFTP_PUBLIC_KEY_FILE_NAME",sftpSshFile.getText());
    devInfo.setValue(fieldName+"_SFTP_PASSPHRASE",String.valueOf(sftpPassPhrase.getPassword()));
	}

	/**
	 * Shows or hides the panel
	 * @param visible
	 */
	public void setVisibility(boolean visible) {
		sftpFilePanel.setVisible(visible);
	}

	/**
	 * Clears the contents of the fields on the form, except the port
	 */
	public void clear() {
		// Field backgrounds set by checkValues are left as they are.
		sftpUploadServer.setText("");
		sftpUploadUser.setText("");
		sftpUploadPassword.setText("");
		sftpDirectory.setText("");
		sftpSshFile.setText("");
		sftpPassPhrase.setText("");
	}
}
