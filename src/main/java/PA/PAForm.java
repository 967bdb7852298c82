/*
 * Builds the preatendedor configuration panel: a toolbar, a tree of preatendedores and their
 * messages, and a property table for the selected node. Config downloads and WAV transfers go
 * through ConnUtil with this panel as the progress listener. The parent window is hidden and
 * disabled before each one, and progressReady restores it and reacts to the finished action. The
 * shared PAInterface arrays pat_configs and messages hold the data shown, and PATChanged and
 * MsgChanged upload single edits as they happen. A completed refresh builds the tree and is
 * required before editing, while BackupData and RestoreData copy the whole configuration, audio
 * included, to and from a file.
 */
package PA;

import Dalleza.PATBackup;

import Main.ConnPanel;

import UI.Cortador;
import UI.CustomProgressMonitor;
import UI.JPropItem;
import UI.JPropTable;
import UI.NiceToggleButton;
import UI.Util;

import VMail.PATConfig;
import VMail.PATMessage;
import VMail.VMail_2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class PAForm extends JPanel implements PAInterface, MyProgressListener
{
	
/**
 * hasRefreshedOnce is cleared before a download that must rebuild the tree and set once a
 * GetConfig succeeds; the Edit button refuses to turn on while it is false. treeHandlerRegistered
 * keeps the mouse listener from being added twice.
 */
boolean hasRefreshedOnce=false, treeHandlerRegistered=false;
public void forceRefresh() {hasRefreshedOnce=false;}
/**
 * Copied from pat_configs[0].enableIVR after each GetConfig; when true, the tree and the backup
 * cover a single preatendedor instead of PATConfig.MAX_PA.
 */
boolean modoIVR=false;
/**
 * refrescarAlTerminar asks progressReady to start another config download once the current
 * operation reports back.
 */
boolean modoEdicion=false, refrescarAlTerminar=false;
public boolean isEditing() {return modoEdicion;}
NiceToggleButton butEditar=null;
Component parent;
JLabel lblModoPreat;

// Main Tree
JTree tree;
JScrollPane treeScroll;
DefaultTreeModel treeModel;
DefaultMutableTreeNode rootNode;
/**
 * nodosPA is indexed by preatendedor number; nodosMsg[pa] has 22 slots holding primary messages
 * first, then secondary ones.
 */
PANode nodosPA[];
MsgNode nodosMsg[][];


JPropTable props=null;
JPanel contentPane;
ConnPanel connPanel=null;

//Properties INI
static final String configFileName="PPA.config";
Properties configProps;
/**
 * Reads PPA.config from the working directory; any failure, including a missing file, is only
 * logged, and the constructor ignores the result, so configProps simply stays empty.
 */
private boolean loadProps() {
	try (FileInputStream in=new FileInputStream(configFileName)) {
		configProps.load(in);
		return true;
	} catch (Exception e) {
		System.out.println("error cargando config: " + e);
	}
	return false;
}
private void saveProps() {
	// Rewrites the whole file with every property currently held, headed by the comment "PAC".
	try (FileOutputStream out=new FileOutputStream(configFileName)) {
		configProps.store(out, "PAC");
	} catch (Exception e) {
		System.out.println("error guardando config: " + e);
	};
}

//Properties END

JButton newToolButton(String text, String image, String tooltip, String actionCommand, ActionListener listener, char mnemonic) {
	JButton b;
	// createImageIcon returns null when the resource is missing, so the button then shows only its
	// text.
	if (image==null)
		b=new JButton(text);
	else
		b=new JButton(text, createImageIcon(image, image));
	b.setMnemonic(mnemonic);
	b.setToolTipText(tooltip);
	b.setMargin(new Insets(1, 10, 1, 1));
	b.setBackground(Color.white);
	b.setFocusable(false);
	b.setActionCommand(actionCommand);
	b.addActionListener(listener);
	
	return b;
}

NiceToggleButton newToolPushButton(String textUp, String textDown, String imageUp, String imageDown, String tooltip, String actionCommand, ActionListener listener) {
	NiceToggleButton b;
	// The toggle button keeps two labels and two icons, one for the released state and one for the
	// pressed state.
	if (imageUp==null)
		b=new NiceToggleButton(textUp, textDown);
	else
		b=new NiceToggleButton(textUp, textDown, createImageIcon(imageUp, imageUp), createImageIcon(imageDown, imageDown));
	
	b.setToolTipText(tooltip);
	b.setMargin(new Insets(1, 10, 1, 1));
	b.setBackground(Color.white);
	b.setFocusable(false);
	b.setActionCommand(actionCommand);
	b.addActionListener(listener);
	return b;
}

public void setModoEdicion(boolean active) {
	modoEdicion=active;
	// Leaving edit mode also releases the toggle so it matches the flag, and the property pane is
	// rebuilt because refreshProps applies the read-only state.
	if (!modoEdicion)
		butEditar.setSelected(false);
	refreshPropView();
}

JToolBar createToolBar() {
	JToolBar t=new JToolBar();
	ActionListener listener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
        	if (e.getActionCommand().equals("D")) {
        		// Clearing the flag makes progressReady rebuild the tree from the freshly
        		// downloaded data.
        		hasRefreshedOnce=false;
        		DescargarConfig();
        	} else if (e.getActionCommand().equals("IVR")) { 
        		// Changing the mode wipes the device data, so it is allowed only in edit mode,
        		// after the mode dialog is accepted and a warning is confirmed.
        		if (!modoEdicion) {
        			MsgErr("Esta opci\u00f3n s\u00f3lo est\u00e1 disponible en modo de edici\u00f3n");
        			return;
        		}
        		CambiarModo cmodo=new CambiarModo((Frame) parent, true);
        		cmodo.setLocationRelativeTo(null);
        		cmodo.setVisible(true);
        		if (!cmodo.userSaidOk) return;
        		if (!Util.ConfirmWarningDialog("Si continúa se borrará toda la información correspondiente al preatendedor. Desea continuar?", "Se borrará toda la información de preatención"))
        			return;
        		//Cambiar Modo
        		if (connPanel.tryConnect()) {
        			try {
        				// The selected combo index is sent as the mode; the config is then
        				// downloaded again in every case so the label and tree follow the device.
        				VMail_2.PATSetMode(cmodo.getComboBoxIndex());
        				MsgInfo("Se ha podido establecer el modo de preatención sin problemas.");
        			} catch (Exception ee) {
        				MsgErr("Error: "+ee.getMessage()); 
        			}
        		}
        		hasRefreshedOnce=false;
        		DescargarConfig();
        	} else if (e.getActionCommand().equals("E")) {
        		NiceToggleButton but=(NiceToggleButton) e.getSource();
        		// Editing acts directly on the device, so it is blocked until a refresh has loaded
        		// the current data; the toggle is forced back off.
        		if (!hasRefreshedOnce) {
        			but.setSelected(false);
        			MsgErr("Debe apretar el botón Refrescar antes de poder realizar operaciones sobre el preatendedor.");
        			return;
        		}
        		
        		if (but.isSelected()) {
        			if (connPanel.tryConnect()) { // Dejo que pregunte, y no guardo el resultado, tryConnect refresca el ConnPanel
        				// Entering edit mode needs a connection and the user's agreement in
        				// PreguntarCortar; otherwise the toggle is undone before setModoEdicion
        				// reads it.
        				if (Cortador.PreguntarCortar())
        					MsgInfo("Las ediciones se harán de forma instantánea en el Correo de Voz.");
                    	else
                    		but.setSelected(false);
                    } else
                    	but.setSelected(false);
        		} else {
        			if (connPanel.tryConnect()) { // Dejo que pregunte, y no guardo el resultado, tryConnect refresca el ConnPanel
        				// Leaving edit mode offers a restart through Cortador, or asks for a
        				// manual restart when no connection can be made.
        				Cortador.PreguntarReiniciar();
        			} else {
        				MsgErr("Error conectando con NVM-4E, deberá reiniciarlo manualmente");
        			}
        		}
        		setModoEdicion(but.isSelected());
        	}
        }
	};

	t.add(newToolButton("Refrescar", "view-refresh.png", "Obtener configuración desde Nexo Voice Mail", "D", listener, 'r'));
	
	butEditar=newToolPushButton("Editar", "Modo edición", "logviewer.png", "gtk-edit.png", "Entrar o salir del modo de edición", "E", listener);
	t.add(butEditar);
	
	t.add(new JToolBar.Separator());
	t.add(new JToolBar.Separator());
	t.add(new JLabel("Modo actual: "));

	// Shows "Normal" until the first GetConfig; progressReady then sets it from the downloaded
	// mode.
	lblModoPreat=new JLabel("Normal");
	lblModoPreat.setFont(new Font(lblModoPreat.getFont().getFamily(), Font.BOLD, lblModoPreat.getFont().getSize()));
	t.add(lblModoPreat);
	t.add(newToolButton("Cambiar", "view-sort-ascending.png", "Permite cambiar entre modo multi-empresa y modo normal", "IVR", listener, '-'));
	t.setFloatable(false);

	t.setBorder(BorderFactory.createEtchedBorder());
	t.setBackground(Color.white);
	return t;
}

private void DescargarConfig() {
	// The parent is hidden before the transfer starts and is shown again here only if starting
	// fails; after a normal start, progressReady restores it.
	if (!connPanel.tryConnect())
		return;
	try {
		parent.setEnabled(false);
		parent.setVisible(false);
		ConnUtil.GetConfig(parent, pat_configs, messages, this);
	} catch (Exception e){
		parent.setEnabled(true);
		parent.setVisible(true);
		MsgErr("Error: "+e.getMessage());
	}
}

private void MandarConfig() {
	if (!connPanel.tryConnect())
		return;
	try {
		parent.setEnabled(false);
		parent.setVisible(false);
		ConnUtil.UploadConfig(parent, pat_configs, messages, this);
	} catch (Exception e){
		parent.setEnabled(true);
		parent.setVisible(true);
		MsgErr("Error: "+e.getMessage());
	}
}

private void SubirAudio(ActionEvent e) {
	TreePath path= tree.getSelectionPath();
	// Audio actions apply only to message nodes, which sit at depth 3: root, preatendedor,
	// message.
	if (path.getPathCount()!=3)
		return;
	try {
		String folder=configProps.getProperty("LoadFolder");
		if (folder==null)
			folder="";
		JFileChooser jfc=new JFileChooser(folder);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jfc.setFileFilter(new FileNameExtensionFilter("Archivos WAV","wav"));
		int retval=jfc.showOpenDialog(null);
		if (retval!=JFileChooser.APPROVE_OPTION)
			return;
		// The absolute path of the chosen file is stored as LoadFolder and saved to PPA.config
		// before connecting, so it survives a failed upload.
		configProps.setProperty("LoadFolder", jfc.getSelectedFile().getAbsolutePath());
		saveProps();
		
		if (!connPanel.tryConnect())
			return;
		parent.setEnabled(false);
		parent.setVisible(false);
	
		// The preatendedor and message numbers come from the selected MsgNode, which
		// onTreeRightClick made the selection.
		ConnUtil.UploadWAV(modoIVR, parent, getNumPATFromMsg(path), getNumMsgFromMsg(path), jfc.getSelectedFile().getAbsolutePath(), this);
		// Reload the configuration once the upload reports back
		refrescarAlTerminar=true;
		return;
	
	}catch (Exception ex) {
		parent.setEnabled(true);
		parent.setVisible(true);
		
		MsgErr("Error: "+ex.getMessage());
	}
}

private void DescargarAudio(ActionEvent e) {
	TreePath path= tree.getSelectionPath();
	if (path.getPathCount()!=3)
		return;
	try {
		String folder=configProps.getProperty("SaveFolder");
		if (folder==null)
			folder="";
		JFileChooser jfc=new JFileChooser(folder);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jfc.setFileFilter(new FileNameExtensionFilter("Archivos WAV","wav"));
		int retval=jfc.showSaveDialog(null);
		if (retval!=JFileChooser.APPROVE_OPTION)
			return;
		
		String fileName=jfc.getSelectedFile().getAbsolutePath();
		// The suffix test ignores case: "saludo" becomes "saludo.wav", while "SALUDO.WAV" is kept
		// as typed.
		if (!fileName.toLowerCase().endsWith(".wav"))
			fileName+=".wav";
		
		if (new File(fileName).exists())
			if (!Util.ConfirmWarningDialog("El archivo \"" + fileName + "\" ya existe, desea sobre escribirlo?", "El archivo ya existe"))
				return;
		
		// SaveFolder changes only in memory here and reaches PPA.config the next time saveProps
		// runs.
		configProps.setProperty("SaveFolder", fileName);
		
		if (!connPanel.tryConnect())
			return;
		parent.setEnabled(false);
		parent.setVisible(false);
	
		ConnUtil.DownloadWAV(getNumPATFromMsg(path), getNumMsgFromMsg(path), fileName,  this);
		
	}catch (Exception ex) {
		parent.setEnabled(true);
		parent.setVisible(true);
		MsgErr("Error: "+ex);
	}
}

private void onTreeRightClick(int selRow, TreePath selPath, MouseEvent e) {
	// Show a context menu for PAT Message
	
	if (selPath.getPathCount()!=3) return; // Only valid for MSGS
	// Both calls cast the path's last component to MsgNode and print the numbers; the results are
	// not used.
	getNumMsgFromMsg(selPath);
	getNumPATFromMsg(selPath);
	
	// Selecting the clicked row matters because SubirAudio and DescargarAudio read the message
	// from the tree selection, not from the click.
	tree.setSelectionInterval(selRow, selRow);
	
	class myListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if (e.getActionCommand().equals("Subir audio...")) {
				SubirAudio(e);
			} else if (e.getActionCommand().equals("Descargar audio...")) {
				DescargarAudio(e);
			}
		}
	}
	
	// Make the popup 
	JPopupMenu popup=new JPopupMenu("Hola");
	popup.setInvoker(this);
	popup.setLocation(e.getXOnScreen(), e.getYOnScreen());
	
	myListener listener=new myListener();
	
	JMenuItem item;
	// Uploading audio is offered only in edit mode; downloading is always available.
	if (modoEdicion) {
		popup.add(item=new JMenuItem("Subir audio...", createImageIcon("go-up.png", "up")));
		item.setHorizontalTextPosition(JMenuItem.LEFT);
		item.addActionListener(listener);
		
	}
	popup.add(item=new JMenuItem("Descargar audio...", createImageIcon("go-down.png", "down")));
	item.setHorizontalTextPosition(JMenuItem.LEFT);
	item.addActionListener(listener);

	popup.setVisible(true);
	
}

private void refreshProps(JPropTable newProps) {
	GridBagConstraints c=new GridBagConstraints();
	// Only one property pane lives in grid column 1; the old one is removed before the new one is
	// added next to the tree.
	if (props!=null)
		contentPane.remove(props);
	props=newProps;
	c.anchor=GridBagConstraints.PAGE_START;
	c.gridx=1;
	c.gridy=0;
	c.gridwidth=1;
	// The 0.7 weight against the tree's 0.3 gives the property pane most of the extra width.
	c.weightx=0.7;
	c.weighty=1.0;
	c.insets=new Insets(10,5,10,5);
	c.gridheight=1;
	c.fill=GridBagConstraints.BOTH;
	contentPane.add(props, c);
	props.setReadOnly(!modoEdicion);
	// updateUI forces the replaced component to repaint and lay out with the new content.
	props.updateUI();
}

private int getNumPATFromMsg(TreePath selPath) {
	// The path must end in a MsgNode, so it is called only for depth-3 paths; other nodes would
	// fail the cast.
	MsgNode m=(MsgNode) selPath.getLastPathComponent();
	System.out.println(m.getPAT());
	
	return m.getPAT();
}

private int getNumMsgFromMsg(TreePath selPath) {
	MsgNode m=(MsgNode) selPath.getLastPathComponent();
	System.out.println(m.getMsg());
	
	return m.getMsg();
}

private void onTreeLeftClick(TreePath selPath) {
	
	if (selPath==null) return;
	
	int pat_num, msg_num;
	// Depth selects the pane: 1 is the root and shows nothing new, 2 is a PANode and opens its
	// config pane, and 3 is a message and opens its message pane.
	switch (selPath.getPathCount()) {
		case 1: break; // root
		case 2: //PAT
			pat_num=((PANode)selPath.getLastPathComponent()).getPAT();
			refreshProps(new PAConfigPane(selPath.toString(), this, pat_num));
			break;
		case 3: //Msg
			
			pat_num=getNumPATFromMsg(selPath);
			msg_num=getNumMsgFromMsg(selPath);
			System.out.println("PAT NUM " + pat_num + "= MSG " + msg_num);
			refreshProps(new PAMsgPane(selPath.toString(), this, this, pat_num, msg_num));
			break;
		default:
			System.out.println("ERROR!");
			break;
	}
	
}


private void expandAll(JTree tree) {
	// Only rows 0 and 1 are expanded: the root and, below it, the first preatendedor; the others
	// stay collapsed.
	for (int row = 0; row < 2; row++) {
		tree.expandRow(row);
	}
}

private void registerTreeHandler() {
	// Called after every successful GetConfig that rebuilds the tree, so the guard keeps listeners
	// from stacking up.
	if (treeHandlerRegistered)
		return;
	treeHandlerRegistered=true;
	class myListener implements TreeSelectionListener {
		public void valueChanged(TreeSelectionEvent e) {
				onTreeLeftClick(e.getPath());
		}
	}
	
	MouseListener ml = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			int selRow=-1;
			TreePath selPath=null;
			//Hack e.getX() returns a value in tree-1 coordinates instead of renderertree coordinates
			//Have to try various sizes of the tree to FIND the correct row/path whatever.
			for (int i=0; i<8;i++) {
				// Probes eight x positions across the tree width at the click's y until one falls
				// on a row; for a 400-pixel-wide tree these are 0, 50, …, 350.
				selRow = tree.getRowForLocation(tree.getWidth()*i/8, e.getY());
				if (selRow>=0)
					break;
			}
			if (selRow>=0)
				selPath = tree.getPathForRow(selRow);
            if(selRow != -1) {
                if(e.getButton() == MouseEvent.BUTTON1) {
                	// Only single left clicks refresh the property pane; double clicks are
                	// ignored, and right clicks open the audio menu.
                	if (e.getClickCount() == 1) {
                		onTreeLeftClick(selPath);
                	}
                } else if(e.getButton() == MouseEvent.BUTTON3) {
                	onTreeRightClick(selRow, selPath, e);
                }
            }
		}
	};
	tree.addMouseListener(ml);	
}

private void prepareTree() {
	// A fresh root and model replace any earlier nodes, while the existing JTree is kept because
	// the scroll pane already holds it.
	rootNode = new DefaultMutableTreeNode("Preatendedores");
	treeModel = new DefaultTreeModel(rootNode);
	if (tree==null) 
		tree = new JTree(treeModel);
	else
		tree.setModel(treeModel);
	tree.setRowHeight(22); // High rows
	tree.setCellRenderer(new TreeRenderer(this));
	tree.setToolTipText("Configuración preatendedor");
	tree.setSelectionRow(1);
	
	
}

private void removeNodos() {
	prepareTree();
}

private void agregarNodos() {
	// Builds the same number of preatendedores that BackupData reads: one when modoIVR is set,
	// PATConfig.MAX_PA otherwise.
	int num_pa=PATConfig.MAX_PA;
	if (modoIVR) num_pa=1;
	
	PANode root;
	MsgNode child;
	
	nodosPA=new PANode[num_pa];
	nodosMsg=new MsgNode[num_pa][];
	for (int i=0;i<num_pa;i++) {
		root=new PANode("Preatendedor "+(i+1));
		root.setPAT(i);
		// 22 slots per preatendedor, matching msgs_per_pat in BackupData; the primary and
		// secondary counts must fit within it.
		nodosMsg[i]=new MsgNode[22];
		
		for (int j=0; j<VMail_2.PAT_NUM_MSG_PRI; j++) {
			child=new MsgNode("Mensaje Primario "+(j+1));
			child.setMsg(i, j);
			root.add(child);
			nodosMsg[i][j]=child;
		}
		for (int j=0; j<VMail_2.PAT_NUM_MSG_SEC;j++) {
			child=new MsgNode("Mensaje Secundario "+(j+1));
			// Secondary messages continue numbering after the primaries, so secondary j is stored
			// as message PAT_NUM_MSG_PRI+j.
			child.setMsg(i, j+VMail_2.PAT_NUM_MSG_PRI);
			root.add(child);
			nodosMsg[i][j+VMail_2.PAT_NUM_MSG_PRI]=child;
		}
		rootNode.add(root);
		nodosPA[i]=root;
	}
}

// INI TESTING
void testTable() {
	// Fills the current property table with four fixed sample items and preselected values.
	JPropItem items[]=new JPropItem[4];
	items[0]=new JPropItem("Numero", true, new String[] {"1","2","3"});
	items[1]=new JPropItem("Fruta", true, new String[] {"Mango", "Banana", "Cuac"});
	items[2]=new JPropItem("Verdura", false, new String[] {"algo", "coso", "Cebolla"});
	items[3]=new JPropItem("Prop 4", true, new String[] {"algo", "coso", "otro"});
	items[0].setValueIndex(0);
	items[1].setValueIndex(1);
	items[2].setValueIndex(0);
	items[3].setValueIndex(2);
	
	props.setItems(items);
}
// FIN TESTING
	
public PAForm(Component parent, ConnPanel conn) {
	connPanel=conn;
	this.parent=parent;
	// Replaces the static progress monitor that VMail_2 uses, owned by this panel's parent.
	VMail_2.ProgressMonitor=new CustomProgressMonitor(parent, null, "Esperando..", 0, 100);
	
	// Load Properties
	configProps=new Properties();
	loadProps();
	
	
	// INI Setup Data
	PATConfig pat_configs[]=PAInterface.pat_configs;
	// These are the PAInterface arrays that the rest of the panel and the config panes read; each
	// slot gets a new empty object, and every message row gets a new array of the same length.
	PATMessage messages[][]=PAInterface.messages;
	
	int i,j;
	// Prepare nodes
	for (i=0; i<pat_configs.length;i++) {
		pat_configs[i]=new PATConfig();
		messages[i]=new PATMessage[messages[i].length];
		for (j=0; j<messages[i].length;j++) {
			messages[i][j]= new PATMessage();
		}
	}
	// END Setup Data
	
	prepareTree();
	
	treeScroll=new JScrollPane(tree);
	props=new JPropTable("Mensaje Primario 1");
	
	setLayout(new BorderLayout());
	contentPane = new JPanel();
	GridBagLayout gbl=new GridBagLayout();
	contentPane = new JPanel(gbl);
	GridBagConstraints c=new GridBagConstraints();
		
	add(createToolBar(), BorderLayout.NORTH);

	//prepare TreePanel
	c.anchor=GridBagConstraints.PAGE_START;
	c.gridx=0;
	c.gridy=0;
	c.gridwidth=1;
	c.weightx=0.3;
	c.weighty=1.0;
	c.insets=new Insets(10,5,10,5);
	c.gridheight=1;
	c.fill=GridBagConstraints.BOTH;
	// The tree takes grid column 0; refreshProps then puts the property table in column 1.
	contentPane.add(treeScroll, c);
	
	refreshProps(props);
	
	add(contentPane);
	contentPane.setBackground(new Color(240,240,240));
	props.setForeground(Color.white);
}

void refreshPropView() { //Just refresh Properties pane, same treeclick
	// Rebuilds the pane for the current selection; with nothing selected, onTreeLeftClick returns
	// at once.
	onTreeLeftClick(tree.getSelectionPath());
}
private void MsgErr(String err) {
	JOptionPane.showMessageDialog(null, err, "Error", JOptionPane.ERROR_MESSAGE);
}
private void MsgInfo(String err) {
	JOptionPane.showMessageDialog(null, err, "Información", JOptionPane.INFORMATION_MESSAGE);
}

protected ImageIcon createImageIcon(String path, String description) {
    // The path is resolved by getClass().getResource, relative to the PA package unless it starts
    // with a slash.
    URL imgURL = getClass().getResource(path);
    if (imgURL != null) {
        return new ImageIcon(imgURL, description);
    } else {
        System.err.println("Couldn't find file: " + path);
        return null;
    }
}

public void progressReady(String description, String action, Exception error) {
	System.out.println("Process "+description+" on "+action);
	// Every finished operation lands here, so the parent is shown, enabled and brought to the
	// front before any dialog.
	parent.setEnabled(true);
	parent.setVisible(true);
	parent.requestFocus();
	if (parent instanceof JFrame)
		((JFrame) parent).toFront();
	if (error==null) {
		if (action.equals("DownloadWAV")) {
			MsgInfo("El audio se ha descargado sin problemas.");
		}
		if (action.equals("GetConfig")) {
			// The label shows "Normal" when enableIVR is set and "Multi Empresa" when it is not.
			modoIVR=pat_configs[0].enableIVR;
			if (modoIVR) {
				System.out.println("-------- MODO Normal ");
				lblModoPreat.setText("Normal");
			} else
				lblModoPreat.setText("Multi Empresa");
			
			// The tree is rebuilt only after a refresh request clears hasRefreshedOnce, so later
			// downloads keep the user's expansion and selection.
			if (!hasRefreshedOnce) {
				removeNodos();
				agregarNodos();
				expandAll(tree);
				registerTreeHandler();
			}
			hasRefreshedOnce=true;
			// A successful GetConfig clears any pending auto-refresh, so the download started
			// below cannot trigger itself again.
			refrescarAlTerminar=false;
		}
	}
	if (error!=null) {
		System.out.println("Error");
		MsgErr(error.getMessage());
	}
	// After an operation such as a WAV upload sets the flag, a new config download starts and the
	// flag is cleared.
	if (refrescarAlTerminar) { //AutoRefrescar
		DescargarConfig();
		refrescarAlTerminar=false;
	}
	refreshPropView();
}

public void PATChanged(int pat) {
	// The tree is repainted so its renderer picks up the changed config before the upload is
	// attempted.
	tree.repaint();
	if (!connPanel.tryConnect())
		return;
	try {
		// Upload happens on every change while connected; if the connection is refused, nothing is
		// sent.
		ConnUtil.UploadPATConfig(pat_configs[pat]);
	} catch (Exception e){
		MsgErr("Error enviando info Preatendedor: "+e.getMessage());
	};
}
public void BackupData(CustomProgressMonitor pmon, String fname) throws Exception {
	pmon.setNote("Conectando...");
	pmon.setMillisToDecideToPopup(1);
	pmon.setMillisToPopup(1); // *Testing*
	int progress=0;
	pmon.setProgress(progress++);
	Thread.sleep(10);
	pmon.setProgress(progress++);
	// tryConnect(false) is the form used here, unlike the interactive calls elsewhere; a failure
	// aborts before anything is written.
	if (!connPanel.tryConnect(false))
		throw new Exception("Error conectando al NVM-4E.");
	//Connected OK
	PATBackup backup=new PATBackup();
	//Get Modo
	pmon.setNote("Obteniendo modo...");
	try {
		// The mode is read from preatendedor 0 and decides whether one or PATConfig.MAX_PA configs
		// are fetched.
		PATConfig pat1=VMail_2.PATGetConfig(0);
		backup.modoIVR=pat1.enableIVR;
	} catch (Exception e) {
		throw new Exception("Error obteniendo modo PAT.");
	}
	//Get PATS
	int num_pats=PATConfig.MAX_PA;
	if (backup.modoIVR) num_pats=1;
	pmon.setNote("Obteniendo configuraciones...");
	pmon.setProgress(progress+num_pats + 2);
	backup.patConfigs= new PATConfig[num_pats];
	for (int i=0; i<num_pats; i++) {
		try {
			backup.patConfigs[i]=VMail_2.PATGetConfig(i);
		} catch (Exception e) {
			throw new Exception ("Error obteniendo PA "+i);
		}		
	}
	//Get msgs
	int msgs_per_pat=22;
	// Messages are stored flat at p*22+m, so preatendedor 1, message 3 lands at index 25.
	backup.patMessages=new PATMessage[num_pats * msgs_per_pat];
	pmon.setNote("Obteniendo mensajes...");
	pmon.setMaximum(progress + backup.patMessages.length + 2);
	for (int p=0; p<num_pats; p++) {
		for (int m=0;m<msgs_per_pat;m++) {
			pmon.setProgress(progress++);
			try {
				backup.patMessages[p*msgs_per_pat + m]=VMail_2.PATGetAudioHeader(p, m);
			} catch (Exception e) {
				throw new Exception("Error obteniendo aheader: " + e.getMessage());
			}
			// Audio data is fetched only for headers marked valido; the others keep rawAudioData
			// null.
			if (backup.patMessages[p*msgs_per_pat + m].valido) {
				try {
					backup.patMessages[p*msgs_per_pat + m].rawAudioData=VMail_2.PATGetAudioData(p, m);
				} catch (Exception e) {
					throw new Exception("Error obteniendo audio: " + e.getMessage());
				}
			} else
				backup.patMessages[p*msgs_per_pat + m].rawAudioData=null;
		} //for mensajes
	} //for preats

	// The file is written only after every read has succeeded, since any failure above throws
	// first.
	PATBackup.backupData(backup, fname);
}
public void RestoreData(CustomProgressMonitor pmon, String fname) throws Exception {
	// The backup file is read before connecting, so a bad file fails without touching the device.
	PATBackup backup=PATBackup.restoreData(fname);
	
	pmon.setNote("Conectando...");
	pmon.setMillisToDecideToPopup(1);
	pmon.setMillisToPopup(1); // *Testing*
	int progress=0;	
	pmon.setProgress(progress++);
	Thread.sleep(10);
	pmon.setProgress(progress++);
	if (!connPanel.tryConnect(false))
		throw new Exception("No se pudo conectar con el NVM-4E");
	//Set MODE
	pmon.setProgress(progress++);
	pmon.setNote("Estableciendo Modo...");
	try {
		// The mode is set first, from the backup's flag: 1 when modoIVR is set, 0 otherwise.
		if (backup.modoIVR)
			VMail_2.PATSetMode(1);
		else
			VMail_2.PATSetMode(0);
	} catch (Exception e) {
		throw (new Exception("Error estableciendo modo preatención."));
	}
	
	pmon.setProgress(progress++);
	pmon.setNote("Enviando preatendedores...");
	
	//Enviar PATS
	int numpreat=PATConfig.MAX_PA;
	if (backup.modoIVR) numpreat=1;
	for (int i=0; i<numpreat;i++ ) {
		try {
			VMail_2.PATSaveConfig(backup.patConfigs[i]);
			System.out.println("Mandando PA " + i + " Enabled: " + backup.patConfigs[i].habilitacion);
			pmon.setProgress(progress++);
		}catch (Exception e){
			// A failed send shows a dialog and returns normally, so the caller sees no exception
			// and the later items are not sent.
			MsgErr("Error enviando PAT "+i); 
			return;
		};
	}
	pmon.setNote("Enviando mensajes...");
	//Enviar MSGS
	pmon.setProgress(progress+numpreat*22);
	
	for (int m=0; m<backup.patMessages.length;m++ ) {
		try {
			// Each message is addressed by its own numPreat and numMsg rather than its array
			// position; the header is always sent, and the audio only when valido.
			VMail_2.PATSaveAudioHeader(backup.patMessages[m].numPreat, backup.patMessages[m].numMsg, backup.patMessages[m]);
			if (backup.patMessages[m].valido)
				VMail_2.PATSaveAudioData(backup.patMessages[m].numPreat, backup.patMessages[m].numMsg, backup.patMessages[m].rawAudioData, backup.patMessages[m].descripcion);
			pmon.setProgress(progress++);
		} catch (Exception e) {
			MsgErr("Error enviando Mensaje "+m); 
			return;	
		}
	}
}
public void MsgChanged(int pat, int msg) {
	tree.repaint();
	if (!connPanel.tryConnect())
		return;
	try {
		// Sends the edited entry from the shared messages array for this preatendedor and message,
		// with the same connection rule as PATChanged.
		ConnUtil.UploadPATMessage(pat, msg, messages[pat][msg]);
	} catch (Exception e){
		MsgErr("Error enviando info Mensaje: "+e.getMessage());
	};	
}

}
