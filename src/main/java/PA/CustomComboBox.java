/*
 * Combo box that listens to its own mouse presses and, when built with gotoDefaultOnClick set,
 * snaps the selection back to item 0.
 */
package PA;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComboBox;

// Combobox que si se clickea, dejar el item por defecto
public class CustomComboBox extends JComboBox implements MouseListener{
    private boolean doDefaultOnClick=false;
    private String[] defaultItems;
    
    public void mouseExited(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Acts on press. A selection already at 0 is left alone, so no redundant change is made.
     */
    public void mousePressed(MouseEvent e) {
        if(doDefaultOnClick){
            if(this.getSelectedIndex()!=0){
                String s = (String) this.getItemAt(0);
                setSelectedIndex(0);
            }
        }
    }

    public void mouseClicked(MouseEvent e) {
    }
    
    public CustomComboBox(boolean gotoDefaultOnClick,String defaultItems[]){
        doDefaultOnClick=gotoDefaultOnClick;
        this.defaultItems = defaultItems;
        // Registering itself here means each instance handles its own presses with no outside
        // wiring.
        addMouseListener(this);
    }
}
