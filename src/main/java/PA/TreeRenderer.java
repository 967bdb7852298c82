/*
 * Draws tree cells for preattendants and their messages: after the default rendering, PANode and
 * MsgNode cells get their own background and an icon chosen from PAI's pat_configs and messages
 * arrays, indexed by the node's getPAT and getMsg. Any other node keeps the default look. Icons
 * are loaded once per renderer from images beside this class.
 */
package PA;

import VMail.PATConfig;
import VMail.PATMessage;

import java.awt.Color;
import java.awt.Component;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;

import org.jvnet.substance.api.renderers.SubstanceDefaultTreeCellRenderer;

class TreeRenderer extends SubstanceDefaultTreeCellRenderer {

	PAInterface PAI;

	final Color PADefaultColor = new Color(250, 230, 250);
	final Color MsgDefaultColor = new Color(230, 230, 250);

	final Icon iconAudioOk = createImageIcon("audio-volume-high.png",""); 
	final Icon iconAudioNone = createImageIcon("audio-volume-muted.png","");

	final Icon iconNight = createImageIcon("weather-clear-night.png","");
	final Icon iconDay = createImageIcon("weather-clear.png","");
	final Icon iconDayNight = createImageIcon("weather-clear-daynight.png","");
	final Icon iconOff = createImageIcon("window-close.png","");

	public TreeRenderer(PAInterface pai) {
		PAI = pai;  
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree,
			Object value,
			boolean sel,
			boolean expanded,
			boolean leaf,
			int row,
			boolean has_focus)
	{

		// Sets text, selection colours and the default icon first, so the overrides below take
		// effect.
		super.getTreeCellRendererComponent(tree, value, sel, expanded,leaf, row, has_focus);

		if (value instanceof PANode) {
			setBackground(PADefaultColor);

			PANode node = (PANode)value;
			PATConfig pconfig = PAI.pat_configs[node.getPAT()];

			/* icon by enabled mode: off, day, night, day and night */
			switch (pconfig.habilitacion) {
			// A habilitacion outside 0 to 3 matches no case and keeps the icon set by super.
			case 0:
				setIcon(iconOff);
				break;

			case 1:
				setIcon(iconDay);
				break;

			case 2:
				setIcon(iconNight);
				break;

			case 3:
				setIcon(iconDayNight);
				break;
			}
		}

		if (value instanceof MsgNode) {
			setBackground(MsgDefaultColor);
			MsgNode node = (MsgNode)value;
			// Both indexes must be within PAI.messages or this throws
			// ArrayIndexOutOfBoundsException.
			PATMessage msg = PAI.messages[node.getPAT()][node.getMsg()];

			if (msg.valido){
				setIcon(iconAudioOk);
				setToolTipText(msg.descripcion + " - Duración: " + msg.getDurationSecs() + " segundos");
			}else {
				setIcon(iconAudioNone);
				setToolTipText("Audio no cargado");
			}
		}
		return this;  
	}

	protected ImageIcon createImageIcon(String path, String description) {
		// A relative path is resolved against this class's package; a missing image yields a null
		// icon, and setIcon(null) draws none.
		URL imgURL = getClass().getResource(path);

		if (imgURL != null) {
			return new ImageIcon(imgURL, description);
		} else {
			System.err.println("Couldn't find file: " + path);
			return null;
		}
	}
}
