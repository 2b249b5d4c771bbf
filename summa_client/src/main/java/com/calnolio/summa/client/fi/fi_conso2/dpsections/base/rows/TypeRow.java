/*
 * Shows a caption and a type label for the consolidatable. The label reads the model keys
 * "key_type" and "oid". Activation and deactivation reach the label before the base class.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows;

import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormLayout;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Row with the display of the data (type) of the consolidatable.
 */
public final class TypeRow extends AbstractGeneralPanelRow
{
    private final LNLabel caption = LNLabel.createCaption(UIText.DE("Typ:"));
    private final PanelTypeLabel typeLabel;

    public TypeRow(@NotNull UIContext uiContext)
    {
        this.typeLabel = PanelTypeLabel.createForElementConfigurationWithURIPath(uiContext);
    }

    @Override
    public void addRow(@NotNull FormLayout layout, int startRow)
    {
        // The bold font is set when the row is laid out, not in the constructor or in init.
        typeLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);

        layout.add(0, startRow, caption, FormLayout.LABEL_WEST);
        layout.add(1, startRow, 2, 1, typeLabel, FormLayout.HORIZONTAL_FILL);
    }

    @Override
    public void activate()
    {
        typeLabel.activate();
        super.activate();
    }

    @Override
    public void deactivate()
    {
        typeLabel.deactivate();
        super.deactivate();
    }

    /**
     * Inverts the requested state for the type label alone. For example, newUsable false returns
     * true. All other components keep the requested value.
     */
    @Override
    public boolean shouldSetUsable(Usable usable, boolean newUsable)
    {
        if (usable == typeLabel)
        {
            return !newUsable;
        }

        return newUsable;
    }

    @Override
    protected void init()
    {
        typeLabel.setModelAndKey(getModel(), "key_type", "oid");
    }

    @Override
    protected void setVisible(boolean visible)
    {
        caption.setVisible(visible);
        typeLabel.setVisible(visible);
    }
}
