/*
 * Right-hand panel for one mailbox. It shows a title, then a vertical split with the configuration
 * editor on top and a message-count box with two buttons below. Refresh makes sure of a connection
 * through ConnPanel, queries the total and unread counts, and shows unread as new and the
 * difference as saved. Delete confirms with the user, hides and disables the parent component, and
 * runs the deletion in a SwingWorker. The worker reports back through progressReady, which
 * restores the parent, shows the outcome and refreshes the counts. The config and update interface
 * are shared with the editor.
 */
package VM;

import Main.ConnPanel;

import VMail.MBoxConfig;
import VMail.VMail_2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.SoftBevelBorder;

public class MBoxRightPane extends javax.swing.JPanel implements MyProgressListener
{

	private MBoxConfig mboxConfig;
    /**
     * Handed straight to the editor, which calls it after each configuration change.
     */
    private MBoxUpdateIFace updateIFace; // para notificar a nivel superior
    private MBoxEditor editor;
    private ConnPanel connPanel;
    /**
     * The window component hidden and disabled while a deletion runs; progressReady restores it.
     */
    private Component parent;
    

    private JButton butBorrarMsg;
    private JButton butRefresh;
    private JPanel centerPanel;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JPanel jPanel1;
    private JLabel labelMsgGuard;
    private JLabel labelMsgNuevos;
    private JLabel labelTitle;
    private JPanel panelInfo;
    private JSplitPane splitPanel;

	
    /**
     * Makes the editor read-only and disables deletion. Refresh stays enabled, since it only reads
     * counts.
     */
    public void setReadOnly(boolean RO)
    {
    	editor.setReadOnly(RO);
    	butBorrarMsg.setEnabled(!RO);
    }
    
	public MBoxRightPane(Component _parent, String descr, ConnPanel cPanel, MBoxConfig mbconfig, MBoxUpdateIFace updateNotify)
	{
        // Must run first: it creates labelTitle and splitPanel, which are used below.
        initComponents();
        parent = _parent;
        
        labelTitle.setText(descr);
        editor = new MBoxEditor(descr, mbconfig, updateNotify);
        mboxConfig = mbconfig;
        updateIFace = updateNotify;
        connPanel = cPanel;
        // The editor takes the split's top half, replacing the split pane's default top component.
        splitPanel.setTopComponent(editor);
        splitPanel.validate();
	}
	
  

    
    private void initComponents()
    {
    	labelTitle = new JLabel();
        splitPanel = new JSplitPane();
        panelInfo = new JPanel();
        centerPanel = new JPanel();
        butRefresh = new JButton();
        butBorrarMsg = new JButton();
        jPanel1 = new JPanel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        labelMsgNuevos = new JLabel();
        labelMsgGuard = new JLabel();

        setBackground(new Color(230, 230, 250));
        setLayout(new BorderLayout());

        labelTitle.setBackground(new Color(255, 255, 255));
        labelTitle.setFont(new Font("Tahoma", 1, 14));
        labelTitle.setHorizontalAlignment(SwingConstants.CENTER);
        labelTitle.setText("Casilla XXX");
        labelTitle.setBorder(BorderFactory.createEtchedBorder());
        add(labelTitle, BorderLayout.NORTH);

        // The editor gets the top 200 pixels; the count box and buttons fill the rest.
        splitPanel.setDividerLocation(200);
        splitPanel.setOrientation(JSplitPane.VERTICAL_SPLIT);


        panelInfo.setBackground(new Color(255, 255, 255));
        panelInfo.setBorder(BorderFactory.createEtchedBorder());
        panelInfo.setLayout(new BorderLayout());

        centerPanel.setMaximumSize(new Dimension(300, 100));
        centerPanel.setLayout(new GridBagLayout());

        butRefresh.setIcon(new ImageIcon(getClass().getResource("/VM/view-refresh.png")));
        butRefresh.setText("Refrescar");
        butRefresh.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            	butRefreshActionPerformed(evt);
            }
        });
        // Refresh sits at column 2, row 0, stretched horizontally.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new Insets(0, 0, 2, 0);
        centerPanel.add(butRefresh, gridBagConstraints);

        butBorrarMsg.setIcon(new ImageIcon(getClass().getResource("/VM/edit-delete.png")));
        butBorrarMsg.setText("Borrar todos los mensajes");
        butBorrarMsg.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent evt) {
        		butBorrarMsgActionPerformed(evt);
        	}
        });
        // Delete sits at column 2, row 1, with no fill, keeping its preferred width.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new Insets(2, 0, 0, 0);
        centerPanel.add(butBorrarMsg, gridBagConstraints);

        jPanel1.setBackground(new Color(255, 255, 255));
        jPanel1.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));

        jLabel3.setText("Mensajes nuevos");

        jLabel4.setText("Mensajes guardados");

        // "-" stays until the first successful refresh.
        labelMsgNuevos.setText("-");

        labelMsgGuard.setText("-");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Two columns: captions, then value labels with a fixed width of 26, pushed right by a
        // stretchable leading gap.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap(50, Short.MAX_VALUE)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabel3)
                    .addComponent(jLabel4))
                .addGap(26, 26, 26)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(labelMsgNuevos, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
                    .addComponent(labelMsgGuard, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE))
                .addGap(33, 33, 33))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(labelMsgNuevos))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel4)
                    .addComponent(labelMsgGuard))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The count box takes column 0, spans both button rows, and keeps a 20-pixel gap on its
        // right.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.insets = new Insets(0, 0, 0, 20);
        centerPanel.add(jPanel1, gridBagConstraints);

        panelInfo.add(centerPanel, BorderLayout.CENTER);

        splitPanel.setBottomComponent(panelInfo);

        add(splitPanel, BorderLayout.CENTER);
    }

                                                                   

    private void butRefreshActionPerformed(ActionEvent evt)
    {
	   // Gives up silently if no connection can be made; tryConnect handles any user feedback
	   // itself.
	   if(!connPanel.tryConnect())
			return;
       
       int total_msgs, unread_msgs;
       try{
    	   // Both counts are read before any label changes, so a failure on either leaves the old
    	   // figures shown.
    	   total_msgs = VMail_2.getMBoxTotalMsgs(mboxConfig.num_casilla);
    	   unread_msgs = VMail_2.getMBoxUnreadMsgs(mboxConfig.num_casilla); 
   	   } catch (Exception e){
   	       MsgErr("Error durante comunicación " + e);
   	       return;
   	   }
       
       labelMsgNuevos.setText(String.valueOf(unread_msgs));
       // Saved messages are total minus unread, e.g. 7 total and 2 unread show 2 new and 5 saved.
       labelMsgGuard.setText(String.valueOf(total_msgs-unread_msgs));
    }                                        

    
    private void butBorrarMsgActionPerformed(ActionEvent evt)
    {
        int result = JOptionPane.showConfirmDialog(null, "Desea eliminar todos los correos de voz de la casilla " + mboxConfig.ext_tekna + " ?",  
       		 "Eliminar correos de voz?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        
       if(result!=JOptionPane.YES_OPTION)
           return;
       
   	   MyProgressListener notify = this;
  	   // Hiding the parent stops further input until progressReady runs, whether deletion succeeds
  	   // or fails.
  	   parent.setEnabled(false); // disable master (window component) while working
   	   parent.setVisible(false);

   	   class myWorker extends SwingWorker
   	   {
   	        //Executed in background worker thread
   	        public Object doInBackground(){
   	            try {            			
   	                	VMail_2.deleteMBoxMsgs(mboxConfig.num_casilla);
   	                	// progressReady is called here on the worker's background thread, not on
   	                	// the event thread.
   	                	notify.progressReady("Delete", null); // end of process...
   	            	} 
   	                catch (Exception e) {
   		                // The description is "Error", so progressReady shows only the exception
   		                // message and skips the refresh.
   		                notify.progressReady("Error", e);
   	            	}
					return null;
   	        }
   	   }

   	   myWorker worker = new myWorker();
   	   worker.execute();

   }

    
    private void MsgErr(String err)
    {
        JOptionPane.showMessageDialog(null, err, "Error", JOptionPane.ERROR_MESSAGE);
    }
    
    private void MsgInfo(String err)
    {
        JOptionPane.showMessageDialog(null, err, "Información", JOptionPane.INFORMATION_MESSAGE);
    }

	/**
	 * Restores the parent first in every case. "Delete" shows a confirmation and reloads the
	 * counts, which may prompt for a connection again. A non-null exception adds an error dialog.
	 */
	public void progressReady(String description, Exception err) {
		parent.setEnabled(true);
        parent.setVisible(true);
        parent.requestFocus();	 
		if(description.equals("Delete")){
			 MsgInfo("Se han borrado todos los mensajes de la casilla " + mboxConfig.ext_tekna);
			 butRefreshActionPerformed(null);
		}
			
		if(err!=null){
			MsgErr("Error: " + err.getMessage());
		}
	}
  
}
