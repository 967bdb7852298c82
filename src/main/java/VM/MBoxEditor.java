/*
 * Edits one mailbox's configuration as a four-row property table: enabled, password assigned,
 * protected internal access, and external access. Each row is a two-choice item whose index 1
 * means true. When the user changes a row, onTableChanged writes the choice into the shared
 * MBoxConfig and enforces the password rules. Dependent options are refused without a valid
 * password, and a missing password is prompted for. refreshData then rebuilds every row from the
 * config, so rejected choices snap back. Finally the update interface is told which extension
 * changed.
 */
package VM;

import UI.JPropItem;
import UI.JPropTable;

import VMail.MBoxConfig;
import VMail.PATActions;

import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.event.TableModelEvent;

public class MBoxEditor extends JPropTable{
        
	private MBoxConfig mboxConfig;
	private MBoxUpdateIFace updateIFace;
	/**
	 * Number of action types; sizes the option arrays filled from PATActions.asString.
	 */
	private final int lastItem = PATActions.numActions;
	
		
   public MBoxEditor(String descr, MBoxConfig mbconfig, MBoxUpdateIFace updateNotify)
   {
		super(descr);
		updateIFace = updateNotify;
		mboxConfig = mbconfig;
   	
		addItems();
   }
	
    @Override
    protected void onTableClick(MouseEvent e, int row, int column){
        final MBoxEditor thisPane=this;

        // A right-click on the value column selects the clicked row. Nothing further happens for
        // row 0 or any other row.
        if(e.getButton()== MouseEvent.BUTTON3)
        {
        	if(column == 1)
            {
        		lista.setRowSelectionInterval(row, row);
        		if(row==0)
        			return;
            }
        }
	}
    
    private void MsgErr(String err)
    {
        JOptionPane.showMessageDialog(null, err, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Keeps prompting until the user enters exactly DIAL_PASSWD_LENGTH characters, all of them
     * decimal digits, or cancels, which returns null. Each character becomes its numeric value by
     * subtracting 48, the code of '0', so "407215" gives {4,0,7,2,1,5}.
     */
    byte[] inputPassword()
    {
    	while(true){
			String s = JOptionPane.showInputDialog("Ingrese la nueva contraseña de 6 dígitos: ");
			if(s == null)
				return null;
			else if(s.length() != MBoxConfig.DIAL_PASSWD_LENGTH)
			{
				MsgErr("La contraseña debe contener 6 dígitos.");
				continue;
			}

			int intval;
			
			byte[] data = new byte[MBoxConfig.DIAL_PASSWD_LENGTH];
			int i;
			for (i=0; i<data.length; i++)
			{
				try{
					if(s.charAt(i)<'0' || s.charAt(i)>'9'){
						MsgErr("La contraseña sólo puede contener dígitos entre 0 y 9.");
						// Leaves the for loop early, so i stays below data.length and the while
						// loop prompts again.
						break;
					}
					else
						intval = (int)s.charAt(i)-48;
				}catch(Exception e){
					MsgErr("La contraseña sólo puede contener dígitos entre 0 y 9.");
					break;
				}
				data[i] = (byte)(intval);
			}
			
			if(i == data.length)
			{
				return data;
			}
    	}
	}
    
    @Override
    public void onTableChanged(TableModelEvent e)
    {
    	// cuando nos llaman, el item ya cambió pero el config 
    	// no por eso ya actualizamos -> ahora hay que actualizar el config
       	int row = e.getFirstRow();
       	// Because the row's item has already changed, its index is the user's new choice.
       	int valueIndex = items[row].getValueIndex();
    	if(row==0)
    	{
    		if(valueIndex != 0)
    		{
    			mboxConfig.activada = true;
    		}
    		else 
    		{
    			mboxConfig.activada = false;
    		}
    	}
    	else if(row==1)
    	{
    		// Kept so a cancelled password prompt can restore the previous bytes.
    		byte[] oldVal = mboxConfig.passwdInt;
    		
    		// Choosing "No asignada" while a password exists asks for confirmation. On yes, both
    		// password-dependent options are cleared too, because they require a valid password.
    		if(valueIndex == 0 && mboxConfig.passwordValido) // eliminar contraseña
    		{
    			int result = JOptionPane.showConfirmDialog(null, "Si elimina la contraseña " +
   	                 "se deshabilitará el acceso externo de esta casilla.\nDesea continuar?", "Eliminar contraseña?", JOptionPane.YES_NO_OPTION,
   	                  JOptionPane.QUESTION_MESSAGE);
    			
    			if(result==JOptionPane.YES_OPTION){
    				mboxConfig.passwordValido = false;
    				mboxConfig.passwordIntActivo = false;
    				mboxConfig.acceso_ext_activo = false;
    			}
    			
    		}
    		// sin contraseña asignada: pedir una nueva
    		else if(!mboxConfig.passwordValido){
        		// Runs whenever no valid password exists, whatever the chosen index. Picking "No
        		// asignada" on such a mailbox still opens the prompt.
        		mboxConfig.passwdInt = inputPassword();
        		if(mboxConfig.passwdInt == null) // cancelado -> no se modifica nada
        			mboxConfig.passwdInt = oldVal;
        		else
        			mboxConfig.passwordValido = true;
    		}
    		// Resets the row from the config, e.g. back to "Asignada" when removal was declined.
    		refreshItem(row, items); 
    	}
    	else if(row==2)
    	{
			// Enabling requires a valid password; without one the flag is forced off and the row
			// reverts.
			if(valueIndex != 0){
				if(!mboxConfig.passwordValido)
				{
					MsgErr("Debe asignar una contraseña para activar esta función.");
					mboxConfig.passwordIntActivo = false;
					refreshItem(row, items); 
				}
				else
					mboxConfig.passwordIntActivo = true;
			}else
				mboxConfig.passwordIntActivo = false;
    	}
    	else if(row==3)
    	{
			if(valueIndex != 0){
				if(!mboxConfig.passwordValido)
				{
					MsgErr("Debe asignar una contraseña para poder activar el acceso externo.");
					mboxConfig.acceso_ext_activo = false;
					refreshItem(row, items); 
				}
				else
					mboxConfig.acceso_ext_activo = true;
			}
			else
				mboxConfig.acceso_ext_activo = false;
    	}
        	        	
		
       // Every row is rewritten from the config, then the extension is reported upward and
       // selection returns to row 0.
       refreshData(items);
  	   updateIFace.MBoxChanged(mboxConfig.ext_tekna);
       lista.setRowSelectionInterval(0, 0);
    }

    
    /**
     * Maps each config flag to index 1 when true and 0 when false. Rows beyond 3 are left
     * unchanged.
     */
    public void refreshItem(int item, JPropItem[] items){
        if(item == 0)
    	{        		
        	if(mboxConfig.activada)
        		items[0].setValueIndex(1);
        	else
        		items[0].setValueIndex(0);
    	}
        else if (item == 1) // clave
    	{
        	if(mboxConfig.passwordValido)
        		items[1].setValueIndex(1);
        	else
        		items[1].setValueIndex(0);
    	}
        else if(item == 2) // acceso interno protegido
    	{
        	if(mboxConfig.passwordIntActivo)
        		items[2].setValueIndex(1);
        	else
        		items[2].setValueIndex(0);
    	}
        else if(item == 3) // acceso externo
    	{
        	if(mboxConfig.acceso_ext_activo)
        		items[3].setValueIndex(1);
        	else
        		items[3].setValueIndex(0);
    	}
    }

    /**
     * Updates every row from the config, then pushes the items to the table display.
     */
    public void refreshData(JPropItem[] items)
    {
    	for(int i=0; i<items.length; i++)
        	refreshItem(i, items);

    	updateTableItems();
    }
    
    /**
     * Replaces a row's options with the action names, selects the first and marks it to go to its
     * default on click. The table redraws only when forceUpdate is set.
     */
    private void updateDefaultActionItem(int row, boolean forceUpdate)
    {
    	String[] accion_tipo = new String[lastItem];

    	for(int i=0; i<accion_tipo.length; i++)
    		accion_tipo[i] = PATActions.asString(i);
    	
    	JPropItem items[] = getItems();
    	items[row].setOptions(accion_tipo);
    	items[row].setValueIndex(0);
    	items[row].setDoDefaultOnClick();
    	
    	
    	if(forceUpdate)
    		updateTableItems();
    }
    
    
    private void addItems()
    {
        JPropItem items[] = new JPropItem[4];
        
        String[] accion_tipo = new String[lastItem];
    	for(int i=0; i<accion_tipo.length; i++)
    		accion_tipo[i] = PATActions.asString(i);
        
        items[0] = new JPropItem("Casilla habilitada", true, 
        		new String[]{"Deshabilitada", "Habilitada"});
        items[0].setValueIndex(0);
        
        items[1] = new JPropItem("Contraseña", true, 
        		new String[]{"No asignada", "Asignada"});
        items[1].setValueIndex(0);
        
        items[2] = new JPropItem("Acceso interno con contraseña", true, 
        		new String[]{"Desactivado", "Activado"});
        items[2].setValueIndex(0);
        
        items[3] = new JPropItem("Acceso externo", true, 
        		new String[]{"Desactivado", "Activado"});
        items[3].setValueIndex(0);

        setItems(items);
        // Overwrites the initial zero indexes with the config's current flags.
        refreshData(this.items);
    } 
    

	
}
