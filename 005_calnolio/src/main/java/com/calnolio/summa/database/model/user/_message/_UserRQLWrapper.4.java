package com.calnolio.summa.database.model.user._message;
import com.calnolio.summa.database.model.user.Permission;

import java.util.Iterator;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.num.Int32;
import ln.base_data.other.Symbol;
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

public abstract class _UserRQLWrapper {
    /**
     * Response for reading a user. It has four top-level data fields and nested permission groups,
     * and each nested block writes through the writer it is given.
     */
    public static class Read implements Response {

        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
        private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
        private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);

        private final ResponseWriter responseWriter;
        private final ResponseWriter tableWriter;
        private final ParentContainer parentContainer;
        private final ContactDetails contactDetails;
        private final UserConfiguration userConfiguration;
        private final UserAuthentication userAuthentication;
        private final UserType userType;
        /**
         * The only non-final member of Read, so it can be replaced after construction.
         */
        private Iterator<? extends DataLevelPermissions> dataLevelPermissionsIterator;

        /**
         * Groups the eight other-permission blocks. Its own fillRowData writes nothing; each block
         * writes its own fields.
         */
        public static class OtherPermissions implements Response {

            private final ResponseWriter responseWriter;
            private final ImportAddress importAddress;
            private final EditTextPart editTextPart;
            private final ConfigureFlags configureFlags;
            private final ConfigureCategories configureCategories;
            private final ConfigureChargeCategories configureChargeCategories;
            private final ConfigureEMailSender configureEMailSender;
            private final LicenceModuls licenceModuls;
            private final EmployeeFormHR employeeFormHR;

            /**
             * All eight blocks are built eagerly on the one response writer passed in. The getters
             * return these same instances, so callers fill the blocks in place.
             */
            private OtherPermissions(ResponseWriter responseWriter) {
                this.responseWriter = responseWriter;
                this.importAddress = new ImportAddress(this.responseWriter);
                this.editTextPart = new EditTextPart(this.responseWriter);
                this.configureFlags = new ConfigureFlags(this.responseWriter);
                this.configureCategories = new ConfigureCategories(this.responseWriter);
                this.configureChargeCategories = new ConfigureChargeCategories(this.responseWriter);
                this.configureEMailSender = new ConfigureEMailSender(this.responseWriter);
                this.licenceModuls = new LicenceModuls(this.responseWriter);
                this.employeeFormHR = new EmployeeFormHR(this.responseWriter);
            }

            public ImportAddress getImportAddress() {
                return this.importAddress;
            }

            public EditTextPart getEditTextPart() {
                return this.editTextPart;
            }

            public ConfigureFlags getConfigureFlags() {
                return this.configureFlags;
            }

            public ConfigureCategories getConfigureCategories() {
                return this.configureCategories;
            }

            public ConfigureChargeCategories getConfigureChargeCategories() {
                return this.configureChargeCategories;
            }

            public ConfigureEMailSender getConfigureEMailSender() {
                return this.configureEMailSender;
            }

            public LicenceModuls getLicenceModuls() {
                return this.licenceModuls;
            }

            public EmployeeFormHR getEmployeeFormHR() {
                return this.employeeFormHR;
            }

            /** {@inheritDoc} */
            public void fillRowData() throws ResourceException {}

            /**
             * Collects the fields of all eight blocks; the order of the resulting list follows the
             * order of these calls.
             */
            private static void addFields(List<Field> fieldList) {
                ImportAddress.addFields(fieldList);
                EditTextPart.addFields(fieldList);
                ConfigureFlags.addFields(fieldList);
                ConfigureCategories.addFields(fieldList);
                ConfigureChargeCategories.addFields(fieldList);
                ConfigureEMailSender.addFields(fieldList);
                LicenceModuls.addFields(fieldList);
                EmployeeFormHR.addFields(fieldList);
            }

            /**
             * One permission block of OtherPermissions: a single permission path plus a table of
             * user groups, one row per group.
             */
            public static class ImportAddress implements Response {

                /**
                 * Field names carry the "otherPermissions.importAddress." prefix. The sibling
                 * blocks declare fields with the same last segment and differ only in that middle
                 * part, so the prefix keeps them apart.
                 */
                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.importAddress.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.importAddress.userGroup", Name.TYPE, true);

                private final ResponseWriter responseWriter;
                private final ResponseWriter tableWriter;
                private final PermissionContainer permissionContainer;
                private Iterator<? extends Name> userGroupIterator;

                /**
                 * User-group rows go through the table writer obtained from the shared writer. The
                 * permission goes through the shared writer itself, via the container.
                 */
                private ImportAddress(ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = this.responseWriter.getTableWriter();
                    this.permissionContainer = new PermissionContainer(this.responseWriter);
                }

                /**
                 * Delegates to the nested container, so the permission path is written as soon as
                 * this runs, independent of fillRowData. The parameter carries no annotation, but
                 * null is accepted and ends up as URIPath.NIL.
                 */
                public final void setPermission(Permission permission) {
                    this.permissionContainer.setPermission(permission);
                }

                /**
                 * Must be given a non-null iterator before fillRowData runs, or that call fails
                 * with mandatoryDataMissing. The reference is stored as passed, and fillRowData
                 * consumes it.
                 */
                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /** {@inheritDoc} */
                public void fillRowData() throws ResourceException {

                    // Any ResourceException raised by the check leaves through
                    // asResourceException, which hands it back unchanged.
                    try {
                        // A null iterator is rejected before the loop with mandatoryDataMissing
                        // for userGroupField. Without this check the first hasNext call would
                        // throw a NullPointerException instead.
                        if (this.userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroupField);
                        }
                    } catch (ResourceException e) {
                        throw asResourceException(e);
                    }

                    // Handle multiplicity of collection
                    int i = 0;
                    boolean hasMore;
                    // The do-while body always runs once, so an empty iterator still yields one
                    // table row, written with hasMore false and with no user group or index set in
                    // this pass. Two names A and B give two rows: A with index 0 and hasMore true,
                    // then B with index 1 and hasMore false.
                    do {
                        hasMore = false;
                        // The iterator is drained here and never reset. A second fillRowData call
                        // on the same instance finds it exhausted and writes one row with no user
                        // group, unless setUserGroupIterator is called again first.
                        if (this.userGroupIterator.hasNext()) {
                            Name userGroup = this.userGroupIterator.next();
                            this.tableWriter.setData(userGroupField, userGroup);
                            // Indexes run consecutively from 0 in iteration order, one per name
                            // written. The counter is local, so numbering restarts at 0 on every
                            // fillRowData call.
                            this.tableWriter.setData(userGroupIndexField, Int32.valueOf(i++));

                            if (this.userGroupIterator.hasNext()) {
                                hasMore = true;
                            }
                        }
                        // The flag tells the table writer whether another row follows. It is true
                        // only when the iterator still has an element after the one just set, so
                        // the last row, or the single row of an empty iterator, is written with
                        // false.
                        this.tableWriter.write(hasMore);
                    } while (hasMore);

                }

                /**
                 * Adds this block's fields in a fixed order: the permission field, then the
                 * user-group index, then the user group.
                 */
                private static void addFields(List<Field> fieldList) {
                    PermissionContainer.addFields(fieldList);
                    fieldList.add(userGroupIndexField);
                    fieldList.add(userGroupField);
                }

                /**
                 * Returns the given exception as is; it neither wraps nor alters it.
                 */
                private static ResourceException asResourceException(ResourceException e) {
                    return e;
                }

                /**
                 * Holds only the permission field. It writes in setPermission, so its fillRowData
                 * has nothing to do.
                 */
                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.importAddress.permission", URIPath.TYPE, true);

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    public void setPermission(@Nullable Permission permission) {
                        // The value goes straight to the shared response writer when this is
                        // called, not to the table writer and not during fillRowData. A null
                        // permission is sent as URIPath.NIL.
                        this.responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    /** {@inheritDoc} */
                    public void fillRowData() {}

                    private static void addFields(List<Field> fieldList) {
                        fieldList.add(permissionField);
                    }
                }
            }
            /**
             * Same structure and contract as ImportAddress, with field names under
             * "otherPermissions.editTextPart.". A null user-group iterator fails in fillRowData,
             * an empty one still writes one row, and the permission is written as soon as
             * setPermission is called.
             */
            public static class EditTextPart implements Response {

                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.editTextPart.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.editTextPart.userGroup", Name.TYPE, true);

                private final ResponseWriter responseWriter;
                private final ResponseWriter tableWriter;
                private final PermissionContainer permissionContainer;
                private Iterator<? extends Name> userGroupIterator;

                private EditTextPart(ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = this.responseWriter.getTableWriter();
                    this.permissionContainer = new PermissionContainer(this.responseWriter);
                }

                public final void setPermission(Permission permission) {
                    this.permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /** {@inheritDoc} */
                public void fillRowData() throws ResourceException {

                    try {
                        if (this.userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroupField);
                        }
                    } catch (ResourceException e) {
                        throw asResourceException(e);
                    }

                    // Handle multiplicity of collection
                    int i = 0;
                    boolean hasMore;
                    // Runs at least once: an empty iterator still writes one row with hasMore
                    // false.
                    do {
                        hasMore = false;
                        if (this.userGroupIterator.hasNext()) {
                            Name userGroup = this.userGroupIterator.next();
                            this.tableWriter.setData(userGroupField, userGroup);
                            this.tableWriter.setData(userGroupIndexField, Int32.valueOf(i++));

                            if (this.userGroupIterator.hasNext()) {
                                hasMore = true;
                            }
                        }
                        this.tableWriter.write(hasMore);
                    } while (hasMore);

                }

                private static void addFields(List<Field> fieldList) {
                    PermissionContainer.addFields(fieldList);
                    fieldList.add(userGroupIndexField);
                    fieldList.add(userGroupField);
                }

                private static ResourceException asResourceException(ResourceException e) {
                    return e;
                }

                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.editTextPart.permission", URIPath.TYPE, true);

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    /**
                     * Written at call time to the shared writer; null becomes URIPath.NIL.
                     */
                    public void setPermission(@Nullable Permission permission) {
                        this.responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    /** {@inheritDoc} */
                    public void fillRowData() {}

                    private static void addFields(List<Field> fieldList) {
                        fieldList.add(permissionField);
                    }
                }
            }
            /**
             * Same structure and contract as ImportAddress, with field names under
             * "otherPermissions.configureFlags.". A null user-group iterator fails in fillRowData,
             * and an empty one still writes one row.
             */
            public static class ConfigureFlags implements Response {

                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureFlags.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureFlags.userGroup", Name.TYPE, true);

                private final ResponseWriter responseWriter;
                private final ResponseWriter tableWriter;
                private final PermissionContainer permissionContainer;
                private Iterator<? extends Name> userGroupIterator;

                private ConfigureFlags(ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = this.responseWriter.getTableWriter();
                    this.permissionContainer = new PermissionContainer(this.responseWriter);
                }

                public final void setPermission(Permission permission) {
                    this.permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /** {@inheritDoc} */
                public void fillRowData() throws ResourceException {

                    try {
                        if (this.userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroupField);
                        }
                    } catch (ResourceException e) {
                        throw asResourceException(e);
                    }

                    // Handle multiplicity of collection
                    int i = 0;
                    boolean hasMore;
                    // Runs at least once: an empty iterator still writes one row with hasMore
                    // false.
                    do {
                        hasMore = false;
                        if (this.userGroupIterator.hasNext()) {
                            Name userGroup = this.userGroupIterator.next();
                            this.tableWriter.setData(userGroupField, userGroup);
                            this.tableWriter.setData(userGroupIndexField, Int32.valueOf(i++));

                            if (this.userGroupIterator.hasNext()) {
                                hasMore = true;
                            }
                        }
                        this.tableWriter.write(hasMore);
                    } while (hasMore);

                }

                private static void addFields(List<Field> fieldList) {
                    PermissionContainer.addFields(fieldList);
                    fieldList.add(userGroupIndexField);
                    fieldList.add(userGroupField);
                }

                private static ResourceException asResourceException(ResourceException e) {
                    return e;
                }

                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureFlags.permission", URIPath.TYPE, true);

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    /**
                     * Written at call time to the shared writer; null becomes URIPath.NIL.
                     */
                    public void setPermission(@Nullable Permission permission) {
                        this.responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    /** {@inheritDoc} */
                    public void fillRowData() {}

                    private static void addFields(List<Field> fieldList) {
                        fieldList.add(permissionField);
                    }
                }
            }
            /**
             * Same structure and contract as ImportAddress, with field names under
             * "otherPermissions.configureCategories.". A null user-group iterator fails in
             * fillRowData, and an empty one still writes one row.
             */
            public static class ConfigureCategories implements Response {

                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureCategories.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureCategories.userGroup", Name.TYPE, true);

                private final ResponseWriter responseWriter;
                private final ResponseWriter tableWriter;
                private final PermissionContainer permissionContainer;
                private Iterator<? extends Name> userGroupIterator;

                private ConfigureCategories(ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = this.responseWriter.getTableWriter();
                    this.permissionContainer = new PermissionContainer(this.responseWriter);
                }

                public final void setPermission(Permission permission) {
                    this.permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /** {@inheritDoc} */
                public void fillRowData() throws ResourceException {

                    try {
                        if (this.userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroupField);
                        }
                    } catch (ResourceException e) {
                        throw asResourceException(e);
                    }

                    // Handle multiplicity of collection
                    int i = 0;
                    boolean hasMore;
                    // Runs at least once: an empty iterator still writes one row with hasMore
                    // false.
                    do {
                        hasMore = false;
                        if (this.userGroupIterator.hasNext()) {
                            Name userGroup = this.userGroupIterator.next();
                            this.tableWriter.setData(userGroupField, userGroup);
                            this.tableWriter.setData(userGroupIndexField, Int32.valueOf(i++));

                            if (this.userGroupIterator.hasNext()) {
                                hasMore = true;
                            }
                        }
                        this.tableWriter.write(hasMore);
                    } while (hasMore);

                }

                private static void addFields(List<Field> fieldList) {
                    PermissionContainer.addFields(fieldList);
                    fieldList.add(userGroupIndexField);
                    fieldList.add(userGroupField);
                }

                private static ResourceException asResourceException(ResourceException e) {
                    return e;
                }

                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureCategories.permission", URIPath.TYPE, true);

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    /**
                     * Written at call time to the shared writer; null becomes URIPath.NIL.
                     */
                    public void setPermission(@Nullable Permission permission) {
                        this.responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    /** {@inheritDoc} */
                    public void fillRowData() {}

                    private static void addFields(List<Field> fieldList) {
                        fieldList.add(permissionField);
                    }
                }
            }
            /**
             * Same structure and contract as ImportAddress, with field names under
             * "otherPermissions.configureChargeCategories.". A null user-group iterator fails in
             * fillRowData, and an empty one still writes one row.
             */
            public static class ConfigureChargeCategories implements Response {

                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureChargeCategories.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureChargeCategories.userGroup", Name.TYPE, true);

                private final ResponseWriter responseWriter;
                private final ResponseWriter tableWriter;
                private final PermissionContainer permissionContainer;
                private Iterator<? extends Name> userGroupIterator;

                private ConfigureChargeCategories(ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = this.responseWriter.getTableWriter();
                    this.permissionContainer = new PermissionContainer(this.responseWriter);
                }

                public final void setPermission(Permission permission) {
                    this.permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /** {@inheritDoc} */
                public void fillRowData() throws ResourceException {

                    try {
                        if (this.userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroupField);
                        }
                    } catch (ResourceException e) {
                        throw asResourceException(e);
                    }

                    // Handle multiplicity of collection
                    int i = 0;
                    boolean hasMore;
                    // Runs at least once: an empty iterator still writes one row with hasMore
                    // false.
                    do {
                        hasMore = false;
                        if (this.userGroupIterator.hasNext()) {
                            Name userGroup = this.userGroupIterator.next();
                            this.tableWriter.setData(userGroupField, userGroup);
                            this.tableWriter.setData(userGroupIndexField, Int32.valueOf(i++));

                            if (this.userGroupIterator.hasNext()) {
                                hasMore = true;
                            }
                        }
                        this.tableWriter.write(hasMore);
                    } while (hasMore);

                }

                private static void addFields(List<Field> fieldList) {
                    PermissionContainer.addFields(fieldList);
                    fieldList.add(userGroupIndexField);
                    fieldList.add(userGroupField);
                }

                private static ResourceException asResourceException(ResourceException e) {
                    return e;
                }

                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureChargeCategories.permission", URIPath.TYPE, true);

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    /**
                     * Written at call time to the shared writer; null becomes URIPath.NIL.
                     */
                    public void setPermission(@Nullable Permission permission) {
                        this.responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    /** {@inheritDoc} */
                    public void fillRowData() {}

                    private static void addFields(List<Field> fieldList) {
                        fieldList.add(permissionField);
                    }
                }
            }
            /**
             * Same structure and contract as ImportAddress, with field names under
             * "otherPermissions.configureEMailSender.". A null user-group iterator fails in
             * fillRowData, and an empty one still writes one row.
             */
            public static class ConfigureEMailSender implements Response {

                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureEMailSender.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureEMailSender.userGroup", Name.TYPE, true);

                private final ResponseWriter responseWriter;
                private final ResponseWriter tableWriter;
                private final PermissionContainer permissionContainer;
                private Iterator<? extends Name> userGroupIterator;

                private ConfigureEMailSender(ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = this.responseWriter.getTableWriter();
                    this.permissionContainer = new PermissionContainer(this.responseWriter);
                }

                public final void setPermission(Permission permission) {
                    this.permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /** {@inheritDoc} */
                public void fillRowData() throws ResourceException {

                    try {
                        if (this.userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroupField);
                        }
                    } catch (ResourceException e) {
                        throw asResourceException(e);
                    }

                    // Handle multiplicity of collection
                    int i = 0;
                    boolean hasMore;
                    // Runs at least once: an empty iterator still writes one row with hasMore
                    // false.
                    do {
                        hasMore = false;
                        if (this.userGroupIterator.hasNext()) {
                            Name userGroup = this.userGroupIterator.next();
                            this.tableWriter.setData(userGroupField, userGroup);
                            this.tableWriter.setData(userGroupIndexField, Int32.valueOf(i++));

                            if (this.userGroupIterator.hasNext()) {
                                hasMore = true;
                            }
                        }
                        this.tableWriter.write(hasMore);
                    } while (hasMore);

                }

                private static void addFields(List<Field> fieldList) {
                    PermissionContainer.addFields(fieldList);
                    fieldList.add(userGroupIndexField);
                    fieldList.add(userGroupField);
                }

                private static ResourceException asResourceException(ResourceException e) {
                    return e;
                }

                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureEMailSender.permission", URIPath.TYPE, true);

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    /**
                     * Written at call time to the shared writer; null becomes URIPath.NIL.
                     */
                    public void setPermission(@Nullable Permission permission) {
                        this.responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    /** {@inheritDoc} */
                    public void fillRowData() {}

                    private static void addFields(List<Field> fieldList) {
                        fieldList.add(permissionField);
                    }
                }
            }
            /**
             * Same structure and contract as ImportAddress, with field names under
             * "otherPermissions.licenceModuls.". A null user-group iterator fails in fillRowData,
             * and an empty one still writes one row.
             */
            public static class LicenceModuls implements Response {

                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.licenceModuls.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.licenceModuls.userGroup", Name.TYPE, true);

                private final ResponseWriter responseWriter;
                private final ResponseWriter tableWriter;
                private final PermissionContainer permissionContainer;
                private Iterator<? extends Name> userGroupIterator;

                private LicenceModuls(ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = this.responseWriter.getTableWriter();
                    this.permissionContainer = new PermissionContainer(this.responseWriter);
                }

                public final void setPermission(Permission permission) {
                    this.permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /** {@inheritDoc} */
                public void fillRowData() throws ResourceException {

                    try {
                        if (this.userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroupField);
                        }
                    } catch (ResourceException e) {
                        throw asResourceException(e);
                    }

                    // Handle multiplicity of collection
                    int i = 0;
                    boolean hasMore;
                    // Runs at least once: an empty iterator still writes one row with hasMore
                    // false.
                    do {
                        hasMore = false;
                        if (this.userGroupIterator.hasNext()) {
                            Name userGroup = this.userGroupIterator.next();
                            this.tableWriter.setData(userGroupField, userGroup);
                            this.tableWriter.setData(userGroupIndexField, Int32.valueOf(i++));

                            if (this.userGroupIterator.hasNext()) {
                                hasMore = true;
                            }
                        }
                        this.tableWriter.write(hasMore);
                    } while (hasMore);

                }

                private static void addFields(List<Field> fieldList) {
                    PermissionContainer.addFields(fieldList);
                    fieldList.add(userGroupIndexField);
                    fieldList.add(userGroupField);
                }

                private static ResourceException asResourceException(ResourceException e) {
                    return e;
                }

                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.licenceModuls.permission", URIPath.TYPE, true);

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    /**
                     * Written at call time to the shared writer; null becomes URIPath.NIL.
                     */
                    public void setPermission(@Nullable Permission permission) {
                        this.responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    /** {@inheritDoc} */
                    public void fillRowData() {}

                    private static void addFields(List<Field> fieldList) {
                        fieldList.add(permissionField);
                    }
                }
            }
            /**
             * Same structure and contract as ImportAddress, with field names under
             * "otherPermissions.employeeFormHR.". A null user-group iterator fails in fillRowData,
             * and an empty one still writes one row.
             */
            public static class EmployeeFormHR implements Response {

                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.employeeFormHR.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.employeeFormHR.userGroup", Name.TYPE, true);

                private final ResponseWriter responseWriter;
                private final ResponseWriter tableWriter;
                private final PermissionContainer permissionContainer;
                private Iterator<? extends Name> userGroupIterator;

                private EmployeeFormHR(ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = this.responseWriter.getTableWriter();
                    this.permissionContainer = new PermissionContainer(this.responseWriter);
                }

                public final void setPermission(Permission permission) {
                    this.permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /** {@inheritDoc} */
                public void fillRowData() throws ResourceException {

                    try {
                        if (this.userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroupField);
                        }
                    } catch (ResourceException e) {
                        throw asResourceException(e);
                    }

                    // Handle multiplicity of collection
                    int i = 0;
                    boolean hasMore;
                    // Runs at least once: an empty iterator still writes one row with hasMore
                    // false.
                    do {
                        hasMore = false;
                        if (this.userGroupIterator.hasNext()) {
                            Name userGroup = this.userGroupIterator.next();
                            this.tableWriter.setData(userGroupField, userGroup);
                            this.tableWriter.setData(userGroupIndexField, Int32.valueOf(i++));

                            if (this.userGroupIterator.hasNext()) {
                                hasMore = true;
                            }
                        }
                        this.tableWriter.write(hasMore);
                    } while (hasMore);

                }

                private static void addFields(List<Field> fieldList) {
                    PermissionContainer.addFields(fieldList);
                    fieldList.add(userGroupIndexField);
                    fieldList.add(userGroupField);
                }

                private static ResourceException asResourceException(ResourceException e) {
                    return e;
                }

                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.employeeFormHR.permission", URIPath.TYPE, true);

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    /**
                     * Written at call time to the shared writer; null becomes URIPath.NIL.
                     */
                    public void setPermission(@Nullable Permission permission) {
                        this.responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    /** {@inheritDoc} */
                    public void fillRowData() {}

                    private static void addFields(List<Field> fieldList) {
                        fieldList.add(permissionField);
                    }
                }
            }
        }

        /**
         * Groups ten customizing-permission blocks. Like OtherPermissions, its own fillRowData
         * writes nothing.
         */
        public static class CustomizingPermissions implements Response {

            private final ResponseWriter responseWriter;
            private final ShowDatabaseState showDatabaseState;
            private final ShowAccountWithoutPostings showAccountWithoutPostings;
            private final SetAutomaticCalculation setAutomaticCalculation;
            private final ShowBusinessEvents showBusinessEvents;
            private final ShowAndEditComments showAndEditComments;
            private final Drilldown drilldown;
            private final ServerAdministrator serverAdministrator;
            private final Backup backup;
            private final PublicViewForAccountHierarchies publicViewForAccountHierarchies;
            private final ReadObjectsOfTypeProject readObjectsOfTypeProject;

            /**
             * All ten blocks are created eagerly and share the one writer passed in. The getters
             * hand out these same instances.
             */
            private CustomizingPermissions(ResponseWriter responseWriter) {
                this.responseWriter = responseWriter;
                this.showDatabaseState = new ShowDatabaseState(this.responseWriter);
                this.showAccountWithoutPostings = new ShowAccountWithoutPostings(this.responseWriter);
                this.setAutomaticCalculation = new SetAutomaticCalculation(this.responseWriter);
                this.showBusinessEvents = new ShowBusinessEvents(this.responseWriter);
                this.showAndEditComments = new ShowAndEditComments(this.responseWriter);
                this.drilldown = new Drilldown(this.responseWriter);
                this.serverAdministrator = new ServerAdministrator(this.responseWriter);
                this.backup = new Backup(this.responseWriter);
                this.publicViewForAccountHierarchies = new PublicViewForAccountHierarchies(this.responseWriter);
                this.readObjectsOfTypeProject = new ReadObjectsOfTypeProject(this.responseWriter);
            }

            public ShowDatabaseState getShowDatabaseState() {
                return this.showDatabaseState;
            }

            public ShowAccountWithoutPostings getShowAccountWithoutPostings() {
                return this.showAccountWithoutPostings;
            }

            public SetAutomaticCalculation getSetAutomaticCalculation() {
                return this.setAutomaticCalculation;
            }

            public ShowBusinessEvents getShowBusinessEvents() {
                return this.showBusinessEvents;
            }

            public ShowAndEditComments getShowAndEditComments() {
                return this.showAndEditComments;
            }

            public Drilldown getDrilldown() {
                return this.drilldown;
            }

            public ServerAdministrator getServerAdministrator() {
                return this.serverAdministrator;
            }

            public Backup getBackup() {
                return this.backup;
            }

            public PublicViewForAccountHierarchies getPublicViewForAccountHierarchies() {
                return this.publicViewForAccountHierarchies;
            }

            public ReadObjectsOfTypeProject getReadObjectsOfTypeProject() {
                return this.readObjectsOfTypeProject;
            }

            /** {@inheritDoc} */
            public void fillRowData() throws ResourceException {}

            /**
             * Field order in the list follows the order of these calls, from ShowDatabaseState to
             * ReadObjectsOfTypeProject.
             */
            private static void addFields(List<Field> fieldList) {
                ShowDatabaseState.addFields(fieldList);
                ShowAccountWithoutPostings.addFields(fieldList);
                SetAutomaticCalculation.addFields(fieldList);
                ShowBusinessEvents.addFields(fieldList);
                ShowAndEditComments.addFields(fieldList);
                Drilldown.addFields(fieldList);
                ServerAdministrator.addFields(fieldList);
                Backup.addFields(fieldList);
                PublicViewForAccountHierarchies.addFields(fieldList);
                ReadObjectsOfTypeProject.addFields(fieldList);
            }

        }

    }
}
