/*
 * Shows the voice mailboxes configured on the device as a tree, lets the user read them, toggle an
 * edit mode, create and delete mailboxes, and back up or restore every mailbox configuration to a
 * file. A refresh reads the limits and then each mailbox slot through VMail_2, and adds each
 * configured slot to the tree as an MBoxNode kept ordered by extension. Selecting a node builds an
 * MBoxRightPane that gets this panel as its MBoxUpdateIFace, so edits made there come back through
 * MBoxChanged and are sent to the device. The tree, the cached vmLimits and the hasRefreshedOnce
 * and modoEdicion flags are shared by all handlers. Editing and creating are refused until a
 * refresh has completed.
 */
package VM;

import Dalleza.VMBackup;

import Main.ConnPanel;

import UI.Cortador;
import UI.CustomProgressMonitor;
import UI.JPropTable;
import UI.NiceToggleButton;

import VMail.MBoxConfig;
import VMail.VMLimits;
import VMail.VMail_2;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class VMPanel extends javax.swing.JPanel implements MBoxUpdateIFace {

    /**
     * Set only at the end of a refresh that read every slot without error; the edit toggle and the
     * create button both refuse to act while it is false.
     */
    boolean hasRefreshedOnce = false;

    /**
     * Read when a right pane is built, which is read-only unless this is true.
     */
    boolean modoEdicion = false;

    public void forceRefresh() {
        // Makes the next edit or create attempt demand a new refresh first.
        hasRefreshedOnce = false;
    }

    public boolean isEditing() {
        return modoEdicion;
    }
    ConnPanel connPanel;

    JPropTable createTable() {
        return new JPropTable("");
    }
    Component parent;
    final boolean offLineMode = false;
    /**
     * Cached device limits; null until first fetched or after a failed fetch, which is why
     * findEmptyRawMBox fetches again when it finds null.
     */
    VMLimits vmLimits = null;
    JPropTable table;
    MBoxRightPane rightPane;
    DefaultMutableTreeNode treeRootNode;
    DefaultTreeModel treeModel;
    NiceToggleButton butEditar = null;

    private boolean getVMLimits() {
        return getVMLimits(true);
    }

    /**
     * On failure the cache is cleared and false is returned; showError is false for backup and
     * restore, which report failures by throwing instead of showing dialogs.
     */
    private boolean getVMLimits(boolean showError) {
        try {
            vmLimits = VMail_2.getVMLimits();
        } catch (Exception e) {
            if (showError) {
                MsgErr("Error obteniendo VMLimits.");
            }
            vmLimits = null;
            return false;
        }
        return true;
    }

    private void expandAll(JTree tree) {
        // Expands only rows 0 and 1; row 0 is the root, so expanding it shows the mailbox nodes.
        for (int row = 0; row < 2; row++) {
            tree.expandRow(row);
        }
    }

    private void clearTree() {
        // Rebuilds the model through setupTree, dropping every mailbox node before a refresh adds
        // them again.
        setupTree();

    }

    //devuelve -1 si se alcanzo limite, -2 por error
    private int findEmptyRawMBox() {
        // Finds the lowest slot number in 0..MaxCasillas-1 that no tree node uses. With no nodes
        // it returns 0 without fetching limits; with as many nodes as MaxCasillas it returns -1.
        // Example: nodes using slots 0, 1 and 3 with MaxCasillas 8 return 2.
        int nodeCount = treeRootNode.getChildCount();
        if (nodeCount == 0) {
            return 0;
        }
        if (vmLimits == null) {
            if (!getVMLimits()) {
                return -2;
            }
        }
        if (nodeCount == vmLimits.MaxCasillas) {
            return -1;
        }
        // Each candidate slot is checked against every node, so the cost grows with slots times
        // nodes.
        for (int i = 0; i < vmLimits.MaxCasillas; i++) {
            boolean noSirve = false;
            for (int j = 0; j < nodeCount; j++) {
                MBoxNode curNode = (MBoxNode) treeRootNode.getChildAt(j);
                if (curNode.getMBoxConfig().num_casilla == i) {
                    noSirve = true;
                    break;
                }
            }
            if (!noSirve) {
                System.out.println("Casilla nueva en: " + i);
                return i;
            }

        }
        return -1;
    }

    void setupTree() {
        // The old model is detached before the new root and model are installed, so the tree never
        // shows the earlier nodes.
        treeMBox.setModel(null);
        treeRootNode = new DefaultMutableTreeNode("Casillas configuradas");
        treeModel = new DefaultTreeModel(treeRootNode);
        treeMBox.setModel(treeModel);
        treeMBox.setRowHeight(22);
        // On a new, empty root this only sets the root label to the empty-list text.
        treeMBox.setCellRenderer(new TreeRenderer());
        reorderTreeNodes();
        expandAll(treeMBox);
    }

    NiceToggleButton newToolPushButton(String textUp, String textDown, String imageUp, String imageDown, String tooltip, String action, ActionListener actionListener) {
        NiceToggleButton b;
        // With no imageUp the button shows text only; otherwise both states get icons, which
        // createImageIcon may return as null if the resource is missing.
        if (imageUp == null) {
            b = new NiceToggleButton(textUp, textDown);
        } else {
            b = new NiceToggleButton(textUp, textDown, createImageIcon(imageUp, imageUp), createImageIcon(imageDown, imageDown));
        }
        b.setToolTipText(tooltip);
        // Each icon path also serves as its own icon description.
        b.setMargin(new Insets(1, 10, 1, 1));
        b.setBackground(Color.white);

        b.setFocusable(false);
        b.setActionCommand(action);
        b.addActionListener(actionListener);
        return b;
    }
//Setea modo edicion

    public void setModoEdicion(boolean modoEdicion_in) {
        // Turning edit mode off also clears the toggle, so the button matches the state even when
        // this is called from outside the listener.
        modoEdicion = modoEdicion_in;
        if (!modoEdicion) {
            butEditar.setSelected(false);
        }
        // Selecting the root and then the earlier path fires two selection events, so
        // treeMBoxValueChanged builds a new right pane with the new read-only setting.
        TreePath p = treeMBox.getSelectionPath();
        //force change event for prop table
        treeMBox.setSelectionPath(new TreePath(treeRootNode.getPath()));
        treeMBox.setSelectionPath(p);
    }

    public VMPanel(Component parentComp, ConnPanel cptmp) {
        parent = parentComp;
        connPanel = cptmp;
        // initComponents must run first, because the toolbar and tree it creates are used below.
        initComponents();
        ActionListener al = new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (evt.getActionCommand().equals("E")) //editar
                {
                    NiceToggleButton but = (NiceToggleButton) evt.getSource();
                    // Edit mode cannot be entered before a refresh; the toggle is undone so the
                    // button does not stay pressed.
                    if (!hasRefreshedOnce) {
                        but.setSelected(false);
                        MsgErr("Debe apretar el botón Refrescar antes de poder realizar operaciones sobre el preatendedor.");
                        return;
                    }
                    // Entering edit mode needs a connection and a true answer from
                    // Cortador.PreguntarCortar; if either fails the toggle is undone and only then
                    // does setModoEdicion run with false.
                    if (but.isSelected()) {
                        if (connPanel.tryConnect()) {
                            if (Cortador.PreguntarCortar()) {
                                MsgInfo("Las ediciones se harán de forma instantánea en el Correo de Voz.");
                                butNueva.setEnabled(true);
                                butBorrar.setEnabled(true);
                            } else {
                                but.setSelected(false);
                            }
                        } else {
                            but.setSelected(false);
                        }
                    } else {//La desactivamos
                        // Leaving edit mode asks for a restart through Cortador.PreguntarReiniciar
                        // when a connection is possible, then disables create and delete and sets
                        // the current pane to read-only.
                        if (connPanel.tryConnect()) {//Mandar reinicio
                            Cortador.PreguntarReiniciar();
                        } else {
                            MsgErr("Error conectando con NVM-4E, deberá reiniciarlo manualmente");
                        }
                        butNueva.setEnabled(false);
                        butBorrar.setEnabled(false);
                        if (rightPane != null) {
                            rightPane.setReadOnly(true);
                        }
                    }
                    //Entramos o salimos del modo edicion
                    setModoEdicion(but.isSelected());
                }
            }
        };

        butEditar = newToolPushButton("Editar", "Modo edición", "logviewer.png", "gtk-edit.png", "Entrar o salir del modo de edición", "E", al);
        toolBar.add(butEditar);
        setupTree();
        // Create and delete start disabled and are enabled only when edit mode is entered.
        butNueva.setEnabled(false);
        butBorrar.setEnabled(false);
        // Selecting the root fires the selection listener, which puts an empty panel on the right.
        treeMBox.setSelectionPath(new TreePath(treeRootNode.getPath()));


    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    private void initComponents() {//GEN-BEGIN:initComponents

        toolBar = new javax.swing.JToolBar();
        butRefresh = new javax.swing.JButton();
        butStat = new javax.swing.JButton();
        centerPane = new javax.swing.JSplitPane();
        leftPanel = new javax.swing.JPanel();
        toolBarBottom = new javax.swing.JToolBar();
        butNueva = new javax.swing.JButton();
        butBorrar = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        treeMBox = new javax.swing.JTree();

        setLayout(new java.awt.BorderLayout());

        toolBar.setBackground(new java.awt.Color(255, 255, 255));
        toolBar.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        toolBar.setFloatable(false);
        toolBar.setRollover(true);
        butRefresh.setIcon(new javax.swing.ImageIcon(getClass().getResource("/Gral/view-refresh.png")));
        butRefresh.setMnemonic('r');
        butRefresh.setText("Refrescar");
        butRefresh.setFocusable(false);
        butRefresh.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        butRefresh.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butRefreshActionPerformed(evt);
            }
        });

        toolBar.add(butRefresh);

        butStat.setIcon(new javax.swing.ImageIcon(getClass().getResource("/VM/x-office-drawing.png")));
        butStat.setText("Estadísticas");
        butStat.setFocusable(false);
        butStat.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butStatActionPerformed(evt);
            }
        });

        toolBar.add(butStat);

        add(toolBar, java.awt.BorderLayout.NORTH);

        centerPane.setDividerLocation(200);
        leftPanel.setLayout(new java.awt.BorderLayout());

        toolBarBottom.setFloatable(false);
        toolBarBottom.setRollover(true);
        butNueva.setIcon(new javax.swing.ImageIcon(getClass().getResource("/VM/list-add.png")));
        butNueva.setText("Nueva casilla");
        butNueva.setFocusable(false);
        butNueva.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        butNueva.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        butNueva.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butNuevaActionPerformed(evt);
            }
        });

        toolBarBottom.add(butNueva);

        butBorrar.setIcon(new javax.swing.ImageIcon(getClass().getResource("/VM/list-remove.png")));
        butBorrar.setText("Eliminar casilla");
        butBorrar.setFocusable(false);
        butBorrar.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        butBorrar.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        butBorrar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butBorrarActionPerformed(evt);
            }
        });

        toolBarBottom.add(butBorrar);

        leftPanel.add(toolBarBottom, java.awt.BorderLayout.SOUTH);

        treeMBox.addTreeSelectionListener(new javax.swing.event.TreeSelectionListener() {
            public void valueChanged(javax.swing.event.TreeSelectionEvent evt) {
                treeMBoxValueChanged(evt);
            }
        });

        jScrollPane1.setViewportView(treeMBox);

        leftPanel.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        centerPane.setLeftComponent(leftPanel);

        add(centerPane, java.awt.BorderLayout.CENTER);

    }//GEN-END:initComponents

    private void butRefreshActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_butRefreshActionPerformed
        // Aborts silently when the connection fails; a failed limit fetch shows its own dialog.
        if (!connPanel.tryConnect()) {
            return;
        }
        if (!getVMLimits()) {
            return;
        }

        clearTree();

        // Reads every slot from 0 to MaxCasillas-1. Any read error shows a dialog and returns,
        // leaving the nodes already added in the tree and hasRefreshedOnce unchanged.
        for (int i = 0; i < vmLimits.MaxCasillas; i++) {
            MBoxConfig mbcfg;
            try {
                mbcfg = VMail_2.getMBoxconfig(i);
                if (mbcfg.configurada) {
                    System.out.println("----Mailbox " + mbcfg.ext_tekna + ":");
                    System.out.println("Activada " + mbcfg.activada);
                    System.out.println("Activada " + mbcfg.configurada);
                }
            } catch (Exception e) {
                MsgErr("Error recibiendo casilla " + i);
                return;
            }
            System.out.println("Vamos " + i);
            if (mbcfg.configurada) {
                // Each configured slot goes in at index 0, and reorderTreeNodes then carries it
                // rightward to its place by extension.
                treeModel.insertNodeInto(new MBoxNode(mbcfg), treeRootNode, 0);
                System.out.println("Activa " + i);
            }
            reorderTreeNodes();
            expandAll(treeMBox);
            // Reselecting the root after each slot replaces the right pane with an empty panel.
            treeMBox.setSelectionPath(new TreePath(treeRootNode.getPath()));

        }

        hasRefreshedOnce = true;
    }//GEN-LAST:event_butRefreshActionPerformed

    private void reorderTreeNodes() {
        // Makes one pass that swaps a node with a smaller-extension node right after it by moving
        // that node one place earlier. If the other children are already ordered, this carries a
        // node inserted at index 0 to its place: [300,100,200] becomes [100,300,200] and then
        // [100,200,300].
        int nodeCount = treeRootNode.getChildCount();
        for (int i = 0; i < nodeCount - 1; i++) {
            MBoxNode curNode = (MBoxNode) treeRootNode.getChildAt(i);
            MBoxNode nextNode = (MBoxNode) treeRootNode.getChildAt(i + 1);
            if (curNode.getMBoxConfig().ext_tekna > nextNode.getMBoxConfig().ext_tekna) {
                treeModel.removeNodeFromParent(nextNode);
                treeModel.insertNodeInto(nextNode, treeRootNode, i);
            }
        }
        // Switches the root label between the empty-list text and the normal text.
        if (treeRootNode.getChildCount() == 0) {
            treeRootNode.setUserObject("No hay casillas configuradas");
        } else {
            treeRootNode.setUserObject("Casillas configuradas");
        }

    }

    /**
     * Linear search by extension that returns the first matching node, or null when none matches.
     */
    private MBoxNode getNode(int ext_tekna) {
        int nodeCount = treeRootNode.getChildCount();
        for (int i = 0; i < nodeCount; i++) {
            MBoxNode curNode = (MBoxNode) treeRootNode.getChildAt(i);
            if (curNode.getMBoxConfig().ext_tekna == ext_tekna) {
                return curNode;
            }

        }

        return null;
    }

    /**
     * Same scan as getNode, used for the duplicate check before a new mailbox is created.
     */
    private boolean mailboxExists(int ext_num) {
        int nodeCount = treeRootNode.getChildCount();
        for (int i = 0; i < nodeCount; i++) {
            MBoxNode curNode = (MBoxNode) treeRootNode.getChildAt(i);
            if (curNode.getMBoxConfig().ext_tekna == ext_num) {
                return true;
            }

        }
        return false;
    }

    private void butNuevaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_butNuevaActionPerformed
        if (!hasRefreshedOnce) {
            MsgErr("Debe apretar el botón Refrescar antes de poder realizar operaciones sobre las casillas.");
            return;
        }
        int ext_num = 0;


        //Get next empty internal mailbox ID (internal to Vmail, not the phone)
        int mbox_num = findEmptyRawMBox();
        if (mbox_num == -1) {
            MsgErr("Se ha alcanzado el máximo número de casillas posibles.");
            return;
        }
        if (mbox_num == -2) {
            return;
        }
        // Asks again until the input is valid or cancelled: a null answer returns, text such as
        // "abc" fails Integer.valueOf and asks again, 950 is rejected by the range check, and an
        // extension already in the tree is refused.
        while (true) {
            String smbox = JOptionPane.showInputDialog("Ingrese el número de extensión para la nueva casilla");
            if (smbox == null) {
                return;
            }
            ext_num = 0;
            try {
                ext_num = Integer.valueOf(smbox);
            } catch (Exception e) {
                MsgErr("Por favor ingrese un número de extensión válido.");
                continue;
            }
            // Accepted extensions are 100 through 899, both ends included.
            if (ext_num <= 899 && ext_num >= 100) {
                if (mailboxExists(ext_num)) {
                    MsgErr("El número " + ext_num + " ya tiene una casilla asignada.");
                    continue;
                }
                //Crear casilla, y guardarla. Meter en lista, y seleccionarla.
                MBoxConfig cfg = new MBoxConfig();
                cfg.num_casilla = mbox_num;
                cfg.configurada = true;
                cfg.activada = true;
                cfg.ext_tekna = ext_num;
                try {
                    if (!connPanel.tryConnect()) {
                        return;
                    }
                    // The node is added only after the device accepted the config, so a failed
                    // send leaves the tree unchanged.
                    VMail_2.setMBoxconfig(cfg);
                } catch (Exception e) {
                    MsgErr("No se pudo establecer comunicación");
                    return;
                }

                treeModel.insertNodeInto(new MBoxNode(cfg), treeRootNode, 0);
                treeRootNode.setUserObject("Casillas configuradas");
                reorderTreeNodes();
                treeMBox.repaint();
                expandAll(treeMBox);
                System.out.println("aaa");
                // The node is found again by extension because the reordering may have moved it
                // away from index 0.
                MBoxNode node = getNode(ext_num);
                if (node == null) {
                    MsgErr("Error grave - no se encuentra nodo insertado.");
                    return;
                }
                System.out.println("bb");
                treeMBox.setSelectionPath(new TreePath(node.getPath()));
                System.out.println("cc");
                break;
            } else {
                MsgErr("Número de extensión no válido. Debe ingresar un número entre 100 y 899.");

            }
        }
    }//GEN-LAST:event_butNuevaActionPerformed

    private void butBorrarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_butBorrarActionPerformed

        Object selected = null;
        try {
            // A missing selection or a selected root makes this line throw, so nothing is deleted
            // in those cases.
            selected = (MBoxNode) treeMBox.getSelectionPath().getLastPathComponent();
        } catch (Exception e) {
            return;
        }
        if (!(selected instanceof MBoxNode)) {
            return;
        }

        if (selected == null) {
            return;
        }
        MBoxNode node = (MBoxNode) selected;

        // Ask to confirm.
        int reply = JOptionPane.showConfirmDialog(parent,
                "Desea eliminar la casilla de la extensión " + node.getMBoxConfig().ext_tekna + " ?" +
                "\nSe eliminarán todos los correos de voz asignados a dicha casilla.",
                "Eliminar casilla?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        // Any answer other than Yes, including closing the dialog, cancels the delete.
        if (reply != JOptionPane.YES_OPTION) {
            return;
        }
        MBoxConfig mbox = node.getMBoxConfig();
        // The node's own config object is changed in place and sent with both flags cleared, which
        // frees the slot for findEmptyRawMBox.
        mbox.configurada = false;
        mbox.activada = false;
        try {
            if (!connPanel.tryConnect()) {
                return;
            }
            // Messages are deleted before the slot config is sent; if either step throws, the node
            // stays in the tree.
            VMail_2.deleteMBoxMsgs(mbox.num_casilla);
            VMail_2.setMBoxconfig(mbox);
        } catch (Exception e) {
            MsgErr("Error durante la comunicación " + e);
            return;
        }
        treeModel.removeNodeFromParent(node);
        reorderTreeNodes();
        treeMBox.setSelectionPath(new TreePath(treeRootNode.getPath()));
        // Reloads every slot from the device after the delete; the event argument is not used by
        // the refresh.
        butRefreshActionPerformed(null);

    }//GEN-LAST:event_butBorrarActionPerformed

    private void treeMBoxValueChanged(javax.swing.event.TreeSelectionEvent evt) {//GEN-FIRST:event_treeMBoxValueChanged
        // The root or an empty selection gets an empty panel on the right.
        if (!(evt.getPath().getLastPathComponent() instanceof MBoxNode)) {
            centerPane.setRightComponent(new JPanel());
            return;
        }
        MBoxNode node = (MBoxNode) evt.getPath().getLastPathComponent();

        // A new pane is built for each selection and kept in rightPane so the edit toggle can make
        // it read-only later; passing this lets the pane call MBoxChanged.
        rightPane = new MBoxRightPane(parent, "Casilla " + node.getMBoxConfig().ext_tekna, connPanel, node.getMBoxConfig(), this);
        rightPane.setReadOnly(!modoEdicion);
        centerPane.setRightComponent(rightPane);
    }//GEN-LAST:event_treeMBoxValueChanged

    private void butStatActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_butStatActionPerformed

        // Opens the usage chart with the shared connection panel.
        UsageChart c = new UsageChart(connPanel);
        c.setVisible(true);
    }//GEN-LAST:event_butStatActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton butBorrar;
    private JButton butNueva;
    private JButton butRefresh;
    private JButton butStat;
    private JSplitPane centerPane;
    private JScrollPane jScrollPane1;
    private JPanel leftPanel;
    private JToolBar toolBar;
    private JToolBar toolBarBottom;
    private JTree treeMBox;
    // End of variables declaration//GEN-END:variables

    public void MBoxChanged(int ext_num) {
        // The repaint shows the changed node even when the send below fails.
        treeMBox.repaint();
        //enviar nueva mbox config
        if (!connPanel.tryConnect()) {
            return;
        }
        //buscar nodo para ese ext y mandar su propia curconfig
        MBoxNode node = getNode(ext_num);
        if (node == null) {
            MsgErr("Error fatal: no se encuentra nodo para externo " + ext_num + ".");
            return;
        }
        try {
            VMail_2.setMBoxconfig(node.getMBoxConfig());
        } catch (Exception e) {
            MsgErr("Error durante comunicación: " + e);
            return;
        }

    }

    private void MsgErr(String msg) {
        // A null parent centers the dialog on the screen rather than on this panel.
        JOptionPane.showMessageDialog(null,
                msg,
                "Error",
                JOptionPane.ERROR_MESSAGE);
    }

    /** Returns an ImageIcon, or null if the path was invalid. */
    protected ImageIcon createImageIcon(String path, String description) {
        // The path is resolved against this class, so a name without a leading slash is looked up
        // in the VM package.
        java.net.URL imgURL = getClass().getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL, description);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }

    private void MsgInfo(String msg) {
        JOptionPane.showMessageDialog(null,
                msg,
                "Información",
                JOptionPane.INFORMATION_MESSAGE);
    }

    public void BackupData(CustomProgressMonitor pmon, String fname) throws Exception {
        pmon.setNote("Conectando...");

        // A 1 ms delay makes the monitor appear almost at once.
        pmon.setMillisToDecideToPopup(1);
        pmon.setMillisToPopup(1);
        int progress = 0;
        // Progress goes up by one at each step: 0, 1 and 2 for setup and then one for each slot,
        // so a device with 8 slots reaches 10.
        pmon.setProgress(progress++);
        Thread.sleep(10);

        //Get communication port info
        pmon.setProgress(progress++);
        // Failures here are thrown, not shown, so the caller decides how to report them.
        if (!connPanel.tryConnect(false)) {
            throw new Exception("Error conectando al NVM-4E.");
        }
        //VMLimits
        if (!getVMLimits(false)) {
            throw new Exception("Error tomando límites del VM.");
        }
        VMBackup backup = new VMBackup();
        // The array has one entry for each slot, unconfigured slots included, so a restore can
        // write back every slot.
        backup.mboxesConfig = new MBoxConfig[vmLimits.MaxCasillas];
        backup.vmLimits = vmLimits;

        //MailBoxes
        pmon.setProgress(progress++);
        pmon.setNote("Obteniendo casillas...");
        for (int i = 0; i < vmLimits.MaxCasillas; i++) {
            pmon.setProgress(progress++);
            try {
                // Any slot that fails to read aborts the whole backup before the file is written.
                backup.mboxesConfig[i] = VMail_2.getMBoxconfig(i);
            } catch (Exception e) {
                throw new Exception("Error recibiendo casilla " + i);
            }
        }

        //Write to disk
        VMBackup.backupData(backup, fname);
    }

    public void RestoreData(CustomProgressMonitor pmon, String fname) throws Exception {
        //Read config file from disk
        VMBackup backup = VMBackup.restoreData(fname);
        // A file whose slot count differs from its saved limits is rejected before the device is
        // contacted.
        if (backup.vmLimits.MaxCasillas != backup.mboxesConfig.length) {
            throw new Exception("Error de consistencia en backup.");
        }
        pmon.setNote("Conectando...");

        pmon.setMillisToDecideToPopup(1);
        pmon.setMillisToPopup(1);
        int progress = 0;
        pmon.setProgress(progress++);
        Thread.sleep(10);


        pmon.setProgress(progress++);

        //Get communication port info
        if (!connPanel.tryConnect(false)) {
            throw new Exception("No se pudo conectar con el NVM-4E");
        }
        //VMLimits
        if (!getVMLimits(false)) {
            throw new Exception("Error tomando límites del VM.");
        }

        //First send VMLimits and reset
        pmon.setProgress(progress++);
        pmon.setNote("Estableciendo límites...");
        // Sends the saved limits together with a reset, so the device drops its connection after
        // this call.
        VMail_2.setVMLimitsAndReset(backup.vmLimits.MaxCasillas, backup.vmLimits.MaxMsgPorCasilla, backup.vmLimits.MaxDuracionSect);


        //Wait for reset to end
        pmon.setProgress(progress++);
        pmon.setNote("Esperando reinicio NVM-4E...");

        int i;
        // Waits a fixed 6 × 500 ms = 3 s before trying to connect again.
        for (i = 0; i < 6; i++) {
            pmon.setProgress(progress++);
            Thread.sleep(500);

        }
        int keepTrying = 120;

        // Then tries once every 500 ms, up to 120 times, about 60 s in all; i equals keepTrying
        // only when no try succeeded.
        for (i = 0; i < keepTrying; i++) {
            //Wait for reconnection, trying every 500 ms
            pmon.setProgress(progress++);
            if (connPanel.tryConnect(false)) {

                break;
            }
            Thread.sleep(500);
        }

        if (i == keepTrying) {
            throw new Exception("Error esperando reinicio de NVM-4E.");
        }
        pmon.setProgress(progress++);
        pmon.setNote("Obteniendo límites...");
        // Limits are read again after the reset; this overload shows its own dialog on failure in
        // addition to the thrown exception.
        if (!getVMLimits()) {
            throw new Exception("Error tomando límites del VM(2)");
        }


        //Send VMailboxes
        pmon.setMaximum(vmLimits.MaxCasillas + 2);
        progress = 1;
        pmon.setProgress(progress++);
        pmon.setNote("Enviando casillas...");
        for (i = 0; i < vmLimits.MaxCasillas; i++) {
            // The five custom flags are cleared on each saved config before it is sent.
            backup.mboxesConfig[i].customBusy = false;
            backup.mboxesConfig[i].customName = false;
            backup.mboxesConfig[i].customGreeting = false;
            backup.mboxesConfig[i].customTemp = false;
            backup.mboxesConfig[i].customTempActivado = false;

            try {
                VMail_2.setMBoxconfig(backup.mboxesConfig[i]);
                pmon.setProgress(progress++);
            } catch (Exception e) {
                // A send failure shows a dialog and returns normally, so the caller gets no
                // exception and later slots are not sent.
                MsgErr("Error enviando casilla " + i);
                return;
            }
        }

    }
}
