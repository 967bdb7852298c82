/*
 * Builds the General tab: a toolbar that opens call statistics or reads the voice-mail limits, and
 * a form of three cascading combos for choosing and applying new limits. Reading limits fetches
 * the license and current limits from VMail_2, shows them and builds possibleConfigs, which then
 * supplies each combo's options: choosing a box count refills message counts, and that refills
 * durations. verEstadisticas, leerLimites and aplicarLimites each call connPanel.tryConnect first
 * and stop if it fails. Applying asks for confirmation, writes the limits and reads them back.
 */
package Gral;

import Main.ConnPanel;

import UI.Util;

import VMail.LicenseVMLimits;
import VMail.Stats;
import VMail.VMLimits;
import VMail.VMail_2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/** Pestaña "General": estadísticas de llamadas y límites del Correo de Voz. */
public class GralPanel extends JPanel {

    Component parent;
    ConnPanel connPanel;
    /**
     * Null until the first successful leerLimites; the combo listeners use it only after
     * leerLimites has created it and filled comboCasillas.
     */
    PossibleConfigs possibleConfigs = null;

    JLabel labelLicencia = new JLabel("-");
    JLabel labelActual = new JLabel("-");
    JComboBox comboCasillas = new JComboBox();
    JComboBox comboMensajes = new JComboBox();
    JComboBox comboDuracion = new JComboBox();
    JButton butAplicar = new JButton("Aplicar límites");
    JButton butVerificar = new JButton("Verificar todas las configuraciones");

    public GralPanel(Component parentComp, ConnPanel cp) {
        parent = parentComp;
        connPanel = cp;
        setLayout(new BorderLayout());

        JToolBar toolBar = new JToolBar();
        toolBar.setBackground(Color.white);
        toolBar.setBorder(BorderFactory.createEtchedBorder());
        toolBar.setFloatable(false);
        JButton butStats = new JButton("Estadísticas de llamadas");
        butStats.setFocusable(false);
        butStats.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                verEstadisticas();
            }
        });
        toolBar.add(butStats);
        JButton butLimites = new JButton("Leer límites", new ImageIcon(getClass().getResource("/Gral/view-refresh.png")));
        butLimites.setFocusable(false);
        butLimites.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                leerLimites();
            }
        });
        toolBar.add(butLimites);
        add(toolBar, BorderLayout.NORTH);

        JPanel limites = new JPanel(new GridLayout(0, 2, 10, 5));
        limites.setBorder(BorderFactory.createTitledBorder("Límites del Correo de Voz"));
        limites.add(new JLabel("Licencia"));
        limites.add(labelLicencia);
        limites.add(new JLabel("Límites actuales"));
        limites.add(labelActual);
        limites.add(new JLabel("Casillas"));
        limites.add(comboCasillas);
        limites.add(new JLabel("Mensajes por casilla"));
        limites.add(comboMensajes);
        limites.add(new JLabel("Duración máxima de mensaje (segundos)"));
        limites.add(comboDuracion);
        limites.add(butVerificar);
        limites.add(butAplicar);
        JPanel center = new JPanel(new BorderLayout());
        center.add(limites, BorderLayout.NORTH);
        add(center, BorderLayout.CENTER);

        comboCasillas.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                llenarMensajes();
            }
        });
        comboMensajes.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                llenarDuracion();
            }
        });
        butAplicar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                aplicarLimites();
            }
        });
        butVerificar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Reads limits only when none have been read yet; if that read fails it returns,
                // so CheckAllLimits never runs on a null possibleConfigs.
                if (possibleConfigs == null && !leerLimites())
                    return;
                possibleConfigs.CheckAllLimits();
                MsgInfo("Verificación de configuraciones terminada.");
            }
        });
        // Stays disabled until leerLimites finds at least one possible box count.
        butAplicar.setEnabled(false);
    }

    void verEstadisticas() {
        if (!connPanel.tryConnect())
            return;
        Stats stats;
        try {
            stats = VMail_2.getStats();
        } catch (Exception e) {
            MsgErr("Error durante comunicación: " + e.getMessage());
            return;
        }
        StatsForm form = new StatsForm(stats, connPanel);
        form.setLocationRelativeTo(parent);
        form.setVisible(true);
    }

    boolean leerLimites() {
        if (!connPanel.tryConnect())
            return false;
        LicenseVMLimits lic;
        VMLimits actual;
        try {
            lic = VMail_2.getLicenseVMLimits();
            actual = VMail_2.getVMLimits();
        } catch (Exception e) {
            MsgErr("Error obteniendo límites: " + e.getMessage());
            return false;
        }
        labelLicencia.setText(lic.MaxCasillas + " casillas, " + lic.MaxTiempoAudioSeg + " segundos en total");
        // Sectors become seconds as MaxDuracionSect times FLASH_SECTOR_SIZE divided by 8000,
        // rounded to the nearest second; 8000 matches the 8000 samples per second used in
        // AudioConv.
        labelActual.setText(actual.MaxCasillas + " casillas, " + actual.MaxMsgPorCasilla + " mensajes por casilla, "
                + Math.round(actual.MaxDuracionSect * VMail_2.FLASH_SECTOR_SIZE / 8000.0) + " segundos por mensaje");
        possibleConfigs = new PossibleConfigs(lic.MaxCasillas, (int) lic.MaxTiempoAudioSeg);
        // Clearing changes the selection and fires the cascade, emptying the other two combos; the
        // first addItem then selects its value, so the cascade refills messages and durations with
        // the first option's defaults.
        comboCasillas.removeAllItems();
        for (int c : possibleConfigs.getMaxCasillas())
            comboCasillas.addItem(c);
        // Enabled only when the license allows at least one configuration.
        butAplicar.setEnabled(comboCasillas.getItemCount() > 0);
        return true;
    }

    void llenarMensajes() {
        comboMensajes.removeAllItems();
        // The selection is null while comboCasillas is cleared, so nothing is added then.
        if (comboCasillas.getSelectedItem() != null)
            for (int m : possibleConfigs.getMaxMsgPorCasilla((Integer) comboCasillas.getSelectedItem()))
                comboMensajes.addItem(m);
    }

    void llenarDuracion() {
        comboDuracion.removeAllItems();
        // Either combo can be momentarily empty during the cascade; durations need both
        // selections.
        if (comboCasillas.getSelectedItem() != null && comboMensajes.getSelectedItem() != null)
            for (int d : possibleConfigs.getMaxDuracion((Integer) comboCasillas.getSelectedItem(),
                    (Integer) comboMensajes.getSelectedItem()))
                comboDuracion.addItem(d);
    }

    void aplicarLimites() {
        // A duration is only listed once both other combos have selections, so checking this one
        // covers all three casts below.
        if (comboDuracion.getSelectedItem() == null)
            return;
        int casillas = (Integer) comboCasillas.getSelectedItem();
        int mensajes = (Integer) comboMensajes.getSelectedItem();
        int segundos = (Integer) comboDuracion.getSelectedItem();
        // The warning is confirmed before connecting, so declining leaves the device untouched.
        if (!Util.ConfirmWarningDialog("<html>Se establecerán los nuevos límites del Correo de Voz.<br><b>"
                + "Se perderán todas las casillas y sus mensajes.</b><br>Desea continuar?", "Cambiar límites"))
            return;
        if (!connPanel.tryConnect())
            return;
        try {
            // The inverse of the display formula in leerLimites; integer division rounds the
            // sector count down.
            VMail_2.setVMLimitsAndReset(casillas, mensajes, 8000 * segundos / VMail_2.FLASH_SECTOR_SIZE);
        } catch (Exception e) {
            MsgErr("Error estableciendo límites: " + e.getMessage());
            return;
        }
        MsgInfo("Se han establecido los nuevos límites del Correo de Voz.");
        // Re-reads so the labels and combos show what the device now holds; its result is ignored.
        leerLimites();
    }

    private void MsgErr(String err) {
        JOptionPane.showMessageDialog(null, err, "Error", JOptionPane.ERROR_MESSAGE);
    }

    private void MsgInfo(String msg) {
        JOptionPane.showMessageDialog(null, msg, "Información", JOptionPane.INFORMATION_MESSAGE);
    }
}
