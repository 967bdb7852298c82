/*
 * Shows one combo with two preattendant modes plus Aceptar and Cancelar buttons. The caller shows
 * the dialog, then reads userSaidOk and getComboBoxIndex after it closes.
 */
package PA;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Diálogo para elegir el modo de preatención; el índice elegido es el que recibe PATSetMode. */
public class CambiarModo extends JDialog {

    /**
     * True only when Aceptar is pressed; Cancelar or closing the window leaves it false.
     */
    public boolean userSaidOk = false;
    private final JComboBox comboModo;

    public CambiarModo(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle("Cambiar modo de preatención");
        // 0: multi-empresa (4 preatendedores), 1: normal (IVR, 1 preatendedor)
        comboModo = new JComboBox(new String[] {"Multi Empresa", "Normal"});

        JPanel center = new JPanel(new BorderLayout(5, 5));
        center.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        center.add(new JLabel("Modo de preatención:"), BorderLayout.NORTH);
        center.add(comboModo, BorderLayout.CENTER);

        JButton butOk = new JButton("Aceptar");
        JButton butCancel = new JButton("Cancelar");
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // One listener serves both buttons and tells them apart by the event source;
                // either closes the dialog.
                userSaidOk = (e.getSource() == butOk);
                dispose();
            }
        };
        butOk.addActionListener(listener);
        butCancel.addActionListener(listener);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(butOk);
        buttons.add(butCancel);

        add(center, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        // Sizes the dialog to its contents; the caller positions it.
        pack();
    }

    public int getComboBoxIndex() {
        // The combo starts on its first entry, so index 0 is returned if the user changes nothing.
        return comboModo.getSelectedIndex();
    }
}
