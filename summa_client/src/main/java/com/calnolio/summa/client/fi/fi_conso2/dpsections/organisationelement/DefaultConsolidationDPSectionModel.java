/*
 * Commits a consolidation element's panel data to the server and derives the section's access mode
 * from the current user's permissions. doCommitChanges starts saveWithOptions with no options.
 * When the server rejects the save with one of two known error codes and the user confirms, the
 * save runs again with one more option. That option either sets the name flag of the update call
 * or adds a historical-rate removal entry to the sent data. Any other server error is shown, and
 * the commit reports false.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.Util;

public class DefaultConsolidationDPSectionModel
        extends DefaultDPSectionModel {

    /**
     * Options collected across retries. NAME turns on the last argument of the servlet update; the
     * other option adds the removeAllHistoricalRateIfNecessary entry to the sent map.
     */
    private enum UpdateOption {
        NAME,
        REMOVE_ALL_HISTORICAL_RATE_BE_HANDLERS_IF_NECESSARY,
    }

    private static final String NAME_KEY = "name";

    public static final String NEW_CURRENCY_CONVERSION_TABLES = "newCurrencyConversionTables";

    @Override
    protected boolean doCommitChanges() {
        // Starting from an empty set means the first attempt sends neither the name flag nor the
        // historical-rate entry.
        return saveWithOptions(Collections.emptySet());
    }

    // Saves the panel data; on a confirmable server error the user is asked and the save is retried with the extra option
    private boolean saveWithOptions(Set<UpdateOption> updateOptions) {
        // Copied so that the extra entry goes only into the request and never into the model's own
        // map.
        final Map panelData = new HashMap<>(getMap());
        if (updateOptions.contains(UpdateOption.REMOVE_ALL_HISTORICAL_RATE_BE_HANDLERS_IF_NECESSARY)) {
            panelData.put("removeAllHistoricalRateIfNecessary", true);
        }
        // Wrapped in a lambda so the server call runs inside the please-wait dialog helper below;
        // the servlet is fetched with this model's lock.
        final ServerAccessRunnable runnable = () -> ((PanelDataServlet) ServletAccess.get(PanelDataServlet.class, getLock(), true))
                .updateByPanelDataIncludingIdentifiableName(node.getObjectID(), panelData, updateOptions.contains(UpdateOption.NAME));

        try {
            ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(context, Text.NIL, runnable);
            return true;
        } catch (ServerAccessException ex) {
            final String errorCode = ex.getErrorCode();
            // An exception without an error code skips the retry logic and falls through to the
            // error message.
            if (errorCode != null) {
                final boolean nameAlreadyInUse = Util.equals(errorCode, "NameAlreadyInUse");
                final boolean needsConfirmation = Util.equals(errorCode, "needConfirmationToRemoveAllHistoricalRates");
                if (nameAlreadyInUse || needsConfirmation) {
                    if (LNOptionPane.showYesNoDialog(context.getUiContainer(), UIText.DE("Änderungen speichern"), LNException.getMessageDataFrom(ex))) {
                        // A fresh set is built instead of changing the caller's, so each recursion
                        // level keeps its own options, and the innermost attempt's result becomes
                        // the commit result.
                        final Set<UpdateOption> updatedOptions = new HashSet<>(updateOptions);
                        // Example: the first attempt fails with NameAlreadyInUse and the user
                        // answers yes, so the retry sends {NAME}. If that fails with
                        // needConfirmationToRemoveAllHistoricalRates and the user agrees again,
                        // the third attempt sends {NAME,
                        // REMOVE_ALL_HISTORICAL_RATE_BE_HANDLERS_IF_NECESSARY}.
                        updatedOptions.add(nameAlreadyInUse ?
                                                UpdateOption.NAME
                                                : UpdateOption.REMOVE_ALL_HISTORICAL_RATE_BE_HANDLERS_IF_NECESSARY);
                        return saveWithOptions(updatedOptions);
                    }
                    // Declining the dialog cancels the commit without showing a further error.
                    return false;
                }
            }
            ServerAccessUIUtil.showErrorMessage(context, ex);
            return false;
        }
    }

    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        // Permissions are checked from strongest to weakest, so a user holding both gets write
        // access.
        if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.ConsolidationHierarchyPermissions.CREATE_AND_MODIFY)) {
            return DPSectionModel.DPSectionMode.WRITE_ACCESS;
        } else if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.ConsolidationHierarchyPermissions.SHOW_CONSOLIDATION_HIERARCHY)) {
            return DPSectionModel.DPSectionMode.READ_ACCESS;
        } else {
            return DPSectionModel.DPSectionMode.NO_ACCESS;
        }
    }
}
