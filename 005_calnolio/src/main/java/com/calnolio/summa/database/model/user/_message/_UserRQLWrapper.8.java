package com.calnolio.summa.database.model.user._message;

import com.calnolio.lisa.locale.rql.DateFormat;
import com.calnolio.lisa.locale.rql.NegativeNumberFormat;
import com.calnolio.lisa.locale.rql.NumberFormat;
import com.calnolio.summa.database.model.user.FontSize;
import com.calnolio.summa.database.model.user.SalutationKey;

import java.util.Iterator;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.num.Int32;
import ln.base_data.other.Bool;
import ln.base_data.text.EMailAddress;
import ln.base_data.text.Name;
import ln.base_data.text.Password;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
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
 * Holds only static nested request wrappers. It is abstract and declares no instance members of
 * its own.
 */
public abstract class _UserRQLWrapper {
    /**
     * Update data of a user.
     */
    public static class Update implements Request {
        /**
         * The name and parent are top-level data fields of the update. They are listed directly in
         * addFields rather than inside a structure.
         */
        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, false);
        private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);

        // - userGroups
        private static final DataField<URIPath> userGroupsField = DataField.valueOf("userGroups", URIPath.TYPE, false);
        /**
         * This is the row index column of the userGroups table. The table shares the name
         * "userGroups" with its single data column declared just above.
         */
        private static final IndexField userGroupsIndexField = new IndexField("userGroupsIndex", false);
        /**
         * A table with one data column, so each row holds one URIPath, indexed by
         * userGroupsIndexField.
         */
        private static final TableField userGroupsTable = new TableField("userGroups", userGroupsIndexField, new Field[]{userGroupsField});

        private final RequestReader reader;

        // data structures
        private final ContactDetails contactDetails;
        private final UserConfiguration userConfiguration;
        private final UserAuthentication userAuthentication;
        private final UserType userType;

        // sub-records
        private final RequestReader detailReader;
        private final ValuationLevelPermissions valuationLevelPermissions;
        private final WorkspacePermissions workspacePermissions;

        /**
         * Returns the valuation level permissions if any of their data fields has data, else null.
         */
        @Nullable
        public ValuationLevelPermissions getValuationLevelPermissionsOrNull() throws ResourceException {
            // Only members that are DataField instances are probed, and only on this wrapper's own
            // reader. Content held only in other kinds of member does not count, so such a row
            // yields null. A non-null data iterator is the sole sign of "has data" used here.
            for (Field field : ValuationLevelPermissions.table.getContent()) {
                if (field instanceof DataField && valuationLevelPermissions.reader.getDataIterator((DataField) field) != null) {
                    return valuationLevelPermissions;
                }
            }
            return null;
        }

        /**
         * Returns the workspace permissions if any of their data fields has data, else null.
         */
        @Nullable
        public WorkspacePermissions getWorkspacePermissionsOrNull() throws ResourceException {
            // Same probe as for the valuation level permissions. Members that are not DataField
            // instances are skipped, and the first data field with a non-null iterator makes the
            // wrapper count as present.
            for (Field field : WorkspacePermissions.table.getContent()) {
                if (field instanceof DataField && workspacePermissions.reader.getDataIterator((DataField) field) != null) {
                    return workspacePermissions;
                }
            }
            return null;
        }

        /**
         * Reports on the top-level reader only. Each nested wrapper answers for its own reader
         * through its own isReaderContentEmpty.
         */
        public boolean isReaderContentEmpty() {
            return reader.isReaderContentEmpty();
        }

        /**
         * Adds all fields of this request to the given list.
         */
        private static void addFields(List<Field> fields) {
            // Only top-level entries are listed. Nested fields come in through their structure or
            // table. For example, ContactDetails.structure carries its ten data fields, and
            // AccessPermissions.structure carries its three sub-structures with their user group
            // tables.
            fields.add(nameField);
            fields.add(parentField);
            fields.add(ContactDetails.structure);
            fields.add(UserConfiguration.structure);
            fields.add(UserAuthentication.structure);
            fields.add(UserType.structure);
            fields.add(userGroupsTable);
            fields.add(AccessPermissions.structure);
            fields.add(TranslationPermissions.translationPermissionsStructure);
            fields.add(OtherPermissions.otherPermissionsStructure);
            fields.add(CustomizingPermissions.customizingPermissionsStructure);
            fields.add(AccountHierarchyPermissions.table);
            fields.add(AccountingAreaPermissions.table);
            fields.add(ConsolidationAreaPermissions.table);
            fields.add(OrganisationElementPermissions.table);
            fields.add(DataLevelPermissions.table);
            fields.add(ValuationLevelPermissions.table);
            fields.add(WorkspacePermissions.table);
        }

        /**
         * Returns the given exception unchanged, for rethrowing.
         */
        private static ResourceException wrapException(ResourceException e) {
            // The catch blocks rethrow this result, so the exception type and stack trace reach
            // the caller as thrown.
            return e;
        }

        /**
         * Data structure: AccessPermissions
         */
        public static class AccessPermissions implements Request {
            /**
             * The entries are static fields of other classes. Reading them initialises those
             * classes first, so their position relative to this declaration does not matter. The
             * order inside the array is the order getContent returns.
             */
            private static final DataStructureField structure = new DataStructureField("AccessPermissions", new Field[]{
                            AccessableByClientAndExcel.structure,
                            AccessableByXMLAandHTTP.structure,
                            AccessableByRQL.structure,
                    });

            private final RequestReader structureReader;
            private final AccessableByClientAndExcel accessableByClientAndExcel;
            private final AccessableByXMLAandHTTP accessableByXMLAandHTTP;
            private final AccessableByRQL accessableByRQL;

            /**
             * Data structure: AccessableByClientAndExcel
             */
            @Nullable
            public AccessableByClientAndExcel getAccessableByClientAndExcelOrNull() throws ResourceException {
                // Probes only the DataField members of this structure, and on rowReader. The user
                // group rows are read through the separate tableReader and are never consulted
                // here. So a sub-structure that carries user groups but no permission flag returns
                // null.
                for (Field field : AccessableByClientAndExcel.structure.getContent()) {
                    if (field instanceof DataField && accessableByClientAndExcel.rowReader.getDataIterator((DataField) field) != null) {
                        return accessableByClientAndExcel;
                    }
                }
                return null;
            }

            /**
             * Data structure: AccessableByXMLAandHTTP
             */
            @Nullable
            public AccessableByXMLAandHTTP getAccessableByXMLAandHTTPOrNull() throws ResourceException {
                // Same rule as above: only the row's data fields decide presence, and user group
                // rows alone give null.
                for (Field field : AccessableByXMLAandHTTP.structure.getContent()) {
                    if (field instanceof DataField && accessableByXMLAandHTTP.rowReader.getDataIterator((DataField) field) != null) {
                        return accessableByXMLAandHTTP;
                    }
                }
                return null;
            }

            /**
             * Data structure: AccessableByRQL
             */
            @Nullable
            public AccessableByRQL getAccessableByRQLOrNull() throws ResourceException {
                // Same rule as above: only the row's data fields decide presence, and user group
                // rows alone give null.
                for (Field field : AccessableByRQL.structure.getContent()) {
                    if (field instanceof DataField && accessableByRQL.rowReader.getDataIterator((DataField) field) != null) {
                        return accessableByRQL;
                    }
                }
                return null;
            }

            /**
             * Reports on the AccessPermissions reader only. The three sub-structures answer for
             * their own row readers.
             */
            public boolean isReaderContentEmpty() {
                return structureReader.isReaderContentEmpty();
            }

            /**
             * Nested wrappers are built from this structure's reader, so their fields resolve
             * relative to the AccessPermissions row. The single-row check on that reader comes
             * only after all three children are built. Any ResourceException from these steps
             * aborts construction.
             */
            private AccessPermissions(RequestReader update) throws ResourceException {
                structureReader = update.getReader(structure);
                accessableByClientAndExcel = new AccessableByClientAndExcel(structureReader);
                accessableByXMLAandHTTP = new AccessableByXMLAandHTTP(structureReader);
                accessableByRQL = new AccessableByRQL(structureReader);
                structureReader.checkSingleRow();
            }

            /**
             * Returns the given exception unchanged, for rethrowing.
             */
            private static ResourceException wrapException(ResourceException e) {
                return e;
            }

            /**
             * Data structure: AccessableByClientAndExcel
             */
            public static class AccessableByClientAndExcel implements Request {
                // - permission
                private static final DataField<Bool> permissionField = DataField.valueOf("accessPermissions.accessableByClientAndExcel.permission", Bool.TYPE, false);
                // - userGroup
                private static final DataField<Name> userGroupField = DataField.valueOf("accessPermissions.accessableByClientAndExcel.userGroup", Name.TYPE, false);
                /**
                 * The index field and table name follow the same dotted prefix as the data fields.
                 * The string keys here are what the reader looks up, so renaming one changes which
                 * request entry is read.
                 */
                private static final IndexField userGroupIndexField = new IndexField("accessPermissions.accessableByClientAndExcel.userGroupIndex", false);
                private static final TableField userGroupTable = new TableField("accessPermissions.accessableByClientAndExcel.userGroup", userGroupIndexField, new Field[]{userGroupField});

                private final RequestReader rowReader;
                private final RequestReader tableReader;

                public boolean isReaderContentEmpty() {
                    return rowReader.isReaderContentEmpty();
                }

                /**
                 * rowReader and tableReader are both taken from the parent AccessPermissions
                 * reader, not from each other. The table is looked up on the parent although it is
                 * declared inside this structure.
                 */
                private AccessableByClientAndExcel(RequestReader accessPermissions) throws ResourceException {
                    rowReader = accessPermissions.getReader(structure);
                    tableReader = accessPermissions.getReader(userGroupTable);
                    // The single-row check runs after both readers exist. A failing check throws
                    // ResourceException and the object is never constructed.
                    rowReader.checkSingleRow();
                }

                /**
                 * Static fields initialise in textual order, so this must stay below
                 * permissionField and userGroupTable. Naming them by simple name from above the
                 * declarations does not compile.
                 */
                private static final DataStructureField structure = new DataStructureField("AccessableByClientAndExcel", new Field[] {
                        permissionField,
                        userGroupTable,
                });

                /**
                 * Data field: Permission
                 */
                public Bool getPermission(Bool defaultValue) throws ResourceException {
                    return rowReader.getData(permissionField, defaultValue);
                } // getPermission

                /**
                 * Data field: Permission
                 */
                public boolean isPermission(boolean defaultValue) throws ResourceException {
                    // Same lookup as getPermission with the primitive default boxed, then unboxed.
                    // For example, a default of true yields true when the flag is not in the
                    // request.
                    return rowReader.getData(permissionField, Bool.valueOf(defaultValue)).booleanValue();
                } // isPermission

                /**
                 * Table field: UserGroup
                 */
                @Nullable
                public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
                    // Passes on whatever the table reader returns. Null is the same result the
                    // OrNull probes treat as "no data", so check it before iterating.
                    return tableReader.getDataIterator(userGroupField);
                }
            } // AccessableByClientAndExcel

            /**
             * Data structure: AccessableByXMLAandHTTP
             */
            public static class AccessableByXMLAandHTTP implements Request {
                // - permission
                private static final DataField<Bool> permissionField = DataField.valueOf("accessPermissions.accessableByXMLAandHTTP.permission", Bool.TYPE, false);
                // - userGroup
                private static final DataField<Name> userGroupField = DataField.valueOf("accessPermissions.accessableByXMLAandHTTP.userGroup", Name.TYPE, false);
                private static final IndexField userGroupIndexField = new IndexField("accessPermissions.accessableByXMLAandHTTP.userGroupIndex", false);
                private static final TableField userGroupTable = new TableField("accessPermissions.accessableByXMLAandHTTP.userGroup", userGroupIndexField, new Field[]{userGroupField});

                private final RequestReader rowReader;
                private final RequestReader tableReader;

                public boolean isReaderContentEmpty() {
                    return rowReader.isReaderContentEmpty();
                }

                private AccessableByXMLAandHTTP(RequestReader accessPermissions) throws ResourceException {
                    rowReader = accessPermissions.getReader(structure);
                    tableReader = accessPermissions.getReader(userGroupTable);
                    rowReader.checkSingleRow();
                }

                private static final DataStructureField structure = new DataStructureField("AccessableByXMLAandHTTP", new Field[] {
                        permissionField,
                        userGroupTable,
                });

                /**
                 * Data field: Permission
                 */
                public Bool getPermission(Bool defaultValue) throws ResourceException {
                    return rowReader.getData(permissionField, defaultValue);
                } // getPermission

                /**
                 * Data field: Permission
                 */
                public boolean isPermission(boolean defaultValue) throws ResourceException {
                    // Same lookup as getPermission with the default boxed to Bool and the result
                    // unboxed.
                    return rowReader.getData(permissionField, Bool.valueOf(defaultValue)).booleanValue();
                } // isPermission

                /**
                 * Table field: UserGroup
                 */
                @Nullable
                public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
                    // Passes on the table reader's result. Null means no user group data was found
                    // for this sub-structure.
                    return tableReader.getDataIterator(userGroupField);
                }
            } // AccessableByXMLAandHTTP

            /**
             * Data structure: AccessableByRQL
             */
            public static class AccessableByRQL implements Request {
                // - permission
                private static final DataField<Bool> permissionField = DataField.valueOf("accessPermissions.accessableByRQL.permission", Bool.TYPE, false);
                // - userGroup
                private static final DataField<Name> userGroupField = DataField.valueOf("accessPermissions.accessableByRQL.userGroup", Name.TYPE, false);
                private static final IndexField userGroupIndexField = new IndexField("accessPermissions.accessableByRQL.userGroupIndex", false);
                private static final TableField userGroupTable = new TableField("accessPermissions.accessableByRQL.userGroup", userGroupIndexField, new Field[]{userGroupField});

                private final RequestReader rowReader;
                private final RequestReader tableReader;

                public boolean isReaderContentEmpty() {
                    return rowReader.isReaderContentEmpty();
                }

                private AccessableByRQL(RequestReader accessPermissions) throws ResourceException {
                    rowReader = accessPermissions.getReader(structure);
                    tableReader = accessPermissions.getReader(userGroupTable);
                    rowReader.checkSingleRow();
                }

                private static final DataStructureField structure = new DataStructureField("AccessableByRQL", new Field[] {
                        permissionField,
                        userGroupTable,
                });

                /**
                 * Data field: Permission
                 */
                public Bool getPermission(Bool defaultValue) throws ResourceException {
                    return rowReader.getData(permissionField, defaultValue);
                } // getPermission

                /**
                 * Data field: Permission
                 */
                public boolean isPermission(boolean defaultValue) throws ResourceException {
                    // Same lookup as getPermission with the default boxed to Bool and the result
                    // unboxed.
                    return rowReader.getData(permissionField, Bool.valueOf(defaultValue)).booleanValue();
                } // isPermission

                /**
                 * Table field: UserGroup
                 */
                @Nullable
                public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
                    // Passes on the table reader's result. Null means no user group data was found
                    // for this sub-structure.
                    return tableReader.getDataIterator(userGroupField);
                }
            } // AccessableByRQL
        } // AccessPermissions

        /**
         * Data structure: ContactDetails
         */
        public static class ContactDetails implements Request {
            // - title
            private static final DataField<Text> titleField = DataField.valueOf("contactDetails.title", Text.TYPE, false);
            // - salutationKey
            private static final DataField<URIPath> salutationKeyField = DataField.valueOf("contactDetails.salutationKey", URIPath.TYPE, false);
            // - firstName
            private static final DataField<Text> firstNameField = DataField.valueOf("contactDetails.firstName", Text.TYPE, false);
            // - lastName
            private static final DataField<Text> lastNameField = DataField.valueOf("contactDetails.lastName", Text.TYPE, false);
            // - company
            private static final DataField<Text> companyField = DataField.valueOf("contactDetails.company", Text.TYPE, false);
            // - address
            private static final DataField<TextBlock> addressField = DataField.valueOf("contactDetails.address", TextBlock.TYPE, false);
            // - position
            private static final DataField<Text> positionField = DataField.valueOf("contactDetails.position", Text.TYPE, false);
            // - department
            private static final DataField<Text> departmentField = DataField.valueOf("contactDetails.department", Text.TYPE, false);
            // - phone
            private static final DataField<Text> phoneField = DataField.valueOf("contactDetails.phone", Text.TYPE, false);
            // - eMail
            private static final DataField<EMailAddress> eMailField = DataField.valueOf("contactDetails.eMail", EMailAddress.TYPE, false);

            private final RequestReader detailsReader;

            public boolean isReaderContentEmpty() {
                return detailsReader.isReaderContentEmpty();
            }

            private ContactDetails(RequestReader update) throws ResourceException {
                // The reader is taken from the update reader and checked for a single row at once.
                // A failing check throws before any getter can run.
                detailsReader = update.getReader(structure);
                detailsReader.checkSingleRow();
            }

            /**
             * Must stay below the ten data fields it lists, because static initialisers run top to
             * bottom. The array order here also fixes the order in which getContent yields the
             * fields.
             */
            private static final DataStructureField structure = new DataStructureField("ContactDetails", new Field[] {
                    titleField,
                    salutationKeyField,
                    firstNameField,
                    lastNameField,
                    companyField,
                    addressField,
                    positionField,
                    departmentField,
                    phoneField,
                    eMailField,
            });

            /**
             * Data field: Title
             */
            public Text getTitle(Text defaultValue) throws ResourceException {
                return detailsReader.getData(titleField, defaultValue);
            } // getTitle

            /**
             * Data field: SalutationKey
             */
            public SalutationKey getSalutationKey(SalutationKey defaultValue) throws ResourceException {
                // Read with a null default so that an absent path can be told apart from a present
                // one. defaultValue is returned only when no path was sent. A path that is present
                // but fails to load throws instead of falling back to defaultValue.
                URIPath path = detailsReader.getData(salutationKeyField, null);
                try {
                    return path == null ? defaultValue : ResourceUtil.loadResource(SalutationKey.class, path);
                } catch (ResourceException e) {
                    // wrapException returns e itself, so the caller receives the original
                    // exception object.
                    throw wrapException(e);
                }
            } // getSalutationKey

            /**
             * Data field: FirstName
             */
            public Text getFirstName(Text defaultValue) throws ResourceException {
                return detailsReader.getData(firstNameField, defaultValue);
            } // getFirstName

            /**
             * Data field: LastName
             */
            public Text getLastName(Text defaultValue) throws ResourceException {
                return detailsReader.getData(lastNameField, defaultValue);
            } // getLastName

            /**
             * Data field: Company
             */
            public Text getCompany(Text defaultValue) throws ResourceException {
                return detailsReader.getData(companyField, defaultValue);
            } // getCompany

            /**
             * Data field: Address
             */
            public TextBlock getAddress(TextBlock defaultValue) throws ResourceException {
                return detailsReader.getData(addressField, defaultValue);
            } // getAddress

            /**
             * Data field: Position
             */
            public Text getPosition(Text defaultValue) throws ResourceException {
                return detailsReader.getData(positionField, defaultValue);
            } // getPosition

            /**
             * Data field: Department
             */
            public Text getDepartment(Text defaultValue) throws ResourceException {
                return detailsReader.getData(departmentField, defaultValue);
            } // getDepartment

            /**
             * Data field: Phone
             */
            public Text getPhone(Text defaultValue) throws ResourceException {
                return detailsReader.getData(phoneField, defaultValue);
            } // getPhone

            /**
             * Data field: EMail
             */
            public EMailAddress getEMail(EMailAddress defaultValue) throws ResourceException {
                return detailsReader.getData(eMailField, defaultValue);
            } // getEMail

            /**
             * Returns the given exception unchanged, for rethrowing.
             */
            private static ResourceException wrapException(ResourceException e) {
                return e;
            }
        } // ContactDetails

        /**
         * Data structure: UserConfiguration
         */
        public static class UserConfiguration implements Request {
            // - fontSize
            private static final DataField<URIPath> fontSizeField = DataField.valueOf("userConfiguration.fontSize", URIPath.TYPE, false);
            // - fontSizeHeight
            private static final DataField<Int32> fontSizeHeightField = DataField.valueOf("userConfiguration.fontSizeHeight", Int32.TYPE, false);
            // - dateFormat
            private static final DataField<URIPath> dateFormatField = DataField.valueOf("userConfiguration.dateFormat", URIPath.TYPE, false);
            // - numberFormat
            private static final DataField<URIPath> numberFormatField = DataField.valueOf("userConfiguration.numberFormat", URIPath.TYPE, false);
            // - negativeNumberFormat
            private static final DataField<URIPath> negativeNumberFormatField = DataField.valueOf("userConfiguration.negativeNumberFormat", URIPath.TYPE, false);
            // - languageForUserInterface
            private static final DataField<Text> languageForUserInterfaceField = DataField.valueOf("userConfiguration.languageForUserInterface", Text.TYPE, false);
            // - languageForDataModel
            private static final DataField<Text> languageForDataModelField = DataField.valueOf("userConfiguration.languageForDataModel", Text.TYPE, false);
            // - messagesByEMailActivated
            private static final DataField<Bool> messagesByEMailActivatedField = DataField.valueOf("userConfiguration.messagesByEMailActivated", Bool.TYPE, false);

            private final RequestReader detailsReader;

            public boolean isReaderContentEmpty() {
                return detailsReader.isReaderContentEmpty();
            }

            private UserConfiguration(RequestReader update) throws ResourceException {
                // The reader is taken from the update reader and checked for a single row at once.
                // A failing check throws before any getter can run.
                detailsReader = update.getReader(structure);
                detailsReader.checkSingleRow();
            }

            /**
             * Declared after the eight fields it lists, as textual static initialisation order
             * requires.
             */
            private static final DataStructureField structure = new DataStructureField("UserConfiguration", new Field[] {
                    fontSizeField,
                    fontSizeHeightField,
                    dateFormatField,
                    numberFormatField,
                    negativeNumberFormatField,
                    languageForUserInterfaceField,
                    languageForDataModelField,
                    messagesByEMailActivatedField,
            });

            /**
             * Data field: FontSize
             */
            public FontSize getFontSize(FontSize defaultValue) throws ResourceException {
                // Stored as a URIPath and resolved to a FontSize resource. The rules are the same
                // as in getSalutationKey: defaultValue only when absent, and a throw when the path
                // does not load.
                URIPath path = detailsReader.getData(fontSizeField, null);
                try {
                    return path == null ? defaultValue : ResourceUtil.loadResource(FontSize.class, path);
                } catch (ResourceException e) {
                    throw wrapException(e);
                }
            } // getFontSize

            /**
             * Data field: FontSizeHeight
             */
            public Int32 getFontSizeHeight(Int32 defaultValue) throws ResourceException {
                // A plain Int32 taken straight from the request. It is independent of the FontSize
                // resource above and is not loaded through ResourceUtil.
                return detailsReader.getData(fontSizeHeightField, defaultValue);
            } // getFontSizeHeight

            /**
             * Data field: DateFormat
             */
            public DateFormat getDateFormat(DateFormat defaultValue) throws ResourceException {
                // Same path-then-load pattern as getFontSize. A present path that fails to resolve
                // propagates the ResourceException.
                URIPath path = detailsReader.getData(dateFormatField, null);
                try {
                    return path == null ? defaultValue : ResourceUtil.loadResource(DateFormat.class, path);
                } catch (ResourceException e) {
                    throw wrapException(e);
                }
            } // getDateFormat

            /**
             * Data field: NumberFormat
             */
            public NumberFormat getNumberFormat(NumberFormat defaultValue) throws ResourceException {
                // Same path-then-load pattern as getFontSize. A present path that fails to resolve
                // propagates the ResourceException.
                URIPath path = detailsReader.getData(numberFormatField, null);
                try {
                    return path == null ? defaultValue : ResourceUtil.loadResource(NumberFormat.class, path);
                } catch (ResourceException e) {
                    throw wrapException(e);
                }
            } // getNumberFormat

            /**
             * Data field: NegativeNumberFormat
             */
            public NegativeNumberFormat getNegativeNumberFormat(NegativeNumberFormat defaultValue) throws ResourceException {
                // Same path-then-load pattern as getFontSize. A present path that fails to resolve
                // propagates the ResourceException.
                URIPath path = detailsReader.getData(negativeNumberFormatField, null);
                try {
                    return path == null ? defaultValue : ResourceUtil.loadResource(NegativeNumberFormat.class, path);
                } catch (ResourceException e) {
                    throw wrapException(e);
                }
            } // getNegativeNumberFormat

            /**
             * Data field: LanguageForUserInterface
             */
            public Text getLanguageForUserInterface(Text defaultValue) throws ResourceException {
                return detailsReader.getData(languageForUserInterfaceField, defaultValue);
            } // getLanguageForUserInterface

            /**
             * Data field: LanguageForDataModel
             */
            public Text getLanguageForDataModel(Text defaultValue) throws ResourceException {
                return detailsReader.getData(languageForDataModelField, defaultValue);
            } // getLanguageForDataModel

            /**
             * Data field: MessagesByEMailActivated
             */
            public Bool getMessagesByEMailActivated(Bool defaultValue) throws ResourceException {
                return detailsReader.getData(messagesByEMailActivatedField, defaultValue);
            } // getMessagesByEMailActivated

            public boolean isMessagesByEMailActivated(boolean defaultValue) throws ResourceException {
                // Primitive variant of getMessagesByEMailActivated. It shares that method's field
                // and default handling.
                return detailsReader.getData(messagesByEMailActivatedField, Bool.valueOf(defaultValue)).booleanValue();
            } // isMessagesByEMailActivated

            /**
             * Returns the given exception unchanged, for rethrowing.
             */
            private static ResourceException wrapException(ResourceException e) {
                return e;
            }
        } // UserConfiguration

        /**
         * Data structure: UserAuthentication
         */
        public static class UserAuthentication implements Request {
            // - authenticateViaPassword
            private static final DataField<Bool> authenticateViaPasswordField = DataField.valueOf("userAuthentication.authenticateViaPassword", Bool.TYPE, false);
            // - passwordExpired
            private static final DataField<Bool> passwordExpiredField = DataField.valueOf("userAuthentication.passwordExpired", Bool.TYPE, false);
            // - password
            private static final DataField<Password> passwordField = DataField.valueOf("userAuthentication.password", Password.TYPE, false);

            private final RequestReader detailsReader;

            public boolean isReaderContentEmpty() {
                return detailsReader.isReaderContentEmpty();
            }

            private UserAuthentication(RequestReader update) throws ResourceException {
                // The reader is taken from the update reader and checked for a single row at once.
                // A failing check throws before any getter can run.
                detailsReader = update.getReader(structure);
                detailsReader.checkSingleRow();
            }

            /**
             * Declared after the three fields it lists, as textual static initialisation order
             * requires.
             */
            private static final DataStructureField structure = new DataStructureField("UserAuthentication", new Field[] {
                    authenticateViaPasswordField,
                    passwordExpiredField,
                    passwordField,
            });

            /**
             * Data field: AuthenticateViaPassword
             */
            public Bool getAuthenticateViaPassword(Bool defaultValue) throws ResourceException {
                return detailsReader.getData(authenticateViaPasswordField, defaultValue);
            } // getAuthenticateViaPassword

            public boolean isAuthenticateViaPassword(boolean defaultValue) throws ResourceException {
                // Primitive variant of getAuthenticateViaPassword, with the default boxed to Bool.
                return detailsReader.getData(authenticateViaPasswordField, Bool.valueOf(defaultValue)).booleanValue();
            } // isAuthenticateViaPassword

            /**
             * Data field: PasswordExpired
             */
            public Bool getPasswordExpired(Bool defaultValue) throws ResourceException {
                return detailsReader.getData(passwordExpiredField, defaultValue);
            } // getPasswordExpired

            public boolean isPasswordExpired(boolean defaultValue) throws ResourceException {
                // Primitive variant of getPasswordExpired, with the default boxed to Bool.
                return detailsReader.getData(passwordExpiredField, Bool.valueOf(defaultValue)).booleanValue();
            } // isPasswordExpired

            /**
             * Data field: Password
             */
            public Password getPassword(Password defaultValue) throws ResourceException {
                // Returned as read from the request. Unlike the URIPath-backed fields, no resource
                // is loaded, so no wrapException path exists here.
                return detailsReader.getData(passwordField, defaultValue);
            } // getPassword
        } // UserAuthentication

        /**
         * Data structure: UserType
         */
        public static class UserType implements Request {
            // - writeAccess
            private static final DataField<Bool> writeAccessField = DataField.valueOf("userType.writeAccess", Bool.TYPE, false);
            // - fullPermission
            private static final DataField<Bool> fullPermissionField = DataField.valueOf("userType.fullPermission", Bool.TYPE, false);
            // - locked
            private static final DataField<Bool> lockedField = DataField.valueOf("userType.locked", Bool.TYPE, false);

            private final RequestReader detailsReader;

            public boolean isReaderContentEmpty() {
                return detailsReader.isReaderContentEmpty();
            }

            private UserType(RequestReader update) throws ResourceException {
                // The reader is taken from the update reader and checked for a single row at once.
                // A failing check throws before any getter can run.
                detailsReader = update.getReader(structure);
                detailsReader.checkSingleRow();
            }

            /**
             * Declared after the three fields it lists, as textual static initialisation order
             * requires.
             */
            private static final DataStructureField structure = new DataStructureField("UserType", new Field[] {
                    writeAccessField,
                    fullPermissionField,
                    lockedField,
            });

            /**
             * Data field: WriteAccess
             */
            public Bool getWriteAccess(Bool defaultValue) throws ResourceException {
                return detailsReader.getData(writeAccessField, defaultValue);
            } // getWriteAccess

            public boolean isWriteAccess(boolean defaultValue) throws ResourceException {
                // Primitive variant of getWriteAccess, with the default boxed to Bool.
                return detailsReader.getData(writeAccessField, Bool.valueOf(defaultValue)).booleanValue();
            } // isWriteAccess

            /**
             * Data field: FullPermission
             */
            public Bool getFullPermission(Bool defaultValue) throws ResourceException {
                return detailsReader.getData(fullPermissionField, defaultValue);
            } // getFullPermission

            public boolean isFullPermission(boolean defaultValue) throws ResourceException {
                // Primitive variant of getFullPermission, with the default boxed to Bool.
                return detailsReader.getData(fullPermissionField, Bool.valueOf(defaultValue)).booleanValue();
            } // isFullPermission

            /**
             * Data field: Locked
             */
            public Bool getLocked(Bool defaultValue) throws ResourceException {
                return detailsReader.getData(lockedField, defaultValue);
            } // getLocked

            public boolean isLocked(boolean defaultValue) throws ResourceException {
                // Primitive variant of getLocked, with the default boxed to Bool.
                return detailsReader.getData(lockedField, Bool.valueOf(defaultValue)).booleanValue();
            } // isLocked
        } // UserType
    } // Update
} // _UserRQLWrapper
