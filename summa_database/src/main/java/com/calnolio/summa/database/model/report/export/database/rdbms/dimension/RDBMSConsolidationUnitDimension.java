/*
 * Exports organisation trees into two tables: one row per unit (UID, name, type, root flag, format
 * ID), and one row per parent-child edge of a tree, keyed by root.
 * getOrCreateConsolidatableDimension runs first. It creates the missing tables, empties an
 * existing hierarchy table, prepares three statements and returns the stored units as a
 * UID-to-name map. handleConsolidatable then walks one root's tree depth-first. It updates or
 * inserts units, writes an edge for each non-root element, and removes processed UIDs from the
 * map. deleteRemainingConsolidatables deletes the units still in the map, closes the statements
 * and commits. Leaf UIDs, exported object IDs and subtotal object IDs pile up across calls and are
 * exposed through the getters.
 */
package com.calnolio.summa.database.model.report.export.database.rdbms.dimension;

import com.calnolio.lisa.jdbc.JDBCPreparedStatement;
import com.calnolio.lisa.jdbc.JDBCResultSet;
import com.calnolio.lisa.jdbc.OracleJDBCConnection;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.server.model.export.DBExportException;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.AccountingAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BusinessUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BusinessUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationAccountingAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;
import com.calnolio.summa.database.model.report.export.database.dimension.ConsolidationUnitDimension;
import com.calnolio.summa.database.model.report.export.database.rdbms.RDBMSExportBuilder;
import com.calnolio.summa.database.model.report.export.database.rdbms.RDBMSExportConfig;
import com.calnolio.summa.database.modelutil.UIDManager;
import com.calnolio.summa.shared.SummaPermissions;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class RDBMSConsolidationUnitDimension extends RDBMSDimension implements ConsolidationUnitDimension {

    //table names
    private final String consolidationUnitTable;
    /**
     * On an Oracle connection the hierarchy table gets a shorter name; every other connection uses
     * the long name.
     */
    private final String hierarchyTable;

    //Prepared statements for inserting and updating data
    JDBCPreparedStatement insertUnitStatement;
    JDBCPreparedStatement updateUnitStatement;
    JDBCPreparedStatement insertHierarchyStatement;

    //Set of UIDs of consolidatable leafs
    private Set<String> consolidationUnitLeafs;

    //Sets of object IDs of exported consolidatables
    private Set<Long> consolidatableIds;
    /**
     * consolidatableIds holds the object ID of every element written in this export, which stops a
     * second insert when the same element is met again. additionalConsolidatableIds holds the
     * object IDs of subtotal elements, whether they are roots or inside a tree.
     */
    private Set<Long> additionalConsolidatableIds;

    public RDBMSConsolidationUnitDimension(RDBMSExportConfig config, RDBMSExportBuilder builder) {
        super(config, builder);
        this.consolidationUnitTable = builder.getTableSQLString("LN_Dim_ConsolidationUnit");
        if (getConnection() instanceof OracleJDBCConnection) {
            this.hierarchyTable = builder.getTableSQLString("LN_Mapping_ConsUnit_Hierarchy");
        } else {
            this.hierarchyTable = builder.getTableSQLString("LN_Mapping_ConsolidationUnit_Hierarchy");
        }
        this.consolidationUnitLeafs = new HashSet<>();
        this.consolidatableIds = new HashSet<>();
        this.additionalConsolidatableIds = new HashSet<>();
    }

    public Map<String,String> getOrCreateConsolidatableDimension() throws DBExportException {
        try {
            //create the table if it doesn't exist
            if (!getBuilder().tableExists(consolidationUnitTable)) {
                final String varcharType = getBuilder().getVarcharType();
                final String boolType = getBuilder().getBooleanType();
                // Unit columns: UID varchar(40) as primary key, name varchar(255), type
                // varchar(20), root as the builder's boolean type, format ID varchar(20).
                String sqlCreateUnit = "CREATE TABLE " + consolidationUnitTable + " ("
                        + UID + " " + varcharType + "(40), "
                        + name + " " + varcharType + "(255), "
                        + type + " " + varcharType + "(20), "
                        + root + " " + boolType + ","
                        + formatID + " " + varcharType + "(20), "
                        + "PRIMARY KEY ("+ UID +  "))";

                getConnection().executeUpdate( null, sqlCreateUnit );
                getConnection().commit();
            }
            if (!getBuilder().tableExists(hierarchyTable)) {
                final String varcharType = getBuilder().getVarcharType();
                final String numberType = getBuilder().getIntegerType();
                final String boolType = getBuilder().getBooleanType();
                // The primary key (root, parent, child) lets the same parent-child edge appear
                // once under each root.
                String sqlCreateHierarchy = "CREATE TABLE " + hierarchyTable + " (" + rootUID + " " + varcharType + "(40), "
                        + parentUID + " " + varcharType + "(40), "
                        + childUID + " " + varcharType + "(40), "
                        + childIndex + " " + numberType + ", "
                        + level + " " + numberType + ", "
                        + aggregateChildren + " " + boolType +", "
                        + aggregateToParent + " " + boolType +", PRIMARY KEY ("
                        + rootUID + ", " + parentUID + ", " + childUID + "))";

                getConnection().executeUpdate(null, sqlCreateHierarchy);
                getConnection().commit();
            }
            else {
                //if the table exists clear it to insert new data
                String sqlDelete = "DELETE FROM " + hierarchyTable;
                getConnection().executeUpdate(null, sqlDelete);
                getConnection().commit();
            }

            //prepare insert/update statements
            insertUnitStatement = getConnection().prepareStatement("INSERT INTO " + consolidationUnitTable +" ("
                    + UID + ", " + name + ", " + type + ", " + root + ", " + formatID + " )VALUES (?,?,?,?,?)");
            updateUnitStatement = getConnection().prepareStatement("UPDATE " + consolidationUnitTable
                    + " SET " + name + " = ? " + "WHERE " + UID + " = ?");
            insertHierarchyStatement = getConnection().prepareStatement("INSERT INTO " + hierarchyTable +" ("
                    + rootUID + ", " + parentUID + ", " + childUID + ", " + childIndex +", " + level + ", "
                    + aggregateChildren +", " + aggregateToParent + ") VALUES (?,?,?,?,?,?,?)");

            //get UID an name from existing entries, to detect changes
            String sql = "SELECT " + UID + ", " + name + " FROM " + consolidationUnitTable;
            // getString is called with 0 for UID and 1 for name, in the order they are selected.
            JDBCResultSet dbResult = getConnection().executeQuery(null, sql );
            // store UIDs in a map with names
            Map<String,String> rowMap = new HashMap<>();

            try {
                while (dbResult.next()) {
                    String UID = dbResult.getString(0);
                    String name = dbResult.getString(1);

                    rowMap.put(UID, name);
                }
            }
            catch (SQLException e) {
                // Closing quietly first keeps the read exception as the one propagated.
                closeQuietly(dbResult);
                throw toSqlException(e);
            }
            Statement statement = dbResult.getStatement();
            try {
                if(statement != null) {
                    statement.close();
                }
            }
            catch(SQLException e) {
                closeQuietly(dbResult);
                throw toSqlException(e);
            }
            try {
                dbResult.close();
            }
            catch(SQLException e) {
                //nothing
            }

            return rowMap;
        }
        catch (SQLException e) {
            throw new DBExportException(e);
        }
    }

    /**
     * The root is passed both as root and as the current element, with no parent and level 0. If
     * the builder supports batches, the rows queued during the walk are executed here, units
     * before edges; otherwise each row was already executed. It can be called once per root with
     * the same map, which shrinks as UIDs are processed.
     */
    public void handleConsolidatable(Map<String,String> actualRowMap, OrganisationElement rootElement) throws DBExportException {
        try {
            exportElement(actualRowMap, rootElement, rootElement, null, 0);

            if(getBuilder().supportsBatchUpdates()) {
                insertUnitStatement.executeBatch();
                insertHierarchyStatement.executeBatch();
            }

            getConnection().commit();
        }
        catch (SQLException e) {
            throw new DBExportException(e);
        }

    }

    /**
     * Deletes the unit and language mapping of each UID still in the map; the hierarchy table and
     * the three collected sets are left unchanged. The delete statement is closed in finally even
     * when a delete fails.
     */
    public void deleteRemainingConsolidatables(Map<String, String> consolidationUnitMap) throws DBExportException {

        try {
            // delete remaining consolidatables
            JDBCPreparedStatement deleteStatement = getConnection().prepareStatement("DELETE FROM " + consolidationUnitTable + " WHERE " + UID + " = ?");
            try {
                for( String consolidationId : consolidationUnitMap.keySet() ) {

                    //delete
                    deleteStatement.setString(1, consolidationId);
                    deleteStatement.executeUpdate();

                    // remove language mapping
                    getBuilder().deleteLanguageMapping(consolidationId);
                }
            }
            finally {
                deleteStatement.close();
            }
            consolidationUnitMap.clear();;
            closeStatements();
        }
        catch (SQLException e) {
            throw new DBExportException(e);
        }

    }

    /**
     * Returned through CollectionUtil.unmodifiableSet, not as the field itself, as are the two
     * getters below.
     */
    public Set<String> getConsolidationUnitLeafs() {
        return CollectionUtil.unmodifiableSet(consolidationUnitLeafs);
    }

    public Set<Long> getConsolidatables() {
        return CollectionUtil.unmodifiableSet(consolidatableIds);
    }

    public Set<Long> getAdditionalConsolidatablesToExport() {
        return CollectionUtil.unmodifiableSet(additionalConsolidatableIds);
    }

    /**
     * Clears the inherited nameIndexes as well, so a later export starts without the name indexes
     * of this one; the final commit covers the deletes.
     */
    private void closeStatements() throws SQLException {
        //close all prepared statements
        nameIndexes.clear();
        insertUnitStatement.close();
        updateUnitStatement.close();
        insertHierarchyStatement.close();
        getConnection().commit();
    }

    /**
     * Walks depth-first, handling the element before its children, with level counting depth from
     * 0 at the root. An element without the access permission is not written, but its children are
     * still visited with it as parent. An element of a type not listed below returns early, so its
     * whole subtree is skipped.
     */
    private void exportElement(Map<String, String> actualRowMap, OrganisationElement rootElement, OrganisationElement element, @Nullable OrganisationElement parent, int level) throws SQLException {

        // children are used often - get them here
        final List<OrganisationElement> children = (List<OrganisationElement>) (List) element.getChildren();
        final String UID = UIDManager.getUID(element);

        if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.createOrganizationElementAccessPermission(element.getObjectID(), false))) {

            final String name;
            final String type;
            @Nullable final Attributable attributable;
            boolean aggregateChildren = true;
            boolean aggregateToParent = true;
            String attributeType = "";
            String formatID = Integer.toString(Resources.FORMAT_CONTENT_BLUE);

            // Any root is typed "Root" whatever its class and never aggregates to a parent; a
            // subtotal root is still recorded as an additional consolidatable.
            if (parent == null) {
                type = "Root";
                aggregateToParent = false;
                if (element instanceof OrganisationSubTotal) {
                    additionalConsolidatableIds.add(element.getObjectID());
                }
            }
            else if (element instanceof OrganisationGroup) {
                type = "Group";
            }
            else if (element instanceof ConsolidationAccountingAreaReference) {
                type = "ConsolidationBen";
            }
            else if (element instanceof AccountingAreaReference) {
                type = "CompanyBen";
            }
            else if (element instanceof BusinessUnitReference) {
                type = "BusinessUnit";
            }
            else if (element instanceof BusinessUnitGroupReference) {
                type = "BusinessUnitGroup";
            }
            else if (element instanceof OrganisationFolder) {
                // Folders aggregate neither way and use the folder format instead of the blue
                // content format.
                aggregateToParent = false;
                aggregateChildren = false;
                type = "Folder";
                formatID = Integer.toString(Resources.FORMAT_FOLDER_4_STANDARD);
            }
            else if (element instanceof OrganisationSubTotal) {
                additionalConsolidatableIds.add(element.getObjectID());
                aggregateToParent = false;

                // A subtotal that calculates to the previous subtotal is typed "SubTotal", any
                // other one "Total"; neither aggregates to its parent.
                if(((OrganisationSubTotal) element).isCalcToPrevSubtotal())
                    type = "SubTotal";
                else
                    type = "Total";
            }
            else {
                // This return comes before the child loop, so descendants of an unlisted type are
                // never exported.
                return;
            }

            if (children.isEmpty()) {
                aggregateChildren = false;
            }

            final String currentName = element.getNameAsString();
            // The stored name is built from the element's name and the index returned by
            // buildNameIndex. That built name, not the raw one, is compared with and written to
            // the table.
            int nameIdx = buildNameIndex(currentName);
            String queryName = buildElementName(currentName, nameIdx );
            name = queryName;

            // For references, translations come from the target, which may be null; in that case
            // the language mapping steps below are skipped.
            if (element instanceof OrganisationElementReference) {
                attributable = ((OrganisationElementReference) element).getTarget();
            }
            else {
                attributable = element;
            }

            // Known unit: the UPDATE runs only when the built name differs from the stored one.
            // For example, stored "Group A" and built "Group A" give no UPDATE, only a
            // language-mapping refresh. The UID is then removed from the map, so
            // deleteRemainingConsolidatables keeps the row.
            if (actualRowMap.containsKey(UID)) {
                //update existing entries if the entity has changed
                String oldName = actualRowMap.get(UID);
                if (!oldName.equals(name)) {
                    try {
                        updateUnitStatement.setString(1, name);
                        updateUnitStatement.setString(2, UID);
                        updateUnitStatement.executeUpdate();
                    }
                    catch (SQLException e) {
                        throw toSqlException(e);
                    }
                }
                //update language mapping to store translations
                if (attributable != null) {
                    getBuilder().updateLanguageMapping(UID, attributable);
                }
                //remove entry if processed
                actualRowMap.remove(UID);
            }
            else if (!consolidatableIds.contains(element.getObjectID())) {

                //insert new consolidatables if they don't exist yet
                insertUnitRow(UID, name, type, config.getConsolidatableList().contains(element), formatID);

                //add language mapping to store translations
                if (attributable != null) {
                    getBuilder().addLanguageMappingStatementsToBatch(UID, attributable);
                }
            }

            //insert parent->child relation
            if (parent != null) {
                int indexOfChild = parent.getChildren().indexOf(element);
                insertHierarchyRow(UIDManager.getUID(rootElement), UIDManager.getUID(parent), UID, indexOfChild, level, aggregateChildren, aggregateToParent);
            }

            //remember exported elements
            consolidatableIds.add(element.getObjectID());

            //if a consolidation unit is a leaf, remember it
            if (children.size() == 0) {
                // A leaf is any written element with no children, whatever its type.
                consolidationUnitLeafs.add(UID);
            }
        }

        // Children are visited in list order, one level deeper, after the element's own rows are
        // written or queued.
        for (int index = 0, size = children.size(); index < size; ++index) {
            exportElement(actualRowMap, rootElement, children.get(index), element, level + 1);
        }
    }

    /**
     * Binds the five columns in INSERT order, then either queues the row for executeBatch in
     * handleConsolidatable or executes it at once.
     */
    private void insertUnitRow(String uid, String name, String type, boolean isRoot, String formatID) throws SQLException {
        try {
            insertUnitStatement.setString(1, uid);
            insertUnitStatement.setString(2, name);
            insertUnitStatement.setString(3, type);
            insertUnitStatement.setBoolean(4, isRoot);
            insertUnitStatement.setString(5, formatID);

            if(getBuilder().supportsBatchUpdates()) {
                insertUnitStatement.addBatch();
            }
            else {
                insertUnitStatement.executeUpdate();
            }
        }
        catch(SQLException e) {
            throw toSqlException(e);
        }
    }

    /**
     * Same batch-or-execute choice as insertUnitRow, binding root, parent and child UID, child
     * index, level and both aggregation flags.
     */
    private void insertHierarchyRow(String rootUid, String parentUid, String uid, int childIndex, int level, boolean aggregateChildren, boolean aggregateToParent ) throws SQLException {
        try {
            insertHierarchyStatement.setString(1, rootUid);
            insertHierarchyStatement.setString(2, parentUid);
            insertHierarchyStatement.setString(3, uid);
            insertHierarchyStatement.setInt(4, childIndex);
            insertHierarchyStatement.setInt(5, level);
            insertHierarchyStatement.setBoolean(6, aggregateChildren);
            insertHierarchyStatement.setBoolean(7, aggregateToParent);

            if(getBuilder().supportsBatchUpdates()) {
                insertHierarchyStatement.addBatch();
            }
            else {
                insertHierarchyStatement.executeUpdate();
            }
        }
        catch(SQLException e) {
            throw toSqlException(e);
        }
    }

    /**
     * Returns its argument unchanged, so each throw toSqlException(e) rethrows the same exception.
     */
    private static SQLException toSqlException(SQLException e) {
        return e;
    }

    /**
     * Swallows close errors on the statement and the result set so the exception already being
     * thrown propagates.
     */
    private static void closeQuietly(JDBCResultSet result) {
        try {
            Statement statement = result.getStatement();
            if (statement != null) {
                statement.close();
            }
        }
        catch (SQLException e) {
            //nothing
        }
        try {
            result.close();
        }
        catch (SQLException e) {
            //nothing
        }
    }
}
