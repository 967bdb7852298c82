/*
 * Tree node that shows a string label and stores a num_pat value, read back by getPAT.
 */
package PA;

import javax.swing.tree.DefaultMutableTreeNode;

class PANode extends DefaultMutableTreeNode {
	private int num_pat;

	public PANode(String s) {
		super(s);
	}

	void setPAT(int n) {
		this.num_pat = n;
	}

	int getPAT() {
		return this.num_pat;
	}

	void setText(String s) {
		setUserObject(s);
	}
}
