/*
 * Section model that can override its display mode and commits edits through the panel data
 * servlet. A mode set from outside wins over the inherited one until it is reset to null. Saving
 * sends a copy of the model's map to the server. If the server answers with a name conflict or
 * asks to confirm removing historical rates, the user is asked, and on yes the save repeats with
 * the matching option added.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.base;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.Util;

/**
 * Model type for consolidatable element DPSections.
 */
public class ConsolidatableElementDPSectionModel
        extends DefaultDPSectionModel {

    private DPSectionModel.DPSectionMode mode;

    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        // Null means no override, so the inherited mode applies.
        if (mode != null) {
            return mode;
        }

        return super.getDPSectionMode();
    }

    public void setDPSectionMode(DPSectionModel.DPSectionMode mode) {
        this.mode = mode;
    }

    @Override
    protected boolean doCommitChanges() {
        // The first attempt carries no options, so neither the name flag nor the historical rate
        // entry is sent.
        return saveWithConfirmation(Collections.emptySet());
    }

    private boolean saveWithConfirmation(Set<SaveOption> options) {
        // Working on a copy keeps the extra flag out of the model's own map.
        Map<String, Object> updateMap = new HashMap<>(getMap());

        if (options.contains(SaveOption.HISTORICAL_RATE_HANDLER)) {
            updateMap.put("removeAllHistoricalRateIfNecessary", true);
        }

        // The name option becomes the servlet's boolean argument, while the historical rate option
        // travels only as a map entry.
        ServerAccessRunnable saveRunnable = () -> ServletAccess.get(PanelDataServlet.class, getLock(), true)
                .updateByPanelDataIncludingIdentifiableName(node.getObjectID(), updateMap, options.contains(SaveOption.NAME));

        try {
            ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(context, (Data) Text.NIL, saveRunnable);
            return true;

        } catch (ServerAccessException e) {
            String code = e.getErrorCode();
            // Any other error code, null included, is shown as an error and the save returns
            // false.
            boolean nameConflict = Util.equals(code, "NameAlreadyInUse");
            boolean historicalRateConflict = Util.equals(code, "needConfirmationToRemoveAllHistoricalRates");

            if (!nameConflict && !historicalRateConflict) {
                ServerAccessUIUtil.showErrorMessage(context, e);
                return false;
            }

            // the user confirms and the save is retried with the matching option
            if (LNOptionPane.showYesNoDialog(context.getUiContainer(), UIText.DE("Änderungen speichern"),
                    LNException.getMessageDataFrom(e))) {

                // Options build up across retries. A name conflict first gives {NAME}, and a later
                // historical rate request gives {NAME, HISTORICAL_RATE_HANDLER}, so an earlier
                // confirmed conflict stays resolved on the next attempt.
                Set<SaveOption> nextOptions = new HashSet<>(options);

                nextOptions.add(nameConflict ? SaveOption.NAME : SaveOption.HISTORICAL_RATE_HANDLER);

                return saveWithConfirmation(nextOptions);

            } else {
                // Declining leaves the changes uncommitted and reports failure.
                return false;
            }
        }
    }

    private enum SaveOption {
        NAME, HISTORICAL_RATE_HANDLER
    }
}
