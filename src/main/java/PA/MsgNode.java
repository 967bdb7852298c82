/*
 * Tree node that records which PA and message it stands for; setText swaps the user object, which
 * toString returns for display.
 */
package PA;

import javax.swing.tree.DefaultMutableTreeNode;

class MsgNode extends DefaultMutableTreeNode {

    // Guardar qué PA y qué mensaje es
    private int num_pat, num_msg;

    public MsgNode(String s) {
        super(s);
    }

    void setMsg(int pat, int msg) {
        num_pat = pat;
        num_msg = msg;
    }

    int getPAT() {
        return num_pat;
    }

    int getMsg() {
        return num_msg;
    }

    void setText(String s) {
        setUserObject(s);
    }
}
