package com.calnolio.summa.database.model.user._message;

import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.RQLConsolidationAreaElement;
import com.calnolio.summa.database.model.user.Permission;
import com.calnolio.summa.database.model.user.UserRQLWrapper;

import java.util.Iterator;
import java.util.List;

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
 * An abstract holder of nested response types, with no members of its own.
 */
public abstract class _UserGroupRQLWrapper {

    public static class Read implements Response {

        private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);

        private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);

        private final ResponseWriter writer;

        private final ResponseWriter tableWriter;

        private final TranslationPermissions translationPermissions;

        private Iterator<? extends UserRQLWrapper> userRQLIterator;

        /**
         * Groups the customizing permission sections. Each nested section writes one permission
         * path plus a table of user groups.
         */
        public static class CustomizingPermissions implements Response {

            private final ShowDatabaseState showDatabaseState;

            private final ShowAccountWithoutPostings showAccountWithoutPostings;

            private final ShowAndEditComments showAndEditComments;

            private final Backup backup;

            /**
             * The permission goes on the outer writer, and the user groups go out as rows of its
             * table writer.
             */
            public static class ShowAndEditComments implements Response {

                /**
                 * Every field of this section shares the prefix
                 * customizingPermissions.showAndEditComments.
                 */
                private static final IndexField userGroupIndex = new IndexField("customizingPermissions.showAndEditComments.userGroupIndex");

                private static final DataField<Name> userGroup = DataField.valueOf("customizingPermissions.showAndEditComments.userGroup", Name.TYPE, true);

                private final ResponseWriter writer;

                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;

                private Iterator<? extends Name> userGroupIterator;

                /**
                 * Private, so only code inside _UserGroupRQLWrapper creates these. The table
                 * writer is fetched once, and the permission container writes to the outer writer,
                 * not to the user group table.
                 */
                private ShowAndEditComments(final ResponseWriter writer) {
                    this.writer = writer;
                    this.tableWriter = writer.getTableWriter();
                    this.permissionContainer = new PermissionContainer(this.writer);
                }

                /**
                 * Null is allowed and is written as URIPath.NIL.
                 */
                public final void setPermission(final Permission permission) {
                    this.permissionContainer.setPermission(permission);
                }

                /**
                 * The iterator is stored as given, not copied. fillRowData consumes it, so a
                 * second call without a new iterator sees it empty.
                 */
                public void setUserGroupIterator(final Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * Throws mandatoryDataMissing, naming userGroup, when no iterator was set. For
                 * example, groups A, B and C give rows with indices 0, 1 and 2 and write flags
                 * true, true and false. An empty iterator still writes one row, flagged false,
                 * with no user group data.
                 */
                public void fillRowData() throws ResourceException {
                    try {
                        if(this.userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroup);
                        }
                    } catch(ResourceException e) {
                        // unwrapException returns the exception unchanged, so the contract
                        // violation reaches the caller as thrown.
                        throw unwrapException(e);
                    }
                    boolean hasMoreElements;
                    int indexCounter = 0;
                    // One table row per user group; the write flag tells whether another row follows.
                    do {
                        hasMoreElements = false;
                        if(this.userGroupIterator.hasNext()) {
                            final Name userGroupElement = this.userGroupIterator.next();
                            this.tableWriter.setData(userGroup, userGroupElement);
                            this.tableWriter.setData(userGroupIndex, Int32.valueOf(indexCounter++));
                            // This is checked after next(), so the last row's flag is false and
                            // the loop ends there.
                            hasMoreElements = this.userGroupIterator.hasNext();
                        }
                        this.tableWriter.write(hasMoreElements);
                    } while(hasMoreElements);
                }

                /**
                 * Field order: permission, then user group index, then user group.
                 */
                private static void addFields(final List<Field> fields) {
                    PermissionContainer.addFields(fields);
                    fields.add(userGroupIndex);
                    fields.add(userGroup);
                }

                /**
                 * Identity: returns e as is.
                 */
                private static ResourceException unwrapException(final ResourceException e) {
                    return e;
                }

                /**
                 * Holds this section's permission field and writes to it directly in the setter.
                 */
                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.showAndEditComments.permission", URIPath.TYPE, true);

                    private final ResponseWriter writer;

                    private PermissionContainer(final ResponseWriter writer) {
                        this.writer = writer;
                    }

                    /**
                     * A null permission is sent as URIPath.NIL rather than left unset.
                     */
                    public void setPermission(final @Nullable Permission permission) {
                        this.writer.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    /**
                     * Empty because nothing is held back for a row: setPermission has already
                     * written the value.
                     */
                    public void fillRowData() {

                    }

                    private static void addFields(final List<Field> fields) {
                        fields.add(permissionField);
                    }

                }

            }

            /**
             * Same layout as ShowAndEditComments, under the prefix
             * customizingPermissions.drilldown.
             */
            public static class Drilldown implements Response {

                private static final IndexField userGroupIndex = new IndexField("customizingPermissions.drilldown.userGroupIndex");

                private static final DataField<Name> userGroup = DataField.valueOf("customizingPermissions.drilldown.userGroup", Name.TYPE, true);

                private final ResponseWriter writer;

                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;

                private Iterator<? extends Name> userGroupIterator;

                private Drilldown(final ResponseWriter writer) {
                    this.writer = writer;
                    this.tableWriter = writer.getTableWriter();
                    this.permissionContainer = new PermissionContainer(this.writer);
                }

                public final void setPermission(final Permission permission) {
                    this.permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(final Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * Needs setUserGroupIterator first and consumes the iterator. An empty iterator
                 * still writes one row, flagged false.
                 */
                public void fillRowData() throws ResourceException {
                    try {
                        if(this.userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroup);
                        }
                    } catch(ResourceException e) {
                        throw unwrapException(e);
                    }
                    boolean hasMoreElements;
                    int indexCounter = 0;
                    // One table row per user group; the write flag tells whether another row follows.
                    do {
                        hasMoreElements = false;
                        if(this.userGroupIterator.hasNext()) {
                            final Name userGroupElement = this.userGroupIterator.next();
                            this.tableWriter.setData(userGroup, userGroupElement);
                            this.tableWriter.setData(userGroupIndex, Int32.valueOf(indexCounter++));
                            // False on the last row, which ends the loop.
                            hasMoreElements = this.userGroupIterator.hasNext();
                        }
                        this.tableWriter.write(hasMoreElements);
                    } while(hasMoreElements);
                }

                /**
                 * Field order: permission, then user group index, then user group.
                 */
                private static void addFields(final List<Field> fields) {
                    PermissionContainer.addFields(fields);
                    fields.add(userGroupIndex);
                    fields.add(userGroup);
                }

                private static ResourceException unwrapException(final ResourceException e) {
                    return e;
                }

                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.drilldown.permission", URIPath.TYPE, true);

                    private final ResponseWriter writer;

                    private PermissionContainer(final ResponseWriter writer) {
                        this.writer = writer;
                    }

                    /**
                     * A null permission is written as URIPath.NIL.
                     */
                    public void setPermission(final @Nullable Permission permission) {
                        this.writer.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    public void fillRowData() {

                    }

                    private static void addFields(final List<Field> fields) {
                        fields.add(permissionField);
                    }

                }

            }

            /**
             * Same layout as ShowAndEditComments, under the prefix
             * customizingPermissions.serverAdministrator.
             */
            public static class ServerAdministrator implements Response {

                private static final IndexField userGroupIndex = new IndexField("customizingPermissions.serverAdministrator.userGroupIndex");

                private static final DataField<Name> userGroup = DataField.valueOf("customizingPermissions.serverAdministrator.userGroup", Name.TYPE, true);

                private final ResponseWriter writer;

                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;

                private Iterator<? extends Name> userGroupIterator;

                private ServerAdministrator(final ResponseWriter writer) {
                    this.writer = writer;
                    this.tableWriter = writer.getTableWriter();
                    this.permissionContainer = new PermissionContainer(this.writer);
                }

                public final void setPermission(final Permission permission) {
                    this.permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(final Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * Needs setUserGroupIterator first and consumes the iterator. An empty iterator
                 * still writes one row, flagged false.
                 */
                public void fillRowData() throws ResourceException {
                    try {
                        if(this.userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroup);
                        }
                    } catch(ResourceException e) {
                        throw unwrapException(e);
                    }
                    boolean hasMoreElements;
                    int indexCounter = 0;
                    // One table row per user group; the write flag tells whether another row follows.
                    do {
                        hasMoreElements = false;
                        if(this.userGroupIterator.hasNext()) {
                            final Name userGroupElement = this.userGroupIterator.next();
                            this.tableWriter.setData(userGroup, userGroupElement);
                            this.tableWriter.setData(userGroupIndex, Int32.valueOf(indexCounter++));
                            // False on the last row, which ends the loop.
                            hasMoreElements = this.userGroupIterator.hasNext();
                        }
                        this.tableWriter.write(hasMoreElements);
                    } while(hasMoreElements);
                }

                private static void addFields(final List<Field> fields) {
                    PermissionContainer.addFields(fields);
                    fields.add(userGroupIndex);
                    fields.add(userGroup);
                }

                private static ResourceException unwrapException(final ResourceException e) {
                    return e;
                }

                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.serverAdministrator.permission", URIPath.TYPE, true);

                    private final ResponseWriter writer;

                    private PermissionContainer(final ResponseWriter writer) {
                        this.writer = writer;
                    }

                    /**
                     * A null permission is written as URIPath.NIL.
                     */
                    public void setPermission(final @Nullable Permission permission) {
                        this.writer.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    public void fillRowData() {

                    }

                    private static void addFields(final List<Field> fields) {
                        fields.add(permissionField);
                    }

                }

            }

            /**
             * Same layout as ShowAndEditComments, under the prefix customizingPermissions.backup.
             */
            public static class Backup implements Response {

                private static final IndexField userGroupIndex = new IndexField("customizingPermissions.backup.userGroupIndex");

                private static final DataField<Name> userGroup = DataField.valueOf("customizingPermissions.backup.userGroup", Name.TYPE, true);

                private final ResponseWriter writer;

                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;

                private Iterator<? extends Name> userGroupIterator;

                private Backup(final ResponseWriter writer) {
                    this.writer = writer;
                    this.tableWriter = writer.getTableWriter();
                    this.permissionContainer = new PermissionContainer(this.writer);
                }

                public final void setPermission(final Permission permission) {
                    this.permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(final Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * Needs setUserGroupIterator first and consumes the iterator. An empty iterator
                 * still writes one row, flagged false.
                 */
                public void fillRowData() throws ResourceException {
                    try {
                        if(this.userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroup);
                        }
                    } catch(ResourceException e) {
                        throw unwrapException(e);
                    }
                    boolean hasMoreElements;
                    int indexCounter = 0;
                    // One table row per user group; the write flag tells whether another row follows.
                    do {
                        hasMoreElements = false;
                        if(this.userGroupIterator.hasNext()) {
                            final Name userGroupElement = this.userGroupIterator.next();
                            this.tableWriter.setData(userGroup, userGroupElement);
                            this.tableWriter.setData(userGroupIndex, Int32.valueOf(indexCounter++));
                            // False on the last row, which ends the loop.
                            hasMoreElements = this.userGroupIterator.hasNext();
                        }
                        this.tableWriter.write(hasMoreElements);
                    } while(hasMoreElements);
                }

                private static void addFields(final List<Field> fields) {
                    PermissionContainer.addFields(fields);
                    fields.add(userGroupIndex);
                    fields.add(userGroup);
                }

                private static ResourceException unwrapException(final ResourceException e) {
                    return e;
                }

                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.backup.permission", URIPath.TYPE, true);

                    private final ResponseWriter writer;

                    private PermissionContainer(final ResponseWriter writer) {
                        this.writer = writer;
                    }

                    /**
                     * A null permission is written as URIPath.NIL.
                     */
                    public void setPermission(final @Nullable Permission permission) {
                        this.writer.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    public void fillRowData() {

                    }

                    private static void addFields(final List<Field> fields) {
                        fields.add(permissionField);
                    }

                }

            }

            /**
             * Same layout as ShowAndEditComments, under the prefix
             * customizingPermissions.publicViewForAccountHierarchies.
             */
            public static class PublicViewForAccountHierarchies implements Response {

                private static final IndexField userGroupIndex = new IndexField("customizingPermissions.publicViewForAccountHierarchies.userGroupIndex");

                private static final DataField<Name> userGroup = DataField.valueOf("customizingPermissions.publicViewForAccountHierarchies.userGroup", Name.TYPE, true);

                private final ResponseWriter writer;

                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;

                private Iterator<? extends Name> userGroupIterator;

                private PublicViewForAccountHierarchies(final ResponseWriter writer) {
                    this.writer = writer;
                    this.tableWriter = writer.getTableWriter();
                    this.permissionContainer = new PermissionContainer(this.writer);
                }

                public final void setPermission(final Permission permission) {
                    this.permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(final Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * Needs setUserGroupIterator first and consumes the iterator. An empty iterator
                 * still writes one row, flagged false.
                 */
                public void fillRowData() throws ResourceException {
                    try {
                        if(this.userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroup);
                        }
                    } catch(ResourceException e) {
                        throw unwrapException(e);
                    }
                    boolean hasMoreElements;
                    int indexCounter = 0;
                    // One table row per user group; the write flag tells whether another row follows.
                    do {
                        hasMoreElements = false;
                        if(this.userGroupIterator.hasNext()) {
                            final Name userGroupElement = this.userGroupIterator.next();
                            this.tableWriter.setData(userGroup, userGroupElement);
                            this.tableWriter.setData(userGroupIndex, Int32.valueOf(indexCounter++));
                            // False on the last row, which ends the loop.
                            hasMoreElements = this.userGroupIterator.hasNext();
                        }
                        this.tableWriter.write(hasMoreElements);
                    } while(hasMoreElements);
                }

                private static void addFields(final List<Field> fields) {
                    PermissionContainer.addFields(fields);
                    fields.add(userGroupIndex);
                    fields.add(userGroup);
                }

                private static ResourceException unwrapException(final ResourceException e) {
                    return e;
                }

                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.publicViewForAccountHierarchies.permission", URIPath.TYPE, true);

                    private final ResponseWriter writer;

                    private PermissionContainer(final ResponseWriter writer) {
                        this.writer = writer;
                    }

                    /**
                     * A null permission is written as URIPath.NIL.
                     */
                    public void setPermission(final @Nullable Permission permission) {
                        this.writer.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    public void fillRowData() {

                    }

                    private static void addFields(final List<Field> fields) {
                        fields.add(permissionField);
                    }

                }

            }

            /**
             * Same layout as ShowAndEditComments, under the prefix
             * customizingPermissions.readObjectsOfTypeProject.
             */
            public static class ReadObjectsOfTypeProject implements Response {

                private static final IndexField userGroupIndex = new IndexField("customizingPermissions.readObjectsOfTypeProject.userGroupIndex");

                private static final DataField<Name> userGroup = DataField.valueOf("customizingPermissions.readObjectsOfTypeProject.userGroup", Name.TYPE, true);

                private final ResponseWriter writer;

                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;

                private Iterator<? extends Name> userGroupIterator;

                private ReadObjectsOfTypeProject(final ResponseWriter writer) {
                    this.writer = writer;
                    this.tableWriter = writer.getTableWriter();
                    this.permissionContainer = new PermissionContainer(this.writer);
                }

                public final void setPermission(final Permission permission) {
                    this.permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(final Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * Needs setUserGroupIterator first and consumes the iterator. An empty iterator
                 * still writes one row, flagged false.
                 */
                public void fillRowData() throws ResourceException {
                    try {
                        if(this.userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroup);
                        }
                    } catch(ResourceException e) {
                        throw unwrapException(e);
                    }
                    boolean hasMoreElements;
                    int indexCounter = 0;
                    // One table row per user group; the write flag tells whether another row follows.
                    do {
                        hasMoreElements = false;
                        if(this.userGroupIterator.hasNext()) {
                            final Name userGroupElement = this.userGroupIterator.next();
                            this.tableWriter.setData(userGroup, userGroupElement);
                            this.tableWriter.setData(userGroupIndex, Int32.valueOf(indexCounter++));
                            // False on the last row, which ends the loop.
                            hasMoreElements = this.userGroupIterator.hasNext();
                        }
                        this.tableWriter.write(hasMoreElements);
                    } while(hasMoreElements);
                }

                private static void addFields(final List<Field> fields) {
                    PermissionContainer.addFields(fields);
                    fields.add(userGroupIndex);
                    fields.add(userGroup);
                }

                private static ResourceException unwrapException(final ResourceException e) {
                    return e;
                }

                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.readObjectsOfTypeProject.permission", URIPath.TYPE, true);

                    private final ResponseWriter writer;

                    private PermissionContainer(final ResponseWriter writer) {
                        this.writer = writer;
                    }

                    /**
                     * A null permission is written as URIPath.NIL.
                     */
                    public void setPermission(final @Nullable Permission permission) {
                        this.writer.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    public void fillRowData() {

                    }

                    private static void addFields(final List<Field> fields) {
                        fields.add(permissionField);
                    }

                }

            }

        }


        /**
         * A table of consolidation-area entries. Each entry carries its own index, workspace
         * element and permission, plus a nested list of user groups.
         */
        public static class ConsolidationAreaPermissions implements Response {

            private static final IndexField index = new IndexField( "consolidationAreaPermissions.Index");

            private static final IndexField userGroupIndex = new IndexField("consolidationAreaPermissions.userGroupIndex");

            private static final DataField<Name> userGroup = DataField.valueOf("consolidationAreaPermissions.userGroup", Name.TYPE, true);

            private final ResponseWriter tableWriter;

            /**
             * Counts entries across calls and is never reset, so reusing an instance carries the
             * numbering on.
             */
            private int indexCounter = 0;

            private final ResponseWriter rowWriter;

            private final ConsolidationAreaWorkspaceElementContainer workspaceElementContainer;

            private final PermissionContainer permissionContainer;

            private Iterator<Name> userGroupIterator;

            /**
             * The workspace element and permission containers are bound to tableWriter here,
             * whereas the customizing sections bind their permission to the outer writer.
             */
            private ConsolidationAreaPermissions(final ResponseWriter writer) {
                this.tableWriter = writer.getTableWriter();
                this.rowWriter = writer.getTableWriter();
                this.workspaceElementContainer = new ConsolidationAreaWorkspaceElementContainer(this.tableWriter);
                this.permissionContainer = new PermissionContainer(this.tableWriter);
            }

            /**
             * Takes effect on tableWriter at once, and a null element is sent as URIPath.NIL.
             */
            public final void setConsolidationAreaWorkspaceElement(final RQLConsolidationAreaElement consolidationAreaWorkspaceElement) {
                this.workspaceElementContainer.setRQLConsolidationAreaElement(consolidationAreaWorkspaceElement);
            }

            public final void setPermission(final Permission permission) {
                this.permissionContainer.setPermission(permission);
            }

            /**
             * The iterator is stored, not copied, and fillRowData consumes it.
             */
            public void setUserGroupIterator(final Iterator<Name> userGroupIterator) {
                this.userGroupIterator = userGroupIterator;
            }

            /**
             * Call once per consolidation-area entry. The entry index comes from the instance
             * field and rises by one on each call, so the first entry gets 0 and the second 1.
             * User group indices start again at 0 inside each entry.
             */
            public void fillRowData() throws ResourceException {
                try {
                    // The entry index is set and counted before the null check, so a call that
                    // throws for a missing iterator still uses up one index value.
                    this.tableWriter.setData(index, Int32.valueOf(this.indexCounter++));
                    if(this.userGroupIterator == null) {
                        throw ContractViolationException.mandatoryDataMissing(userGroup);
                    }
                } catch(ResourceException e) {
                    throw unwrapException(e);
                }
                boolean hasMoreElements;
                int indexCounter = 0;
                // One row per user group, and the flag tells whether another row follows. An empty
                // iterator still gives one row, flagged false, with no user group set.
                do {
                    hasMoreElements = false;
                    if(this.userGroupIterator.hasNext()) {
                        final Name userGroupElement = this.userGroupIterator.next();
                        this.tableWriter.setData(userGroupIndex, Int32.valueOf(indexCounter++));
                        this.tableWriter.setData(userGroup, userGroupElement);
                        hasMoreElements = this.userGroupIterator.hasNext();
                    }
                    this.rowWriter.write(hasMoreElements);
                } while(hasMoreElements);
            }

            /**
             * Writes the user group rows of one entry, then calls tableWriter.write(true).
             */
            public void write() throws ResourceException {
                fillRowData();
                this.tableWriter.write(true);
            }

            /**
             * Field order: entry index, workspace element, permission, then user group index and
             * user group.
             */
            private static void addFields(final List<Field> fields) {
                fields.add(index);
                ConsolidationAreaWorkspaceElementContainer.addFields(fields);
                PermissionContainer.addFields(fields);
                fields.add(userGroupIndex);
                fields.add(userGroup);
            }

            /**
             * Identity: returns e as is.
             */
            private static ResourceException unwrapException(final ResourceException e) {
                return e;
            }

            public static class ConsolidationAreaWorkspaceElementContainer implements Response {

                private static final DataField<URIPath> workspaceElementField = DataField.valueOf("consolidationAreaPermissions.consolidationAreaWorkspaceElement", URIPath.TYPE, true);

                private final ResponseWriter writer;

                private ConsolidationAreaWorkspaceElementContainer(final ResponseWriter writer) {
                    this.writer = writer;
                }

                /**
                 * A null element is written as URIPath.NIL.
                 */
                public void setRQLConsolidationAreaElement(final @Nullable RQLConsolidationAreaElement workspaceElement) {
                    this.writer.setData(workspaceElementField, workspaceElement == null ? URIPath.NIL : workspaceElement.getPath());
                }

                /**
                 * Empty because the element is written in the setter.
                 */
                public void fillRowData() {

                }

                private static void addFields(final List<Field> fields) {
                    fields.add(workspaceElementField);
                }

            }

            public static class PermissionContainer implements Response {

                private static final DataField<URIPath> permissionField = DataField.valueOf("consolidationAreaPermissions.permission", URIPath.TYPE, true);

                private final ResponseWriter writer;

                private PermissionContainer(final ResponseWriter writer) {
                    this.writer = writer;
                }

                /**
                 * A null permission is written as URIPath.NIL.
                 */
                public void setPermission(final @Nullable Permission permission) {
                    this.writer.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                }

                public void fillRowData() {

                }

                private static void addFields(final List<Field> fields) {
                    fields.add(permissionField);
                }

            }

        }

    }

}
