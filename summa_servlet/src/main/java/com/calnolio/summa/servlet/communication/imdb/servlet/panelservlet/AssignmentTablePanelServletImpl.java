/*
 * Backs the assignment table panel. It loads a SuSaAssignmentTable by OID and builds either its
 * data container or a key-value map for the panel. It also checks whether the current user may
 * access a profit center the table names, and replays undo records. Each read resolves the table
 * through IdentifiableManager.current() and turns an unknown OID into ServerAccessException. Undo
 * records are applied through the static rename and kill helpers of
 * DefaultIdentifiableServletImpl, not through the table.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.util.usage.UsageFactory;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.servlet.communication.imdb.servlet.DefaultIdentifiableServletImpl;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.susaimport.AccountFramework;
import com.calnolio.summa.database.model.susaimport.SuSaAssignmentTable;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.AssignmentTablePanelServlet;
import com.calnolio.summa.shared.container.AssignmentTableContainer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public class AssignmentTablePanelServletImpl extends AbstractIMDBServlet implements AssignmentTablePanelServlet {
    /**
     * Map keys used in readPanelData for the account framework view and the rename-to-source flag;
     * the other entries use inline string literals.
     */
    private static final String KEY_ACCOUNT_FRAMEWORK = "keyAccountFramework";
    private static final String KEY_RENAME_TO_SOURCE = "renameToSource";

    @NotNull
    @Override
    public AssignmentTableContainer readAssignmentTableContainer(long assignmentTableOID) throws ServerAccessException {
        final SuSaAssignmentTable table;
        try {
            table = (SuSaAssignmentTable)IdentifiableManager.current().getIdentifiable(assignmentTableOID);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
        // The result comes entirely from the table's own createDataContainer; the servlet adds
        // nothing to it.
        return table.createDataContainer();
    }
    
    @Override
    public boolean readHasPermissionForProfitCenter(long assignmentTableOid, String profitCenterName) throws ServerAccessException {
    	final SuSaAssignmentTable table;
        try {
            table = (SuSaAssignmentTable)IdentifiableManager.current().getIdentifiable(assignmentTableOid);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
        
        // If the table knows no profit center of that name, access is granted (true) without any
        // permission check.
        ProfitCenter profitCenter = table.getProfitCenterByName(profitCenterName);
        if (profitCenter == null) {
        	return true;
        } else if (profitCenter instanceof AccountingAreaElement) {
        	Permission permission = SummaPermissions.createAccountingAreaAccessPermission(profitCenter.getObjectID(), false, false);
        	return com.calnolio.permission.SecurityManager.current().hasPermission(permission);
        } else if (profitCenter instanceof ConsolidationAreaElement) {
        	Permission permission = SummaPermissions.createConsolidationAreaAccessPermission(profitCenter.getObjectID(), false, false);
        	return com.calnolio.permission.SecurityManager.current().hasPermission(permission);
        } else {
        	// Any other ProfitCenter subtype is rejected with an exception instead of being
        	// answered true or false.
        	throw new IllegalStateException("snh: unsupported " + profitCenter.getClass());
        }
    }

    @NotNull
    @Override
    public Map<String, Object> readPanelData(long assignmentTableOID) throws ServerAccessException {
        final SuSaAssignmentTable table;
        try {
            table = (SuSaAssignmentTable)IdentifiableManager.current().getIdentifiable(assignmentTableOID);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }

        // May be null; the account framework entry below is then stored with a null value rather
        // than left out of the map.
        AccountFramework assignmentTableFramework = table.getAccountFramework();

        // create output map
        Map<String, Object> out = new HashMap<String, Object>();
        out.put("name", table.getNameData());
        out.put("descriptionMediaDocument", table.getMediaDocument());
        out.put(KEY_ACCOUNT_FRAMEWORK, assignmentTableFramework == null ? null : assignmentTableFramework.createIdentifiableView());
        out.put("oid", table.getObjectID());
        out.put("key_type", UIText.DE("Zuordnungstabelle"));
        out.put(KEY_RENAME_TO_SOURCE, table.isRenameToSourceEnabled());
        out.put("generalLedger", table.getFinancialPositionModel().createIdentifiableView());

        // Usage entries are written into the same map after the fixed keys above.
        UsageFactory.addUsageToPanelData(table, out);

        return out;
    }

    @Override
    public void executeWritingUndoAll(@NotNull final List<UndoContainer> undoList) throws ServerAccessException {
        // Entries are applied in list order. The first IdentifiableNotFoundException or unknown
        // container type stops the loop, and the entries already processed stay applied.
        for (UndoContainer container : undoList) {
            try {
                // A rename record sets the object back to the stored name, and a create record is
                // undone by killing the object with that OID.
                if (container instanceof UndoRenameContainer) {
                    DefaultIdentifiableServletImpl.renameIdentifiable(container.getObjectID(), ((UndoRenameContainer) container).getName(), false);
                } else if (container instanceof UndoCreateContainer) {
                    DefaultIdentifiableServletImpl.killIdentifiable(container.getObjectID());
                } else {
                    throw new IllegalStateException("snh: Unknown UndoContainer");
                }
            } catch (IdentifiableNotFoundException e) {
                throw new ServerAccessException(e);
            }
        }
    }
}
