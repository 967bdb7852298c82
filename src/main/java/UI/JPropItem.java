/*
 * Holds one row of a property table: a name, an editable flag and a value chosen from an options
 * array. The selected index and its display string are kept together through setValueIndex. That
 * means options must be set before any index is selected.
 */
package UI;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

public class JPropItem
{       
        
        protected String nombre;
        protected boolean gotoDefaultOnClick = false;
        protected boolean editable;
        protected String valueStr;
        protected int valueInt;
        protected int valueIndex;

        public int getValueIndex()
        {
        	return valueIndex;
        }
        
        /**
         * Keeps valueStr in step with the index. Options must already be set and i must lie within
         * the array, or this throws.
         */
        public void setValueIndex(int i)
        {
        	valueIndex = i;
    		valueStr = options[i];
        }
        
        String[] options;
        public void setOptions(String[] op)
        {
        	options = op;
        }
        
        /**
         * If the replaced option is the selected one, calling setValueIndex again refreshes
         * valueStr. For example, with index 1 selected, renaming option 1 updates the shown text
         * at once.
         */
        public void setOptionValue(int i, String s){
        	options[i] = s;
        	
        	// utilizo el valor que está en valueIndex para actualizar la opción
        	// seleccionada. En caso que estemos modificando esa opción se actualizará automáticamente.
        	if(valueIndex == i)
        		setValueIndex(i);
        }
        
        /**
         * With this constructor options stays null, so setValueIndex and getCellEditor need
         * setOptions first.
         */
        public  JPropItem(String name, boolean canEdit) { // sin opciones (p.ej., para ints)
        	editable = canEdit;
        	nombre = name;
        	gotoDefaultOnClick = false;
        }
        
        public  JPropItem(String name, boolean canEdit, String[] values) {
        	editable = canEdit;
        	nombre = name;
        	setOptions(values);
        	gotoDefaultOnClick = false;
        }
        
        public void setDoDefaultOnClick(){
        	gotoDefaultOnClick = true;
        }
            
        public boolean isDoDefaultOnClick(){
        	return gotoDefaultOnClick;
        }
                
        /**
         * Builds a new combo box over the current options on each call, so later option changes
         * show up in the next editor returned.
         */
        public DefaultCellEditor getCellEditor()
        {
            JComboBox cbox = new JComboBox(options);
            return new DefaultCellEditor(cbox);
        }

            
 }
