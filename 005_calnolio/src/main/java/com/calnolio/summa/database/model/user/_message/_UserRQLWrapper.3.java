package com.calnolio.summa.database.model.user._message;
import com.calnolio.summa.database.model.user.Permission;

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
 * Groups the response types for reading a user; it has no members of its own, only nested types.
 */
public abstract class _UserRQLWrapper {

    /**
     * Response for reading a user. The name, anyName and level fields are created once in the
     * static block at the end and shared by every instance.
     */
    public static class Read implements Response {

        private static final DataField<Name> nameField;
        private static final DataField<AnyName> anyNameField;
        private static final DataField<Int32> levelField;

        private final ResponseWriter responseWriter;
        private Iterator<? extends DataLevelPermissions> dataLevelPermissionsIterator;

        /**
         * One response per translation permission: seven locales plus manageTranslations. All
         * children write to the same ResponseWriter, so field names must stay distinct; each child
         * prefixes its names with "translationPermissions." and its own key.
         */
        public static class TranslationPermissions implements Response {

            /**
             * Permission and user groups for translateEN. The permission is a single value on the
             * main writer, and the user groups are rows on the table writer.
             */
            public static class TranslateEN implements Response {

                /**
                 * Holds only the permission field. It writes into the writer it was given, which
                 * is the parent's main writer and not the table writer, so there is no row data to
                 * fill.
                 */
                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField;

                    private final ResponseWriter responseWriter;

                    /**
                     * Private, so only the enclosing types create it. The writer is shared with
                     * the parent and not owned here.
                     */
                    private PermissionContainer(ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    /**
                     * A null permission is written as URIPath.NIL, so the field always gets a
                     * value. Otherwise the permission's path is written.
                     */
                    public void setPermission(@Nullable Permission permission) {
                        responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    @Override
                    public void fillRowData() {
                        // nothing to do here, setPermission writes the data directly
                    }

                    /**
                     * Appends the single permission field to the caller's list, which is changed
                     * in place.
                     */
                    private static void addFields(List<Field> fields) {
                        fields.add(permissionField);
                    }

                    static {
                        // The name is the parent prefix plus "permission". Keep the prefix in step
                        // with the other fields of this class.
                        permissionField = DataField.valueOf("translationPermissions.translateEN.permission", URIPath.TYPE, true);
                    }
                }

                private static final IndexField userGroupIndexField;
                private static final DataField<Name> userGroupField;

                private final ResponseWriter responseWriter;
                private final PermissionContainer permissionContainer;

                private final ResponseWriter tableWriter;
                private Iterator<? extends Name> userGroupIterator;

                private TranslateEN(ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    // Fetched once and kept, so every user-group row of this object goes through
                    // the same table writer.
                    this.tableWriter = responseWriter.getTableWriter();
                    // The container gets the main writer, so setPermission writes there while
                    // user-group rows go to tableWriter.
                    permissionContainer = new PermissionContainer(this.responseWriter);
                }

                /**
                 * Passes the permission through unchanged. A null becomes URIPath.NIL inside the
                 * container.
                 */
                public final void setPermission(Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                /**
                 * Must be called before fillRowData, which throws while this is still null.
                 * fillRowData consumes the iterator, so a second call finds it exhausted and makes
                 * a single write(false) with no new data.
                 */
                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * Writes one table row per user group, each tagged with a zero-based index. The
                 * flag passed to write tells the writer whether another row follows.
                 */
                @Override
                public void fillRowData() throws ResourceException {
                    // A null iterator is a contract violation reported against the userGroup
                    // field. An empty iterator is allowed.
                    if (userGroupIterator == null) {
                        throw ContractViolationException.mandatoryDataMissing(userGroupField);
                    }

                    int i = 0;
                    boolean hasMore;
                    // A do-while, so write is called at least once. An empty iterator gives a
                    // single write(false) with no data set for that row.
                    do {
                        hasMore = false;
                        if (userGroupIterator.hasNext()) {
                            final Name name = userGroupIterator.next();
                            tableWriter.setData(userGroupField, name);
                            // Post-increment, so the first group gets index 0. For example, groups
                            // A, B and C are written with indices 0, 1 and 2.
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(i++));
                            // Looks ahead after taking the element so that the last row is written
                            // with false. For A and B: write(true) after A, then write(false)
                            // after B, and the loop ends.
                            if (userGroupIterator.hasNext()) {
                                hasMore = true;
                            }
                        }
                        tableWriter.write(hasMore);
                    } while (hasMore);
                }

                /**
                 * Appends the fields in the order permission, userGroupIndex, userGroup.
                 * TranslationPermissions.addFields calls this, so this order sets where these
                 * fields sit in its list.
                 */
                private static void addFields(List<Field> fields) {
                    PermissionContainer.addFields(fields);
                    fields.add(userGroupIndexField);
                    fields.add(userGroupField);
                }

                private static ResourceException rethrow(ResourceException e) {
                    return e;
                }

                static {
                    // Named like the group field with an "Index" suffix, and both share this
                    // class's prefix.
                    userGroupIndexField = new IndexField("translationPermissions.translateEN.userGroupIndex");
                    userGroupField = DataField.valueOf("translationPermissions.translateEN.userGroup", Name.TYPE, true);
                }

            }

            /**
             * Same layout as TranslateEN, for translateEN_US. The permission goes to the main
             * writer, user-group rows go to the table writer, and all names start with
             * "translationPermissions.translateEN_US.".
             */
            public static class TranslateEN_US implements Response {

                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField;

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    /**
                     * Null is written as URIPath.NIL.
                     */
                    public void setPermission(@Nullable Permission permission) {
                        responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    @Override
                    public void fillRowData() {
                        // nothing to do here, setPermission writes the data directly
                    }

                    private static void addFields(List<Field> fields) {
                        fields.add(permissionField);
                    }

                    static {
                        permissionField = DataField.valueOf("translationPermissions.translateEN_US.permission", URIPath.TYPE, true);
                    }
                }

                private static final IndexField userGroupIndexField;
                private static final DataField<Name> userGroupField;

                private final ResponseWriter responseWriter;
                private final PermissionContainer permissionContainer;

                private final ResponseWriter tableWriter;
                private Iterator<? extends Name> userGroupIterator;

                private TranslateEN_US(ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = responseWriter.getTableWriter();
                    permissionContainer = new PermissionContainer(this.responseWriter);
                }

                public final void setPermission(Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                @Override
                public void fillRowData() throws ResourceException {
                    // A null iterator throws. An empty iterator still writes one row.
                    if (userGroupIterator == null) {
                        throw ContractViolationException.mandatoryDataMissing(userGroupField);
                    }

                    int i = 0;
                    boolean hasMore;
                    // Same loop as in TranslateEN: at least one write, indices from 0, and only
                    // the last row flagged false.
                    do {
                        hasMore = false;
                        if (userGroupIterator.hasNext()) {
                            final Name name = userGroupIterator.next();
                            tableWriter.setData(userGroupField, name);
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(i++));
                            if (userGroupIterator.hasNext()) {
                                hasMore = true;
                            }
                        }
                        tableWriter.write(hasMore);
                    } while (hasMore);
                }

                private static void addFields(List<Field> fields) {
                    PermissionContainer.addFields(fields);
                    fields.add(userGroupIndexField);
                    fields.add(userGroupField);
                }

                private static ResourceException rethrow(ResourceException e) {
                    return e;
                }

                static {
                    userGroupIndexField = new IndexField("translationPermissions.translateEN_US.userGroupIndex");
                    userGroupField = DataField.valueOf("translationPermissions.translateEN_US.userGroup", Name.TYPE, true);
                }

            }

            /**
             * Same layout as TranslateEN, for translateFR, with names prefixed
             * "translationPermissions.translateFR.".
             */
            public static class TranslateFR implements Response {

                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField;

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    /**
                     * Null is written as URIPath.NIL.
                     */
                    public void setPermission(@Nullable Permission permission) {
                        responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    @Override
                    public void fillRowData() {
                        // nothing to do here, setPermission writes the data directly
                    }

                    private static void addFields(List<Field> fields) {
                        fields.add(permissionField);
                    }

                    static {
                        permissionField = DataField.valueOf("translationPermissions.translateFR.permission", URIPath.TYPE, true);
                    }
                }

                private static final IndexField userGroupIndexField;
                private static final DataField<Name> userGroupField;

                private final ResponseWriter responseWriter;
                private final PermissionContainer permissionContainer;

                private final ResponseWriter tableWriter;
                private Iterator<? extends Name> userGroupIterator;

                private TranslateFR(ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = responseWriter.getTableWriter();
                    permissionContainer = new PermissionContainer(this.responseWriter);
                }

                public final void setPermission(Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                @Override
                public void fillRowData() throws ResourceException {
                    // A null iterator throws. An empty iterator still writes one row.
                    if (userGroupIterator == null) {
                        throw ContractViolationException.mandatoryDataMissing(userGroupField);
                    }

                    int i = 0;
                    boolean hasMore;
                    // At least one write, indices from 0, and only the last row flagged false.
                    do {
                        hasMore = false;
                        if (userGroupIterator.hasNext()) {
                            final Name name = userGroupIterator.next();
                            tableWriter.setData(userGroupField, name);
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(i++));
                            if (userGroupIterator.hasNext()) {
                                hasMore = true;
                            }
                        }
                        tableWriter.write(hasMore);
                    } while (hasMore);
                }

                private static void addFields(List<Field> fields) {
                    PermissionContainer.addFields(fields);
                    fields.add(userGroupIndexField);
                    fields.add(userGroupField);
                }

                private static ResourceException rethrow(ResourceException e) {
                    return e;
                }

                static {
                    userGroupIndexField = new IndexField("translationPermissions.translateFR.userGroupIndex");
                    userGroupField = DataField.valueOf("translationPermissions.translateFR.userGroup", Name.TYPE, true);
                }

            }

            /**
             * Same layout as TranslateEN, for translateNL, with names prefixed
             * "translationPermissions.translateNL.".
             */
            public static class TranslateNL implements Response {

                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField;

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    /**
                     * Null is written as URIPath.NIL.
                     */
                    public void setPermission(@Nullable Permission permission) {
                        responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    @Override
                    public void fillRowData() {
                        // nothing to do here, setPermission writes the data directly
                    }

                    private static void addFields(List<Field> fields) {
                        fields.add(permissionField);
                    }

                    static {
                        permissionField = DataField.valueOf("translationPermissions.translateNL.permission", URIPath.TYPE, true);
                    }
                }

                private static final IndexField userGroupIndexField;
                private static final DataField<Name> userGroupField;

                private final ResponseWriter responseWriter;
                private final PermissionContainer permissionContainer;

                private final ResponseWriter tableWriter;
                private Iterator<? extends Name> userGroupIterator;

                private TranslateNL(ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = responseWriter.getTableWriter();
                    permissionContainer = new PermissionContainer(this.responseWriter);
                }

                public final void setPermission(Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                @Override
                public void fillRowData() throws ResourceException {
                    // A null iterator throws. An empty iterator still writes one row.
                    if (userGroupIterator == null) {
                        throw ContractViolationException.mandatoryDataMissing(userGroupField);
                    }

                    int i = 0;
                    boolean hasMore;
                    // At least one write, indices from 0, and only the last row flagged false.
                    do {
                        hasMore = false;
                        if (userGroupIterator.hasNext()) {
                            final Name name = userGroupIterator.next();
                            tableWriter.setData(userGroupField, name);
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(i++));
                            if (userGroupIterator.hasNext()) {
                                hasMore = true;
                            }
                        }
                        tableWriter.write(hasMore);
                    } while (hasMore);
                }

                private static void addFields(List<Field> fields) {
                    PermissionContainer.addFields(fields);
                    fields.add(userGroupIndexField);
                    fields.add(userGroupField);
                }

                private static ResourceException rethrow(ResourceException e) {
                    return e;
                }

                static {
                    userGroupIndexField = new IndexField("translationPermissions.translateNL.userGroupIndex");
                    userGroupField = DataField.valueOf("translationPermissions.translateNL.userGroup", Name.TYPE, true);
                }

            }

            /**
             * Same layout as TranslateEN, for translateRU, with names prefixed
             * "translationPermissions.translateRU.".
             */
            public static class TranslateRU implements Response {

                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField;

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    /**
                     * Null is written as URIPath.NIL.
                     */
                    public void setPermission(@Nullable Permission permission) {
                        responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    @Override
                    public void fillRowData() {
                        // nothing to do here, setPermission writes the data directly
                    }

                    private static void addFields(List<Field> fields) {
                        fields.add(permissionField);
                    }

                    static {
                        permissionField = DataField.valueOf("translationPermissions.translateRU.permission", URIPath.TYPE, true);
                    }
                }

                private static final IndexField userGroupIndexField;
                private static final DataField<Name> userGroupField;

                private final ResponseWriter responseWriter;
                private final PermissionContainer permissionContainer;

                private final ResponseWriter tableWriter;
                private Iterator<? extends Name> userGroupIterator;

                private TranslateRU(ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = responseWriter.getTableWriter();
                    permissionContainer = new PermissionContainer(this.responseWriter);
                }

                public final void setPermission(Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                @Override
                public void fillRowData() throws ResourceException {
                    // A null iterator throws. An empty iterator still writes one row.
                    if (userGroupIterator == null) {
                        throw ContractViolationException.mandatoryDataMissing(userGroupField);
                    }

                    int i = 0;
                    boolean hasMore;
                    // At least one write, indices from 0, and only the last row flagged false.
                    do {
                        hasMore = false;
                        if (userGroupIterator.hasNext()) {
                            final Name name = userGroupIterator.next();
                            tableWriter.setData(userGroupField, name);
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(i++));
                            if (userGroupIterator.hasNext()) {
                                hasMore = true;
                            }
                        }
                        tableWriter.write(hasMore);
                    } while (hasMore);
                }

                private static void addFields(List<Field> fields) {
                    PermissionContainer.addFields(fields);
                    fields.add(userGroupIndexField);
                    fields.add(userGroupField);
                }

                private static ResourceException rethrow(ResourceException e) {
                    return e;
                }

                static {
                    userGroupIndexField = new IndexField("translationPermissions.translateRU.userGroupIndex");
                    userGroupField = DataField.valueOf("translationPermissions.translateRU.userGroup", Name.TYPE, true);
                }

            }

            /**
             * Same layout as TranslateEN, for translateZH, with names prefixed
             * "translationPermissions.translateZH.".
             */
            public static class TranslateZH implements Response {

                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField;

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    /**
                     * Null is written as URIPath.NIL.
                     */
                    public void setPermission(@Nullable Permission permission) {
                        responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    @Override
                    public void fillRowData() {
                        // nothing to do here, setPermission writes the data directly
                    }

                    private static void addFields(List<Field> fields) {
                        fields.add(permissionField);
                    }

                    static {
                        permissionField = DataField.valueOf("translationPermissions.translateZH.permission", URIPath.TYPE, true);
                    }
                }

                private static final IndexField userGroupIndexField;
                private static final DataField<Name> userGroupField;

                private final ResponseWriter responseWriter;
                private final PermissionContainer permissionContainer;

                private final ResponseWriter tableWriter;
                private Iterator<? extends Name> userGroupIterator;

                private TranslateZH(ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = responseWriter.getTableWriter();
                    permissionContainer = new PermissionContainer(this.responseWriter);
                }

                public final void setPermission(Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                @Override
                public void fillRowData() throws ResourceException {
                    // A null iterator throws. An empty iterator still writes one row.
                    if (userGroupIterator == null) {
                        throw ContractViolationException.mandatoryDataMissing(userGroupField);
                    }

                    int i = 0;
                    boolean hasMore;
                    // At least one write, indices from 0, and only the last row flagged false.
                    do {
                        hasMore = false;
                        if (userGroupIterator.hasNext()) {
                            final Name name = userGroupIterator.next();
                            tableWriter.setData(userGroupField, name);
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(i++));
                            if (userGroupIterator.hasNext()) {
                                hasMore = true;
                            }
                        }
                        tableWriter.write(hasMore);
                    } while (hasMore);
                }

                private static void addFields(List<Field> fields) {
                    PermissionContainer.addFields(fields);
                    fields.add(userGroupIndexField);
                    fields.add(userGroupField);
                }

                private static ResourceException rethrow(ResourceException e) {
                    return e;
                }

                static {
                    userGroupIndexField = new IndexField("translationPermissions.translateZH.userGroupIndex");
                    userGroupField = DataField.valueOf("translationPermissions.translateZH.userGroup", Name.TYPE, true);
                }

            }

            /**
             * Same layout as TranslateEN, for translateES, with names prefixed
             * "translationPermissions.translateES.".
             */
            public static class TranslateES implements Response {

                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField;

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    /**
                     * Null is written as URIPath.NIL.
                     */
                    public void setPermission(@Nullable Permission permission) {
                        responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    @Override
                    public void fillRowData() {
                        // nothing to do here, setPermission writes the data directly
                    }

                    private static void addFields(List<Field> fields) {
                        fields.add(permissionField);
                    }

                    static {
                        permissionField = DataField.valueOf("translationPermissions.translateES.permission", URIPath.TYPE, true);
                    }
                }

                private static final IndexField userGroupIndexField;
                private static final DataField<Name> userGroupField;

                private final ResponseWriter responseWriter;
                private final PermissionContainer permissionContainer;

                private final ResponseWriter tableWriter;
                private Iterator<? extends Name> userGroupIterator;

                private TranslateES(ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = responseWriter.getTableWriter();
                    permissionContainer = new PermissionContainer(this.responseWriter);
                }

                public final void setPermission(Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                @Override
                public void fillRowData() throws ResourceException {
                    // A null iterator throws. An empty iterator still writes one row.
                    if (userGroupIterator == null) {
                        throw ContractViolationException.mandatoryDataMissing(userGroupField);
                    }

                    int i = 0;
                    boolean hasMore;
                    // At least one write, indices from 0, and only the last row flagged false.
                    do {
                        hasMore = false;
                        if (userGroupIterator.hasNext()) {
                            final Name name = userGroupIterator.next();
                            tableWriter.setData(userGroupField, name);
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(i++));
                            if (userGroupIterator.hasNext()) {
                                hasMore = true;
                            }
                        }
                        tableWriter.write(hasMore);
                    } while (hasMore);
                }

                private static void addFields(List<Field> fields) {
                    PermissionContainer.addFields(fields);
                    fields.add(userGroupIndexField);
                    fields.add(userGroupField);
                }

                private static ResourceException rethrow(ResourceException e) {
                    return e;
                }

                static {
                    userGroupIndexField = new IndexField("translationPermissions.translateES.userGroupIndex");
                    userGroupField = DataField.valueOf("translationPermissions.translateES.userGroup", Name.TYPE, true);
                }

            }

            /**
             * Same layout as the locale classes, for manageTranslations, with names prefixed
             * "translationPermissions.manageTranslations.".
             */
            public static class ManageTranslations implements Response {

                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField;

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    /**
                     * Null is written as URIPath.NIL.
                     */
                    public void setPermission(@Nullable Permission permission) {
                        responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    @Override
                    public void fillRowData() {
                        // nothing to do here, setPermission writes the data directly
                    }

                    private static void addFields(List<Field> fields) {
                        fields.add(permissionField);
                    }

                    static {
                        permissionField = DataField.valueOf("translationPermissions.manageTranslations.permission", URIPath.TYPE, true);
                    }
                }

                private static final IndexField userGroupIndexField;
                private static final DataField<Name> userGroupField;

                private final ResponseWriter responseWriter;
                private final PermissionContainer permissionContainer;

                private final ResponseWriter tableWriter;
                private Iterator<? extends Name> userGroupIterator;

                private ManageTranslations(ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = responseWriter.getTableWriter();
                    permissionContainer = new PermissionContainer(this.responseWriter);
                }

                public final void setPermission(Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                @Override
                public void fillRowData() throws ResourceException {
                    // A null iterator throws. An empty iterator still writes one row.
                    if (userGroupIterator == null) {
                        throw ContractViolationException.mandatoryDataMissing(userGroupField);
                    }

                    int i = 0;
                    boolean hasMore;
                    // At least one write, indices from 0, and only the last row flagged false.
                    do {
                        hasMore = false;
                        if (userGroupIterator.hasNext()) {
                            final Name name = userGroupIterator.next();
                            tableWriter.setData(userGroupField, name);
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(i++));
                            if (userGroupIterator.hasNext()) {
                                hasMore = true;
                            }
                        }
                        tableWriter.write(hasMore);
                    } while (hasMore);
                }

                private static void addFields(List<Field> fields) {
                    PermissionContainer.addFields(fields);
                    fields.add(userGroupIndexField);
                    fields.add(userGroupField);
                }

                private static ResourceException rethrow(ResourceException e) {
                    return e;
                }

                static {
                    userGroupIndexField = new IndexField("translationPermissions.manageTranslations.userGroupIndex");
                    userGroupField = DataField.valueOf("translationPermissions.manageTranslations.userGroup", Name.TYPE, true);
                }

            }

            private final ResponseWriter responseWriter;
            private final TranslateEN translateEN;
            private final TranslateEN_US translateEN_US;
            private final TranslateFR translateFR;
            private final TranslateNL translateNL;
            private final TranslateRU translateRU;
            private final TranslateZH translateZH;
            private final TranslateES translateES;
            private final ManageTranslations manageTranslations;

            /**
             * All eight children are built eagerly from this same writer, so the getters below
             * never return null.
             */
            private TranslationPermissions(ResponseWriter responseWriter) {
                this.responseWriter = responseWriter;
                translateEN = new TranslateEN(this.responseWriter);
                translateEN_US = new TranslateEN_US(this.responseWriter);
                translateFR = new TranslateFR(this.responseWriter);
                translateNL = new TranslateNL(this.responseWriter);
                translateRU = new TranslateRU(this.responseWriter);
                translateZH = new TranslateZH(this.responseWriter);
                translateES = new TranslateES(this.responseWriter);
                manageTranslations = new ManageTranslations(this.responseWriter);
            }

            public TranslateEN getTranslateEN() {
                return translateEN;
            }

            public TranslateEN_US getTranslateEN_US() {
                return translateEN_US;
            }

            public TranslateFR getTranslateFR() {
                return translateFR;
            }

            public TranslateNL getTranslateNL() {
                return translateNL;
            }

            public TranslateRU getTranslateRU() {
                return translateRU;
            }

            public TranslateZH getTranslateZH() {
                return translateZH;
            }

            public TranslateES getTranslateES() {
                return translateES;
            }

            public ManageTranslations getManageTranslations() {
                return manageTranslations;
            }

            /**
             * Writes nothing itself. Permissions are written when the child setters are called,
             * and user-group rows are written by each child's own fillRowData.
             */
            @Override
            public void fillRowData() throws ResourceException {
            }

            /**
             * Order follows the child classes: EN, EN_US, FR, NL, RU, ZH, ES, then
             * manageTranslations. Within each child the order is permission, index, group, giving
             * twenty-four fields in all.
             */
            private static void addFields(List<Field> fields) {
                TranslateEN.addFields(fields);
                TranslateEN_US.addFields(fields);
                TranslateFR.addFields(fields);
                TranslateNL.addFields(fields);
                TranslateRU.addFields(fields);
                TranslateZH.addFields(fields);
                TranslateES.addFields(fields);
                ManageTranslations.addFields(fields);
            }

        }

        static {
            // These top-level names carry no prefix, unlike the nested translationPermissions
            // fields.
            nameField = DataField.valueOf("name", Name.TYPE, true);
            anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
            levelField = DataField.valueOf("level", Int32.TYPE, true);
        }

    }
}
