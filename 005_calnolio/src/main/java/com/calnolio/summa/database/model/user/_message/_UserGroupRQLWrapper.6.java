package com.calnolio.summa.database.model.user._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLWorkspaceElement;
import com.calnolio.summa.database.model.datalevel.rql.RQLTimeLevelElement;
import com.calnolio.summa.database.model.datalevel.rql.RQLValuationLevelNode;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.RQLOrganisationElement;
import com.calnolio.summa.database.model.user.Permission;
import com.calnolio.summa.database.model.user.UserRQLWrapper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.num.Int32;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;
import calnolio.plaf.jre.service.res.messaging.TableField;

import org.jetbrains.annotations.Nullable;

/**
 * REST-based read and update messages for <i>UserGroup</i>.
 */
public abstract class _UserGroupRQLWrapper {

    /**
     * Response side for a user group. Each nested permission class takes a table writer from the
     * writer it is given, and writes one row per write() call with the columns its addFields
     * lists.
     */
    public static class Read implements Response {

        private final static DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);

        private final static DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);

        private final static DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);

        private final ResponseWriter writer;
        

        private final TranslationPermissions translationPermissions;

        private Iterator<? extends UserRQLWrapper> userRQLIterator;
 
        /**
         * One row per write(): a running row index, the organisation element path, the permission
         * path and the row's user groups. The user groups are written as an indexed sequence with
         * a has-more flag after each entry.
         */
        public static class OrganisationElementPermissions implements Response {
            private final static IndexField indexField = new IndexField("organisationElementPermissions.Index");

            private final ResponseWriter tableWriter;

            private int rowCount = 0;

            private final ResponseWriter hasMoreWriter;
        

            private final OrganisationWorkspaceElementContainer organisationWorkspaceElementContainer;
        

            private final PermissionContainer permissionContainer;
        

            private final static IndexField userGroupIndexField = new IndexField("organisationElementPermissions.userGroupIndex");

            private final static DataField<Name> userGroupField = DataField.valueOf("organisationElementPermissions.userGroup",Name.TYPE,true);

            private Iterator<Name> userGroupIterator;

            /**
             * Both containers are built on tableWriter, so their setters fill the same row that
             * write() later emits. hasMoreWriter comes from a second getTableWriter call on the
             * same parent writer.
             */
            private OrganisationElementPermissions(ResponseWriter writer) {
                this.tableWriter = writer.getTableWriter();
                this.hasMoreWriter = writer.getTableWriter();
                this.organisationWorkspaceElementContainer = new OrganisationWorkspaceElementContainer(this.tableWriter);
                this.permissionContainer = new PermissionContainer(this.tableWriter);
            }

            /**
             * Writes into the current row at once, so it must be called before write() for the
             * value to land in that row.
             */
            public final void setOrganisationWorkspaceElement(RQLOrganisationElement element) {
                organisationWorkspaceElementContainer.setRQLOrganisationElement(element);
            }

            public final void setPermission(Permission permission) {
                permissionContainer.setPermission(permission);
            }

            /**
             * Must be set before write(), because fillRowData raises a mandatory-data violation
             * for userGroupField when it is null. The iterator is consumed by the row; reusing an
             * exhausted one gives an empty user group list.
             */
            public void setUserGroupIterator(Iterator<Name> iterator) {
                this.userGroupIterator = iterator;
            }


            /**
             * The row index uses a post-increment, so the first row gets 0 and the next gets 1.
             * The index is written before the null check, so a row that fails on a missing
             * iterator has still advanced rowCount.
             */
            @Override
            public void fillRowData() throws ResourceException {
                try {
                    tableWriter.setData(indexField, Int32.valueOf(rowCount++));
        
        
        
        
                    if (userGroupIterator == null) throw ContractViolationException.mandatoryDataMissing(userGroupField);
                    } catch (ResourceException e) {
                        throw toResourceException(e);
                    }

                    // Example with names A and B: the first pass writes userGroupIndex 0 with A
                    // and hasMore true. The second pass writes index 1 with B and hasMore false,
                    // which ends the loop.
                    boolean hasMore;
                    int userGroupIndex = 0;
                    // The do-while runs at least once, so an empty iterator still writes a single
                    // false flag and no user group data.
                    do {
                        hasMore = false;
                        if (userGroupIterator.hasNext()) {
                            Name element = userGroupIterator.next();
                            // userGroupIndex restarts at 0 for every row, unlike indexField, which
                            // counts across rows.
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex++));
                            tableWriter.setData(userGroupField, element);
                            // hasMore looks ahead, so the flag after the last entry is false and
                            // stops the loop.
                            if (userGroupIterator.hasNext()) {
                                hasMore = true;
                            }
                        }
                        hasMoreWriter.write(hasMore);
                    } while (hasMore);
            }

            /**
             * fillRowData must come first so the index, user groups and flags are set before
             * tableWriter.write(true) emits the row.
             */
            @Override
            public void write() throws ResourceException {
                fillRowData();
                tableWriter.write(true);
            }

            /**
             * Lists every column this row writes: row index, element path, permission path, user
             * group index, user group name.
             */
            private static void addFields(List<Field> fields) {
                fields.add(indexField);

                OrganisationWorkspaceElementContainer.addFields(fields);

                PermissionContainer.addFields(fields);

                fields.add(userGroupIndexField);

                fields.add(userGroupField);
            }

            private static ResourceException toResourceException(ResourceException e) {
                return e;
            }


            /**
             * Holds no state between rows; it only writes the organisation element path into the
             * parent's table writer.
             */
            public static class OrganisationWorkspaceElementContainer implements Response {
                


                private final static DataField<URIPath> workspacePathField = DataField.valueOf("organisationElementPermissions.organisationWorkspaceElement", URIPath.TYPE, true);

                private final ResponseWriter writer;

                private OrganisationWorkspaceElementContainer(ResponseWriter writer) {
                    this.writer = writer;
                }


                /**
                 * A null element is written as URIPath.NIL, so the column is set either way.
                 */
                public void setRQLOrganisationElement(@Nullable RQLOrganisationElement element) {
                    writer.setData(workspacePathField, element == null ? URIPath.NIL : element.getPath());
                }


                /**
                 * Empty because the setter has already written the value.
                 */
                @Override
                public void fillRowData() {

                }

                private static void addFields(List<Field> fields) {
                    fields.add(workspacePathField);
                }




            }

            /**
             * Holds no state between rows; it only writes the permission path into the parent's
             * table writer.
             */
            public static class PermissionContainer implements Response {


                private final static DataField<URIPath> permissionPathField = DataField.valueOf("organisationElementPermissions.permission", URIPath.TYPE, true);

                private final ResponseWriter writer;

                private PermissionContainer(ResponseWriter writer) {
                    this.writer = writer;
                }


                /**
                 * A null permission is written as URIPath.NIL, so the column is set either way.
                 */
                public void setPermission(@Nullable Permission permission) {
                    writer.setData(permissionPathField, permission == null ? URIPath.NIL : permission.getPath());
                }


                @Override
                public void fillRowData() {

                }

                private static void addFields(List<Field> fields) {
                    fields.add(permissionPathField);
                }




            }
        }

        /**
         * Same row layout and rules as OrganisationElementPermissions, with the data level element
         * path in place of the organisation element path.
         */
        public static class DataLevelPermissions implements Response {
            private final static IndexField indexField = new IndexField("dataLevelPermissions.Index");

            private final ResponseWriter tableWriter;

            private int rowCount = 0;

            private final ResponseWriter hasMoreWriter;
        
            private final DataLevelElementContainer dataLevelElementContainer;
        
            private final PermissionContainer permissionContainer;
        
            private final static IndexField userGroupIndexField = new IndexField("dataLevelPermissions.userGroupIndex");

            private final static DataField<Name> userGroupField = DataField.valueOf("dataLevelPermissions.userGroup",Name.TYPE,true);

            private Iterator<Name> userGroupIterator;
            private DataLevelPermissions(ResponseWriter writer) {
                this.tableWriter = writer.getTableWriter();
                this.hasMoreWriter = writer.getTableWriter();
                this.dataLevelElementContainer = new DataLevelElementContainer(this.tableWriter);
                this.permissionContainer = new PermissionContainer(this.tableWriter);
            }

            public final void setDataLevelElement(RQLTimeLevelElement element) {
                dataLevelElementContainer.setRQLTimeLevelElement(element);
            }

            public final void setPermission(Permission permission) {
                permissionContainer.setPermission(permission);
            }

            /**
             * Mandatory before write(); an exhausted iterator yields an empty user group list.
             */
            public void setUserGroupIterator(Iterator<Name> iterator) {
                this.userGroupIterator = iterator;
            }


            /**
             * rowCount advances before the null check, and an empty iterator writes one false
             * flag.
             */
            @Override
            public void fillRowData() throws ResourceException {
                try {
                    tableWriter.setData(indexField, Int32.valueOf(rowCount++));
        
        
        
        
                    if (userGroupIterator == null) throw ContractViolationException.mandatoryDataMissing(userGroupField);
                    } catch (ResourceException e) {
                        throw toResourceException(e);
                    }

                    boolean hasMore;
                    int userGroupIndex = 0;
                    do {
                        hasMore = false;
                        if (userGroupIterator.hasNext()) {
                            Name element = userGroupIterator.next();
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex++));
                            tableWriter.setData(userGroupField, element);
                            if (userGroupIterator.hasNext()) {
                                hasMore = true;
                            }
                        }
                        hasMoreWriter.write(hasMore);
                    } while (hasMore);
            }

            @Override
            public void write() throws ResourceException {
                fillRowData();
                tableWriter.write(true);
            }

            private static void addFields(List<Field> fields) {
                fields.add(indexField);

                DataLevelElementContainer.addFields(fields);

                PermissionContainer.addFields(fields);

                fields.add(userGroupIndexField);

                fields.add(userGroupField);
            }

            private static ResourceException toResourceException(ResourceException e) {
                return e;
            }


            public static class DataLevelElementContainer implements Response {
                


                private final static DataField<URIPath> dataLevelPathField = DataField.valueOf("dataLevelPermissions.dataLevelElement", URIPath.TYPE, true);

                private final ResponseWriter writer;

                private DataLevelElementContainer(ResponseWriter writer) {
                    this.writer = writer;
                }


                /**
                 * A null element is written as URIPath.NIL.
                 */
                public void setRQLTimeLevelElement(@Nullable RQLTimeLevelElement element) {
                    writer.setData(dataLevelPathField, element == null ? URIPath.NIL : element.getPath());
                }


                @Override
                public void fillRowData() {

                }

                private static void addFields(List<Field> fields) {
                    fields.add(dataLevelPathField);
                }




            }

            public static class PermissionContainer implements Response {
                


                private final static DataField<URIPath> permissionPathField = DataField.valueOf("dataLevelPermissions.permission", URIPath.TYPE, true);

                private final ResponseWriter writer;

                private PermissionContainer(ResponseWriter writer) {
                    this.writer = writer;
                }


                public void setPermission(@Nullable Permission permission) {
                    writer.setData(permissionPathField, permission == null ? URIPath.NIL : permission.getPath());
                }


                @Override
                public void fillRowData() {

                }

                private static void addFields(List<Field> fields) {
                    fields.add(permissionPathField);
                }




            }
        }

        /**
         * Same row layout and rules as OrganisationElementPermissions, with the valuation level
         * node path in place of the organisation element path.
         */
        public static class ValuationLevelPermissions implements Response {
            private final static IndexField indexField = new IndexField("valuationLevelPermissions.Index");

            private final ResponseWriter tableWriter;

            private int rowCount = 0;

            private final ResponseWriter hasMoreWriter;
        

            private final ValuationLevelWorkspaceElementContainer valuationLevelWorkspaceElementContainer;
        

            private final PermissionContainer permissionContainer;
        

            private final static IndexField userGroupIndexField = new IndexField("valuationLevelPermissions.userGroupIndex");

            private final static DataField<Name> userGroupField = DataField.valueOf("valuationLevelPermissions.userGroup",Name.TYPE,true);

            private Iterator<Name> userGroupIterator;

            private ValuationLevelPermissions(ResponseWriter writer) {
                this.tableWriter = writer.getTableWriter();
                this.hasMoreWriter = writer.getTableWriter();
                this.valuationLevelWorkspaceElementContainer = new ValuationLevelWorkspaceElementContainer(this.tableWriter);
                this.permissionContainer = new PermissionContainer(this.tableWriter);
            }

            public final void setValuationLevelWorkspaceElement(RQLValuationLevelNode node) {
                valuationLevelWorkspaceElementContainer.setRQLValuationLevelNode(node);
            }

            public final void setPermission(Permission permission) {
                permissionContainer.setPermission(permission);
            }

            /**
             * Mandatory before write(); an exhausted iterator yields an empty user group list.
             */
            public void setUserGroupIterator(Iterator<Name> iterator) {
                this.userGroupIterator = iterator;
            }


            /**
             * rowCount advances before the null check, and an empty iterator writes one false
             * flag.
             */
            @Override
            public void fillRowData() throws ResourceException {
                try {
                    tableWriter.setData(indexField, Int32.valueOf(rowCount++));
        
        
        
        
                    if (userGroupIterator == null) throw ContractViolationException.mandatoryDataMissing(userGroupField);
                    } catch (ResourceException e) {
                        throw toResourceException(e);
                    }

                    boolean hasMore;
                    int userGroupIndex = 0;
                    do {
                        hasMore = false;
                        if (userGroupIterator.hasNext()) {
                            Name element = userGroupIterator.next();
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex++));
                            tableWriter.setData(userGroupField, element);
                            if (userGroupIterator.hasNext()) {
                                hasMore = true;
                            }
                        }
                        hasMoreWriter.write(hasMore);
                    } while (hasMore);
            }

            @Override
            public void write() throws ResourceException {
                fillRowData();
                tableWriter.write(true);
            }

            private static void addFields(List<Field> fields) {
                fields.add(indexField);

                ValuationLevelWorkspaceElementContainer.addFields(fields);

                PermissionContainer.addFields(fields);

                fields.add(userGroupIndexField);

                fields.add(userGroupField);
            }

            private static ResourceException toResourceException(ResourceException e) {
                return e;
            }


            public static class ValuationLevelWorkspaceElementContainer implements Response {
                


                private final static DataField<URIPath> valuationLevelPathField = DataField.valueOf("valuationLevelPermissions.ValuationLevelWorkspaceElement", URIPath.TYPE, true);

                private final ResponseWriter writer;

                private ValuationLevelWorkspaceElementContainer(ResponseWriter writer) {
                    this.writer = writer;
                }


                /**
                 * A null node is written as URIPath.NIL.
                 */
                public void setRQLValuationLevelNode(@Nullable RQLValuationLevelNode node) {
                    writer.setData(valuationLevelPathField, node == null ? URIPath.NIL : node.getPath());
                }


                @Override
                public void fillRowData() {

                }

                private static void addFields(List<Field> fields) {
                    fields.add(valuationLevelPathField);
                }




            }

            public static class PermissionContainer implements Response {
                


                private final static DataField<URIPath> permissionPathField = DataField.valueOf("valuationLevelPermissions.permission", URIPath.TYPE, true);

                private final ResponseWriter writer;

                private PermissionContainer(ResponseWriter writer) {
                    this.writer = writer;
                }


                public void setPermission(@Nullable Permission permission) {
                    writer.setData(permissionPathField, permission == null ? URIPath.NIL : permission.getPath());
                }


                @Override
                public void fillRowData() {

                }

                private static void addFields(List<Field> fields) {
                    fields.add(permissionPathField);
                }




            }
        }

        /**
         * Same row layout and rules as OrganisationElementPermissions, with the workspace path in
         * place of the organisation element path.
         */
        public static class WorkspacePermissions implements Response {
            private final static IndexField indexField = new IndexField("workspacePermissions.Index");

            private final ResponseWriter tableWriter;

            private int rowCount = 0;

            private final ResponseWriter hasMoreWriter;
        

            private final WorkspaceContainer workspaceContainer;
        

            private final PermissionContainer permissionContainer;
        

            private final static IndexField userGroupIndexField = new IndexField("workspacePermissions.userGroupIndex");

            private final static DataField<Name> userGroupField = DataField.valueOf("workspacePermissions.userGroup",Name.TYPE,true);

            private Iterator<Name> userGroupIterator;

            private WorkspacePermissions(ResponseWriter writer) {
                this.tableWriter = writer.getTableWriter();
                this.hasMoreWriter = writer.getTableWriter();
                this.workspaceContainer = new WorkspaceContainer(this.tableWriter);
                this.permissionContainer = new PermissionContainer(this.tableWriter);
            }

            public final void setWorkspace(RQLWorkspaceElement element) {
                workspaceContainer.setRQLWorkspaceElement(element);
            }

            public final void setPermission(Permission permission) {
                permissionContainer.setPermission(permission);
            }

            /**
             * Mandatory before write(); an exhausted iterator yields an empty user group list.
             */
            public void setUserGroupIterator(Iterator<Name> iterator) {
                this.userGroupIterator = iterator;
            }


            /**
             * rowCount advances before the null check, and an empty iterator writes one false
             * flag.
             */
            @Override
            public void fillRowData() throws ResourceException {
                try {
                    tableWriter.setData(indexField, Int32.valueOf(rowCount++));
        
        
        
        
                    if (userGroupIterator == null) throw ContractViolationException.mandatoryDataMissing(userGroupField);
                    } catch (ResourceException e) {
                        throw toResourceException(e);
                    }

                    boolean hasMore;
                    int userGroupIndex = 0;
                    do {
                        hasMore = false;
                        if (userGroupIterator.hasNext()) {
                            Name element = userGroupIterator.next();
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(userGroupIndex++));
                            tableWriter.setData(userGroupField, element);
                            if (userGroupIterator.hasNext()) {
                                hasMore = true;
                            }
                        }
                        hasMoreWriter.write(hasMore);
                    } while (hasMore);
            }

            @Override
            public void write() throws ResourceException {
                fillRowData();
                tableWriter.write(true);
            }

            private static void addFields(List<Field> fields) {
                fields.add(indexField);

                WorkspaceContainer.addFields(fields);

                PermissionContainer.addFields(fields);

                fields.add(userGroupIndexField);

                fields.add(userGroupField);
            }

            private static ResourceException toResourceException(ResourceException e) {
                return e;
            }


            public static class WorkspaceContainer implements Response {
                


                private final static DataField<URIPath> workspacePathField = DataField.valueOf("workspacePermissions.workspace", URIPath.TYPE, true);

                private final ResponseWriter writer;

                private WorkspaceContainer(ResponseWriter writer) {
                    this.writer = writer;
                }


                /**
                 * A null element is written as URIPath.NIL.
                 */
                public void setRQLWorkspaceElement(@Nullable RQLWorkspaceElement element) {
                    writer.setData(workspacePathField, element == null ? URIPath.NIL : element.getPath());
                }


                @Override
                public void fillRowData() {

                }

                private static void addFields(List<Field> fields) {
                    fields.add(workspacePathField);
                }




            }

            public static class PermissionContainer implements Response {
                


                private final static DataField<URIPath> permissionPathField = DataField.valueOf("workspacePermissions.permission", URIPath.TYPE, true);

                private final ResponseWriter writer;

                private PermissionContainer(ResponseWriter writer) {
                    this.writer = writer;
                }


                public void setPermission(@Nullable Permission permission) {
                    writer.setData(permissionPathField, permission == null ? URIPath.NIL : permission.getPath());
                }


                @Override
                public void fillRowData() {

                }

                private static void addFields(List<Field> fields) {
                    fields.add(permissionPathField);
                }




            }
        }

        /**
         * Users are written through the container's own table writer, one indexed entry per
         * setUserRQLWrapper call. Values are set immediately, so fillRowData has nothing to add.
         */
        public static class UsersContainer implements Response {

            private final static DataField<URIPath> userPathField = DataField.valueOf("users", URIPath.TYPE, true);

            private final static IndexField usersIndex = new IndexField("usersIndex");

            private final static TableField usersContainer = new TableField("usersContainer", usersIndex,

                userPathField);

            private UsersContainer(ResponseWriter writer) {
                this.tableWriter = writer.getTableWriter();
            }

            private final ResponseWriter tableWriter;

            private int rowCount = 0;

            /**
             * Every call advances rowCount, including calls with null, which write URIPath.NIL.
             * Example: three calls give usersIndex 0, 1 and 2.
             */
            public void setUserRQLWrapper(@Nullable UserRQLWrapper userRQLWrapper) {
                tableWriter.setData(usersIndex, Int32.valueOf(rowCount++));
                tableWriter.setData(userPathField, userRQLWrapper == null ? URIPath.NIL : userRQLWrapper.getPath());
            }

            @Override
            public void fillRowData() {
            }


            private static void addFields(List<Field> fields) {
                fields.add(usersIndex);
                fields.add(userPathField);
            }
        }
    }

    /**
     * Request side of a user group update. It reads the name, the parent, the users table and the
     * permission groups from one request reader.
     */
    public static class Update implements Request {
        private final static DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, false);
        private final static DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
        private final static DataField<URIPath> users = DataField.valueOf("users", URIPath.TYPE, false);

        private final static IndexField usersIndex = new IndexField("usersIndex", false);
        private final static TableField usersTable = new TableField("users", usersIndex, users);

        private final RequestReader reader;

        private final AccessPermissions accessPermissions;
        private final TranslationPermissions translationPermissions;
        private final OtherPermissions otherPermissions;
        private final AccountHierarchyPermissions accountHierarchyPermissions;
        private final AccountingAreaPermissions accountingAreaPermissions;
        private final CustomizingPermissions customizingPermissions;
        private final ConsolidationAreaPermissions consolidationAreaPermissions;
        private final OrganisationElementPermissions organisationElementPermissions;
        private final DataLevelPermissions dataLevelPermissions;
        private final ValuationLevelPermissions valuationLevelPermissions;
        private final WorkspacePermissions workspacePermissions;

 
        private final RequestReader usersReader;

        /**
         * The column check runs before any nested reader is built, so a failing check stops
         * construction with no nested reader in place. checkSingleRow runs last, after usersReader
         * has been taken from the users table.
         */
        public Update(RequestReader reader) throws ResourceException {
            this.reader = reader;

            final List<Field> fields = new LinkedList<Field>();
            addFields(fields);
            this.reader.checkColumns(fields.toArray(new Field[fields.size()]));
            this.accessPermissions = new AccessPermissions(this.reader);
            this.translationPermissions = new TranslationPermissions(this.reader);
            this.otherPermissions = new OtherPermissions(this.reader);
            this.accountHierarchyPermissions = new AccountHierarchyPermissions(this.reader);
            this.accountingAreaPermissions = new AccountingAreaPermissions(this.reader);
            this.customizingPermissions = new CustomizingPermissions(this.reader);
            this.consolidationAreaPermissions = new ConsolidationAreaPermissions(this.reader);
            this.organisationElementPermissions = new OrganisationElementPermissions(this.reader);
            this.dataLevelPermissions = new DataLevelPermissions(this.reader);
            this.valuationLevelPermissions = new ValuationLevelPermissions(this.reader);
            this.workspacePermissions = new WorkspacePermissions(this.reader);
            // Reads the users table, whose rows are keyed by usersIndex and carry one users path
            // each.
            this.usersReader = reader.getReader(usersTable);
                        this.reader.checkSingleRow();
        }

        /**
         * _default is passed straight to reader.getData along with nameField.
         */
        public Name getName(Name _default) throws ResourceException {
            return reader.getData(nameField, _default);
        }

        /**
         * A null parent path returns _default without loading anything. Otherwise the path is
         * loaded and cast to RQLHierarchyElement, and a load failure propagates as
         * ResourceException.
         */
        public RQLHierarchyElement getParent(RQLHierarchyElement _default) throws ResourceException {
            // null is passed as the default so that a missing parent can be detected here.
            final URIPath parentPath = reader.getData(parentField, null);
            try {
                return parentPath == null ? _default : (RQLHierarchyElement) ResourceUtil.loadResource(RQLHierarchyElement.class, parentPath);
            } catch (ResourceException e) {
                throw toResourceException(e);
            }
        }

        /**
         * Returns the access permissions only when at least one DataField of their structure has a
         * data iterator in the request. Entries that are not DataFields are skipped. The result is
         * the instance built in the constructor; null means no such field was found.
         */
        public @Nullable AccessPermissions getAccessPermissionsOrNull() throws ResourceException {
            for (Field field : AccessPermissions.accessPermissionsStructure.getContent()) {
                try {
                    if (field instanceof DataField<?> && accessPermissions.reader.getDataIterator((DataField<?>) field) != null) {
                        return accessPermissions;
                    }
                } catch (ResourceException e) {
                    throw toResourceException(e);
                }
            }
            return null;
        }
            

        /**
         * Same rule as getAccessPermissionsOrNull, applied to the translation permission fields.
         */
        public @Nullable TranslationPermissions getTranslationPermissionsOrNull() throws ResourceException {
            for (Field field : TranslationPermissions.translationPermissionsField.getContent()) {
                try {
                    if (field instanceof DataField<?> && translationPermissions.reader.getDataIterator((DataField<?>) field) != null) {
                        return translationPermissions;
                    }
                } catch (ResourceException e) {
                    throw toResourceException(e);
                }
            }
            return null;
        }
            

        /**
         * Same rule as getAccessPermissionsOrNull, applied to the other permission fields.
         */
        public @Nullable OtherPermissions getOtherPermissionsOrNull() throws ResourceException {
            for (Field field : OtherPermissions.otherPermissionsStructure.getContent()) {
                try {
                    if (field instanceof DataField<?> && otherPermissions.reader.getDataIterator((DataField<?>) field) != null) {
                        return otherPermissions;
                    }
                } catch (ResourceException e) {
                    throw toResourceException(e);
                }
            }
            return null;
        }
    }
}
