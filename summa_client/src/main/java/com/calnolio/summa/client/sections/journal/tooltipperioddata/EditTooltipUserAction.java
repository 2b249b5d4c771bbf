/*
 * A user action that opens TooltipCommentDialog for one holder and one period, passing the
 * callback through. Its label and symbol are fixed at construction: edit when the holder already
 * has a tooltip for the period, add otherwise. A later change of the tooltip does not update them.
 */
package com.calnolio.summa.client.sections.journal.tooltipperioddata;

import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.summa.shared.container.businessevent.tooltipperioddata.TooltipPeriodDataHolder;

import java.awt.event.ActionEvent;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

final class EditTooltipUserAction extends ClientUserAction {

    private final TooltipPeriodDataHolder holder;
    private final Period period;
    private final TooltipDataChangedCallback callback;

    private static final Symbol editSymbol = Symbol.createCascadingSymbol(Symbol.DESCRIPTION_16, Symbol.SMALL_EDIT_16);
    private static final Symbol addSymbol = Symbol.createCascadingSymbol(Symbol.DESCRIPTION_16, Symbol.SMALL_ADD_16);

    public EditTooltipUserAction(UIContext context, TooltipPeriodDataHolder holder, Period period, TooltipDataChangedCallback callback) {
        // getTooltip is called twice, once for the label and once for the symbol; both checks test
        // only for null.
        super(context, holder.getTooltip(period) != null ? UIText.DE("Kommentar bearbeiten") : UIText.DE("Kommentar anlegen"),
                holder.getTooltip(period) != null ? editSymbol : addSymbol);
        this.holder = holder;
        this.period = period;
        this.callback = callback;
    }

    @Override
    protected void doExecute(ActionEvent e) {
        // The dialog is owned by this action's UI container.
        TooltipCommentDialog.showDialog(this.getUIContext().getUiContainer(), this.getUIContext(), holder, period, callback);
    }
}
