/*
 * Provides a panel with two tabs for choosing how to reach the device: Ethernet at index 0 with
 * host, port and password, or USB at index 1. It remembers the last choice in the Conn.config
 * properties file. Callers use getConnection or tryConnect, which show a ConnDialog; that dialog's
 * worker calls back into getConnectionFromProgress. That method closes any link this panel opened
 * before, saves the current settings, opens the new link, registers it with VMail_2 and checks it
 * by authentication or ping. Failures return through the dialog to getConnection, which may show a
 * message and rethrows.
 */
package Main;

import VMail.VMailCommEth;
import VMail.VMailCommInterface;
import VMail.VMailCommUSB;
import VMail.VMail_2;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.swing.JOptionPane;

public class ConnPanel extends javax.swing.JPanel {
    /**
     * Links opened by this panel. getConnectionFromProgress closes whichever one is set before
     * opening another, and resets the field to null when an open fails.
     */
    private VMailCommEth connEth = null;
    private VMailCommUSB connUSB = null;
    /**
     * A relative path, so the file is read and written in the process working directory.
     */
    static final String configFileName = "Conn.config";
    /**
     * Filled from the file at construction, updated with the current settings just before each
     * connection attempt, then written back whole.
     */
    Properties configProps;

    /** Creates new form ConnPanel */
    public ConnPanel() {
        initComponents();
        configProps = new Properties();
        // If the file could not be read, the fields keep the defaults from initComponents and the
        // first tab, Ethernet, stays selected.
        if (loadProps()) {
            String val;
            val = configProps.getProperty("hostName");
            if (val != null) {
                textEthAddr.setText(val);
            }
            val = configProps.getProperty("hostPort");
            if (val != null) {
                textEthPort.setText(val);
            }
            val = configProps.getProperty("hostPass");
            if (val != null) {
                // The stored password is in the form PassCrypt.encrypt produced when saving, and
                // is turned back into the typed text here.
                textEthPasswd.setText(PassCrypt.decrypt(val));
            }
            // A missing value, or any value other than ETH, selects the USB tab. That change fires
            // jTabPaneStateChanged, which shows an error and returns to Ethernet if the USB
            // library is missing.
            val = configProps.getProperty("connType");
            if (val != null) {
                if (val.equals("ETH")) {
                    jTabPane.setSelectedIndex(0);
                } else {
                    jTabPane.setSelectedIndex(1);
                }
            } else {
                jTabPane.setSelectedIndex(1);
            }
        }
    }

    private boolean loadProps() {
        try (FileInputStream in = new FileInputStream(configFileName)) {
            // A missing or unreadable file, or a malformed one, makes the method print the error
            // and return false.
            configProps.load(in);
            // the stored password is left out of the printed listing
            Properties shownProps = (Properties) configProps.clone();
            shownProps.remove("hostPass");
            shownProps.list(System.out);
        } catch (Exception e) {
            System.out.println("error cargando config: "+e);
            return false;
        }
        return true;
    }

    private void saveProps() {
        try (FileOutputStream out = new FileOutputStream(configFileName)) {
            // Save failures are only printed, so a connection attempt goes on even when the
            // settings cannot be written; the comment string is written as the file's header line.
            configProps.store(out, "PAC");
        } catch (Exception e) {
            System.out.println("error guardando config: "+e);
        }
    }

    /**
     * Index 1 is the USB tab because it is the second tab added in initComponents.
     */
    public boolean isUSBConnection() {
        return (jTabPane.getSelectedIndex()==1);
    }

    public VMailCommInterface getConnection() throws Exception {
        return getConnection(true);
    }

    /**
     * Behaves the same as getConnection(): both open the progress dialog with error messages
     * enabled.
     */
    public VMailCommInterface getConnectionThroughProgress() throws Exception {
        return getConnection(true);
    }

   /**
    * Blocks on the modal ConnDialog until its worker finishes or the user cancels. A cancel throws
    * an exception with an empty message and shows nothing. A failed attempt rethrows the worker's
    * exception; when showError is true it first shows a message chosen by whichever tab is
    * selected at that moment.
    */
   public VMailCommInterface getConnection(boolean showError) throws Exception {
        ConnDialog cd = new ConnDialog(null, true, this, showError);
        cd.setLocationRelativeTo(null);
        cd.showUntilDone();

        if (cd.wasCancelled()) {
            throw new Exception("");
        } else {
            try {
                return cd.getConnection();
            } catch (Exception e) {
                if (showError) {
                    if (isUSBConnection()) {
                        MsgErr("No se pudo establecer comunicación con Nexo Voice Mail. Intente desconectar y conectar el cable USB nuevamente");
                    } else {
                        MsgErr("No se pudo conectar con el Nexo Voice Mail.");
                    }
                }
                throw e;
            }
        }
    }


    /**
     * Called from ConnDialog's background worker. The settings are saved before the link is
     * opened, so even a failing attempt records them. On success it returns the open link, already
     * set as VMail_2's interface. On failure it closes and clears the partly opened connection and
     * rethrows.
     */
    public VMailCommInterface getConnectionFromProgress(boolean showError) throws Exception {
        //check old connections
        if (connUSB!=null) {
            connUSB.closeUSB();
            connUSB = null;
        }
        if (connEth!=null) {
            connEth.Disconnect();
            connEth = null;
        }

        if (jTabPane.getSelectedIndex()==0) {
            configProps.setProperty("connType", "ETH");
            configProps.setProperty("hostName", textEthAddr.getText());
            configProps.setProperty("hostPort", textEthPort.getText());
            configProps.setProperty("hostPass", PassCrypt.encrypt(textEthPasswd.getText()));
            saveProps();
            // A non-numeric port makes Integer.valueOf throw NumberFormatException here, after the
            // settings were saved and before any connection object exists.
            connEth = new VMailCommEth(textEthAddr.getText(), Integer.valueOf(textEthPort.getText()));
            try {
                connEth.Connect();
                // VMail_2 receives the connection before doAuth is called with the typed password.
                // An exception from Connect, setCommInterface or doAuth disconnects and clears
                // connEth before being rethrown.
                VMail_2.setCommInterface(connEth);
                VMail_2.doAuth(textEthPasswd.getText());
            } catch (Exception e) {
                connEth.Disconnect();
                connEth = null;
                throw e;
            }
            return connEth;
        } else {
            configProps.setProperty("connType", "USB");
            saveProps();
            // The USB link is checked in two stages: openUSB, then VMail_2.ping once the link is
            // registered. A failure at either stage closes the device and clears connUSB before
            // rethrowing. The numbered console prints show how far the attempt got.
            connUSB = new VMailCommUSB();
            System.out.println("1");
            try {
                connUSB.openUSB();
            } catch (Exception e) {
                e.printStackTrace();
                connUSB.closeUSB();
                connUSB = null;
                throw e;
            }
            System.out.println("2");
            VMail_2.setCommInterface(connUSB);
            System.out.println("3");
            try {
                VMail_2.ping();
            } catch (Exception e) {
                connUSB.closeUSB();
                connUSB = null;
                System.out.println(e);
                throw e;
            }
            System.out.println("4");
            return connUSB;
        }
    }

    public boolean tryConnect() {
        return tryConnect(true);
    }

    /**
     * Every failure, a cancel included, becomes false. On success the connection is set as
     * VMail_2's interface again; getConnectionFromProgress has already done so.
     */
    public boolean tryConnect(boolean showError) {
        try {
            VMail_2.setCommInterface(getConnection(showError));
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jTabPane = new javax.swing.JTabbedPane();
        panelEth = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        textEthAddr = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        textEthPort = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        textEthPasswd = new javax.swing.JPasswordField();
        butEthPing = new javax.swing.JButton();
        panelUSB = new javax.swing.JPanel();
        butUSBPing = new javax.swing.JButton();

        setMaximumSize(new java.awt.Dimension(214, 128));
        setLayout(new java.awt.BorderLayout());

        jTabPane.setToolTipText("");
        jTabPane.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jTabPaneStateChanged(evt);
            }
        });

        panelEth.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        panelEth.setLayout(new java.awt.GridBagLayout());

        jPanel1.setToolTipText("Conectar a través de red Ethernet / Internet");
        jPanel1.setLayout(new java.awt.GridLayout(3, 2, 10, 3));

        jLabel1.setText("Dirección");
        jPanel1.add(jLabel1);

        textEthAddr.setText("nexo_vm");
        textEthAddr.setToolTipText("Dirección de host o IP de Nexo Voice Mail. En máquinas con Windows se puede utilizar el nombre 'nexo_vm'");
        jPanel1.add(textEthAddr);

        jLabel2.setText("Puerto");
        jPanel1.add(jLabel2);

        textEthPort.setText("8722");
        textEthPort.setToolTipText("Puerto TCP. El puerto por defecto es 8722");
        jPanel1.add(textEthPort);

        jLabel3.setText("Contraseña");
        jPanel1.add(jLabel3);

        textEthPasswd.setText("nexovm");
        textEthPasswd.setToolTipText("Contraseña para acceso via red. Por defecto su valor es 'nexovm'");
        jPanel1.add(textEthPasswd);

        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.gridheight = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.6;
        gridBagConstraints.weighty = 1.0;
        panelEth.add(jPanel1, gridBagConstraints);

        butEthPing.setIcon(new javax.swing.ImageIcon(getClass().getResource("/PA/gtk-connect.png"))); // NOI18N
        butEthPing.setText("Ping");
        butEthPing.setToolTipText("Comprobar conexión");
        butEthPing.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        butEthPing.setBorderPainted(false);
        butEthPing.setMaximumSize(new java.awt.Dimension(0, 0));
        butEthPing.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                butEthPingMouseClicked(evt);
            }
        });
        butEthPing.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butEthPingActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.3;
        panelEth.add(butEthPing, gridBagConstraints);

        jTabPane.addTab("Conexión Ethernet", panelEth);

        panelUSB.setToolTipText("Conectar mediante USB");

        butUSBPing.setIcon(new javax.swing.ImageIcon(getClass().getResource("/PA/gtk-connect.png"))); // NOI18N
        butUSBPing.setText("Ping");
        butUSBPing.setToolTipText("Comprobar conexión");
        butUSBPing.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        butUSBPing.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butUSBPingActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout panelUSBLayout = new javax.swing.GroupLayout(panelUSB);
        panelUSB.setLayout(panelUSBLayout);
        panelUSBLayout.setHorizontalGroup(
            panelUSBLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelUSBLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(butUSBPing, javax.swing.GroupLayout.DEFAULT_SIZE, 453, Short.MAX_VALUE)
                .addContainerGap())
        );
        panelUSBLayout.setVerticalGroup(
            panelUSBLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, panelUSBLayout.createSequentialGroup()
                .addContainerGap(28, Short.MAX_VALUE)
                .addComponent(butUSBPing, javax.swing.GroupLayout.PREFERRED_SIZE, 49, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        jTabPane.addTab("Conexión USB", panelUSB);

        add(jTabPane, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

/**
 * Shows a modal error box with no parent window, so it appears centred on the screen.
 */
private void MsgErr(String err) {
    JOptionPane.showMessageDialog(null, err, "Error", JOptionPane.ERROR_MESSAGE);
}

private void MsgInfo(String text) {
    JOptionPane.showMessageDialog(null, text, "Error", JOptionPane.INFORMATION_MESSAGE);
}

    private void butEthPingMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_butEthPingMouseClicked
        
    }//GEN-LAST:event_butEthPingMouseClicked

    /**
     * Connects through the full dialog path. Any failure message comes from getConnection, so the
     * empty catch adds nothing further.
     */
    private void butEthPingActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_butEthPingActionPerformed
        try {
            getConnection();
            JOptionPane.showMessageDialog(null, "Conexión OK");
        } catch (Exception e) {

        }
    }//GEN-LAST:event_butEthPingActionPerformed

    /**
     * Works like the Ethernet button; the selected tab, here USB, decides which link
     * getConnectionFromProgress opens.
     */
    private void butUSBPingActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_butUSBPingActionPerformed
        try {
            getConnection();
            JOptionPane.showMessageDialog(null, "Conexión OK");
        } catch (Exception e) {

        }
}//GEN-LAST:event_butUSBPingActionPerformed

    /**
     * Fires on every tab change, including the setSelectedIndex calls in the constructor. Choosing
     * USB without the native library shows an error and switches back to Ethernet. That switch
     * fires this listener again with index 0, where it does nothing.
     */
    private void jTabPaneStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_jTabPaneStateChanged
        if (jTabPane.getSelectedIndex()==1) {
            if (!VMailCommUSB.libraryFound()) {
                MsgErr("<html><b>No se encontró la librería dinámica libusbJava</b>."
                        + "\nNo será posible utilizar la comunicación USB."
                        + "\n--- Consulte la página de soporte de este producto para más información:"
                        + "\nhttp://support.example/soporte/nv4");
                jTabPane.setSelectedIndex(0);
                return;
            }
        }
    }//GEN-LAST:event_jTabPaneStateChanged


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton butEthPing;
    private javax.swing.JButton butUSBPing;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JTabbedPane jTabPane;
    private javax.swing.JPanel panelEth;
    private javax.swing.JPanel panelUSB;
    private javax.swing.JTextField textEthAddr;
    private javax.swing.JPasswordField textEthPasswd;
    private javax.swing.JTextField textEthPort;
    // End of variables declaration//GEN-END:variables

}
