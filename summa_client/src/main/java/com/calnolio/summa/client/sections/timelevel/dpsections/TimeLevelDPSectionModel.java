/*
 * Loads the time level selected in the explorer into this keyed detail panel model, and writes
 * edits back to the server while holding a lock on that node. loadData reads a value map from
 * TimeLevelPanelServlet, copies its entries and the time level from DimensionAccess into the
 * model, and keeps the loaded archived flag in a field. doCommitChanges compares that flag with
 * the edited value and asks for confirmation when it differs. It then calls saveTimeLevel, which
 * sends an UpdateTimeLevelParameter built from the model values at that moment. getOIDsToLock and
 * saveTimeLevel both read currentNode, so they depend on loadData having set it first.
 */
package com.calnolio.summa.client.sections.timelevel.dpsections;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.SchedulableServletRequestAbortController;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.sections.AbstractLockDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.TimeLevelPanelServlet;
import com.calnolio.summa.shared.delayedexecution.UpdateTimeLevelParameter;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_util.Util;

/**
 * DetailPanelSection Model for Time Level specific data.
 */
public final class TimeLevelDPSectionModel extends AbstractLockDPSectionModel {

    /** cachedMonthRange holds the month range as loaded from the server */
    private static final String CACHED_MONTH_RANGE = "cachedMonthRange";

    /** timeLevelNode is the used time level */
    private static final String TIME_LEVEL_NODE = "timeLevelNode";

    /** currentNode is the time level node selected in the explorer */
    private IdentifiableView currentNode;

    /**
     * Archived state as last loaded, kept outside the model so doCommitChanges can tell whether
     * the user toggled the "archived" value.
     */
    private boolean archived;


    @Override
    public void activate() {}


    @Override
    public void deactivate() {
        // nothing implemented here
    }


    @Override
    public void loadData() throws LoadDataException {
        try {
            // A null explorer node ends the load with the model left as it was; no servlet call is
            // made.
            currentNode = (IdentifiableView) context.getCurrentExplorerNode();
            if (currentNode == null) return;
        }
        catch (ServerAccessException e) {
            throw e;
        }
        Map<String, Object> m;
        try {
            // The whole panel is read in one server call keyed by the node's object id. On failure
            // the error is shown to the user here, and the caller gets a LoadDataException.
            m = ServletAccess.get(TimeLevelPanelServlet.class).readPanelData(currentNode.getObjectID());
        }
        catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(context, e);
            throw new LoadDataException(e);
        }
        // The month range is stored twice, once as the editable "monthRange" and once under
        // CACHED_MONTH_RANGE, so the server value stays available after the user edits the range.
        try {
            set("key_type", m.get("key_type"));
            set("oid", m.get("oid"));
            set("name", m.get("name"));
            set("descriptionMediaDocument", m.get("descriptionMediaDocument"));
            set("monthRange", m.get("monthRange"));
            set(CACHED_MONTH_RANGE, m.get("monthRange"));
            set("archived", m.get("archived"));
            set("closed", m.get("closed"));
            set(TIME_LEVEL_NODE,
                    DimensionAccess.getInstance().getTimeLevel(currentNode.getObjectID()));
            // The field is only updated when the map held an archived value; otherwise the
            // previous field value stays.
            if (super.get("archived") != null) this.archived = (boolean) m.get("archived");
        }
        catch (ServerAccessException e) {
            throw e;
        }
        set("attributeValueMap", m.get("attributeValueMap"));

        // reset dirty flag
        propHasChanged().set(false);
    }


    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        // Users with the CONFIGURE_TIME_LEVELS permission get write access; everyone else gets a
        // read-only section.
        return com.calnolio.permission.SecurityManager.current()
                .hasPermission(SummaPermissions.TimeLevelPermissions.CONFIGURE_TIME_LEVELS)
                ? DPSectionModel.DPSectionMode.WRITE_ACCESS
                : DPSectionModel.DPSectionMode.READ_ACCESS;
    }


    @Override
    protected Set<Long> getOIDsToLock() {
        // Only the single node loaded by loadData is locked; the same lock is passed to the
        // servlet in saveTimeLevel.
        return Collections.singleton(currentNode.getObjectID());
    }


    @Override
    protected boolean doCommitChanges() {
        // ask for confirmation before archiving or activating a time level
        boolean wasArchivedStateChanged = (this.archived != (boolean) super.get("archived"));
        // The prompt runs only when the archived value changed. The message is picked by the new
        // value: true gives the archive text, false gives the activate text, and both name the
        // time level. Answering no cancels the commit with false and sends nothing.
        if (wasArchivedStateChanged && !LNOptionPane.showYesNoDialog(context.getUiContainer(), UIText.DE("Bitte bestätigen"),
                ((boolean) super.get("archived"))
                        ? UIText.textDE("Hiermit archivieren Sie die Plan-Datenebene '%1'. Dieser Vorgang kann einige Zeit in Anspruch nehmen. Möchten Sie fortfahren?").param("%1",
                                (NameData) super.get("name")).build()
                        : UIText.textDE("Hiermit aktivieren Sie die Plan-Datenebene '%1'. Dieser Vorgang kann einige Zeit in Anspruch nehmen. Möchten Sie fortfahren?").param("%1",
                                (NameData) super.get("name")).build())) {
            return false;
        }
        // The change flag doubles as the wait-dialog switch, so only archive or activate saves run
        // behind an abortable please-wait dialog; a first save never forces a rename.
        return saveTimeLevel(wasArchivedStateChanged, false);
    }


    /**
     * Returns true when the update call went through, false on any server error or when the user
     * declines a rename, and may call itself once per accepted rename prompt.
     */
    private boolean saveTimeLevel(boolean used_ForWaitDialog, boolean doForceRename) {
        try {
            // init servlet operation as ServerAccessRunnable with servlet
            // access
            final SchedulableServletRequestAbortController controller = new SchedulableServletRequestAbortController(
                    context);
            // The runnable reads the model values only when it runs, so the sent parameter
            // reflects the state at execution time, and it uses the section lock and the abort
            // controller.
            ServerAccessRunnable r = () -> {
                TimeLevelPanelServlet s = ServletAccess.get(TimeLevelPanelServlet.class, getLock(), true, controller);
                s.updateTimeLevel(new UpdateTimeLevelParameter(currentNode.getObjectID(),
                        ((NameData) get("name")).getGlobalName(), doForceRename, (MediaDocument) get("descriptionMediaDocument"),
                        (Map) get("attributeValueMap"),
                        LisaTimeLegacyUtil.lisaMonthRangeToMonthInterval((MonthRange) get("monthRange")),
                        (Boolean) get("archived"), (Boolean) get("closed")));
            };

            // With the dialog the request can be aborted through the shared controller; without it
            // the update runs directly on the calling thread.
            if (used_ForWaitDialog) {
                ServerAccessUIUtil.executeAbortableServerAccessDisplayingPleaseWaitDialog(context,
                        UIText.DE("Die Änderungen werden gespeichert..."), r, controller);
            }
            else {
                r.run();
            }

            return true;
        }
        catch (ServerAccessException e) {
            // if name already in use => ask whether to save anyway
            if (Util.equals(e.getErrorCode(), "NameAlreadyInUse")) {
                // On a name clash the server message is shown as a yes/no question; yes repeats
                // the whole save with doForceRename set to true, no returns false.
                boolean doRename = LNOptionPane.showYesNoDialog(context.getUiContainer(),
                        UIText.DE("\u00c4nderungen speichern"),
                        LNException.getMessageDataFrom(e));
                return doRename ? saveTimeLevel(used_ForWaitDialog, true) : false;
            }
            // Errors carrying any other error code get an exception dialog with the server
            // message; errors without a code fall through to the generic error display.
            if (e.getErrorCode() != null) {
                LNExceptionDialogCreator.newDialog(context).withTitle(UIText.DE("Fehler bei Action-Ausführung"))
                        .withMessage(LNException.getMessageDataFrom(e))
                        .withThrowable(e).show();
                return false;
            }
            // every other error is unexpected
            ServerAccessUIUtil.showErrorMessage(context, e);
            return false;
        }
    }
}
