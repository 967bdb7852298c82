package UI;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Icon;
import javax.swing.JToggleButton;

/** Botón que muestra un texto e ícono "arriba" y otro "abajo" (mientras está seleccionado). */
public class NiceToggleButton extends JToggleButton {

    private final String textUp, textDown;
    private final Icon iconUp, iconDown;

    public NiceToggleButton(String textUp, String textDown) {
        this(textUp, textDown, null, null);
    }

    public NiceToggleButton(String textUp, String textDown, Icon iconUp, Icon iconDown) {
        super(textUp, iconUp);
        this.textUp = textUp;
        this.textDown = textDown;
        this.iconUp = iconUp;
        this.iconDown = iconDown;
        // El modelo avisa tanto los clicks como los setSelected hechos desde el código
        addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                boolean down = isSelected();
                setText(down ? NiceToggleButton.this.textDown : NiceToggleButton.this.textUp);
                setIcon(down ? NiceToggleButton.this.iconDown : NiceToggleButton.this.iconUp);
            }
        });
    }
}
