/*
 * Shows a caption and a hyperlink for the model's consolidationDimension value, and navigates to
 * that element when the link is clicked. init creates the hyperlink and binds it to the model key.
 * addRow and setVisible must therefore only run after init, because until then the field is null.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.group.rows;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.AbstractGeneralPanelRow;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ConsolidationDimensionRow extends AbstractGeneralPanelRow
{
    private final LNLabel label = LNLabel.createCaption(ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION.getLabelNameWithColon());
    private LNHyperlink hyperlink;
    private final ActionListener navigationListener = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // The source check lets only this row's hyperlink trigger navigation. The target is
            // read from the model at click time, so it follows later model changes.
            if (e.getSource() == hyperlink)
            {
                IdentifiableView consolidationDimension = (IdentifiableView) getModel().get("consolidationDimension");
                navigateTo(consolidationDimension, "_consolidatableElementHolderElement_");
            }
        }
    };

    @Override
    protected void init()
    {
        hyperlink = new LNHyperlink();
        hyperlink.setModelAndKey(getModel(), "consolidationDimension");
        hyperlink.addActionListener(navigationListener);
    }

    @Override
    public void addRow(FormLayout formLayout, int row)
    {
        formLayout.add(0, row, label, FormLayout.LABEL_WEST);
        // The hyperlink spans two columns starting at column 1, beside the caption in column 0.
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
        // The flag is inverted for the hyperlink: with usable1 true it returns false, so the link
        // is only usable while the row is not. Other components fall back to the base rule.
        if (usable == hyperlink)
        {
            return !usable1;
        }
        return super.shouldSetUsable(usable, usable1);
    }

}
