package com.calnolio.summa.database.model.user._message;
import com.calnolio.summa.database.model.user.Permission;

import java.util.Iterator;
import java.util.List;
import ln.base_data.DataType;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.DataStructureField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.TableField;

import org.jetbrains.annotations.Nullable;

/**
 * Abstract and without members of its own, this class only holds the nested request types. Their
 * private constructors can be called from anywhere inside it.
 */
public abstract class _UserGroupRQLWrapper {
    
    /**
     * Update's shown request content is the users table and the OtherPermissions group.
     */
    public static class Update implements Request {

        private static final TableField usersTable = new TableField("users", Update.usersIndex, new Field[]{Update.users});
        /**
         * Groups eight permission parts. Each part is one row holding a permission path plus a
         * table of user-group names.
         */
        public static class OtherPermissions implements Request {

            public static class ImportAddress implements Request {

                /**
                 * All keys of this part start with "otherPermissions.importAddress.". The eight
                 * part classes differ only in this prefix, the structure name and the class name,
                 * so a change to one part's shape has to be repeated in the other seven to keep
                 * them alike.
                 */
                private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.importAddress.permission", (DataType) URIPath.TYPE, false);
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.importAddress.userGroup", (DataType) Name.TYPE, false);
                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.importAddress.userGroupIndex", false);
                /**
                 * The table and its only column use the same key
                 * "otherPermissions.importAddress.userGroup". Rows are numbered through
                 * userGroupIndexField.
                 */
                private static final TableField userGroupTable = new TableField("otherPermissions.importAddress.userGroup", userGroupIndexField, new Field[]{userGroupField});
                /**
                 * The structure name "ImportAddress" and its content order, permission first and
                 * then the user-group table, define what the reader looks up.
                 * getImportAddressOrNull walks this same content list.
                 */
                private static final DataStructureField importAddressStructure = new DataStructureField("ImportAddress", new Field[]{permissionField, userGroupTable});

                private final RequestReader structureReader;
                private final RequestReader tableReader;

                /**
                 * Private, so only code inside _UserGroupRQLWrapper builds a part. In this file
                 * that is the OtherPermissions constructor.
                 */
                private ImportAddress(RequestReader reader) throws ResourceException {
                    // structureReader comes from the reader passed in. tableReader is also taken
                    // from that reader, not from structureReader.
                    structureReader = reader.getReader(importAddressStructure);
                    tableReader = reader.getReader(userGroupTable);
                    // The single-row check runs after both readers are obtained, so a failure from
                    // getReader surfaces before it.
                    structureReader.checkSingleRow();
                }

                /**
                 * Returns defaultValue, which may itself be null, when no permission path was
                 * sent. Otherwise the path is resolved through ResourceUtil.loadResource, and its
                 * ResourceException propagates to the caller.
                 */
                public Permission getPermission(Permission defaultValue) throws ResourceException {
                    URIPath data = (URIPath) structureReader.getData(permissionField, null);
                    if (data == null) {
                        return defaultValue;
                    }
                    return (Permission) ResourceUtil.loadResource(Permission.class, data);
                }

                @Nullable
                public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
                    return tableReader.getDataIterator(userGroupField);
                }

                @Override
                public boolean isReaderContentEmpty() {
                    return structureReader.isReaderContentEmpty();
                }

                private static ResourceException passThrough(ResourceException e) {
                    return e;
                }
            }

            /**
             * Same shape as ImportAddress, keyed under "otherPermissions.editTextPart." with
             * structure name "EditTextPart".
             */
            public static class EditTextPart implements Request {

                private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.editTextPart.permission", (DataType) URIPath.TYPE, false);
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.editTextPart.userGroup", (DataType) Name.TYPE, false);
                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.editTextPart.userGroupIndex", false);
                private static final TableField userGroupTable = new TableField("otherPermissions.editTextPart.userGroup", userGroupIndexField, new Field[]{userGroupField});
                private static final DataStructureField editTextPartStructure = new DataStructureField("EditTextPart", new Field[]{permissionField, userGroupTable});

                private final RequestReader structureReader;
                private final RequestReader tableReader;

                private EditTextPart(RequestReader reader) throws ResourceException {
                    structureReader = reader.getReader(editTextPartStructure);
                    tableReader = reader.getReader(userGroupTable);
                    structureReader.checkSingleRow();
                }

                /**
                 * Returns defaultValue when no permission path was sent. Otherwise the path is
                 * loaded as a Permission resource.
                 */
                public Permission getPermission(Permission defaultValue) throws ResourceException {
                    URIPath data = (URIPath) structureReader.getData(permissionField, null);
                    if (data == null) {
                        return defaultValue;
                    }
                    return (Permission) ResourceUtil.loadResource(Permission.class, data);
                }

                @Nullable
                public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
                    return tableReader.getDataIterator(userGroupField);
                }

                @Override
                public boolean isReaderContentEmpty() {
                    return structureReader.isReaderContentEmpty();
                }

                private static ResourceException passThrough(ResourceException e) {
                    return e;
                }
            }

            /**
             * Same shape as ImportAddress, keyed under "otherPermissions.configureFlags." with
             * structure name "ConfigureFlags".
             */
            public static class ConfigureFlags implements Request {

                private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureFlags.permission", (DataType) URIPath.TYPE, false);
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureFlags.userGroup", (DataType) Name.TYPE, false);
                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureFlags.userGroupIndex", false);
                private static final TableField userGroupTable = new TableField("otherPermissions.configureFlags.userGroup", userGroupIndexField, new Field[]{userGroupField});
                private static final DataStructureField configureFlagsStructure = new DataStructureField("ConfigureFlags", new Field[]{permissionField, userGroupTable});

                private final RequestReader structureReader;
                private final RequestReader tableReader;

                private ConfigureFlags(RequestReader reader) throws ResourceException {
                    structureReader = reader.getReader(configureFlagsStructure);
                    tableReader = reader.getReader(userGroupTable);
                    structureReader.checkSingleRow();
                }

                public Permission getPermission(Permission defaultValue) throws ResourceException {
                    URIPath data = (URIPath) structureReader.getData(permissionField, null);
                    if (data == null) {
                        return defaultValue;
                    }
                    return (Permission) ResourceUtil.loadResource(Permission.class, data);
                }

                @Nullable
                public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
                    return tableReader.getDataIterator(userGroupField);
                }

                @Override
                public boolean isReaderContentEmpty() {
                    return structureReader.isReaderContentEmpty();
                }

                private static ResourceException passThrough(ResourceException e) {
                    return e;
                }
            }

            /**
             * Same shape as ImportAddress, keyed under "otherPermissions.configureCategories."
             * with structure name "ConfigureCategories".
             */
            public static class ConfigureCategories implements Request {

                private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureCategories.permission", (DataType) URIPath.TYPE, false);
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureCategories.userGroup", (DataType) Name.TYPE, false);
                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureCategories.userGroupIndex", false);
                private static final TableField userGroupTable = new TableField("otherPermissions.configureCategories.userGroup", userGroupIndexField, new Field[]{userGroupField});
                private static final DataStructureField configureCategoriesStructure = new DataStructureField("ConfigureCategories", new Field[]{permissionField, userGroupTable});
                
                private final RequestReader structureReader;
                private final RequestReader tableReader;

                private ConfigureCategories(RequestReader reader) throws ResourceException {
                    structureReader = reader.getReader(configureCategoriesStructure);
                    tableReader = reader.getReader(userGroupTable);
                    structureReader.checkSingleRow();
                }

                public Permission getPermission(Permission defaultValue) throws ResourceException {
                    URIPath data = (URIPath) structureReader.getData(permissionField, null);
                    if (data == null) {
                        return defaultValue;
                    }
                    return (Permission) ResourceUtil.loadResource(Permission.class, data);
                }

                @Nullable
                public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
                    return tableReader.getDataIterator(userGroupField);
                }

                @Override
                public boolean isReaderContentEmpty() {
                    return structureReader.isReaderContentEmpty();
                }

                private static ResourceException passThrough(ResourceException e) {
                    return e;
                }
            }

            /**
             * Same shape as ImportAddress, keyed under
             * "otherPermissions.configureChargeCategories." with structure name
             * "ConfigureChargeCategories".
             */
            public static class ConfigureChargeCategories implements Request {

                private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureChargeCategories.permission", (DataType) URIPath.TYPE, false);
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureChargeCategories.userGroup", (DataType) Name.TYPE, false);
                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureChargeCategories.userGroupIndex", false);
                private static final TableField userGroupTable = new TableField("otherPermissions.configureChargeCategories.userGroup", userGroupIndexField, new Field[]{userGroupField});
                private static final DataStructureField configureChargeCategoriesStructure = new DataStructureField("ConfigureChargeCategories", new Field[]{permissionField, userGroupTable});

                private final RequestReader structureReader;
                private final RequestReader tableReader;

                private ConfigureChargeCategories(RequestReader reader) throws ResourceException {
                    structureReader = reader.getReader(configureChargeCategoriesStructure);
                    tableReader = reader.getReader(userGroupTable);
                    structureReader.checkSingleRow();
                }

                public Permission getPermission(Permission defaultValue) throws ResourceException {
                    URIPath data = (URIPath) structureReader.getData(permissionField, null);
                    if (data == null) {
                        return defaultValue;
                    }
                    return (Permission) ResourceUtil.loadResource(Permission.class, data);
                }

                @Nullable
                public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
                    return tableReader.getDataIterator(userGroupField);
                }

                @Override
                public boolean isReaderContentEmpty() {
                    return structureReader.isReaderContentEmpty();
                }

                private static ResourceException passThrough(ResourceException e) {
                    return e;
                }
            }

            /**
             * Same shape as ImportAddress, keyed under "otherPermissions.configureEMailSender."
             * with structure name "ConfigureEMailSender".
             */
            public static class ConfigureEMailSender implements Request {

                private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureEMailSender.permission", (DataType) URIPath.TYPE, false);
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureEMailSender.userGroup", (DataType) Name.TYPE, false);
                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureEMailSender.userGroupIndex", false);
                private static final TableField userGroupTable = new TableField("otherPermissions.configureEMailSender.userGroup", userGroupIndexField, new Field[]{userGroupField});
                private static final DataStructureField configureEMailSenderStructure = new DataStructureField("ConfigureEMailSender", new Field[]{permissionField, userGroupTable});

                private final RequestReader structureReader;
                private final RequestReader tableReader;

                private ConfigureEMailSender(RequestReader reader) throws ResourceException {
                    structureReader = reader.getReader(configureEMailSenderStructure);
                    tableReader = reader.getReader(userGroupTable);
                    structureReader.checkSingleRow();
                }

                public Permission getPermission(Permission defaultValue) throws ResourceException {
                    URIPath data = (URIPath) structureReader.getData(permissionField, null);
                    if (data == null) {
                        return defaultValue;
                    }
                    return (Permission) ResourceUtil.loadResource(Permission.class, data);
                }

                @Nullable
                public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
                    return tableReader.getDataIterator(userGroupField);
                }

                @Override
                public boolean isReaderContentEmpty() {
                    return structureReader.isReaderContentEmpty();
                }

                private static ResourceException passThrough(ResourceException e) {
                    return e;
                }
            }

            /**
             * Same shape as ImportAddress, keyed under "otherPermissions.licenceModuls." with
             * structure name "LicenceModuls". Keep the spelling as it is, since it is part of the
             * keys.
             */
            public static class LicenceModuls implements Request {

                private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.licenceModuls.permission", (DataType) URIPath.TYPE, false);
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.licenceModuls.userGroup", (DataType) Name.TYPE, false);
                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.licenceModuls.userGroupIndex", false);
                private static final TableField userGroupTable = new TableField("otherPermissions.licenceModuls.userGroup", userGroupIndexField, new Field[]{userGroupField});
                private static final DataStructureField licenceModulsStructure = new DataStructureField("LicenceModuls", new Field[]{permissionField, userGroupTable});

                private final RequestReader structureReader;
                private final RequestReader tableReader;

                private LicenceModuls(RequestReader reader) throws ResourceException {
                    structureReader = reader.getReader(licenceModulsStructure);
                    tableReader = reader.getReader(userGroupTable);
                    structureReader.checkSingleRow();
                }

                public Permission getPermission(Permission defaultValue) throws ResourceException {
                    URIPath data = (URIPath) structureReader.getData(permissionField, null);
                    if (data == null) {
                        return defaultValue;
                    }
                    return (Permission) ResourceUtil.loadResource(Permission.class, data);
                }

                @Nullable
                public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
                    return tableReader.getDataIterator(userGroupField);
                }

                @Override
                public boolean isReaderContentEmpty() {
                    return structureReader.isReaderContentEmpty();
                }

                private static ResourceException passThrough(ResourceException e) {
                    return e;
                }
            }

            /**
             * Same shape as ImportAddress, keyed under "otherPermissions.employeeFormHR." with
             * structure name "EmployeeFormHR".
             */
            public static class EmployeeFormHR implements Request {

                private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.employeeFormHR.permission", (DataType) URIPath.TYPE, false);
                private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.employeeFormHR.userGroup", (DataType) Name.TYPE, false);
                private static final IndexField userGroupIndexField = new IndexField("otherPermissions.employeeFormHR.userGroupIndex", false);
                private static final TableField userGroupTable = new TableField("otherPermissions.employeeFormHR.userGroup", userGroupIndexField, new Field[]{userGroupField});
                private static final DataStructureField employeeFormHRStructure = new DataStructureField("EmployeeFormHR", new Field[]{permissionField, userGroupTable});

                private final RequestReader structureReader;
                private final RequestReader tableReader;

                private EmployeeFormHR(RequestReader reader) throws ResourceException {
                    structureReader = reader.getReader(employeeFormHRStructure);
                    tableReader = reader.getReader(userGroupTable);
                    structureReader.checkSingleRow();
                }

                public Permission getPermission(Permission defaultValue) throws ResourceException {
                    URIPath data = (URIPath) structureReader.getData(permissionField, null);
                    if (data == null) {
                        return defaultValue;
                    }
                    return (Permission) ResourceUtil.loadResource(Permission.class, data);
                }

                @Nullable
                public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
                    return tableReader.getDataIterator(userGroupField);
                }

                @Override
                public boolean isReaderContentEmpty() {
                    return structureReader.isReaderContentEmpty();
                }

                private static ResourceException passThrough(ResourceException e) {
                    return e;
                }
            }
            /**
             * Reading each part's structure field initializes that part class first, so its field
             * definitions exist before this array is built. Adding a part needs an entry here, a
             * field, a constructor call and a getter below.
             */
            private static final DataStructureField otherPermissionsStructure = new DataStructureField("OtherPermissions", new Field[]{ImportAddress.importAddressStructure,
                    EditTextPart.editTextPartStructure,
                    ConfigureFlags.configureFlagsStructure,
                    ConfigureCategories.configureCategoriesStructure,
                    ConfigureChargeCategories.configureChargeCategoriesStructure,
                    ConfigureEMailSender.configureEMailSenderStructure,
                    LicenceModuls.licenceModulsStructure,
                    EmployeeFormHR.employeeFormHRStructure});

            private final RequestReader reader;

            private final ImportAddress importAddress;
            private final EditTextPart editTextPart;
            private final ConfigureFlags configureFlags;
            private final ConfigureCategories configureCategories;
            private final ConfigureChargeCategories configureChargeCategories;
            private final ConfigureEMailSender configureEMailSender;
            private final LicenceModuls licenceModuls;
            private final EmployeeFormHR employeeFormHR;

            private OtherPermissions(RequestReader reader) throws ResourceException {
                // The parts below are built from this nested reader, not from the reader passed
                // in, so their structures are looked up inside "OtherPermissions".
                this.reader = reader.getReader(otherPermissionsStructure);

                // Every part is always constructed, whether or not it carries data. The getters
                // below decide whether a part is handed out or null is returned.
                importAddress = new ImportAddress(this.reader);
                editTextPart = new EditTextPart(this.reader);
                configureFlags = new ConfigureFlags(this.reader);
                configureCategories = new ConfigureCategories(this.reader);
                configureChargeCategories = new ConfigureChargeCategories(this.reader);
                configureEMailSender = new ConfigureEMailSender(this.reader);
                licenceModuls = new LicenceModuls(this.reader);
                employeeFormHR = new EmployeeFormHR(this.reader);
                // The outer single-row check runs only after all eight parts are built. A part
                // whose own check fails therefore throws from its constructor before this line is
                // reached.
                this.reader.checkSingleRow();
            }

            // Each part is returned only if one of its data fields holds data.
            @Nullable
            public ImportAddress getImportAddressOrNull() throws ResourceException {
                // The double cast through the raw List lets the structure content be walked as
                // Field entries without a compile-time check. An entry of another type fails here
                // with ClassCastException. Only DataField entries are probed, and the first one
                // with a non-null iterator ends the scan.
                for (Field field : (List<Field>) (List) ImportAddress.importAddressStructure.getContent()) {
                    if (!(field instanceof DataField)) {
                        continue;
                    }
                    try {
                        if (importAddress.structureReader.getDataIterator((DataField<?>) field) != null) return importAddress;
                    } catch (ResourceException e) {
                        // passThrough returns the caught exception itself, so this rethrows
                        // exactly what the reader raised, with the same type and stack trace.
                        throw passThrough(e);
                    }
                }
                // Reached when no DataField in the structure has data. In that case the part built
                // in the constructor is not handed out.
                return null;
            }

            @Nullable
            public EditTextPart getEditTextPartOrNull() throws ResourceException {
                // Same presence probe as getImportAddressOrNull, over the EditTextPart structure
                // content.
                for (Field field : (List<Field>) (List) EditTextPart.editTextPartStructure.getContent()) {
                    if (!(field instanceof DataField)) {
                        continue;
                    }
                    try {
                        if (editTextPart.structureReader.getDataIterator((DataField<?>) field) != null) return editTextPart;
                    } catch (ResourceException e) {
                        throw passThrough(e);
                    }
                }
                return null;
            }

            @Nullable
            public ConfigureFlags getConfigureFlagsOrNull() throws ResourceException {
                // Same presence probe as getImportAddressOrNull, over the ConfigureFlags structure
                // content.
                for (Field field : (List<Field>) (List) ConfigureFlags.configureFlagsStructure.getContent()) {
                    if (!(field instanceof DataField)) {
                        continue;
                    }
                    try {
                        if (configureFlags.structureReader.getDataIterator((DataField<?>) field) != null) return configureFlags;
                    } catch (ResourceException e) {
                        throw passThrough(e);
                    }
                }
                return null;
            }

            @Nullable
            public ConfigureCategories getConfigureCategoriesOrNull() throws ResourceException {
                // Same presence probe as getImportAddressOrNull, over the ConfigureCategories
                // structure content.
                for (Field field : (List<Field>) (List) ConfigureCategories.configureCategoriesStructure.getContent()) {
                    if (!(field instanceof DataField)) {
                        continue;
                    }
                    try {
                        if (configureCategories.structureReader.getDataIterator((DataField<?>) field) != null) return configureCategories;
                    } catch (ResourceException e) {
                        throw passThrough(e);
                    }
                }
                return null;
            }

            @Nullable
            public ConfigureChargeCategories getConfigureChargeCategoriesOrNull() throws ResourceException {
                // Same presence probe as getImportAddressOrNull, over the
                // ConfigureChargeCategories structure content.
                for (Field field : (List<Field>) (List) ConfigureChargeCategories.configureChargeCategoriesStructure.getContent()) {
                    if (!(field instanceof DataField)) {
                        continue;
                    }
                    try {
                        if (configureChargeCategories.structureReader.getDataIterator((DataField<?>) field) != null) return configureChargeCategories;
                    } catch (ResourceException e) {
                        throw passThrough(e);
                    }
                }
                return null;
            }

            @Nullable
            public ConfigureEMailSender getConfigureEMailSenderOrNull() throws ResourceException {
                // Same presence probe as getImportAddressOrNull, over the ConfigureEMailSender
                // structure content.
                for (Field field : (List<Field>) (List) ConfigureEMailSender.configureEMailSenderStructure.getContent()) {
                    if (!(field instanceof DataField)) {
                        continue;
                    }
                    try {
                        if (configureEMailSender.structureReader.getDataIterator((DataField<?>) field) != null) return configureEMailSender;
                    } catch (ResourceException e) {
                        throw passThrough(e);
                    }
                }
                return null;
            }

            @Nullable
            public LicenceModuls getLicenceModulsOrNull() throws ResourceException {
                // Same presence probe as getImportAddressOrNull, over the LicenceModuls structure
                // content.
                for (Field field : (List<Field>) (List) LicenceModuls.licenceModulsStructure.getContent()) {
                    if (!(field instanceof DataField)) {
                        continue;
                    }
                    try {
                        if (licenceModuls.structureReader.getDataIterator((DataField<?>) field) != null) return licenceModuls;
                    } catch (ResourceException e) {
                        throw passThrough(e);
                    }
                }
                return null;
            }

            @Nullable
            public EmployeeFormHR getEmployeeFormHROrNull() throws ResourceException {
                // Same presence probe as getImportAddressOrNull, over the EmployeeFormHR structure
                // content.
                for (Field field : (List<Field>) (List) EmployeeFormHR.employeeFormHRStructure.getContent()) {
                    if (!(field instanceof DataField)) {
                        continue;
                    }
                    try {
                        if (employeeFormHR.structureReader.getDataIterator((DataField<?>) field) != null) return employeeFormHR;
                    } catch (ResourceException e) {
                        throw passThrough(e);
                    }
                }
                return null;
            }

            @Override
            public boolean isReaderContentEmpty() {
                return reader.isReaderContentEmpty();
            }

            /**
             * Returns its argument as it is. The getters throw this result, which is the caught
             * exception itself.
             */
            private static ResourceException passThrough(ResourceException e) {
                return e;
            }
        }
    }
}
