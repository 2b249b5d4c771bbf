/*
 * Answers the DISCOVER_ACCOUNT_MAPPINGS discover request with one seven-column row per account
 * assignment held by the assignment-table import configurations. getData first picks where
 * assignments come from: nothing without the edit permission, one table by OID, one table by name,
 * or all tables chained together. It then wraps that iterator in an anonymous DiscoverLNResultSet
 * whose doFillDataRow writes the table, source and target columns, and whose isPermitted drops
 * assignments whose target account lies in a workspace the caller may not access. The result set
 * gets no restriction handlers, so the restriction map is applied only while choosing the
 * iterator.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.connections.jdbc.JDBCResultSet;
import com.calnolio.lisa.datawrapper.data.DataColumn;
import com.calnolio.lisa.datawrapper.data.DataRowMetaData;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.permission.SecurityManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.susaimport.Assignment;
import com.calnolio.summa.database.model.susaimport.ImportConfiguration;
import com.calnolio.summa.database.model.susaimport.SuSaAssignmentTable;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.restrictions.RestrictionHandler;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.num.Int64;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.VarChar;
import ln.base_util.IteratorUtil;
import ln.base_util.IteratorUtil.MultipleIterator;
import ln.base_util.Util;

/**
 * This class is responsible for the discover request DISCOVER_ACCOUNT_MAPPINGS.
 */
public class DiscoverAccountAssignmentsRequest extends DiscoverRequest {
    /**
     * Built once in the constructor; its column order is the index order used by row.set in
     * doFillDataRow, 0 for MAPPING_TABLE_OID through 6 for TARGET_ACCOUNT_NAME.
     */
    private final DataRowMetaData columnMetaData;

    public DiscoverAccountAssignmentsRequest() {
        this.columnMetaData = new DataRowMetaData();
        this.columnMetaData.addDataColumn(new DataColumn("MAPPING_TABLE_OID", UserDefinedDataType.valueOf(Int64.TYPE)));
        this.columnMetaData.addDataColumn(new DataColumn("MAPPING_TABLE_NAME", UserDefinedDataType.valueOf(VarChar.TYPE)));
        this.columnMetaData.addDataColumn(new DataColumn("SOURCE_NAME", UserDefinedDataType.valueOf(VarChar.TYPE)));
        this.columnMetaData.addDataColumn(new DataColumn("SOURCE_TYPE", UserDefinedDataType.valueOf(VarChar.TYPE)));
        this.columnMetaData.addDataColumn(new DataColumn("TARGET_ACCOUNT_HIERARCHY_OID", UserDefinedDataType.valueOf(Int64.TYPE)));
        this.columnMetaData.addDataColumn(new DataColumn("TARGET_ACCOUNT_OID", UserDefinedDataType.valueOf(Int64.TYPE)));
        this.columnMetaData.addDataColumn(new DataColumn("TARGET_ACCOUNT_NAME", UserDefinedDataType.valueOf(VarChar.TYPE)));
    }
    
    @Override
    public String getUUID() {
        return "0A9D8103-42B1-4411-8FA7-657CBB3C6528"; 
    }
    
    @Override
    public String getSchemaRowsetName() {
        return "DISCOVER_ACCOUNT_MAPPINGS";
    }
    
    @Override
    public String getDescription() {
        return "A list of all assigned accounts.";
    }
    
    @Override
    protected DataRowMetaData getColumnData() {
        return this.columnMetaData;
    }
    
    @Override
    protected List<DataColumn> getRestrictableColumns() {
        // Builds a new list on each call; these two names are the only restriction keys getData
        // reads.
        List<DataColumn> list = new ArrayList<DataColumn>();
        list.add(new DataColumn("MAPPING_TABLE_OID", UserDefinedDataType.valueOf(Int64.TYPE)));
        list.add(new DataColumn("MAPPING_TABLE_NAME", UserDefinedDataType.valueOf(VarChar.TYPE)));
        return list;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected JDBCResultSet getData(Map<String, String> restrictions) throws LNXMLAInfoException {
        // Only the name branch and the unrestricted branch read this list.
        List<ImportConfiguration> assignmentTableIt = SummaRoot.current().getImportConfigurationManager().getAllConfigurations(
            SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType.AssignmentTable);
        
        final Iterator<Assignment> it;
        // Without the edit permission the result is simply empty, and the restrictions are neither
        // checked nor able to raise an error.
        if (!SecurityManager.current().hasPermission(SummaPermissions.ImportPermissions.EDIT_ASSIGNMENT_TABLE)) {
            it = IteratorUtil.getEmptyIterator();
        } else if (restrictions.containsKey("MAPPING_TABLE_OID")) {
            String oidStr = restrictions.get("MAPPING_TABLE_OID");
            try {
                // A value such as "abc" makes Long.parseLong throw NumberFormatException, which is
                // reported below as an invalid number.
                Identifiable configurationItem = IdentifiableManager.current().getIdentifiable(Long.parseLong(oidStr));
                if (configurationItem instanceof SuSaAssignmentTable) {
                    if (restrictions.containsKey("MAPPING_TABLE_NAME")) {
                        // A name that does not match the table's name is an error rather than an
                        // empty result.
                        if (!Util.equals(configurationItem.getNameAsString(), restrictions.get("MAPPING_TABLE_NAME"))) { throw new LNXMLAInfoException("mapping table with oid '" + oidStr + " ' does not have the name '" + restrictions.get("MAPPING_TABLE_NAME") + "'!",
                            (byte) 2, null); }
                    }
                    it = ((SuSaAssignmentTable) configurationItem).getAccountAssignments();
                } else {
                    // The OID exists but belongs to an object that is not an assignment table.
                    throw new LNXMLAInfoException("oid '" + oidStr + " ' does not represent a mapping table!", (byte) 2, null);
                }
            } catch (final IdentifiableNotFoundException e) {
                throw new LNXMLAInfoException("no mapping table with oid '" + oidStr + " ' found!", (byte) 2, null);
            } catch (final NumberFormatException e) {
                throw new LNXMLAInfoException("oid '" + oidStr + " ' is not a valid number!", (byte) 2, null);
            }
        } else if (restrictions.containsKey("MAPPING_TABLE_NAME")) {
            String name = restrictions.get("MAPPING_TABLE_NAME");
            Iterator<Assignment> assignIt = null;
            // The first configuration whose name matches wins, so later tables with the same name
            // are never read.
            for (ImportConfiguration state : assignmentTableIt) {
                if (Util.equals(state.getNameAsString(), name)) {
                    assignIt = ((SuSaAssignmentTable) state).getAccountAssignments();
                    break;
                }
            }
            // Still null when no name matched, including when there are no assignment-table
            // configurations at all.
            if (assignIt == null) { throw new LNXMLAInfoException("no assignment table with name '" + name + " ' found!", (byte) 2, null); }
            it = assignIt;
        } else {
            // Chains the assignments of every table in the order getAllConfigurations returns
            // them; with no configurations no iterator is added.
            MultipleIterator<Assignment> multIt = new MultipleIterator<Assignment>();
            for (ImportConfiguration state : assignmentTableIt) {
                multIt.addIterator(((SuSaAssignmentTable) state).getAccountAssignments());
            }
            it = multIt;
        }

        // The empty handler list means passesRestrictions only calls isPermitted for each
        // assignment.
        return new DiscoverLNResultSet<Assignment>(it, this.columnMetaData, Collections.<RestrictionHandler<Assignment>> emptyList()) {
            @Override
            protected void doFillDataRow(MutableInputDataRow row, Assignment assignment) {
                // The owning table is looked up per assignment because, in the unrestricted case,
                // rows from several tables are interleaved.
                SuSaAssignmentTable table = (SuSaAssignmentTable) IdentifiableManager.current().getIdentifiableThrowRuntimeException(assignment.getAssignmentTableOID());
                
                Identifiable target = assignment.getTarget();
                row.set(0, table.getObjectID());
                row.set(1, table.getNameAsString());
                row.set(2, assignment.getSourceName());
                row.set(3, assignment.getSourceType());
                // A target that is not an Account, including null, gives 0 for both OID columns
                // and a null name, so such a row still shows the table and source.
                row.set(4, target instanceof Account ? ((Account)target).getWorkspaceOID() : 0L);
                row.set(5, target instanceof Account ? target.getObjectID() : 0L);
                row.set(6, target instanceof Account ? target.getNameAsString() : null);
            }

            @Override
            protected boolean isPermitted(Assignment oid) {
                // Non-account targets are always allowed; for an account the check uses its
                // workspace OID, the same value written to TARGET_ACCOUNT_HIERARCHY_OID.
                Identifiable target = oid.getTarget();
                if (target instanceof Account) {
                    SecurityManager sm = SecurityManager.current();
                    return sm.hasPermission(SummaPermissions.HierarchyPermissions.createSectionAccessPermission(((Account)target).getWorkspaceOID()));
                } else {
                    return true;
                }
            }
        };
    }
}
