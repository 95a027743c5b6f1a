/*
 * Supplies the settings panel for this device type, which only shows a fixed notice because its
 * settings cannot be edited here. Init lays out the notice, and doSave refuses every time, beeping
 * and turning the notice red.
 */
package zeyt.mw.terms.efficient;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JLabel;
import javax.swing.JPanel;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;

public class GUI_Efficient_Settings extends JPanel implements MWDeviceSettings {


    // -------------------------------------------------
    // Variables
    // -------------------------------------------------
    private static final long serialVersionUID = 4255753946459212841L;
    protected boolean bNew = false;
    protected MWDeviceInfo devInfo;

    
    
    /**
     * Initialize Class
     */
    @Override
    public void init(final HandPunchMW _hpMW, final MWDeviceInfo _devInfo, final boolean bAddNew) {
            
        devInfo = _devInfo;
        bNew = bAddNew;
        
        // With no layout manager, the label's fixed size and location place it inside the 320 by
        // 260 panel.
        this.setLayout(null);
        this.setPreferredSize(new Dimension(320, 260));
        createMainPanel();
    }
    
    
    
    
    /**
     * Saving is not supported; beeps and highlights the notice instead.
     */
    @Override
    public boolean doSave() {
            
        Toolkit.getDefaultToolkit().beep();
        comPortLabel.setForeground(Color.RED);
        
        // Returning false reports that nothing was saved.
        return false;
    }
    
    
    
    protected JLabel comPortLabel;
    
    /**
     * Create main panel
     */
    protected void createMainPanel(){
        
        // Notice that settings cannot be saved
        comPortLabel = new JLabel("Cannot Be Saved On Middleware");
        comPortLabel.setSize(200, 20);
        comPortLabel.setLocation(120, 120);
        add(comPortLabel);
        
    }
    
}// end class
