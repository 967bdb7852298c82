/*
 * Tree node for one mailbox that holds its MBoxConfig and is labelled "Casilla" plus the config's
 * extension. The label is set only in the constructor, so setMBoxConfig does not relabel the node.
 */
package VM;

import VMail.MBoxConfig;

import javax.swing.tree.DefaultMutableTreeNode;

class MBoxNode extends DefaultMutableTreeNode {
	
	
	private MBoxConfig mboxConfig;
	
	
	public MBoxNode(MBoxConfig cfg){
       super("");
       mboxConfig = cfg;
       setText("Casilla " + mboxConfig.ext_tekna);
    }
    
	
	
	void setMBoxConfig(MBoxConfig cfg){
		mboxConfig = cfg;
	}
	MBoxConfig getMBoxConfig(){
		return mboxConfig;
	}

	
    void setText(String s)
    {
        setUserObject(s);
    }
}
