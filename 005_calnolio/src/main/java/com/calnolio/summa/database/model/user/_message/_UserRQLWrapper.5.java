package com.calnolio.summa.database.model.user._message;
import com.calnolio.summa.database.model.user.Permission;

import java.util.Iterator;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.i18n.AnyName;
import ln.base_data.num.Int32;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the nested response types. The outer class declares no members of its own.
 */
public abstract class _UserRQLWrapper {

    /**
     * Response with two top-level fields, anyName and level, built with the same DataField factory
     * as the nested section fields.
     */
    public static class Read implements Response {

        private static final DataField<AnyName> anyName = DataField.valueOf("anyName", (DataType) AnyName.TYPE, true);

        private static final DataField<Int32> level = DataField.valueOf("level", (DataType) Int32.TYPE, true);

        private final ResponseWriter responseWriter;

        private final UserConfiguration userConfiguration;

        private Iterator<? extends DataLevelPermissions> dataLevelPermissionsIterator;

        /**
         * One response type per permission section. Each section writes its permission path once
         * through the outer writer and its user groups as rows through the table writer. Every
         * field name carries the prefix "customizingPermissions.<section>." so that the sections
         * never share a field.
         */
        public static class CustomizingPermissions implements Response {

            private final ShowDatabaseState showDatabaseState;

            private final ShowAccountWithoutPostings showAccountWithoutPostings;

            private final ShowAndEditComments showAndEditComments;

            private final Backup backup;

            /**
             * Section for database-state permissions. The other sections repeat this shape and
             * differ only in their field names.
             */
            public static class ShowDatabaseState implements Response {

                /**
                 * The argument is stored as responseWriter even though the parameter is named
                 * tableWriter. The row writer is derived from it with getTableWriter.
                 */
                private ShowDatabaseState(ResponseWriter tableWriter) {
                    this.responseWriter = tableWriter;
                    this.tableWriter = responseWriter.getTableWriter();
                    // The container gets the outer writer rather than the table writer, so the
                    // permission is set once for the section and not for each row. Unqualified
                    // PermissionContainer resolves to this section's own nested class, so its
                    // permission path is this section's.
                    this.permissionContainer = new PermissionContainer(responseWriter);
                }

                private final ResponseWriter responseWriter;

                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;

                /**
                 * A null permission is passed through. The container then writes URIPath.NIL
                 * instead of a path.
                 */
                public final void setPermission(Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                /**
                 * Appends this section's fields in the order permission path, index, group name.
                 * List.add keeps duplicates, so calling this twice on one list adds each field
                 * twice.
                 */
                private static void addFields(List<Field> fields) {
                    PermissionContainer.addFields(fields);
                    fields.add(userGroupIndex);
                    fields.add(userGroup);
                }

                /**
                 * Null until setUserGroupIterator is called. fillRowData rejects a null iterator.
                 */
                private Iterator<? extends Name> userGroupIterator;

                /**
                 * The iterator is consumed by fillRowData and is not reset. A second fillRowData
                 * call on the same exhausted iterator writes one more row and sets neither row
                 * field in that pass.
                 */
                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * Writes one table row per user group and sets the group name and a zero-based
                 * index on each row. At least one row is always written, even when there are no
                 * groups.
                 */
                public void fillRowData() throws ResourceException {
                    // A missing iterator becomes a mandatory-data error that names the userGroup
                    // field. The catch rethrows that same exception object, because
                    // toResourceException returns its argument unchanged.
                    try {
                        if (userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroup);
                        }
                    } catch (ResourceException exception) {
                        throw toResourceException(exception);
                    }
                    // The index restarts at 0 on every call. For groups A, B, C the rows get
                    // indexes 0, 1, 2.
                    int counter = 0;
                    boolean nextRowAvailable;
                    // A do-while rather than a while, so an empty iterator still produces exactly
                    // one write(false). No group or index is set on that row in this pass.
                    do {
                        nextRowAvailable = false;
                        if (userGroupIterator.hasNext()) {
                            Name userGroup = userGroupIterator.next();
                            // The class-qualified name is needed here, because the local variable
                            // userGroup shadows the static field of the same name.
                            tableWriter.setData(ShowDatabaseState.userGroup, userGroup);
                            // Post-increment, so the first row receives 0 and counter then holds
                            // the next index.
                            tableWriter.setData(userGroupIndex, Int32.valueOf(counter++));
                            // Look-ahead: the flag is true only if another group follows. For A,
                            // B, C the writes are true, true, false.
                            nextRowAvailable = userGroupIterator.hasNext();
                        }
                        // The argument tells the writer whether more rows follow. The last row, or
                        // the only empty row, is written with false, and that ends the loop.
                        tableWriter.write(nextRowAvailable);
                    } while (nextRowAvailable);
                }

                /**
                 * Index column for the user-group rows of this section.
                 */
                private static final IndexField userGroupIndex = new IndexField("customizingPermissions.showDatabaseState.userGroupIndex");

                /**
                 * Name column for the user-group rows. It is also the field reported when the
                 * iterator is missing.
                 */
                private static final DataField<Name> userGroup = DataField.valueOf("customizingPermissions.showDatabaseState.userGroup", Name.TYPE, true);

                /**
                 * Identity mapping. It returns the given exception so that the catch block
                 * rethrows it unchanged.
                 */
                private static ResourceException toResourceException(ResourceException resourceException) {
                    return resourceException;
                }

                /**
                 * Carries the section's single non-row field, the permission path, which is
                 * written directly through the outer writer.
                 */
                public static class PermissionContainer implements Response {

                    private PermissionContainer(ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    private final ResponseWriter responseWriter;

                    /**
                     * The field is always given a value. Null maps to URIPath.NIL, and anything
                     * else maps to the permission's path.
                     */
                    public void setPermission(@Nullable Permission permission) {
                        responseWriter.setData(PermissionContainer.permissionPath, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    /**
                     * Produces no rows. Its only value is set immediately by setPermission.
                     */
                    public void fillRowData() {}

                    /**
                     * Contributes only the permission path. The owning section's addFields calls
                     * this first, so the path comes before the row fields.
                     */
                    private static void addFields(List<Field> fields) {
                        fields.add(permissionPath);
                    }

                    /**
                     * Path field for this section. It is unique because of the section-specific
                     * name prefix.
                     */
                    private static final DataField<URIPath> permissionPath = DataField.valueOf("customizingPermissions.showDatabaseState.permission", URIPath.TYPE, true);

                }

            }

            /**
             * Section for showing accounts without postings. Its row protocol, null handling and
             * field order match ShowDatabaseState.
             */
            public static class ShowAccountWithoutPostings implements Response {

                private ShowAccountWithoutPostings(ResponseWriter tableWriter) {
                    this.responseWriter = tableWriter;
                    this.tableWriter = responseWriter.getTableWriter();
                    // The container writes through the outer writer, so the permission is set
                    // once, not per row.
                    this.permissionContainer = new PermissionContainer(responseWriter);
                }

                private final ResponseWriter responseWriter;

                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;

                public final void setPermission(Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                private static void addFields(List<Field> fields) {
                    PermissionContainer.addFields(fields);
                    fields.add(userGroupIndex);
                    fields.add(userGroup);
                }

                private Iterator<? extends Name> userGroupIterator;

                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * Throws for a null iterator. It writes at least one row, with write(true) on
                 * every row except the last.
                 */
                public void fillRowData() throws ResourceException {
                    try {
                        if (userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroup);
                        }
                    } catch (ResourceException exception) {
                        throw toResourceException(exception);
                    }
                    int counter = 0;
                    boolean nextRowAvailable;
                    do {
                        nextRowAvailable = false;
                        if (userGroupIterator.hasNext()) {
                            Name userGroup = userGroupIterator.next();
                            // Qualified because the local userGroup shadows the static field.
                            tableWriter.setData(ShowAccountWithoutPostings.userGroup, userGroup);
                            tableWriter.setData(userGroupIndex, Int32.valueOf(counter++));
                            nextRowAvailable = userGroupIterator.hasNext();
                        }
                        tableWriter.write(nextRowAvailable);
                    } while (nextRowAvailable);
                }

                private static final IndexField userGroupIndex = new IndexField("customizingPermissions.showAccountWithoutPostings.userGroupIndex");

                private static final DataField<Name> userGroup = DataField.valueOf("customizingPermissions.showAccountWithoutPostings.userGroup", Name.TYPE, true);

                private static ResourceException toResourceException(ResourceException resourceException) {
                    return resourceException;
                }

                public static class PermissionContainer implements Response {

                    private PermissionContainer(ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    private final ResponseWriter responseWriter;

                    public void setPermission(@Nullable Permission permission) {
                        responseWriter.setData(PermissionContainer.permissionPath, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    public void fillRowData() {}

                    private static void addFields(List<Field> fields) {
                        fields.add(permissionPath);
                    }

                    /**
                     * Permission path for this section, named under the
                     * "showAccountWithoutPostings" prefix.
                     */
                    private static final DataField<URIPath> permissionPath = DataField.valueOf("customizingPermissions.showAccountWithoutPostings.permission", URIPath.TYPE, true);

                }

            }

            /**
             * Section for automatic-calculation permissions. It has the same structure as the
             * other sections, and only the field names differ.
             */
            public static class SetAutomaticCalculation implements Response {

                private SetAutomaticCalculation(ResponseWriter tableWriter) {
                    this.responseWriter = tableWriter;
                    this.tableWriter = responseWriter.getTableWriter();
                    this.permissionContainer = new PermissionContainer(responseWriter);
                }

                private final ResponseWriter responseWriter;

                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;

                public final void setPermission(Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                private static void addFields(List<Field> fields) {
                    PermissionContainer.addFields(fields);
                    fields.add(userGroupIndex);
                    fields.add(userGroup);
                }

                private Iterator<? extends Name> userGroupIterator;

                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * An empty iterator yields one write(false) with no row data set. Indexes start at
                 * 0 on each call.
                 */
                public void fillRowData() throws ResourceException {
                    try {
                        if (userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroup);
                        }
                    } catch (ResourceException exception) {
                        throw toResourceException(exception);
                    }
                    int counter = 0;
                    boolean nextRowAvailable;
                    do {
                        nextRowAvailable = false;
                        if (userGroupIterator.hasNext()) {
                            Name userGroup = userGroupIterator.next();
                            // Qualified because the local userGroup shadows the static field.
                            tableWriter.setData(SetAutomaticCalculation.userGroup, userGroup);
                            tableWriter.setData(userGroupIndex, Int32.valueOf(counter++));
                            nextRowAvailable = userGroupIterator.hasNext();
                        }
                        tableWriter.write(nextRowAvailable);
                    } while (nextRowAvailable);
                }

                private static final IndexField userGroupIndex = new IndexField("customizingPermissions.setAutomaticCalculation.userGroupIndex");

                private static final DataField<Name> userGroup = DataField.valueOf("customizingPermissions.setAutomaticCalculation.userGroup", Name.TYPE, true);

                private static ResourceException toResourceException(ResourceException resourceException) {
                    return resourceException;
                }

                public static class PermissionContainer implements Response {

                    private PermissionContainer(ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    private final ResponseWriter responseWriter;

                    public void setPermission(@Nullable Permission permission) {
                        responseWriter.setData(PermissionContainer.permissionPath, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    public void fillRowData() {}

                    private static void addFields(List<Field> fields) {
                        fields.add(permissionPath);
                    }

                    /**
                     * Permission path for this section, named under the "setAutomaticCalculation"
                     * prefix.
                     */
                    private static final DataField<URIPath> permissionPath = DataField.valueOf("customizingPermissions.setAutomaticCalculation.permission", URIPath.TYPE, true);

                }

            }

            /**
             * Section for business-event permissions. It has the same structure as the other
             * sections, and only the field names differ.
             */
            public static class ShowBusinessEvents implements Response {

                private ShowBusinessEvents(ResponseWriter tableWriter) {
                    this.responseWriter = tableWriter;
                    this.tableWriter = responseWriter.getTableWriter();
                    this.permissionContainer = new PermissionContainer(responseWriter);
                }

                private final ResponseWriter responseWriter;

                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;

                public final void setPermission(Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                private static void addFields(List<Field> fields) {
                    PermissionContainer.addFields(fields);
                    fields.add(userGroupIndex);
                    fields.add(userGroup);
                }

                private Iterator<? extends Name> userGroupIterator;

                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * Throws for a null iterator. Otherwise it writes one row per group, and one empty
                 * row when there are none.
                 */
                public void fillRowData() throws ResourceException {
                    try {
                        if (userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroup);
                        }
                    } catch (ResourceException exception) {
                        throw toResourceException(exception);
                    }
                    int counter = 0;
                    boolean nextRowAvailable;
                    do {
                        nextRowAvailable = false;
                        if (userGroupIterator.hasNext()) {
                            Name userGroup = userGroupIterator.next();
                            // Qualified because the local userGroup shadows the static field.
                            tableWriter.setData(ShowBusinessEvents.userGroup, userGroup);
                            tableWriter.setData(userGroupIndex, Int32.valueOf(counter++));
                            nextRowAvailable = userGroupIterator.hasNext();
                        }
                        tableWriter.write(nextRowAvailable);
                    } while (nextRowAvailable);
                }

                private static final IndexField userGroupIndex = new IndexField("customizingPermissions.showBusinessEvents.userGroupIndex");

                private static final DataField<Name> userGroup = DataField.valueOf("customizingPermissions.showBusinessEvents.userGroup", Name.TYPE, true);

                private static ResourceException toResourceException(ResourceException resourceException) {
                    return resourceException;
                }

                public static class PermissionContainer implements Response {

                    private PermissionContainer(ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    private final ResponseWriter responseWriter;

                    public void setPermission(@Nullable Permission permission) {
                        responseWriter.setData(PermissionContainer.permissionPath, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    public void fillRowData() {}

                    private static void addFields(List<Field> fields) {
                        fields.add(permissionPath);
                    }

                    /**
                     * Permission path for this section, named under the "showBusinessEvents"
                     * prefix.
                     */
                    private static final DataField<URIPath> permissionPath = DataField.valueOf("customizingPermissions.showBusinessEvents.permission", URIPath.TYPE, true);

                }

            }

            /**
             * Section for showing and editing comments. It has the same structure as the other
             * sections, and only the field names differ.
             */
            public static class ShowAndEditComments implements Response {

                private ShowAndEditComments(ResponseWriter tableWriter) {
                    this.responseWriter = tableWriter;
                    this.tableWriter = responseWriter.getTableWriter();
                    this.permissionContainer = new PermissionContainer(responseWriter);
                }

                private final ResponseWriter responseWriter;

                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;

                public final void setPermission(Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                private static void addFields(List<Field> fields) {
                    PermissionContainer.addFields(fields);
                    fields.add(userGroupIndex);
                    fields.add(userGroup);
                }

                private Iterator<? extends Name> userGroupIterator;

                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * The look-ahead flag marks every row except the last. For two groups the writes
                 * are true, false.
                 */
                public void fillRowData() throws ResourceException {
                    try {
                        if (userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroup);
                        }
                    } catch (ResourceException exception) {
                        throw toResourceException(exception);
                    }
                    int counter = 0;
                    boolean nextRowAvailable;
                    do {
                        nextRowAvailable = false;
                        if (userGroupIterator.hasNext()) {
                            Name userGroup = userGroupIterator.next();
                            // Qualified because the local userGroup shadows the static field.
                            tableWriter.setData(ShowAndEditComments.userGroup, userGroup);
                            tableWriter.setData(userGroupIndex, Int32.valueOf(counter++));
                            nextRowAvailable = userGroupIterator.hasNext();
                        }
                        tableWriter.write(nextRowAvailable);
                    } while (nextRowAvailable);
                }

                private static final IndexField userGroupIndex = new IndexField("customizingPermissions.showAndEditComments.userGroupIndex");

                private static final DataField<Name> userGroup = DataField.valueOf("customizingPermissions.showAndEditComments.userGroup", Name.TYPE, true);

                private static ResourceException toResourceException(ResourceException resourceException) {
                    return resourceException;
                }

                public static class PermissionContainer implements Response {

                    private PermissionContainer(ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    private final ResponseWriter responseWriter;

                    public void setPermission(@Nullable Permission permission) {
                        responseWriter.setData(PermissionContainer.permissionPath, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    public void fillRowData() {}

                    private static void addFields(List<Field> fields) {
                        fields.add(permissionPath);
                    }

                    /**
                     * Permission path for this section, named under the "showAndEditComments"
                     * prefix.
                     */
                    private static final DataField<URIPath> permissionPath = DataField.valueOf("customizingPermissions.showAndEditComments.permission", URIPath.TYPE, true);

                }

            }

            /**
             * Section for drilldown permissions. It has the same structure as the other sections,
             * and only the field names differ.
             */
            public static class Drilldown implements Response {

                private Drilldown(ResponseWriter tableWriter) {
                    this.responseWriter = tableWriter;
                    this.tableWriter = responseWriter.getTableWriter();
                    this.permissionContainer = new PermissionContainer(responseWriter);
                }

                private final ResponseWriter responseWriter;

                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;

                public final void setPermission(Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                private static void addFields(List<Field> fields) {
                    PermissionContainer.addFields(fields);
                    fields.add(userGroupIndex);
                    fields.add(userGroup);
                }

                private Iterator<? extends Name> userGroupIterator;

                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * Throws for a null iterator. The index counter restarts at 0 on every call.
                 */
                public void fillRowData() throws ResourceException {
                    try {
                        if (userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroup);
                        }
                    } catch (ResourceException exception) {
                        throw toResourceException(exception);
                    }
                    int counter = 0;
                    boolean nextRowAvailable;
                    do {
                        nextRowAvailable = false;
                        if (userGroupIterator.hasNext()) {
                            Name userGroup = userGroupIterator.next();
                            // Qualified because the local userGroup shadows the static field.
                            tableWriter.setData(Drilldown.userGroup, userGroup);
                            tableWriter.setData(userGroupIndex, Int32.valueOf(counter++));
                            nextRowAvailable = userGroupIterator.hasNext();
                        }
                        tableWriter.write(nextRowAvailable);
                    } while (nextRowAvailable);
                }

                private static final IndexField userGroupIndex = new IndexField("customizingPermissions.drilldown.userGroupIndex");

                private static final DataField<Name> userGroup = DataField.valueOf("customizingPermissions.drilldown.userGroup", Name.TYPE, true);

                private static ResourceException toResourceException(ResourceException resourceException) {
                    return resourceException;
                }

                public static class PermissionContainer implements Response {

                    private PermissionContainer(ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    private final ResponseWriter responseWriter;

                    public void setPermission(@Nullable Permission permission) {
                        responseWriter.setData(PermissionContainer.permissionPath, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    public void fillRowData() {}

                    private static void addFields(List<Field> fields) {
                        fields.add(permissionPath);
                    }

                    /**
                     * Permission path for this section, named under the "drilldown" prefix.
                     */
                    private static final DataField<URIPath> permissionPath = DataField.valueOf("customizingPermissions.drilldown.permission", URIPath.TYPE, true);

                }

            }

            /**
             * Section for server-administrator permissions. It has the same structure as the other
             * sections, and only the field names differ.
             */
            public static class ServerAdministrator implements Response {

                private ServerAdministrator(ResponseWriter tableWriter) {
                    this.responseWriter = tableWriter;
                    this.tableWriter = responseWriter.getTableWriter();
                    this.permissionContainer = new PermissionContainer(responseWriter);
                }

                private final ResponseWriter responseWriter;

                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;

                public final void setPermission(Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                private static void addFields(List<Field> fields) {
                    PermissionContainer.addFields(fields);
                    fields.add(userGroupIndex);
                    fields.add(userGroup);
                }

                private Iterator<? extends Name> userGroupIterator;

                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * An empty iterator still produces one write(false). A single group produces one
                 * write(false) with index 0.
                 */
                public void fillRowData() throws ResourceException {
                    try {
                        if (userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroup);
                        }
                    } catch (ResourceException exception) {
                        throw toResourceException(exception);
                    }
                    int counter = 0;
                    boolean nextRowAvailable;
                    do {
                        nextRowAvailable = false;
                        if (userGroupIterator.hasNext()) {
                            Name userGroup = userGroupIterator.next();
                            // Qualified because the local userGroup shadows the static field.
                            tableWriter.setData(ServerAdministrator.userGroup, userGroup);
                            tableWriter.setData(userGroupIndex, Int32.valueOf(counter++));
                            nextRowAvailable = userGroupIterator.hasNext();
                        }
                        tableWriter.write(nextRowAvailable);
                    } while (nextRowAvailable);
                }

                private static final IndexField userGroupIndex = new IndexField("customizingPermissions.serverAdministrator.userGroupIndex");

                private static final DataField<Name> userGroup = DataField.valueOf("customizingPermissions.serverAdministrator.userGroup", Name.TYPE, true);

                private static ResourceException toResourceException(ResourceException resourceException) {
                    return resourceException;
                }

                public static class PermissionContainer implements Response {

                    private PermissionContainer(ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    private final ResponseWriter responseWriter;

                    public void setPermission(@Nullable Permission permission) {
                        responseWriter.setData(PermissionContainer.permissionPath, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    public void fillRowData() {}

                    private static void addFields(List<Field> fields) {
                        fields.add(permissionPath);
                    }

                    /**
                     * Permission path for this section, named under the "serverAdministrator"
                     * prefix.
                     */
                    private static final DataField<URIPath> permissionPath = DataField.valueOf("customizingPermissions.serverAdministrator.permission", URIPath.TYPE, true);

                }

            }

            /**
             * Section for backup permissions. It has the same structure as the other sections, and
             * only the field names differ.
             */
            public static class Backup implements Response {

                private Backup(ResponseWriter tableWriter) {
                    this.responseWriter = tableWriter;
                    this.tableWriter = responseWriter.getTableWriter();
                    this.permissionContainer = new PermissionContainer(responseWriter);
                }

                private final ResponseWriter responseWriter;

                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;

                public final void setPermission(Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                private static void addFields(List<Field> fields) {
                    PermissionContainer.addFields(fields);
                    fields.add(userGroupIndex);
                    fields.add(userGroup);
                }

                private Iterator<? extends Name> userGroupIterator;

                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * Throws for a null iterator. Otherwise the rows carry indexes 0 to n-1, and only
                 * the last row is written with false.
                 */
                public void fillRowData() throws ResourceException {
                    try {
                        if (userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroup);
                        }
                    } catch (ResourceException exception) {
                        throw toResourceException(exception);
                    }
                    int counter = 0;
                    boolean nextRowAvailable;
                    do {
                        nextRowAvailable = false;
                        if (userGroupIterator.hasNext()) {
                            Name userGroup = userGroupIterator.next();
                            // Qualified because the local userGroup shadows the static field.
                            tableWriter.setData(Backup.userGroup, userGroup);
                            tableWriter.setData(userGroupIndex, Int32.valueOf(counter++));
                            nextRowAvailable = userGroupIterator.hasNext();
                        }
                        tableWriter.write(nextRowAvailable);
                    } while (nextRowAvailable);
                }

                private static final IndexField userGroupIndex = new IndexField("customizingPermissions.backup.userGroupIndex");

                private static final DataField<Name> userGroup = DataField.valueOf("customizingPermissions.backup.userGroup", Name.TYPE, true);

                private static ResourceException toResourceException(ResourceException resourceException) {
                    return resourceException;
                }

                public static class PermissionContainer implements Response {

                    private PermissionContainer(ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    private final ResponseWriter responseWriter;

                    public void setPermission(@Nullable Permission permission) {
                        responseWriter.setData(PermissionContainer.permissionPath, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    public void fillRowData() {}

                    private static void addFields(List<Field> fields) {
                        fields.add(permissionPath);
                    }

                    /**
                     * Permission path for this section, named under the "backup" prefix.
                     */
                    private static final DataField<URIPath> permissionPath = DataField.valueOf("customizingPermissions.backup.permission", URIPath.TYPE, true);

                }

            }

            /**
             * Section for the public view of account hierarchies. It has the same structure as the
             * other sections, and only the field names differ.
             */
            public static class PublicViewForAccountHierarchies implements Response {

                private PublicViewForAccountHierarchies(ResponseWriter tableWriter) {
                    this.responseWriter = tableWriter;
                    this.tableWriter = responseWriter.getTableWriter();
                    this.permissionContainer = new PermissionContainer(responseWriter);
                }

                private final ResponseWriter responseWriter;

                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;

                public final void setPermission(Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                private static void addFields(List<Field> fields) {
                    PermissionContainer.addFields(fields);
                    fields.add(userGroupIndex);
                    fields.add(userGroup);
                }

                private Iterator<? extends Name> userGroupIterator;

                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * Throws for a null iterator. At least one row is written even when the iterator
                 * is empty.
                 */
                public void fillRowData() throws ResourceException {
                    try {
                        if (userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroup);
                        }
                    } catch (ResourceException exception) {
                        throw toResourceException(exception);
                    }
                    int counter = 0;
                    boolean nextRowAvailable;
                    do {
                        nextRowAvailable = false;
                        if (userGroupIterator.hasNext()) {
                            Name userGroup = userGroupIterator.next();
                            // Qualified because the local userGroup shadows the static field.
                            tableWriter.setData(PublicViewForAccountHierarchies.userGroup, userGroup);
                            tableWriter.setData(userGroupIndex, Int32.valueOf(counter++));
                            nextRowAvailable = userGroupIterator.hasNext();
                        }
                        tableWriter.write(nextRowAvailable);
                    } while (nextRowAvailable);
                }

                private static final IndexField userGroupIndex = new IndexField("customizingPermissions.publicViewForAccountHierarchies.userGroupIndex");

                private static final DataField<Name> userGroup = DataField.valueOf("customizingPermissions.publicViewForAccountHierarchies.userGroup", Name.TYPE, true);

                private static ResourceException toResourceException(ResourceException resourceException) {
                    return resourceException;
                }

                public static class PermissionContainer implements Response {

                    private PermissionContainer(ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    private final ResponseWriter responseWriter;

                    public void setPermission(@Nullable Permission permission) {
                        responseWriter.setData(PermissionContainer.permissionPath, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    public void fillRowData() {}

                    private static void addFields(List<Field> fields) {
                        fields.add(permissionPath);
                    }

                    /**
                     * Permission path for this section, named under the
                     * "publicViewForAccountHierarchies" prefix.
                     */
                    private static final DataField<URIPath> permissionPath = DataField.valueOf("customizingPermissions.publicViewForAccountHierarchies.permission", URIPath.TYPE, true);

                }

            }

        }

    }

}
