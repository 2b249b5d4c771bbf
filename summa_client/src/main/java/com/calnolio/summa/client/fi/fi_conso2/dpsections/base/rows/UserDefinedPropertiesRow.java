/*
 * Shows one checkbox for the model key "userDefinedProperties". The checkbox decides whether the
 * name, icon and format rows may be edited. init binds it and registers a model listener and a
 * click listener. Both listeners stay attached, since this row never removes them. Whenever the
 * key changes, updateEditState forces those three rows usable only if the box is checked and the
 * panel is editable, and it sets the checkbox text bold or plain to match. When the user unchecks
 * the box, the target's name, symbol and row format are copied back into the model.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormLayout;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Row, that displays a checkbox controlling whether to treat further properties of the formatting sub panel individually.
 */
public class UserDefinedPropertiesRow extends AbstractGeneralPanelRow
{
    private final PanelCheckBox propertyCheckBox = new PanelCheckBox(UIText.DE("Name, Symbol, Formatierung und Attribute individuell festlegen"));

    @Override
    public void init()
    {
        this.propertyCheckBox.setModelAndKey(getModel(), "userDefinedProperties");
        getModel().getPropertyChangeFacade().addPropertyChangeListener("userDefinedProperties", new EditStateListener());
        this.propertyCheckBox.addActionListener(new PropertyCopyListener());

        // Applies the initial state, because EditStateListener only fires on later changes.
        updateEditState();
    }

    @Override
    public void addRow(@NotNull FormLayout layout, int startRow)
    {
        layout.add(0, startRow, 3, 1, this.propertyCheckBox, FormLayout.HORIZONTAL_FILL);
    }

    @Override
    public boolean shouldSetUsable(Usable usable, boolean newUsable)
    {
        // For components of the name, icon or format row, newUsable is ignored. The result is true
        // only when the box is checked and the panel is editable. The key must hold a Boolean
        // here, as the cast and unboxing require.
        if ((getConsolidationRow(IconRow.class).isUsableComponent(usable))
            || (getConsolidationRow(FormatRow.class).isUsableComponent(usable))
            || (getConsolidationRow(NameRow.class).isUsableComponent(usable)))
        {
            return ((Boolean)getModel().get("userDefinedProperties")).booleanValue()
                    && isEditable();
        }
        return newUsable;
    }

    @Override
    protected void setVisible(boolean visible)
    {
        this.propertyCheckBox.setVisible(visible);
    }

    private final class PropertyCopyListener implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Only a click that leaves the box unchecked copies the values. Checking the box keeps
            // the current name, symbol and format.
            if (!UserDefinedPropertiesRow.this.propertyCheckBox.isSelected())
            {
                copyTargetProperties();
            }
        }
    }

    private final class EditStateListener
        implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            updateEditState();
        }
    }

    private void updateEditState()
    {
        boolean value = ((Boolean)getModel().get("userDefinedProperties")).booleanValue();
        getConsolidationRow(NameRow.class).setForceUsable((value) && (isEditable()));
        getConsolidationRow(IconRow.class).setForceUsable((value) && (isEditable()));
        getConsolidationRow(FormatRow.class).setForceUsable((value) && (isEditable()));

        // deriveFont with a style only changes bold or plain, and keeps the font family and size.
        this.propertyCheckBox.setFont(this.propertyCheckBox.getFont().deriveFont((value) ? Font.BOLD : Font.PLAIN));
    }

    /**
     * Reads "target" as an IdentifiableView. It must be non-null, because its getters are called
     * directly.
     */
    private void copyTargetProperties()
    {
        PanelModel model = getModel();
        IdentifiableView target = (IdentifiableView)model.get("target");

        model.set("name", target.getNameData());
        model.set("symbol", target.getSymbol());
        model.set("rowFormatID", target.getRowFormatID());
    }
}
