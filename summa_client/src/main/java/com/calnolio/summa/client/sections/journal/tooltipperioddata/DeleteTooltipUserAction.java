/*
 * A user action that removes the comments of several holder/period pairs at once. The constructor
 * copies the pairs into the action's own list and picks its label from their count. doExecute sets
 * each pair's tooltip to null and reports all of them to the callback in a single call.
 */
package com.calnolio.summa.client.sections.journal.tooltipperioddata;

import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.summa.shared.container.businessevent.tooltipperioddata.TooltipPeriodDataHolder;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_util.Tuple;

final class DeleteTooltipUserAction extends ClientUserAction {

    /**
     * Erstellt die Angaben für das Löschen mehrerer Kommentare zu Zellen.
     *
     * @param uiContext   Der UI-Kontext
     * @param itemsToDelete Eine Liste von Kommentaren-Bearbeitern und zugehörigen Perioden.
     * @param callback Callback um der Section-Ansicht eine Änderung mitzuteilen.
     */
    public DeleteTooltipUserAction(
            UIContext uiContext,
            List<Tuple<TooltipPeriodDataHolder, Period>> itemsToDelete,
            TooltipDataChangedCallback callback) {
        // Exactly one pair gives the singular label; otherwise %1 is replaced by the count, e.g.
        // three pairs give the label with 3.
        super(uiContext, UIText.iif(itemsToDelete.size() == 1).
                thenDE("Kommentar löschen").
                otherwise("%1 Kommentare löschen").param("%1", itemsToDelete.size()).build(), deleteSymbol);
        this.callback = callback;
        // addAll copies the elements into the action's own list, so later changes to the caller's
        // list do not affect what gets deleted.
        tooltipEntries.addAll(itemsToDelete);
    }

    @Override
    protected void doExecute(ActionEvent ae) {

        // Every processed entry is added, so the list ends up matching tooltipEntries in the same
        // order.
        List<Tuple<TooltipPeriodDataHolder, Period>> tooltipChangeInfo = new ArrayList<Tuple<TooltipPeriodDataHolder, Period>>();
        for(Tuple<TooltipPeriodDataHolder, Period> entry : tooltipEntries){
            final TooltipPeriodDataHolder holder = entry.getElement1();
            final Period p = entry.getElement2();

            final String tooltip = holder.getTooltip(p);
            // The assertion relies on TooltipPeriodDataSupport building delete actions only from
            // cells that have a tooltip; with assertions off, such a pair is still set to null and
            // reported.
            assert tooltip != null : "snh";

            holder.setTooltip(p, null);
            tooltipChangeInfo.add(new Tuple<TooltipPeriodDataHolder, Period>(holder, p));
        }

        // The callback is optional and is skipped when it is null or nothing was cleared.
        if (callback != null && !tooltipChangeInfo.isEmpty()) {
            callback.cellTooltipChanged(tooltipChangeInfo);
        }
    }

    private static final Symbol deleteSymbol =  Symbol.createCascadingSymbol(Symbol.DESCRIPTION_16, Symbol.SMALL_DELETE_16);

    private final List<Tuple<TooltipPeriodDataHolder, Period>> tooltipEntries = new ArrayList<Tuple<TooltipPeriodDataHolder, Period>>();
    private final TooltipDataChangedCallback callback;
}
