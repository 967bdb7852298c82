/*
 * Builds the application's main window, which holds a menu bar, a tabbed pane with the voice mail,
 * pre-attendant and general panels, and a connection panel shared by all three. Every menu item is
 * routed through a single action listener that branches on the item's action command. Backup and
 * restore run inside a SwingWorker while the frame is hidden, and report progress through a
 * CustomProgressMonitor. Most device commands first check connPanel.tryConnect(), and destructive
 * ones are refused while vmPanel or PAForm is in edit mode. Closing the window always ends the
 * process, optionally resetting the device first.
 */
package Main;

import Gral.GralPanel;

import PA.PAForm;

import Splash.Splash_2;

import UI.Cortador;
import UI.CustomProgressMonitor;
import UI.Util;

import VM.VMPanel;

import VMail.HoldOnAudio;
import VMail.VMail_2;

import app.App;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeListener;

import webupdate.WebUpdateDialog;

public class MainForm extends javax.swing.JFrame {
	
	/**
	 * Must be set before createMenu runs, because only createMenu reads it, to decide whether the
	 * hold-on audio and date/time items are added; the constructor assigns it first.
	 */
	private boolean isInAdvancedMode = false;

    /**
     * Alias of the frame for use inside anonymous classes, where this refers to the listener; the
     * Upgrade branch uses it as the dialog owner.
     */
    JFrame thisFrame = this;
    JTabbedPane tabbedPane;
    ConnPanel connPanel;
    GralPanel gralPanel;
    VMPanel vmPanel;
    JMenuBar menu;
    /**
     * Tab component seen by the last change event; the change listener compares against it to
     * ignore events where the selection did not actually move.
     */
    java.awt.Component lastSelected;
    /**
     * The field has the same name as its type, so inside expressions such as PAForm.isEditing()
     * the name resolves to this instance, not to the class.
     */
    PAForm PAForm;
    
    /**
     * Turns edit mode off on both editable panels, which the menu and close handlers test through
     * isEditing() before allowing device operations.
     */
    public void exitEditMode(){
    	vmPanel.setModoEdicion(false);
    	PAForm.setModoEdicion(false);
    }
    /**
     * Creates the menu bar once, from the constructor, and installs it with setJMenuBar. Each item
     * gets the shared listener al plus an action command string; adding an item means adding a
     * matching equals branch in actionPerformed.
     */
    public void createMenu(){
        menu = new JMenuBar();
        // Final local so the listener and the SwingWorkers created inside it can use the frame as
        // dialog owner and hide or show it.
        final JFrame frame = this;
        ActionListener al = new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Commands are matched with an if/else chain on exact strings; a command with
                    // no branch does nothing.
                    final String a = e.getActionCommand();
                    // Exit sends a WINDOW_CLOSING event instead of quitting directly, so the
                    // window close listener still offers the device restart when a panel is in
                    // edit mode before System.exit runs.
                    if ( a.equals ("Exit") ){
                        WindowEvent we = new WindowEvent ( frame, WindowEvent.WINDOW_CLOSING );
                        frame.dispatchEvent ( we );
                    }
                    else if ( a.equals ("BackupPAT") ){
                    	MainForm.this.MsgInfo("Se realizará una copia de seguridad de toda la información perteneciente\n" +
                    			"a la configuración de preatención del NVM-4E en un único archivo.");
                        
                        // The save dialog yields null when the user cancels, which aborts the
                        // backup before any worker starts.
                        final String fName = Util.saveFileDialog(".", "pabackup", "Backup de Preatendedor NVM-4E");
                        if ( fName == null ) return;
                        
                        // doInBackground runs off the event thread so the long PAForm.BackupData
                        // transfer does not freeze the UI; the returned empty string is not used.
                        SwingWorker worker = new SwingWorker(){
                            @Override
                            public String doInBackground() throws Exception {
                                CustomProgressMonitor pmon = null;
                                try{
                                    pmon = new CustomProgressMonitor(frame,"<html><b>Generando copia de respaldo...","Conectando...",0,100);
                                    PAForm.BackupData(pmon, fName);
                                    pmon.close();
                                    MsgInfo("Se ha guardado la copia de respaldo exitosamente.");
                                }catch(Exception ee){
                                    ee.printStackTrace();
                                    pmon.close();
                                    MsgErr("Error durante backup: " + ee.getMessage());
                                }
                                // Shows the frame again whether the backup succeeded or threw,
                                // undoing the setVisible(false) that follows worker.execute().
                                frame.setVisible(true);
                                return "";
                            }
                        };
                        worker.execute();
                        // The frame stays hidden for the whole background operation, so only the
                        // progress monitor and message dialogs are on screen.
                        frame.setVisible(false);
                    }
                    else if ( a.equals ("RestorePAT") ){
                    	
                    	// Restore is refused while either panel is editing, since it overwrites
                    	// the same configuration those panels hold.
                    	if (vmPanel.isEditing() || PAForm.isEditing()){
                    		MsgErr("Debe salir del modo de edición para poder realizar esta operación.");
                    		return;
                    	}
                        
                        final String fName = Util.openFileDialog(".", "pabackup", "Backup de Preatendedor NVM-4E");
                        if ( fName == null ) return;
                        
                        // Restoring needs two consents in order: the overwrite warning and then
                        // Cortador.PreguntarCortar(); a false from either returns before any
                        // worker starts.
                        if (!Util.ConfirmWarningDialog("<html>Si continúa se restaurará la copia de seguridad desde el archivo seleccionado.<br><b>" +
                        		"Se perderá la configuración actual correspondiente al preatendedor del NVM-4E</b>", "Recuperar copia de seguridad"))
                        	return;
                        
                        if (!Cortador.PreguntarCortar())
                        	return;
                        
                        SwingWorker worker = new SwingWorker(){
                            @Override
                            public String doInBackground() throws Exception {
                                CustomProgressMonitor pmon = null;
                                try{
                                    pmon = new CustomProgressMonitor(frame,"<html><b>Recuperando datos...","Conectando...",0,100);
                                    // PAForm.RestoreData reads the chosen file and reports
                                    // progress through pmon, which is closed on both the success
                                    // and the exception path.
                                    PAForm.RestoreData(pmon, fName);
                                    pmon.close();
                                    MsgInfo("Se han recuperado los datos de la copia de respaldo exitosamente.");
                                }catch(Exception ee){
                                    ee.printStackTrace();
                                    pmon.close();
                                    MsgErr("Error durante backup: " + ee.getMessage());
                                }
                                frame.setVisible(true);
                                // After the restore the link is retried; when it comes up the user
                                // is asked to restart through Cortador.PreguntarReiniciar(), and
                                // otherwise told to restart the device by hand.
                                if (connPanel.tryConnect())
                                	Cortador.PreguntarReiniciar();
                                else
                                	MsgErr("Error conectando con NVM-4E, deberá reiniciarlo manualmente");
                                return "";
                            }
                        };
                        worker.execute();
                        frame.setVisible(false);
                    }
                    else if ( a.equals ("BackupVMail") ){
                    	// Same flow as the pre-attendant backup, but it uses vmPanel and the
                    	// vmbackup extension; the notice says audio messages are left out of the
                    	// file.
                    	MainForm.this.MsgInfo("<html>Se realizará una copia de seguridad de la información perteneciente<br>" +
                    			"a la configuración del Correo de Voz del NVM-4E en un único archivo.<br>" +
                    			"<b>NOTA:</b> Solamente se guardarán las casillas y sus configuraciones, excluyendo los<br>" +
                    			"mensajes de audio.");
                        
                        final String fName = Util.saveFileDialog(".", "vmbackup", "Backup de Correo de Voz NVM-4E");
                        if ( fName == null ) return;
                        
                        SwingWorker worker = new SwingWorker(){
                            @Override
                            public String doInBackground() throws Exception {
                                CustomProgressMonitor pmon = null;
                                try{
                                    pmon = new CustomProgressMonitor(frame,"<html><b>Generando copia de respaldo...","Conectando...",0,100);
                                    vmPanel.BackupData(pmon, fName);
                                    pmon.close();
                                    MsgInfo("Se ha guardado la copia de respaldo exitosamente.");
                                }catch(Exception ee){
                                    ee.printStackTrace();
                                    pmon.close();
                                    MsgErr("Error durante backup: " + ee.getMessage());
                                }
                                frame.setVisible(true);
                                return "";
                            }
                        };
                        worker.execute();
                        frame.setVisible(false);
                    }
                    else if ( a.equals ("RestoreVMail") ){
                    	
                    	if (vmPanel.isEditing() || PAForm.isEditing()){
                    		MsgErr("Debe salir del modo de edición para poder realizar esta operación.");
                    		return;
                    	}
                        
                        // Mirrors RestorePAT step for step, with vmPanel.RestoreData and the
                        // vmbackup extension in place of the pre-attendant ones.
                        final String fName = Util.openFileDialog(".", "vmbackup", "Backup de Correo de Voz NVM-4E");
                        if ( fName == null ) return;
                        
                        if (!Util.ConfirmWarningDialog("<html>Si continúa se restaurará la copia de seguridad desde el archivo seleccionado.<br><b>" +
                		"Se perderá la configuración actual correspondiente al Correo de Voz del NVM-4E</b>", "Recuperar copia de seguridad"))
                        	return;
                        
                        if (!Cortador.PreguntarCortar())
                        	return;
                        
                        SwingWorker worker = new SwingWorker(){
                            @Override
                            public String doInBackground() throws Exception {
                                CustomProgressMonitor pmon = null;
                                try{
                                    pmon = new CustomProgressMonitor(frame,"<html><b>Recuperando datos...","Conectando...",0,100);
                                    vmPanel.RestoreData(pmon, fName);
                                    pmon.close();
                                    MsgInfo("Se han recuperado los datos de la copia de respaldo exitosamente.");
                                }catch(Exception ee){
                                    ee.printStackTrace();
                                    pmon.close();
                                    MsgErr("Error durante backup: " + ee.getMessage());
                                }
                                frame.setVisible(true);
                                if (connPanel.tryConnect())
                                	Cortador.PreguntarReiniciar();
                                else
                                	MsgErr("Error conectando con NVM-4E, deberá reiniciarlo manualmente");
                                return "";
                            }
                        };
                        worker.execute();
                        frame.setVisible(false);
                    }
                    else if (a.equals("VM")){
                    	// Checks run in a fixed order: USB link, then edit mode, then user
                    	// confirmation, then connection; any failure returns before the device is
                    	// touched.
                    	if (!connPanel.isUSBConnection()){
                    		MsgErr("Esta operación sólo es válida mediante la conexión USB.");
                    		return;
                    	}                      
                    	if (vmPanel.isEditing() || PAForm.isEditing()){
                    		MsgErr("Debe salir del modo de edición para poder realizar esta operación.");
                    		return;
                    	}

                        if (!Util.ConfirmWarningDialog("<html><b>Si continúa se borrará toda la información correspondiente al Correo de Voz.</b>" +
                    		"<br>Los datos del preatendedor quedarán intactos.<br>Desea continuar?","Borrar contenidos del Correo de Voz"))
                        	return;
                        if (!connPanel.tryConnect()) return;
                        
                        try{
                            // Erases the voice mail data on the device, then forceRefresh reloads
                            // the panel so it no longer shows the erased data; any exception is
                            // shown using its toString text.
                            VMail_2.resetVMail();
                            vmPanel.forceRefresh();
                            MsgInfo("Operación completada. El NVM-4E se está reiniciando.");
                        } catch (Exception ee){ MsgErr("Error: " + ee); }                        
                    }
                    else if (a.equals("PAT")){
                    	if (!connPanel.isUSBConnection()){
                    		MsgErr("Esta operación sólo es válida mediante la conexión USB.");
                    		return;
                    	}                      
                    	if (vmPanel.isEditing() || PAForm.isEditing()){
                    		MsgErr("Debe salir del modo de edición para poder realizar esta operación.");
                    		return;
                    	}

                        if (!Util.ConfirmWarningDialog("<html><b>Si continúa se borrará toda la información correspondiente al Preatendedor.</b>" +
                    		"<br>Los datos del correo de voz quedarán intactos.<br>Desea continuar?","Borrar contenidos del Preatendedor"))
                        	return;
                        if (!connPanel.tryConnect()) return;
                        
                        try{
                            // Pre-attendant counterpart of the VM branch: resetPreat on the device
                            // followed by PAForm.forceRefresh.
                            VMail_2.resetPreat();
                            PAForm.forceRefresh();
                            MsgInfo("Operación completada. El NVM-4E se está reiniciando.");
                        } catch (Exception ee){ MsgErr("Error: " + ee); }                        
                    }
                    else if (a.equals("RepGet")){
                    	// s is filled below, and fwVersion and numSerie are assigned inside the
                    	// try; every path that skips them returns, so the report dialog always
                    	// receives values.
                    	String s[] = null;
                    	String fwVersion, numSerie;
                    	
                        try{                            	
                        	if (!connPanel.tryConnect())
                        		return;                                
                            
                            fwVersion = VMail_2.getVersion();
                            numSerie = VMail_2.getSerialNumberString();
                            
                            // Reads one error per index from 0 to maxerr-1; for example, a count
                            // of 3 calls getFatalError(0), (1) and (2). A count of 0 gives an
                            // empty array, and a negative count throws NegativeArraySizeException,
                            // which the catch reports.
                            int maxerr = VMail_2.getMaxFatalErrors();
                            s = new String[maxerr];
                            
                            for (int i=0; i<maxerr; i++)
                            	s[i] = VMail_2.getFatalError(i);
                        } catch (Exception ee){ MsgErr("Error durante comunicación: " + ee.getMessage()); return; }
                        
                        // Abre una ventana conteniendo los reportes
                        final ReportPanel rpanel = new ReportPanel(frame, true, s, numSerie, fwVersion);
                        // The dialog is centred on the main frame and built from the serial
                        // number, firmware version and the error strings read above.
                        rpanel.setLocationRelativeTo(frame); 
                        rpanel.setVisible(true);
                    }
                    else if (a.equals("RepDel")){
                        // Asks before connecting, so declining never opens a connection;
                        // clearFatalErrors then empties the list that RepGet reads.
                        if (!Util.ConfirmWarningDialog("Se borrarán todos los reportes de errores hasta el momento." +
		                		"Desea continuar?","Borrar reporte de errores"))
		                	return;
                        if (!connPanel.tryConnect()) return;
                        try{
                            VMail_2.clearFatalErrors();
                            MsgInfo("Se ha borrado el historial de reportes de error.");
                        } catch (Exception ee){ MsgErr("Error durante comunicación: " + ee.getMessage()); }  
                    }
                    else if ( a.equals ("About") ){
                    	Splash_2.showAboutBox();
                    }
                    else if ( a.equals ("Upgrade") ){

                    	// Creates a new App instance for the update dialog and centres the dialog
                    	// on the main frame.
                    	final WebUpdateDialog dlg = new WebUpdateDialog(thisFrame, true, new App());
                        dlg.setLocationRelativeTo(thisFrame);
                        dlg.setVisible(true);
                    }
                    else if (a.equals("GetDateTime")){
                        // Connects first and then shows the date string returned by the device; a
                        // failure shows only the exception message.
                        if (!connPanel.tryConnect()) return;
                        try{
                        	MsgInfo("<html>Fecha en NVM-4E: <b>" + VMail_2.getDateTime() + "</b>");
                        } catch (Exception ee){
                        	MsgErr(ee.getMessage());
                        }
                    }
                    else if (a.equals("ChangeHoldOnAudio")){
                        // The names from HoldOnAudio.getNames() become the dialog buttons, and the
                        // result is the index of the pressed one, or -1 when the dialog is closed.
                        // For example, pressing the third name sends setHoldOnAudio(2).
                        int aret = JOptionPane.showOptionDialog(frame, "Elija el audio", "Elija audio", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
                                HoldOnAudio.getNames(), null);
                        if (aret < 0) return;
                        if (!connPanel.tryConnect()) return;

                        try{
                            VMail_2.setHoldOnAudio(aret);
                            MsgInfo("Operación competada.");
                        } catch (Exception ee){ MsgErr("Error durante comunicación: " + ee.getMessage()); }
                    }
                }
            };

                JMenu archivo = new JMenu("Archivo");
                archivo.setMnemonic('a');
                // createImageIcon returns null when the image resource is missing, and the item is
                // then built without an icon.
                JMenuItem item = new JMenuItem("Salir", createImageIcon("application-exit.png",""));
                item.addActionListener(al); item.setActionCommand("Exit"); item.setMnemonic('l');
                archivo.add(item);
            menu.add(archivo);

                // Backup menu: the two backup items, a separator, then the two restore items, each
                // bound by its action command to a branch of al.
                JMenu backup = new JMenu("Copia de respaldo");
                backup.setMnemonic('c');
                JMenuItem item2 = new JMenuItem("Respaldar datos Correo de Voz", createImageIcon("preat-backup.png",""));
                item2.setToolTipText("Crea una copia de respaldo en un archivo para los datos del Correo de Voz.");
                item2.addActionListener(al); item2.setActionCommand("BackupVMail");
                backup.add(item2);
                item2 = new JMenuItem("Respaldar datos Pretendedor", createImageIcon("vmail-backup.png",""));
                item2.setToolTipText("Crea una copia de respaldo en un archivo para los datos del Preatendedor.");
                item2.addActionListener(al); item2.setActionCommand("BackupPAT");
                backup.add(item2);
                backup.add(new JSeparator());

                item2 = new JMenuItem("Recuperar datos Correo de Voz", createImageIcon("preat-restore.png",""));
                item2.addActionListener(al); item2.setActionCommand("RestoreVMail");
                backup.add(item2);
                item2 = new JMenuItem("Recuperar datos Pretendedor", createImageIcon("vmail-restore.png",""));
                item2.addActionListener(al); item2.setActionCommand("RestorePAT");
                backup.add(item2);
            menu.add(backup);
                
            // The advanced menu always holds the error-report submenu and the two erase items; the
            // extra items are added only in advanced mode.
            JMenu adv = new JMenu("Avanzadas");
            adv.setMnemonic('v');
                
                JMenu rep = new JMenu("Reporte de errores");
                rep.setIcon(createImageIcon("bug.png", ""));
                    JMenuItem item7 = new JMenuItem("Obtener reporte de errores", createImageIcon("logviewer-2.png",""));
                    item7.addActionListener(al); item7.setActionCommand("RepGet");
                    rep.add(item7);
                    item7 = new JMenuItem("Eliminar reportes guardados en el dispositivo", createImageIcon("delete-report.png",""));
                    item7.addActionListener(al); item7.setActionCommand("RepDel");
                    rep.add(item7);
                adv.add(rep);

                JMenuItem item11 = new JMenuItem("Borrar configuración de Correo de Voz", createImageIcon("cv-delete.png",""));
                item11.addActionListener(al); item11.setActionCommand("VM");
                adv.add(item11);
                item11 = new JMenuItem("Borrar configuración de Preatendedor", createImageIcon("vm-delete.png",""));
                item11.addActionListener(al); item11.setActionCommand("PAT");
                adv.add(item11);
                
                // Hold-on audio and date/time items exist only when the program is started with
                // -avanzado.
                if (this.isInAdvancedMode){
                	adv.add(new JSeparator());
                    item11 = new JMenuItem("Cambiar audio de espera (Hold On)");
                    item11.addActionListener(al); item11.setActionCommand("ChangeHoldOnAudio");
                    adv.add(item11);
                    
                	adv.add(new JSeparator());
                    item11 = new JMenuItem("Obtener fecha y hora");
                    item11.addActionListener(al); item11.setActionCommand("GetDateTime");
                    adv.add(item11);
                }
            menu.add(adv);
                
            JMenu ayuda = new JMenu("Ayuda");
            ayuda.setMnemonic('y');
                JMenuItem item14 = new JMenuItem("Actualizar Software", createImageIcon("emblem-new.png",""));
                item14.addActionListener(al); item14.setActionCommand("Upgrade");
                ayuda.add(item14);
                
                item14 = new JMenuItem("Información de la aplicación", createImageIcon("gtk-about.png",""));
                item14.addActionListener(al); item14.setActionCommand("About");
                ayuda.add(item14);
            menu.add(ayuda);
            
        // Installs the finished menu bar on the frame.
        setJMenuBar(menu);
    }
    
    /**
     * Must run after the tabs are added, so lastSelected starts as the first tab; the constructor
     * calls it last.
     */
    private void setupChangeListener(){
    	this.lastSelected = tabbedPane.getSelectedComponent();
    	ChangeListener cListener = new ChangeListener(){
    		@Override
    		public void stateChanged(javax.swing.event.ChangeEvent e) {
    			boolean showErr = false;
    			java.awt.Component curSelected = tabbedPane.getSelectedComponent(); 
    			if (lastSelected == curSelected)
    				return;
    			
				// Selecting the component that is already selected leaves the index unchanged, and
				// lastSelected is then updated so the next event compares against this tab.
				tabbedPane.setSelectedComponent(curSelected);
				lastSelected = curSelected;
    			if (showErr)
    				MsgErr("Debe salir del modo de edición para poder realizar esta operación.");    			    			
    		}
    	};

        tabbedPane.addChangeListener(cListener);
    }
    
    /**
     * Hooks window closing so that a device left in edit mode can be restarted before the program
     * ends.
     */
    private void addWindowCloseListener(){
    	this.addWindowListener(new WindowAdapter(){
    		@Override
    		public void windowClosing(WindowEvent e){

    			// The restart is offered only when a panel is editing; declining, a failed
    			// connection or a failed resetCPU all still reach System.exit.
    			if (vmPanel.isEditing() || PAForm.isEditing()){
    	    		if (Util.ConfirmQuestionDialog("El NVM-4E se encuentra en modo de edición. Para volver a su funcionamiento normal" +
    	    				" debe ser reiniciado. Desea hacer eso ahora?", "Reiniciar NVM-4E")){
    	    			if (connPanel.tryConnect()){
    	    	    		try{
    	    	    			VMail_2.resetCPU();
    	    	    			MsgInfo("El NVM-4E se está reiniciando.");
    	    	    		} catch (Exception e2){
    	    	    			MsgErr("Error durante comunicación, deberá reiniciar el NVM-4E manualmente.");
    	    	    		}
    	    			}
    	    		}
    			}
    			
    			System.exit(0);
    		}
    	});
    	// Stops Swing from hiding or disposing the frame by itself, leaving the listener above as
    	// the only thing that acts on a close request.
    	this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    	
    }
    
    /**
     * Order matters: the frame is registered with Cortador and the mode flag is set before the
     * menu is built, and connPanel is created before the three panels that are given it.
     */
    public MainForm(boolean advMode){

    	Cortador.setMainForm(this);
    	this.isInAdvancedMode = advMode;
    	addWindowCloseListener();

    	this.setIconImage(createImageIcon("media-tape.png", "naad").getImage());
        connPanel = new ConnPanel();
        createMenu();
    	tabbedPane = new JTabbedPane();
        // Keeps the current tab font family but makes it bold at size 12.
        tabbedPane.setFont(new Font (tabbedPane.getFont().getFontName(), Font.BOLD, 12));
        tabbedPane.setTabPlacement(JTabbedPane.TOP);
            vmPanel = new VMPanel(this, connPanel);
            tabbedPane.addTab("Correo de Voz", createImageIcon("mail-reply-all.png", "voicemail"), vmPanel);
            
            PAForm = new PA.PAForm(this, connPanel);
            tabbedPane.addTab("Preatendedor", createImageIcon("media-tape.png", "preat"), PAForm);

            gralPanel = new GralPanel(this, connPanel);        
            tabbedPane.addTab("General", createImageIcon("preferences-system.png", "gral"), gralPanel);
        // The connection panel sits at the bottom and the tabs fill the rest of the frame's
        // BorderLayout.
        this.add(connPanel, BorderLayout.SOUTH);
        this.add(tabbedPane, BorderLayout.CENTER);
        
        setupChangeListener();
    }

    /**
     * Shows the splash screen on the calling thread, then builds and shows the form on the event
     * dispatch thread.
     */
    public static void main(final String[] args) {
        Splash_2.showSplashScreen();
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Advanced mode is on only when one argument is exactly "-avanzado".
                MainForm form = new MainForm(java.util.Arrays.asList(args).contains("-avanzado"));
                form.setTitle(App.getVersionString());
                form.setSize(900, 650);
                // A null reference component centres the 900x650 window on the screen.
                form.setLocationRelativeTo(null);
                form.setVisible(true);
            }
        });
    }

    /** Returns an ImageIcon, or null if the path was invalid. */
    protected ImageIcon createImageIcon(String path, String description) {
        // A relative path is resolved against this class's package on the classpath.
        java.net.URL imgURL = getClass().getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL, description);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }

    /**
     * A null parent centres the dialog on the screen, so it still appears while the frame is
     * hidden during a backup or restore.
     */
    private void MsgErr(String err){
        JOptionPane.showMessageDialog(null, err, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Same as MsgErr but uses the information icon and title; the parameter carries the message
     * text despite its name.
     */
    private void MsgInfo(String err){
        JOptionPane.showMessageDialog(null, err, "Información", JOptionPane.INFORMATION_MESSAGE);
    }
}
