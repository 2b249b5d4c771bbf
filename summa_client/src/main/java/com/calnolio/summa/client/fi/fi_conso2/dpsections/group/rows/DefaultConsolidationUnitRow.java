/*
 * Pairs a German caption with a hyperlink bound to defaultConsolidationUnit. Clicking the link
 * navigates to the unit read from the model at that moment.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.group.rows;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.AbstractGeneralPanelRow;

import java.awt.event.ActionListener;

import ln.base_data.i18n.UIText;

public class DefaultConsolidationUnitRow extends AbstractGeneralPanelRow
{
    private final LNLabel label = LNLabel.createCaption(UIText.DE("Standardkonsolidierungseinheit:"));
    private LNHyperlink hyperlink;
    /**
     * Held in a field so one listener instance is added in init. The source check ignores events
     * from any other component.
     */
    private final ActionListener navigationListener = e -> {
        if (e.getSource() == hyperlink)
        {
            IdentifiableView consUnit = (IdentifiableView) getModel().get("defaultConsolidationUnit");
            navigateTo(consUnit, "_consolidatableElementHolderElement_");
        }
    };

    @Override
    protected void init()
    {
        // The hyperlink is created here rather than at construction, so addRow and setVisible need
        // init to have run first.
        hyperlink = new LNHyperlink();
        hyperlink.setModelAndKey(getModel(), "defaultConsolidationUnit");
        hyperlink.addActionListener(navigationListener);
    }

    @Override
    public void addRow(FormLayout formLayout, int row)
    {
        formLayout.add(0, row, label, FormLayout.LABEL_WEST);
        formLayout.add(1, row, 2, 1, hyperlink, FormLayout.WEST);
    }

    @Override
    protected void setVisible(boolean visible)
    {
        label.setVisible(visible);
        hyperlink.setVisible(visible);
    }

    @Override
    public boolean shouldSetUsable(Usable usable, boolean usable1)
    {
        // For the hyperlink the answer is the negation of usable1, so enabling the row turns the
        // link off and disabling it turns the link on. Every other component uses the base class
        // rule.
        if (usable == hyperlink)
        {
            return !usable1;
        }
        return super.shouldSetUsable(usable, usable1);
    }

}
