/*
 * Toolbar button labelled "Standard", with no symbol, that resets the period form's period
 * configuration to its default through the view context.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.useractions;

import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.summa.client.sections.journal.formbe.gui.toolbar.AbstractFormButton;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;

public class ToDefaultButton extends AbstractFormButton {

    public ToDefaultButton(PeriodFormViewContext context) {
        super(UIName.DE("Standard"), Symbol.NIL, context);
    }

    @Override
    protected boolean isUsable(LNTableSelection tableSelection, boolean selectionValid, boolean selectionInHeader) {
        // Enabled whatever the table selection is, since the reset does not depend on selected
        // cells.
        return true;
    }

    /**
     * The cast relies on the constructor having passed a PeriodFormViewContext to the superclass.
     */
    @Override
    protected void actionPerformed(LNTableSelection selection) {
        ((PeriodFormViewContext) getContext()).periodConfigToDefault();
    }

}
