/*
 * Shows a caption and a reference field for the reference item of the current consolidatable. The
 * converter given to the constructor is handed to that field. init connects the field to the panel
 * model and the detail panel context. activate and deactivate forward to the field after the base
 * call.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows;

import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.fi.fi_conso2.base.ReferencePanelField;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Row for the display of the reference item of the current consolidatable.
 */
public class ReferenceConsolidatableRow extends AbstractGeneralPanelRow
{
    private final LNLabel caption = LNLabel.createCaption(UIText.DE("Bezug auf:"));
    private final ReferencePanelField referenceField;

    public ReferenceConsolidatableRow(@NotNull ConsolidatableElementMetaData.Converter converter)
    {
        this.referenceField = new ReferencePanelField(converter);
    }

    @Override
    public void init()
    {
        referenceField.init(getModel(), getDetailPanelContext());
    }

    @Override
    public void addRow(@NotNull FormLayout layout, int startRow)
    {
        layout.add(0, startRow, caption, FormLayout.LABEL_WEST);
        layout.add(1, startRow, 2, 1, referenceField, FormLayout.HORIZONTAL_FILL);
    }

    /**
     * Inverts the requested state for hyperlinks that belong to the reference field. For example,
     * a request to make them unusable (false) returns true. Every other component gets the
     * requested value unchanged.
     */
    @Override
    public boolean shouldSetUsable(Usable usable, boolean newUsable)
    {
        if (usable instanceof LNHyperlink && referenceField.isHyperlinkComponent((LNHyperlink)usable))
        {
            return !newUsable;
        }
        return newUsable;
    }

    @Override
    public void activate()
    {
        super.activate();
        referenceField.activate();
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
        referenceField.deactivate();
    }

    @Override
    protected void setVisible(boolean visible)
    {
        caption.setVisible(visible);
        referenceField.setVisible(visible);
    }
}
