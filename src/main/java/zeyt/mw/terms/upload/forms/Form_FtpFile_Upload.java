/*
 * Swing form section that adds three inputs to the FTP file settings panel: a file name, a local
 * temp directory and a passive-mode checkbox. getPanel must run before getValues, checkValues,
 * writeValues or clear, because it creates the fields they touch. Each input is stored in the
 * device info under the field name plus a suffix. getValues reads these keys into the fields and
 * writeValues writes them back. checkValues marks blank text fields yellow and reports whether all
 * are filled.
 */
package zeyt.mw.terms.upload.forms;

import java.awt.Color;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;
import zeyt.mw.terms.forms.Form_FtpFile;

public class Form_FtpFile_Upload extends Form_FtpFile {
    private static final long serialVersionUID = -5222675009390614575L;

    protected JTextField ftpFileName;
    protected JTextField ftpTemp;
    protected JCheckBox ftpPassive;

    public Form_FtpFile_Upload(String field, int top, MWDeviceInfo _devInfo) {
        super(field, top, _devInfo);
    }

    @Override
    public JPanel getPanel() {
        int labelWidth = 140;

        // Rows start at curTopLocal as left by the base panel. Each row adds 25 to it, giving
        // 20-pixel-high fields with 5-pixel gaps.
        ftpFilePanel = super.getPanel();

        JLabel empUpdFtpFileNameLabel = new JLabel("File Name: ");
        empUpdFtpFileNameLabel.setSize(labelWidth, 20);
        empUpdFtpFileNameLabel.setLocation(5, curTopLocal);
        ftpFilePanel.add(empUpdFtpFileNameLabel);
        ftpFileName = new JTextField();
        ftpFileName.setSize(200, 20);
        ftpFileName.setLocation(labelWidth, curTopLocal);
        ftpFilePanel.add(ftpFileName);
        curTopLocal += 25;

        JLabel empUpdFtpTemp = new JLabel("Local Temp Directory: ");
        empUpdFtpTemp.setSize(labelWidth, 20);
        empUpdFtpTemp.setLocation(5, curTopLocal);
        ftpFilePanel.add(empUpdFtpTemp);
        ftpTemp = new JTextField();
        ftpTemp.setSize(200, 20);
        ftpTemp.setLocation(labelWidth, curTopLocal);
        ftpFilePanel.add(ftpTemp);
        curTopLocal += 25;

        JLabel empUpdFtpPassive = new JLabel("Passive Mode: ");
        empUpdFtpPassive.setSize(labelWidth, 20);
        empUpdFtpPassive.setLocation(5, curTopLocal);
        ftpFilePanel.add(empUpdFtpPassive);
        ftpPassive = new JCheckBox();
        ftpPassive.setSize(20, 20);
        ftpPassive.setLocation(labelWidth, curTopLocal);
        ftpFilePanel.add(ftpPassive);
        curTopLocal += 25;

        // With a null layout, the sizes and locations set above act as absolute positions.
        ftpFilePanel.setLayout(null);

        ftpFilePanel.setVisible(false);

        return ftpFilePanel;
    }

    @Override
    public void getValues() {
        super.getValues();

        ftpFileName.setText(devInfo.getValue(fieldName + "_FTP_FILE_NAME", ""));
        ftpTemp.setText(devInfo.getValue(fieldName + "_FTP_TEMP", ""));
        // Passive mode reads through the boolean overload of getValue, with checked as the default
        // when nothing is stored.
        ftpPassive.setSelected(devInfo.getValue(fieldName + "_FTP_PASSIVE", true));
    }

    @Override
    public boolean checkValues() {
        // Every field is checked even after an earlier failure, so all blank fields are
        // highlighted at once; the checkbox needs no check.
        boolean ok = super.checkValues();

        if (MWUtils.isBlank(ftpFileName.getText())) {
            ok = false;
            ftpFileName.setBackground(Color.YELLOW);
        } else {
            ftpFileName.setBackground(Color.WHITE);
        }

        if (MWUtils.isBlank(ftpTemp.getText())) {
            ok = false;
            ftpTemp.setBackground(Color.YELLOW);
        } else {
            ftpTemp.setBackground(Color.WHITE);
        }

        return ok;
    }

    @Override
    public void writeValues() {
        super.writeValues();

        devInfo.setValue(fieldName + "_FTP_FILE_NAME", ftpFileName.getText());
        devInfo.setValue(fieldName + "_FTP_TEMP", ftpTemp.getText());
        devInfo.setValue(fieldName + "_FTP_PASSIVE", ftpPassive.isSelected() ? "1" : "0");
    }

    @Override
    public void clear() {
        super.clear();

        ftpFileName.setText("");
        ftpTemp.setText("");
        // Clearing restores the same checked default that getValues uses for a missing passive
        // setting.
        ftpPassive.setSelected(true);
    }

}
