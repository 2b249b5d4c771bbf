package com.calnolio.summa.database.model.user._message;
import com.calnolio.summa.database.model.user.UserRQLWrapper;

import java.util.Iterator;
import java.util.List;

import ln.base_data.other.Bool;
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

public abstract class _UserGroupRQLWrapper {

    public static class Update implements Request {
        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, false);
        private static final DataField<URIPath> parentField = DataField.valueOf("parent",
            URIPath.TYPE, false);
        private static final DataField<URIPath> users = DataField.valueOf("users", URIPath.TYPE,
            false);

        private static final IndexField usersIndex = new IndexField("usersIndex", false);
        /**
         * The table takes the same name, users, as the data field it wraps. Its rows are keyed by
         * usersIndex.
         */
        private static final TableField usersTable = new TableField("users", usersIndex,
            new Field[] { users });

        private final AccessPermissions accessPermissions;
        private final AccountHierarchyPermissions accountHierarchyPermissions;
        private final AccountingAreaPermissions accountingAreaPermissions;
        private final CustomizingPermissions customizingPermissions;
        private final ConsolidationAreaPermissions consolidationAreaPermissions;
        private final OrganisationElementPermissions organisationElementPermissions;
        private final DataLevelPermissions dataLevelPermissions;
        private final ValuationLevelPermissions valuationLevelPermissions;
        private final WorkspacePermissions workspacePermissions;

        private final RequestReader reader;
        private final RequestReader usersReader;


        /**
         * Returns the section only when at least one DataField of its table has a non-null data
         * iterator in the section's reader. Table entries that are not DataFields are skipped, so
         * only direct data fields count. The result is the instance held by this request, not a
         * new one.
         */
        @Nullable
        public AccountHierarchyPermissions getAccountHierarchyPermissionsOrNull()
        throws ResourceException {
            AccountHierarchyPermissions ahp = accountHierarchyPermissions;
            for (Field field : AccountHierarchyPermissions.tableField.getContent()) {
                if (field instanceof DataField<?>
                   && ahp.reader.getDataIterator((DataField<?>) field) != null) {
                  return ahp;
                }
            }
            return null;
        }

        /**
         * Same presence test as getAccountHierarchyPermissionsOrNull, over the accounting area
         * table's data fields.
         */
        @Nullable
        public AccountingAreaPermissions getAccountingAreaPermissionsOrNull()
        throws ResourceException {
            AccountingAreaPermissions aap = accountingAreaPermissions;
            for (Field field : AccountingAreaPermissions.tableField.getContent()) {
                if (field instanceof DataField<?>
                   && aap.reader.getDataIterator((DataField<?>) field) != null) {
                  return aap;
                }
            }
            return null;
        }

        /**
         * Same presence test, but over the fields of the permissions structure, read through
         * customizingPermissionsReader.
         */
        @Nullable
        public CustomizingPermissions getCustomizingPermissionsOrNull()
        throws ResourceException {
            CustomizingPermissions cp = customizingPermissions;
            for (Field field : CustomizingPermissions.permissionsStructure.getContent()) {
                if (field instanceof DataField<?>
                   && cp.customizingPermissionsReader.getDataIterator((DataField<?>) field) != null) {
                  return cp;
                }
            }
            return null;
        }

        /**
         * Same presence test, over the consolidation area table's data fields, read through
         * tableReader.
         */
        @Nullable
        public ConsolidationAreaPermissions getConsolidationAreaPermissionsOrNull()
        throws ResourceException {
            ConsolidationAreaPermissions cap = consolidationAreaPermissions;
            for (Field field : ConsolidationAreaPermissions.consolidationAreaTable.getContent()) {
                if (field instanceof DataField<?>
                   && cap.tableReader.getDataIterator((DataField<?>) field) != null) {
                  return cap;
                }
            }
            return null;
        }

        /**
         * Same presence test, over the organisation element table's data fields.
         */
        @Nullable
        public OrganisationElementPermissions getOrganisationElementPermissionsOrNull()
        throws ResourceException {
            OrganisationElementPermissions oep = organisationElementPermissions;
            for (Field field : OrganisationElementPermissions.organisationElementTable.getContent()) {
                if (field instanceof DataField<?>
                   && oep.tableReader.getDataIterator((DataField<?>) field) != null) {
                  return oep;
                }
            }
            return null;
        }

        /**
         * Same presence test, over the data level table's data fields.
         */
        @Nullable
        public DataLevelPermissions getDataLevelPermissionsOrNull()
        throws ResourceException {
            DataLevelPermissions dlp = dataLevelPermissions;
            for (Field field : DataLevelPermissions.dataLevelTable.getContent()) {
                if (field instanceof DataField<?>
                   && dlp.tableReader.getDataIterator((DataField<?>) field) != null) {
                  return dlp;
                }
            }
            return null;
        }

        /**
         * Same presence test, over the valuation level table's data fields.
         */
        @Nullable
        public ValuationLevelPermissions getValuationLevelPermissionsOrNull()
        throws ResourceException {
            ValuationLevelPermissions vlp = valuationLevelPermissions;
            for (Field field : ValuationLevelPermissions.valuationLevelTable.getContent()) {
                if (field instanceof DataField<?>
                   && vlp.tableReader.getDataIterator((DataField<?>) field) != null) {
                  return vlp;
                }
            }
            return null;
        }

        /**
         * Same presence test, over the workspace table's data fields.
         */
        @Nullable
        public WorkspacePermissions getWorkspacePermissionsOrNull()
        throws ResourceException {
            WorkspacePermissions wp = workspacePermissions;
            for (Field field : WorkspacePermissions.workspaceTable.getContent()) {
                if (field instanceof DataField<?>
                   && wp.tableReader.getDataIterator((DataField<?>) field) != null) {
                  return wp;
                }
            }
            return null;
        }

        @Nullable
        public Iterator<UserRQLWrapper> getUsersIteratorOrNull() throws ResourceException {
            final Iterator<URIPath> urlIterator = usersReader.getDataIterator(users);
            // A null data iterator is passed on as null, so callers can tell that no users field
            // was supplied.
            if (urlIterator == null) {
              return null;
            }
            // Users are loaded lazily: each next() call loads one UserRQLWrapper from the next
            // path, so nothing is loaded until iteration. A second pass needs a fresh iterator
            // from this method.
            return new Iterator<UserRQLWrapper>() {
              @Override
              public boolean hasNext() {
                  return urlIterator.hasNext();
              }

              @Override
              public UserRQLWrapper next() {
                  URIPath path = urlIterator.next();
                  try {
                    return ResourceUtil.loadResource(UserRQLWrapper.class, path);
                  } catch (ResourceException e) {
                    throw new IllegalStateException(e);
                  }
              }

            };
          }

        public static class AccessPermissions implements Request {
            /**
             * Reading each nested class's structureField here initialises that class first, so the
             * three entries are non-null when this structure is built.
             */
            private static final DataStructureField accessPermissionsField = new DataStructureField("AccessPermissions", new Field[] { AccessableByClientAndExcel.structureField, AccessableByXMLAandHTTP.structureField, AccessableByRQL.structureField });

            private final RequestReader accessPermissionsReader;

            /**
             * Each sub-section reads from the AccessPermissions reader, so that reader must be
             * obtained first. checkSingleRow runs only after all three sub-sections are built, and
             * each has already checked its own structure.
             */
            private AccessPermissions(RequestReader reader) throws ResourceException {
                accessPermissionsReader = reader.getReader(accessPermissionsField);
                clientAndExcel = new AccessableByClientAndExcel(accessPermissionsReader);
                xmlAndHttp = new AccessableByXMLAandHTTP(accessPermissionsReader);
                this.rql = new AccessableByRQL(accessPermissionsReader);
                accessPermissionsReader.checkSingleRow();
            }

            private final AccessableByClientAndExcel clientAndExcel;

            private final AccessableByXMLAandHTTP xmlAndHttp;
            private final AccessableByRQL rql;


            /**
             * Returns the sub-section only if one of its direct DataFields (the permission flag)
             * has a data iterator. The user group table is not a DataField and is not tested.
             */
            @Nullable
            public AccessableByClientAndExcel getAccessableByClientAndExcelOrNull()
            throws ResourceException {
                AccessableByClientAndExcel cae = clientAndExcel;
                for (Field field : AccessableByClientAndExcel.structureField.getContent()) {
                    if (field instanceof DataField<?>
                       && cae.structureReader.getDataIterator((DataField<?>) field) != null) {
                      return cae;
                    }
                }
                return null;
            }

            /**
             * Same test as getAccessableByClientAndExcelOrNull, for the XMLA and HTTP sub-section.
             */
            @Nullable
            public AccessableByXMLAandHTTP getAccessableByXMLAandHTTPOrNull()
            throws ResourceException {
                AccessableByXMLAandHTTP xaah = xmlAndHttp;
                for (Field field : AccessableByXMLAandHTTP.structureField.getContent()) {
                    if (field instanceof DataField<?>
                       && xaah.structureReader.getDataIterator((DataField<?>) field) != null) {
                      return xaah;
                    }
                }
                return null;
            }

            /**
             * Same test again, for the RQL sub-section, using the field directly instead of a
             * local copy.
             */
            @Nullable
            public AccessableByRQL getAccessableByRQLOrNull()
            throws ResourceException {
                for (Field field : AccessableByRQL.structureField.getContent()) {
                    if (field instanceof DataField<?>
                       && this.rql.structureReader.getDataIterator((DataField<?>) field) != null) {
                      return this.rql;
                    }
                }
                return null;
            }

            /**
             * Checks only the AccessPermissions reader, not the readers of the three sub-sections.
             */
            public boolean isReaderContentEmpty() {
                return accessPermissionsReader.isReaderContentEmpty();
            }

            /**
             * Returns its argument unchanged, so it can be written as throw passException(e).
             */
            private static ResourceException passException(ResourceException e) {
                return e;
            }

            public static class AccessableByClientAndExcel implements Request {
                /**
                 * Field names carry the full dotted path below accessPermissions, while the
                 * enclosing structure is named by the class name alone.
                 */
                private static final DataField<Bool> permission = DataField.valueOf("accessPermissions.accessableByClientAndExcel.permission", Bool.TYPE, false);
                private static final DataField<Name> userGroupField = DataField.valueOf("accessPermissions.accessableByClientAndExcel.userGroup", Name.TYPE, false);
        
                private static final IndexField userGroupIndexField = new IndexField("accessPermissions.accessableByClientAndExcel.userGroupIndex", false);
                private static final TableField userGroupTable = new TableField("accessPermissions.accessableByClientAndExcel.userGroup", userGroupIndexField, new Field[] { userGroupField });
        
                private static final DataStructureField structureField = new DataStructureField("AccessableByClientAndExcel", new Field[] { permission, userGroupTable });
                private final RequestReader structureReader;
                private final RequestReader userGroupReader;
        
                private AccessableByClientAndExcel(RequestReader reader) throws ResourceException {
                    // The user group table is opened from the parent reader passed in, not from
                    // structureReader.
                    structureReader = reader.getReader(structureField);
                    userGroupReader = reader.getReader(userGroupTable);
                    // Runs after both readers exist, so a multi-row structure is rejected only
                    // once the table reader is already open.
                    structureReader.checkSingleRow();
                }
        
                public Bool getPermission(Bool defaultValue)
                    throws ResourceException {
                    return structureReader.getData(permission, defaultValue);
                }
        
                /**
                 * The primitive default is wrapped as a Bool for the reader, and the result is
                 * unwrapped with booleanValue.
                 */
                public boolean isPermission(boolean defaultValue) throws ResourceException {
                    return structureReader.getData(permission, Bool.valueOf(defaultValue)).booleanValue();
                }
        
                @Nullable
                public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
                    return userGroupReader.getDataIterator(userGroupField);
                }
        
                public boolean isReaderContentEmpty() {
                    return structureReader.isReaderContentEmpty();
                }
              }

              public static class AccessableByXMLAandHTTP implements Request {
                private static final DataField<Bool> permission = DataField.valueOf("accessPermissions.accessableByXMLAandHTTP.permission", Bool.TYPE, false);
                private static final DataField<Name> userGroupField = DataField.valueOf("accessPermissions.accessableByXMLAandHTTP.userGroup", Name.TYPE, false);
        
                private static final IndexField userGroupIndexField = new IndexField("accessPermissions.accessableByXMLAandHTTP.userGroupIndex", false);
                private static final TableField userGroupTable = new TableField("accessPermissions.accessableByXMLAandHTTP.userGroup", userGroupIndexField, new Field[] { userGroupField });
        
                private static final DataStructureField structureField = new DataStructureField("AccessableByXMLAandHTTP", new Field[] { permission, userGroupTable });
        
                private final RequestReader structureReader;
                private final RequestReader userGroupReader;
        
                private AccessableByXMLAandHTTP(RequestReader reader) throws ResourceException {
                    // Same reader order as AccessableByClientAndExcel: the structure and the user
                    // group table come from the parent reader, then the single-row check.
                    structureReader = reader.getReader(structureField);
                    userGroupReader = reader.getReader(userGroupTable);
                    structureReader.checkSingleRow();
                }
        
                public Bool getPermission(Bool defaultValue)
                    throws ResourceException {
                    return structureReader.getData(permission, defaultValue);
                }
        
                public boolean isPermission(boolean defaultValue) throws ResourceException {
                    return structureReader.getData(permission, Bool.valueOf(defaultValue)).booleanValue();
                }
        
                @Nullable
                public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
                    return userGroupReader.getDataIterator(userGroupField);
                }
        
                public boolean isReaderContentEmpty() {
                    return structureReader.isReaderContentEmpty();
                }
              }

              public static class AccessableByRQL implements Request {
                private static final DataField<Bool> permission = DataField.valueOf("accessPermissions.accessableByRQL.permission", Bool.TYPE, false);
                private static final DataField<Name> userGroupField = DataField.valueOf("accessPermissions.accessableByRQL.userGroup", Name.TYPE, false);
        
                private static final IndexField userGroupIndexField = new IndexField("accessPermissions.accessableByRQL.userGroupIndex", false);
                private static final TableField userGroupTable = new TableField("accessPermissions.accessableByRQL.userGroup", userGroupIndexField, new Field[] { userGroupField });
        
                private static final DataStructureField structureField = new DataStructureField("AccessableByRQL", new Field[] { permission, userGroupTable });
        
                private final RequestReader structureReader;
                private final RequestReader userGroupReader;
        
                private AccessableByRQL(RequestReader reader) throws ResourceException {
                    // Same reader order as the other two access sub-sections.
                    this.structureReader = reader.getReader(structureField);
                    this.userGroupReader = reader.getReader(userGroupTable);
                    this.structureReader.checkSingleRow();
                }
        
                public Bool getPermission(Bool defaultValue)
                    throws ResourceException {
                    return this.structureReader.getData(permission, defaultValue);
                }
        
                public boolean isPermission(boolean defaultValue) throws ResourceException {
                    return this.structureReader.getData(permission, Bool.valueOf(defaultValue)).booleanValue();
                }
        
                @Nullable
                public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
                    return this.userGroupReader.getDataIterator(userGroupField);
                }
        
                public boolean isReaderContentEmpty() {
                    return this.structureReader.isReaderContentEmpty();
                }
              }
        }

        /**
         * Checks only the top-level reader; sections with their own readers are not consulted.
         */
        public boolean isReaderContentEmpty() {
          return this.reader.isReaderContentEmpty();
        }

        /**
         * Appends the top-level fields of an update request without clearing the list, so calling
         * it twice on one list adds every field twice. The list receives the shared static field
         * instances, not copies.
         */
        private static void addFields(List<Field> fields) {
          fields.add(nameField);
          fields.add(parentField);
          fields.add(AccessPermissions.accessPermissionsField);
          fields.add(TranslationPermissions.translationPermissionsField);
          fields.add(OtherPermissions.otherPermissionsStructure);
          fields.add(AccountHierarchyPermissions.tableField);
          fields.add(AccountingAreaPermissions.tableField);
          fields.add(CustomizingPermissions.permissionsStructure);
          fields.add(ConsolidationAreaPermissions.consolidationAreaTable);
          fields.add(OrganisationElementPermissions.organisationElementTable);
          fields.add(DataLevelPermissions.dataLevelTable);
          fields.add(ValuationLevelPermissions.valuationLevelTable);
          fields.add(WorkspacePermissions.workspaceTable);
          fields.add(usersTable);
        }

        /**
         * Returns its argument unchanged, so it can be written as throw passException(e).
         */
        private static ResourceException passException(ResourceException e) {
          return e;
        }

   
    }


}
