/*
 * Shows call statistics held in a Stats object in a dialog, and lets the user refresh or reset
 * them through VMail_2. The constructor stores the Stats and ConnPanel, builds the Swing
 * components, then copies the counters into the value labels. Refrescar connects through the
 * ConnPanel, replaces the Stats with a fresh one from VMail_2.getStats and redraws. The reset
 * button asks for confirmation, connects and calls VMail_2.resetStats without touching the values
 * on screen.
 */
package Gral;

import Main.ConnPanel;

import UI.Util;

import VMail.Stats;
import VMail.VMail_2;

import javax.swing.GroupLayout;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;

public class StatsForm extends javax.swing.JDialog
{
    /**
     * Replaced as a whole on each successful refresh. updateStatView reads its counters and its
     * startTime, which must be non-null.
     */
    Stats stats;
    ConnPanel connPanel;

    /**
     * Converts each counter to text by string concatenation and formats startTime with the
     * deprecated, locale-dependent Date.toLocaleString. It must run only after initComponents has
     * created the labels.
     */
    void updateStatView()
    {
        txtPreat.setText(""+stats.atendidasPreat);
        txtReat.setText(""+stats.reatendidasPreat);
        txtInt.setText(""+stats.atendidasInternas);
        txtMsgs.setText(""+stats.mensajesRecibidos);
        textDate.setText("Llamadas desde el " + stats.startTime.toLocaleString());
    }
    
    public StatsForm(Stats st, ConnPanel cp)
    {
        stats = st;
        connPanel = cp;
        // initComponents must come first, because until it runs the label fields are null and
        // updateStatView would fail.
        initComponents();
        updateStatView();
    }

    /**
     * Both helpers open modal dialogs with no parent, so the dialogs are centred on the screen and
     * block until dismissed. They differ only in title and icon.
     */
    private void MsgErr(String err)
    {
        JOptionPane.showMessageDialog(null, err, "Error", JOptionPane.ERROR_MESSAGE);
    }
    private void MsgInfo(String err)
    {
        JOptionPane.showMessageDialog(null, err, "Nexo Voice Mail", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * The value labels start with placeholder text, which updateStatView overwrites straight after
     * construction.
     */
    private void initComponents() {

        textDate = new javax.swing.JLabel();
        jButton1 = new javax.swing.JButton();
        butRefrsh = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        txtPreat = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        txtReat = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        txtInt = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        txtMsgs = new javax.swing.JLabel();

        // Closing disposes the dialog, releasing its native resources, rather than only hiding it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Estadísticas de llamadas NVM-4E");

        textDate.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        textDate.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        textDate.setText("Estadísticas guardadas desde el día");

        // Icons are loaded as classpath resources under the Gral package path.
        jButton1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/Gral/gtk-cancel.png"))); // NOI18N
        jButton1.setText("Resetear estadísticas");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        butRefrsh.setIcon(new javax.swing.ImageIcon(getClass().getResource("/Gral/view-refresh.png"))); // NOI18N
        butRefrsh.setText("Refrescar");
        butRefrsh.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butRefrshActionPerformed(evt);
            }
        });

        jPanel1.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jLabel1.setText("Llamadas preatendidas");

        txtPreat.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        txtPreat.setText("Llamadas preatendidas");

        jLabel2.setText("Rellamadas a preatendedor");

        txtReat.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        txtReat.setText("Llamadas preatendidas");

        jLabel3.setText("Llamadas internas");

        txtInt.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        txtInt.setText("Llamadas preatendidas");

        jLabel4.setText("Mensajes recibidos");

        txtMsgs.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        txtMsgs.setText("Llamadas preatendidas");

        // Each of the four rows places a caption at the left, then a stretchable gap, then its
        // value label at the right edge. The minimum gap differs from row to row.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 348, Short.MAX_VALUE)
            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                            .addComponent(jLabel1)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 86, Short.MAX_VALUE)
                            .addComponent(txtPreat))
                        .addGroup(jPanel1Layout.createSequentialGroup()
                            .addComponent(jLabel2)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 64, Short.MAX_VALUE)
                            .addComponent(txtReat))
                        .addGroup(jPanel1Layout.createSequentialGroup()
                            .addComponent(jLabel3)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 110, Short.MAX_VALUE)
                            .addComponent(txtInt))
                        .addGroup(jPanel1Layout.createSequentialGroup()
                            .addComponent(jLabel4)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 106, Short.MAX_VALUE)
                            .addComponent(txtMsgs)))
                    .addContainerGap()))
        );
        // Vertically, the first two rows are baseline-aligned caption/value pairs. The last two
        // form a caption column and a value column side by side, so those pairs line up only
        // because both columns use the same gaps.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 100, Short.MAX_VALUE)
            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addGap(13, 13, 13)
                    .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabel1)
                        .addComponent(txtPreat))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabel2)
                        .addComponent(txtReat))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                            .addComponent(jLabel3)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(jLabel4))
                        .addGroup(jPanel1Layout.createSequentialGroup()
                            .addComponent(txtInt)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(txtMsgs)))
                    .addContainerGap(13, Short.MAX_VALUE)))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The date label and the panel span the full width. The buttons sit in a right-aligned
        // row, with Refrescar to the left of the reset button.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(textDate, GroupLayout.DEFAULT_SIZE, 352, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(butRefrsh)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 88, Short.MAX_VALUE)
                        .addComponent(jButton1))
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(textDate)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButton1)
                    .addComponent(butRefrsh))
                .addContainerGap())
        );

        // Sizes the dialog to its components' preferred sizes, so it has to follow both layout
        // setups.
        pack();
    }

    /**
     * Confirmation comes before connecting, so cancelling never opens a connection, and if
     * tryConnect returns false the handler simply stops. After a successful reset the displayed
     * counters stay as they were until Refrescar is pressed. Any exception from resetStats is
     * shown with its message in an error dialog.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        if (!Util.ConfirmWarningDialog("Si continúa se borrarán todas las estadísticas, está seguro?"
                , "Borrar estadísticas"))
        {
            return;
        }

        // Conectar
        if (!connPanel.tryConnect()) return;

        try
        {
            VMail_2.resetStats(true);
            MsgInfo("Se han borrado todas las estadísticas del NVM-4E");
        }
        catch(Exception e)
        {
            MsgErr("Error: " + e.getMessage());
        }
    }

    /**
     * If getStats throws, the assignment never happens, so the stats field and the labels keep
     * their previous values and only the error dialog appears.
     */
    private void butRefrshActionPerformed(java.awt.event.ActionEvent evt) {
        // Conectar
        if (!connPanel.tryConnect()) return;

        try
        {
            stats = VMail_2.getStats();
            updateStatView();
        }
        catch(Exception e)
        {
            MsgErr("Error: " + e.getMessage());
        }
    }

    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        // Builds the dialog on the event dispatch thread with a newly constructed Stats and a null
        // ConnPanel. startTime is set first because updateStatView formats it during construction.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                Stats st = new Stats();
                st.startTime = new java.util.Date();
                new StatsForm(st, null).setVisible(true);
            }
        });
    }

    /**
     * Component fields: txtPreat, txtReat, txtInt and txtMsgs show the four counters, textDate
     * shows the start time, and jButton1 is the reset button.
     */
    private javax.swing.JButton butRefrsh;
    private javax.swing.JButton jButton1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JLabel textDate;
    private javax.swing.JLabel txtInt;
    private javax.swing.JLabel txtMsgs;
    private javax.swing.JLabel txtPreat;
    private javax.swing.JLabel txtReat;

}
