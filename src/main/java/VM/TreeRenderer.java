package VM;

import javax.swing.tree.DefaultTreeCellRenderer;

/** Renderer del árbol de casillas: el de Swing, sin cambios. */
class TreeRenderer extends DefaultTreeCellRenderer {
}
