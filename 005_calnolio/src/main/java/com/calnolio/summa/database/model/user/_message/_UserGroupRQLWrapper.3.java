package com.calnolio.summa.database.model.user._message;
import com.calnolio.summa.database.model.user.Permission;
import com.calnolio.summa.database.model.user.UserRQLWrapper;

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
 * Holds the nested response writer types for user groups and has no members of its own.
 */
public abstract class _UserGroupRQLWrapper {

    /**
     * Writes a user group read response: the name, anyName and level fields plus the
     * OtherPermissions section.
     */
    public static class Read implements Response {

        // Writers for the other permissions of a user group: import address, text editing, flags,
        // categories, charge categories, e-mail sender, licence modules and the HR employee form.
        public static class OtherPermissions implements Response {

            /**
             * One permission value, written to the main response writer, plus a table of user
             * group names with a running index, written to the table writer.
             */
            public static class ImportAddress implements Response {

                /**
                 * Writes its one field as soon as setPermission is called, so nothing is left for
                 * the row phase.
                 */
                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.importAddress.permission", URIPath.TYPE, true);

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(final ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    /**
                     * A null permission is written as URIPath.NIL instead of being left unset, so
                     * once this is called the field always holds a value.
                     */
                    public void setPermission(@Nullable final Permission permission) {
                        responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    /**
                     * Empty because setPermission already wrote the value.
                     */
                    @Override
                    public void fillRowData() {
                    }

                    /**
                     * Adds the one field this container writes, so the field list stays in step
                     * with setPermission.
                     */
                    private static void collectFields(final List<Field> target) {
                        target.add(permissionField);
                    }
                }

                /**
                 * Holds the zero-based position of each group, written in the same row as
                 * userGroupField.
                 */
                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.importAddress.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.importAddress.userGroup", Name.TYPE, true);

                private final ResponseWriter responseWriter;
                /**
                 * Fetched once in the constructor from responseWriter.getTableWriter(). Group rows
                 * go here, and the permission goes to responseWriter.
                 */
                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;
                /**
                 * Null until setUserGroupIterator is called. fillRowData rejects null.
                 */
                private Iterator<? extends Name> userGroupIterator = null;

                /**
                 * Built by the enclosing OtherPermissions, which passes in its own response
                 * writer.
                 */
                private ImportAddress(final ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = responseWriter.getTableWriter();

                    permissionContainer = new PermissionContainer(this.responseWriter);
                }

                /**
                 * Null is accepted here and written as URIPath.NIL by the container.
                 */
                public final void setPermission(final Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                /**
                 * Call this before fillRowData. The iterator is stored, not copied, and
                 * fillRowData consumes it, so a second fillRowData call on the same iterator finds
                 * it already exhausted.
                 */
                public void setUserGroupIterator(final Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * Writes one table row per user group. Example: for groups A, B, C the passes
                 * write (A, 0) with write(true), (B, 1) with write(true), then (C, 2) with
                 * write(false).
                 */
                @Override
                public void fillRowData() throws ResourceException {
                    // A missing iterator, whether never set or set to null, fails with a contract
                    // violation that names userGroupField.
                    if (userGroupIterator == null)
                        throw passThrough(ContractViolationException.mandatoryDataMissing(userGroupField));

                    // The post-increment below gives the first row index 0, and the index always
                    // equals the number of rows already written.
                    int index = 0;
                    boolean more;
                    // Because this is a do-while, there is always at least one write. With an
                    // empty iterator it writes once with false, and no group data is set in that
                    // pass.
                    do {
                        more = false;
                        if (userGroupIterator.hasNext()) {
                            final Name item = userGroupIterator.next();
                            // The cast throws ClassCastException for any element that is not a
                            // Data.
                            tableWriter.setData(userGroupField, (Data) item);
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
                            // Looking ahead sets more only when another element follows, so the
                            // last element's row gets false.
                            if (userGroupIterator.hasNext())
                                more = true;
                        }
                        // write receives false exactly once, on the final pass, and the same value
                        // ends the loop.
                        tableWriter.write(more);
                    } while (more);
                }

                /**
                 * Appends the fields in the order permission, index, user group, covering every
                 * field that setPermission and fillRowData write.
                 */
                private static void collectFields(final List<Field> target) {
                    PermissionContainer.collectFields(target);
                    target.add(userGroupIndexField);
                    target.add(userGroupField);
                }

                /**
                 * Returns its argument unchanged, so the throw site throws the exception built by
                 * mandatoryDataMissing.
                 */
                private static ResourceException passThrough(final ResourceException resourceException) {
                    return resourceException;
                }
            }

            /**
             * Same layout and rules as ImportAddress, with its fields named under
             * otherPermissions.editTextPart.
             */
            public static class EditTextPart implements Response {

                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.editTextPart.permission", URIPath.TYPE, true);

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(final ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    public void setPermission(@Nullable final Permission permission) {
                        responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    @Override
                    public void fillRowData() {
                    }

                    private static void collectFields(final List<Field> target) {
                        target.add(permissionField);
                    }
                }

                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.editTextPart.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.editTextPart.userGroup", Name.TYPE, true);

                private final ResponseWriter responseWriter;
                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;
                private Iterator<? extends Name> userGroupIterator = null;

                private EditTextPart(final ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = responseWriter.getTableWriter();

                    permissionContainer = new PermissionContainer(this.responseWriter);
                }

                public final void setPermission(final Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(final Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * Same loop as ImportAddress.fillRowData: a null iterator is rejected, and an
                 * empty one still produces a single write(false).
                 */
                @Override
                public void fillRowData() throws ResourceException {
                    if (userGroupIterator == null)
                        throw passThrough(ContractViolationException.mandatoryDataMissing(userGroupField));

                    int index = 0;
                    boolean more;
                    do {
                        more = false;
                        if (userGroupIterator.hasNext()) {
                            final Name item = userGroupIterator.next();
                            tableWriter.setData(userGroupField, (Data) item);
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
                            if (userGroupIterator.hasNext())
                                more = true;
                        }
                        tableWriter.write(more);
                    } while (more);
                }

                private static void collectFields(final List<Field> target) {
                    PermissionContainer.collectFields(target);
                    target.add(userGroupIndexField);
                    target.add(userGroupField);
                }

                private static ResourceException passThrough(final ResourceException resourceException) {
                    return resourceException;
                }
            }

            /**
             * Same layout and rules as ImportAddress, with its fields named under
             * otherPermissions.configureFlags.
             */
            public static class ConfigureFlags implements Response {

                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureFlags.permission", URIPath.TYPE, true);

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(final ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    public void setPermission(@Nullable final Permission permission) {
                        responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    @Override
                    public void fillRowData() {
                    }

                    private static void collectFields(final List<Field> target) {
                        target.add(permissionField);
                    }
                }

                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureFlags.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureFlags.userGroup", Name.TYPE, true);

                private final ResponseWriter responseWriter;
                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;
                private Iterator<? extends Name> userGroupIterator = null;

                private ConfigureFlags(final ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = responseWriter.getTableWriter();

                    permissionContainer = new PermissionContainer(this.responseWriter);
                }

                public final void setPermission(final Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(final Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * Same loop as ImportAddress.fillRowData: a null iterator is rejected, and an
                 * empty one still produces a single write(false).
                 */
                @Override
                public void fillRowData() throws ResourceException {
                    if (userGroupIterator == null)
                        throw passThrough(ContractViolationException.mandatoryDataMissing(userGroupField));

                    int index = 0;
                    boolean more;
                    do {
                        more = false;
                        if (userGroupIterator.hasNext()) {
                            final Name item = userGroupIterator.next();
                            tableWriter.setData(userGroupField, (Data) item);
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
                            if (userGroupIterator.hasNext())
                                more = true;
                        }
                        tableWriter.write(more);
                    } while (more);
                }

                private static void collectFields(final List<Field> target) {
                    PermissionContainer.collectFields(target);
                    target.add(userGroupIndexField);
                    target.add(userGroupField);
                }

                private static ResourceException passThrough(final ResourceException resourceException) {
                    return resourceException;
                }
            }

            /**
             * Same layout and rules as ImportAddress, with its fields named under
             * otherPermissions.configureCategories.
             */
            public static class ConfigureCategories implements Response {

                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureCategories.permission", URIPath.TYPE, true);

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(final ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    public void setPermission(@Nullable final Permission permission) {
                        responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    @Override
                    public void fillRowData() {
                    }

                    private static void collectFields(final List<Field> target) {
                        target.add(permissionField);
                    }
                }

                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureCategories.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureCategories.userGroup", Name.TYPE, true);

                private final ResponseWriter responseWriter;
                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;
                private Iterator<? extends Name> userGroupIterator = null;

                private ConfigureCategories(final ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = responseWriter.getTableWriter();

                    permissionContainer = new PermissionContainer(this.responseWriter);
                }

                public final void setPermission(final Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(final Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * Same loop as ImportAddress.fillRowData: a null iterator is rejected, and an
                 * empty one still produces a single write(false).
                 */
                @Override
                public void fillRowData() throws ResourceException {
                    if (userGroupIterator == null)
                        throw passThrough(ContractViolationException.mandatoryDataMissing(userGroupField));

                    int index = 0;
                    boolean more;
                    do {
                        more = false;
                        if (userGroupIterator.hasNext()) {
                            final Name item = userGroupIterator.next();
                            tableWriter.setData(userGroupField, (Data) item);
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
                            if (userGroupIterator.hasNext())
                                more = true;
                        }
                        tableWriter.write(more);
                    } while (more);
                }

                private static void collectFields(final List<Field> target) {
                    PermissionContainer.collectFields(target);
                    target.add(userGroupIndexField);
                    target.add(userGroupField);
                }

                private static ResourceException passThrough(final ResourceException resourceException) {
                    return resourceException;
                }
            }

            /**
             * Same layout and rules as ImportAddress, with its fields named under
             * otherPermissions.configureChargeCategories.
             */
            public static class ConfigureChargeCategories implements Response {

                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureChargeCategories.permission", URIPath.TYPE, true);

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(final ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    public void setPermission(@Nullable final Permission permission) {
                        responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    @Override
                    public void fillRowData() {
                    }

                    private static void collectFields(final List<Field> target) {
                        target.add(permissionField);
                    }
                }

                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureChargeCategories.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureChargeCategories.userGroup", Name.TYPE, true);

                private final ResponseWriter responseWriter;
                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;
                private Iterator<? extends Name> userGroupIterator = null;

                private ConfigureChargeCategories(final ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = responseWriter.getTableWriter();

                    permissionContainer = new PermissionContainer(this.responseWriter);
                }

                public final void setPermission(final Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(final Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * Same loop as ImportAddress.fillRowData: a null iterator is rejected, and an
                 * empty one still produces a single write(false).
                 */
                @Override
                public void fillRowData() throws ResourceException {
                    if (userGroupIterator == null)
                        throw passThrough(ContractViolationException.mandatoryDataMissing(userGroupField));

                    int index = 0;
                    boolean more;
                    do {
                        more = false;
                        if (userGroupIterator.hasNext()) {
                            final Name item = userGroupIterator.next();
                            tableWriter.setData(userGroupField, (Data) item);
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
                            if (userGroupIterator.hasNext())
                                more = true;
                        }
                        tableWriter.write(more);
                    } while (more);
                }

                private static void collectFields(final List<Field> target) {
                    PermissionContainer.collectFields(target);
                    target.add(userGroupIndexField);
                    target.add(userGroupField);
                }

                private static ResourceException passThrough(final ResourceException resourceException) {
                    return resourceException;
                }
            }

            /**
             * Same layout and rules as ImportAddress, with its fields named under
             * otherPermissions.configureEMailSender.
             */
            public static class ConfigureEMailSender implements Response {

                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureEMailSender.permission", URIPath.TYPE, true);

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(final ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    public void setPermission(@Nullable final Permission permission) {
                        responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    @Override
                    public void fillRowData() {
                    }

                    private static void collectFields(final List<Field> target) {
                        target.add(permissionField);
                    }
                }

                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureEMailSender.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureEMailSender.userGroup", Name.TYPE, true);

                private final ResponseWriter responseWriter;
                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;
                private Iterator<? extends Name> userGroupIterator = null;

                private ConfigureEMailSender(final ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = responseWriter.getTableWriter();

                    permissionContainer = new PermissionContainer(this.responseWriter);
                }

                public final void setPermission(final Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(final Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * Same loop as ImportAddress.fillRowData: a null iterator is rejected, and an
                 * empty one still produces a single write(false).
                 */
                @Override
                public void fillRowData() throws ResourceException {
                    if (userGroupIterator == null)
                        throw passThrough(ContractViolationException.mandatoryDataMissing(userGroupField));

                    int index = 0;
                    boolean more;
                    do {
                        more = false;
                        if (userGroupIterator.hasNext()) {
                            final Name item = userGroupIterator.next();
                            tableWriter.setData(userGroupField, (Data) item);
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
                            if (userGroupIterator.hasNext())
                                more = true;
                        }
                        tableWriter.write(more);
                    } while (more);
                }

                private static void collectFields(final List<Field> target) {
                    PermissionContainer.collectFields(target);
                    target.add(userGroupIndexField);
                    target.add(userGroupField);
                }

                private static ResourceException passThrough(final ResourceException resourceException) {
                    return resourceException;
                }
            }

            /**
             * Same layout and rules as ImportAddress, with its fields named under
             * otherPermissions.licenceModuls.
             */
            public static class LicenceModuls implements Response {

                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.licenceModuls.permission", URIPath.TYPE, true);

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(final ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    public void setPermission(@Nullable final Permission permission) {
                        responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    @Override
                    public void fillRowData() {
                    }

                    private static void collectFields(final List<Field> target) {
                        target.add(permissionField);
                    }
                }

                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.licenceModuls.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.licenceModuls.userGroup", Name.TYPE, true);

                private final ResponseWriter responseWriter;
                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;
                private Iterator<? extends Name> userGroupIterator = null;

                private LicenceModuls(final ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = responseWriter.getTableWriter();

                    permissionContainer = new PermissionContainer(this.responseWriter);
                }

                public final void setPermission(final Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(final Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * Same loop as ImportAddress.fillRowData: a null iterator is rejected, and an
                 * empty one still produces a single write(false).
                 */
                @Override
                public void fillRowData() throws ResourceException {
                    if (userGroupIterator == null)
                        throw passThrough(ContractViolationException.mandatoryDataMissing(userGroupField));

                    int index = 0;
                    boolean more;
                    do {
                        more = false;
                        if (userGroupIterator.hasNext()) {
                            final Name item = userGroupIterator.next();
                            tableWriter.setData(userGroupField, (Data) item);
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
                            if (userGroupIterator.hasNext())
                                more = true;
                        }
                        tableWriter.write(more);
                    } while (more);
                }

                private static void collectFields(final List<Field> target) {
                    PermissionContainer.collectFields(target);
                    target.add(userGroupIndexField);
                    target.add(userGroupField);
                }

                private static ResourceException passThrough(final ResourceException resourceException) {
                    return resourceException;
                }
            }

            /**
             * Same layout and rules as ImportAddress, with its fields named under
             * otherPermissions.employeeFormHR.
             */
            public static class EmployeeFormHR implements Response {

                public static class PermissionContainer implements Response {

                    private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.employeeFormHR.permission", URIPath.TYPE, true);

                    private final ResponseWriter responseWriter;

                    private PermissionContainer(final ResponseWriter responseWriter) {
                        this.responseWriter = responseWriter;
                    }

                    public void setPermission(@Nullable final Permission permission) {
                        responseWriter.setData(permissionField, permission == null ? URIPath.NIL : permission.getPath());
                    }

                    @Override
                    public void fillRowData() {
                    }

                    private static void collectFields(final List<Field> target) {
                        target.add(permissionField);
                    }
                }

                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.employeeFormHR.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.employeeFormHR.userGroup", Name.TYPE, true);

                private final ResponseWriter responseWriter;
                private final ResponseWriter tableWriter;

                private final PermissionContainer permissionContainer;
                private Iterator<? extends Name> userGroupIterator = null;

                private EmployeeFormHR(final ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = responseWriter.getTableWriter();

                    permissionContainer = new PermissionContainer(this.responseWriter);
                }

                public final void setPermission(final Permission permission) {
                    permissionContainer.setPermission(permission);
                }

                public void setUserGroupIterator(final Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * Same loop as ImportAddress.fillRowData: a null iterator is rejected, and an
                 * empty one still produces a single write(false).
                 */
                @Override
                public void fillRowData() throws ResourceException {
                    if (userGroupIterator == null)
                        throw passThrough(ContractViolationException.mandatoryDataMissing(userGroupField));

                    int index = 0;
                    boolean more;
                    do {
                        more = false;
                        if (userGroupIterator.hasNext()) {
                            final Name item = userGroupIterator.next();
                            tableWriter.setData(userGroupField, (Data) item);
                            tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
                            if (userGroupIterator.hasNext())
                                more = true;
                        }
                        tableWriter.write(more);
                    } while (more);
                }

                private static void collectFields(final List<Field> target) {
                    PermissionContainer.collectFields(target);
                    target.add(userGroupIndexField);
                    target.add(userGroupField);
                }

                private static ResourceException passThrough(final ResourceException resourceException) {
                    return resourceException;
                }
            }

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
             * All eight sections share this response writer for their permission values. Each
             * section calls getTableWriter on it once, in its own constructor.
             */
            private OtherPermissions(final ResponseWriter responseWriter) {
                this.responseWriter = responseWriter;

                // The sections are built in the same order that collectFields lists their fields.
                importAddress = new ImportAddress(this.responseWriter);
                editTextPart = new EditTextPart(this.responseWriter);
                configureFlags = new ConfigureFlags(this.responseWriter);
                configureCategories = new ConfigureCategories(this.responseWriter);
                configureChargeCategories = new ConfigureChargeCategories(this.responseWriter);
                configureEMailSender = new ConfigureEMailSender(this.responseWriter);
                licenceModuls = new LicenceModuls(this.responseWriter);
                employeeFormHR = new EmployeeFormHR(this.responseWriter);
            }

            public ImportAddress getImportAddress() {
                return importAddress;
            }

            public EditTextPart getEditTextPart() {
                return editTextPart;
            }

            public ConfigureFlags getConfigureFlags() {
                return configureFlags;
            }

            public ConfigureCategories getConfigureCategories() {
                return configureCategories;
            }

            public ConfigureChargeCategories getConfigureChargeCategories() {
                return configureChargeCategories;
            }

            public ConfigureEMailSender getConfigureEMailSender() {
                return configureEMailSender;
            }

            public LicenceModuls getLicenceModuls() {
                return licenceModuls;
            }

            public EmployeeFormHR getEmployeeFormHR() {
                return employeeFormHR;
            }

            /**
             * Empty, so it does not call the sections' own fillRowData. Each section's fillRowData
             * has to be invoked separately, after its user group iterator has been set.
             */
            @Override
            public void fillRowData() throws ResourceException {
            }

            /**
             * Each section adds three fields (permission, index and user group), so eight sections
             * give 24 fields, listed section by section in this order.
             */
            private static void collectFields(final List<Field> target) {
                ImportAddress.collectFields(target);
                EditTextPart.collectFields(target);
                ConfigureFlags.collectFields(target);
                ConfigureCategories.collectFields(target);
                ConfigureChargeCategories.collectFields(target);
                ConfigureEMailSender.collectFields(target);
                LicenceModuls.collectFields(target);
                EmployeeFormHR.collectFields(target);
            }
        }

        /**
         * The cast to the raw DataType drops the compile-time match between the field's type
         * argument and the TYPE constant passed in.
         */
        private static final DataField<Name> nameField = DataField.valueOf("name", (DataType) Name.TYPE, true);
        private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", (DataType) AnyName.TYPE, true);
        private static final DataField<Int32> levelField = DataField.valueOf("level", (DataType) Int32.TYPE, true);

        /**
         * Separate from the table writers of the OtherPermissions sections, which each obtain
         * their own from the response writer.
         */
        private final ResponseWriter tableWriter;
        /**
         * Starts null, so it holds no users until an iterator is assigned.
         */
        private Iterator<? extends UserRQLWrapper> userRQLIterator = null;
    }
}
