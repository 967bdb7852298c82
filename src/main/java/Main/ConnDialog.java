/*
 * Shows a small modal progress dialog while a background SwingWorker opens a connection through
 * the given ConnPanel, and closes itself when the worker ends. The constructor starts the worker
 * at once, so the caller only has to make the dialog visible. For a modal dialog, setVisible then
 * blocks until done() disposes it or the user cancels. Afterwards the caller checks wasCancelled()
 * and then getConnection(), which returns the connection the worker stored or rethrows the failure
 * it captured. The static lastConnection carries the latest successful connection across dialogs,
 * so each new attempt closes it first.
 */
package Main;

import VMail.VMailCommInterface;

public class ConnDialog extends javax.swing.JDialog {
    boolean showError;

    Exception retException = null;
    VMailCommInterface retConnection = null;
    /**
     * Shared by every dialog: it is set on each successful attempt, then closed with tryClose and
     * cleared at the start of the next attempt.
     */
    static VMailCommInterface lastConnection = null;
    /**
     * Lets the inner worker reach the enclosing dialog and its fields without writing
     * ConnDialog.this.
     */
    ConnDialog connDialog = this;
    ConnPanel connPanel;
    /**
     * Set by cancel(), which runs from the Cancel button or the window close box; the caller reads
     * it before asking for the connection.
     */
    boolean canceled = false;
    WorkerConn worker;

    /**
     * The captured failure is checked first, so a failed attempt rethrows its original exception.
     * When neither field was set, for example after a cancel whose attempt ended in an exception,
     * a generic exception is thrown instead.
     */
    public VMailCommInterface getConnection() throws Exception {
	if (retException != null) {
	    throw retException;
	} else if (retConnection == null) {
	    throw new Exception("Error");
	} else {
	    return retConnection;
	}
	    
    }

    public boolean wasCancelled() {
	return canceled;
    }

    class WorkerConn extends javax.swing.SwingWorker<String, Void> {
	@Override
	protected String doInBackground() throws Exception {
	    // One attempt at a time: a cancelled attempt that is still connecting ends before the
	    // next one closes lastConnection, so neither overwrites the other's connection.
	    synchronized (ConnDialog.class) {
		try {
		    if (lastConnection != null) {
			lastConnection.tryClose();
			lastConnection = null;
		    }
		    retConnection = connPanel.getConnectionFromProgress(connDialog.showError);
		    retException = null;
		    lastConnection = retConnection;
		} catch (Exception e) { 
		    if (isCancelled()) {
			return "CANCELADO";
		    } else {
			retException = e;
		    }
		}
		return "OK";
	    }
	}
	@Override
	public void done() {
	    connDialog.dispose();
	}
    }

    /**
     * Passing false lets a running attempt go on rather than interrupting it; the flag is set
     * whether or not the worker had already finished.
     */
    void cancel() {
	worker.cancel(false);
	canceled = true;
    }

    /**
     * Shows the modal dialog unless its worker has already ended. The check and the showing run on
     * the event thread, where done() disposes the dialog, so a caller on another thread cannot show
     * it after done() has run and leave it open for good.
     */
    void showUntilDone() throws Exception {
	Runnable show = new Runnable() {
	    public void run() {
		if (!worker.isDone()) {
		    setVisible(true);
		}
	    }
	};
	if (java.awt.EventQueue.isDispatchThread()) {
	    show.run();
	} else {
	    java.awt.EventQueue.invokeAndWait(show);
	}
    }

    /** Creates new form ConnDialog */
    public ConnDialog(java.awt.Frame parent, boolean modal, ConnPanel _connPanel, boolean showErr) {
        super(parent, modal);
        initComponents();
        showError = showErr;
        connPanel = _connPanel;
	// The worker starts here, before the caller shows the dialog, so the attempt is already under
	// way while the modal dialog blocks.
	worker = new WorkerConn();
	worker.execute();
    }


    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        butCancel = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();

        // With DISPOSE_ON_CLOSE, the close box both cancels (through formWindowClosing) and
        // disposes the dialog.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Conectando...");
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        butCancel.setText("Cancelar");
        butCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butCancelActionPerformed(evt);
            }
        });

        jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/Main/prog.gif"))); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(61, 61, 61)
                        .addComponent(butCancel))
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel1, javax.swing.GroupLayout.DEFAULT_SIZE, 190, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(butCancel)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void butCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_butCancelActionPerformed
        cancel();
	// Closes the dialog at once without waiting for the worker; done() later calls dispose again
	// on the same dialog.
	dispose();
    }//GEN-LAST:event_butCancelActionPerformed

    private void formWindowClosed(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosed
        
    }//GEN-LAST:event_formWindowClosed

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        // Closing the window counts as a cancel; DISPOSE_ON_CLOSE then disposes it.
        cancel();
    }//GEN-LAST:event_formWindowClosing

    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Passes a null panel, so the worker's call on connPanel throws, the exception is
                // stored and the dialog closes.
                ConnDialog dialog = new ConnDialog(new javax.swing.JFrame(), true, null, false);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton butCancel;
    private javax.swing.JLabel jLabel1;
    // End of variables declaration//GEN-END:variables

}
