package com.calnolio.summa.database.model.user._message;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.DataStructureField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;
import calnolio.plaf.jre.service.res.messaging.TableField;
import com.calnolio.lisa.locale.rql.DateFormat;
import com.calnolio.lisa.locale.rql.NegativeNumberFormat;
import com.calnolio.lisa.locale.rql.NumberFormat;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLWorkspaceElement;
import com.calnolio.summa.database.model.datalevel.rql.RQLTimeLevelElement;
import com.calnolio.summa.database.model.datalevel.rql.RQLValuationLevelNode;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.RQLAccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.RQLConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.RQLOrganisationElement;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;
import com.calnolio.summa.database.model.user.DetailedPermissionType;
import com.calnolio.summa.database.model.user.FontSize;
import com.calnolio.summa.database.model.user.Permission;
import com.calnolio.summa.database.model.user.SalutationKey;
import com.calnolio.summa.database.model.user.UserGroupRQLWrapper;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.i18n.AnyName;
import ln.base_data.num.Int32;
import ln.base_data.other.Bool;
import ln.base_data.other.Symbol;
import ln.base_data.text.EMailAddress;
import ln.base_data.text.Name;
import ln.base_data.text.Password;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_data.uri.URIPath;
import org.jetbrains.annotations.Nullable;


/**
 * RQLWrapper class for the "User" database unit in the "Summa" model.<br>
 */
@SuppressWarnings({
        "UnusedDeclaration",
        "WeakerAccess",
        "unused",
        "RedundantSuppression",
        "SameParameterValue",
        "UnnecessaryFullyQualifiedName",
        "RedundantCast"
})
public abstract class _UserRQLWrapper {

    /**
     * Response object for reading a record of the "User" database unit in the "Summa" model.<br>
     *
     * @see ResponseWriter
     */
    @SuppressWarnings({"JavaDoc"})
    public static class Read implements Response {
        // These column descriptors are static, so every Read instance registers the same field
        // objects. The string is the column name in the response, so renaming it changes the
        // output.
        private static final DataField<Name> nameField =
                DataField.valueOf("name", Name.TYPE, true);
        private static final DataField<AnyName> anyNameField =
                DataField.valueOf("anyName", AnyName.TYPE, true);
        private static final DataField<Int32> levelField =
                DataField.valueOf("level", Int32.TYPE, true);
        private static final DataField<Symbol> iconField =
                DataField.valueOf("icon", Symbol.TYPE, true);

        // Scalar values of the User and of its single containers are written here.
        private final ResponseWriter responseWriter;
        // Fetched once. fillRowData ends each table row with one write on it.
        private final ResponseWriter tableWriter;

        private final ParentContainer parentContainer; // = container
        private final ContactDetails contactDetails; // = container
        private final UserConfiguration userConfiguration; // = container
        private final UserAuthentication userAuthentication; // = container
        private final UserType userType; // = container
        // Stays null until setUserGroupsIterator is called, and fillRowData refuses to run while
        // it is null. The same applies to every iterator field below.
        private Iterator<? extends UserGroupRQLWrapper> userGroupsIterator; // = iterated lookup
        // Built once in the constructor and reused for every row; each element from
        // userGroupsIterator is passed to it in turn.
        private final UserGroupsContainer userGroupsContainer; // = iterator container
        private final AccessPermissions accessPermissions; // = container
        private final TranslationPermissions translationPermissions; // = container
        private final OtherPermissions otherPermissions; // = container
        private final CustomizingPermissions customizingPermissions; // = container
        private Iterator<? extends AccountHierarchyPermissions> accountHierarchyPermissionsIterator; // = iterator
        // This instance is created in the constructor and returned by the getter. The loop in
        // fillRowData fills whatever elements the iterator yields, which need not include this
        // instance.
        private final AccountHierarchyPermissions accountHierarchyPermissions; // = iterator container
        private Iterator<? extends AccountingAreaPermissions> accountingAreaPermissionsIterator; // = iterator
        private final AccountingAreaPermissions accountingAreaPermissions; // = iterator container
        private Iterator<? extends ConsolidationAreaPermissions> consolidationAreaPermissionsIterator; // = iterator
        private final ConsolidationAreaPermissions consolidationAreaPermissions; // = iterator container
        private Iterator<? extends OrganisationElementPermissions> organisationElementPermissionsIterator; // = iterator
        private final OrganisationElementPermissions organisationElementPermissions; // = iterator container
        private Iterator<? extends DataLevelPermissions> dataLevelPermissionsIterator; // = iterator
        private final DataLevelPermissions dataLevelPermissions; // = iterator container
        private Iterator<? extends ValuationLevelPermissions> valuationLevelPermissionsIterator; // = iterator
        private final ValuationLevelPermissions valuationLevelPermissions; // = iterator container
        private Iterator<? extends WorkspacePermissions> workspacePermissionsIterator; // = iterator
        private final WorkspacePermissions workspacePermissions; // = iterator container

        /**
         * Creates the response and registers all of its columns with the given writer.<br>
         */
        public Read(ResponseWriter responseWriter) {
            this.responseWriter = responseWriter;
            // The table writer is taken before the containers are built. UserGroupsContainer asks
            // the same response writer for a table writer itself.
            this.tableWriter = this.responseWriter.getTableWriter();

            // Every container gets the same response writer, so its setters write into the same
            // record as the User's own fields.
            this.parentContainer = new ParentContainer(this.responseWriter);
            this.contactDetails = new ContactDetails(this.responseWriter);
            this.userConfiguration = new UserConfiguration(this.responseWriter);
            this.userAuthentication = new UserAuthentication(this.responseWriter);
            this.userType = new UserType(this.responseWriter);
            this.userGroupsContainer = new UserGroupsContainer(this.responseWriter);
            this.accessPermissions = new AccessPermissions(this.responseWriter);
            this.translationPermissions = new TranslationPermissions(this.responseWriter);
            this.otherPermissions = new OtherPermissions(this.responseWriter);
            this.customizingPermissions = new CustomizingPermissions(this.responseWriter);
            this.accountHierarchyPermissions = new AccountHierarchyPermissions(this.responseWriter);
            this.accountingAreaPermissions = new AccountingAreaPermissions(this.responseWriter);
            this.consolidationAreaPermissions = new ConsolidationAreaPermissions(this.responseWriter);
            this.organisationElementPermissions = new OrganisationElementPermissions(this.responseWriter);
            this.dataLevelPermissions = new DataLevelPermissions(this.responseWriter);
            this.valuationLevelPermissions = new ValuationLevelPermissions(this.responseWriter);
            this.workspacePermissions = new WorkspacePermissions(this.responseWriter);

            // Columns are registered only once all containers exist. The order produced by
            // addFields becomes the column order passed to setColumns.
            List<Field> fields = new LinkedList<>();
            addFields(fields);
            // The array is sized to the list, so toArray fills it instead of allocating another.
            this.responseWriter.setColumns(fields.toArray(new Field[fields.size()]));
        }

        /**
         * Set the "name" of the User.<br>
         */
        public void setName(Name name) {
            this.responseWriter.setData(nameField, name);
        }

        /**
         * Set the "anyName" of the User.<br>
         */
        public void setAnyName(AnyName name) {
            this.responseWriter.setData(anyNameField, name);
        }

        /**
         * Set the "parent" of the User.<br>
         */
        public final void setParent(RQLHierarchyElement hierarchyElement) {
            // A null element is accepted; the container writes it as URIPath.NIL.
            this.parentContainer.setRQLHierarchyElement(hierarchyElement);
        }

        /**
         * Set the "level" of the User.<br>
         */
        public void setLevel(Int32 level) {
            this.responseWriter.setData(levelField, level);
        }

        /**
         * Convenience method.<br>
         * See {@link #setLevel(Int32)}.<br>
         */
        public void setLevel(int level) {
            // Writes the same column as the Int32 overload, with the primitive wrapped by
            // Int32.valueOf.
            this.responseWriter.setData(levelField, Int32.valueOf(level));
        }

        /**
         * Set the "icon" of the User.<br>
         */
        public void setIcon(Symbol icon) {
            this.responseWriter.setData(iconField, icon);
        }

        /**
         * Returns the container "contactDetails" of the User.<br>
         */
        public ContactDetails getContactDetails() {
            return this.contactDetails;
        }

        /**
         * Returns the container "userConfiguration" of the User.<br>
         */
        public UserConfiguration getUserConfiguration() {
            return this.userConfiguration;
        }

        /**
         * Returns the container "userAuthentication" of the User.<br>
         */
        public UserAuthentication getUserAuthentication() {
            return this.userAuthentication;
        }

        /**
         * Returns the container "userType" of the User.<br>
         */
        public UserType getUserType() {
            return this.userType;
        }

        /**
         * Set the array "userGroups" of the User.<br>
         * Mandatory<br>
         */
        public void setUserGroupsIterator(Iterator<? extends UserGroupRQLWrapper> userGroupRQLIterator) {
            // Only stored here; the iterator is consumed by fillRowData. A null value is rejected
            // there, not at this call.
            this.userGroupsIterator = userGroupRQLIterator;
        }

        /**
         * Returns the container "accessPermissions" of the User.<br>
         */
        public AccessPermissions getAccessPermissions() {
            return this.accessPermissions;
        }

        /**
         * Returns the container "translationPermissions" of the User.<br>
         */
        public TranslationPermissions getTranslationPermissions() {
            return this.translationPermissions;
        }

        /**
         * Returns the container "otherPermissions" of the User.<br>
         */
        public OtherPermissions getOtherPermissions() {
            return this.otherPermissions;
        }

        /**
         * Returns the container "customizingPermissions" of the User.<br>
         */
        public CustomizingPermissions getCustomizingPermissions() {
            return this.customizingPermissions;
        }

        /**
         * Set the container-array "AccountHierarchyPermissions" of the User.<br>
         * Mandatory<br>
         */
        public void setAccountHierarchyPermissionsIterator(Iterator<? extends AccountHierarchyPermissions> accountHierarchyPermissionsIterator) {
            // Checked for null only in fillRowData. Its elements are filled one per row there, not
            // when this is set.
            this.accountHierarchyPermissionsIterator = accountHierarchyPermissionsIterator;
        }

        /**
         * Returns the container-array "AccountHierarchyPermissions" of the User.<br>
         */
        public AccountHierarchyPermissions getAccountHierarchyPermissions() {
            return this.accountHierarchyPermissions;
        }

        /**
         * Set the container-array "AccountingAreaPermissions" of the User.<br>
         * Mandatory<br>
         */
        public void setAccountingAreaPermissionsIterator(Iterator<? extends AccountingAreaPermissions> accountingAreaPermissionsIterator) {
            this.accountingAreaPermissionsIterator = accountingAreaPermissionsIterator;
        }

        /**
         * Returns the container-array "AccountingAreaPermissions" of the User.<br>
         */
        public AccountingAreaPermissions getAccountingAreaPermissions() {
            return this.accountingAreaPermissions;
        }

        /**
         * Set the container-array "ConsolidationAreaPermissions" of the User.<br>
         * Mandatory<br>
         */
        public void setConsolidationAreaPermissionsIterator(Iterator<? extends ConsolidationAreaPermissions> consolidationAreaPermissionsIterator) {
            this.consolidationAreaPermissionsIterator = consolidationAreaPermissionsIterator;
        }

        /**
         * Returns the container-array "ConsolidationAreaPermissions" of the User.<br>
         */
        public ConsolidationAreaPermissions getConsolidationAreaPermissions() {
            return this.consolidationAreaPermissions;
        }

        /**
         * Set the container-array "OrganisationElementPermissions" of the User.<br>
         * Mandatory<br>
         */
        public void setOrganisationElementPermissionsIterator(Iterator<? extends OrganisationElementPermissions> organisationElementPermissionsIterator) {
            this.organisationElementPermissionsIterator = organisationElementPermissionsIterator;
        }

        /**
         * Returns the container-array "OrganisationElementPermissions" of the User.<br>
         */
        public OrganisationElementPermissions getOrganisationElementPermissions() {
            return this.organisationElementPermissions;
        }

        /**
         * Set the container-array "DataLevelPermissions" of the User.<br>
         * Mandatory<br>
         */
        public void setDataLevelPermissionsIterator(Iterator<? extends DataLevelPermissions> dataLevelPermissionsIterator) {
            this.dataLevelPermissionsIterator = dataLevelPermissionsIterator;
        }

        /**
         * Returns the container-array "DataLevelPermissions" of the User.<br>
         */
        public DataLevelPermissions getDataLevelPermissions() {
            return this.dataLevelPermissions;
        }

        /**
         * Set the container-array "ValuationLevelPermissions" of the User.<br>
         * Mandatory<br>
         */
        public void setValuationLevelPermissionsIterator(Iterator<? extends ValuationLevelPermissions> valuationLevelPermissionsIterator) {
            this.valuationLevelPermissionsIterator = valuationLevelPermissionsIterator;
        }

        /**
         * Returns the container-array "ValuationLevelPermissions" of the User.<br>
         */
        public ValuationLevelPermissions getValuationLevelPermissions() {
            return this.valuationLevelPermissions;
        }

        /**
         * Set the container-array "WorkspacePermissions" of the User.<br>
         * Mandatory<br>
         */
        public void setWorkspacePermissionsIterator(Iterator<? extends WorkspacePermissions> workspacePermissionsIterator) {
            this.workspacePermissionsIterator = workspacePermissionsIterator;
        }

        /**
         * Returns the container-array "WorkspacePermissions" of the User.<br>
         */
        public WorkspacePermissions getWorkspacePermissions() {
            return this.workspacePermissions;
        }

        // After this call every iterator is exhausted. Calling it again without new iterators
        // writes a single row with nothing taken from the arrays.
        @Override
        public void fillRowData() throws ResourceException {
            try {
                // All null checks run before the loop, so a missing iterator stops the method
                // before any row is written. Only the first missing iterator in this order is
                // reported.
                if (this.userGroupsIterator == null) {
                    // Passes the column descriptor itself, which is visible here because private
                    // members of nested classes are accessible within the outer class. The checks
                    // below pass a name string instead.
                    throw ContractViolationException.mandatoryDataMissing(UserGroupsContainer.userGroupsField);
                }
            } catch (ResourceException e) {
                // asResourceException returns its argument unchanged, so the exception leaves the
                // method as thrown.
                throw asResourceException(e);
            }
            try {
                if (this.accountHierarchyPermissionsIterator == null) {
                    throw ContractViolationException.mandatoryDataMissing("AccountHierarchyPermissions");
                }
            } catch (ResourceException e) {
                throw asResourceException(e);
            }
            try {
                if (this.accountingAreaPermissionsIterator == null) {
                    throw ContractViolationException.mandatoryDataMissing("AccountingAreaPermissions");
                }
            } catch (ResourceException e) {
                throw asResourceException(e);
            }
            try {
                if (this.consolidationAreaPermissionsIterator == null) {
                    throw ContractViolationException.mandatoryDataMissing("ConsolidationAreaPermissions");
                }
            } catch (ResourceException e) {
                throw asResourceException(e);
            }
            try {
                if (this.organisationElementPermissionsIterator == null) {
                    throw ContractViolationException.mandatoryDataMissing("OrganisationElementPermissions");
                }
            } catch (ResourceException e) {
                throw asResourceException(e);
            }
            try {
                if (this.dataLevelPermissionsIterator == null) {
                    throw ContractViolationException.mandatoryDataMissing("DataLevelPermissions");
                }
            } catch (ResourceException e) {
                throw asResourceException(e);
            }
            try {
                if (this.valuationLevelPermissionsIterator == null) {
                    throw ContractViolationException.mandatoryDataMissing("ValuationLevelPermissions");
                }
            } catch (ResourceException e) {
                throw asResourceException(e);
            }
            try {
                if (this.workspacePermissionsIterator == null) {
                    throw ContractViolationException.mandatoryDataMissing("WorkspacePermissions");
                }
            } catch (ResourceException e) {
                throw asResourceException(e);
            }
            // Checks every mandatory iterator, then writes one table row per pass until all
            // iterators are exhausted. The number of rows equals the length of the longest
            // iterator, and at least one row is always written. For example, if userGroups yields
            // 3 elements, workspacePermissions yields 1 and the others yield none, then row 1
            // takes a group and the workspace element, and rows 2 and 3 take only groups. The
            // writes receive true, true, false. If every iterator is empty, the loop still makes
            // one pass and calls write(false).
            boolean writeNext;
            do {
                // Cleared at the start of each pass. It is set again by any iterator that still
                // has an element after its pull for this row.
                writeNext = false;

                // Each pass takes at most one element from each iterator. An iterator that runs
                // out early adds nothing to later rows, while the longer ones keep the loop going.
                if (this.userGroupsIterator.hasNext()) { // lookup-array
                    final UserGroupRQLWrapper userGroupRQLWrapper = this.userGroupsIterator.next();
                    this.userGroupsContainer.setUserGroupRQLWrapper(userGroupRQLWrapper);
                    // Checking for a next element after next() lets the last real row go out with
                    // writeNext false, so no empty row is written after it.
                    if (this.userGroupsIterator.hasNext()) {
                        writeNext = true;
                    }
                }

                if (this.accountHierarchyPermissionsIterator.hasNext()) { // container-array
                    final AccountHierarchyPermissions userAccountHierarchyPermissions = this.accountHierarchyPermissionsIterator.next();
                    // The element fills its row data before the check that decides whether another
                    // row follows.
                    userAccountHierarchyPermissions.fillRowData();
                    if (this.accountHierarchyPermissionsIterator.hasNext()) {
                        writeNext = true;
                    }
                    else {
                        // Only the last element of this array gets its rowCount set back to 0.
                        // Earlier elements, which have a successor, keep theirs.
                        userAccountHierarchyPermissions.rowCount = 0;
                    }
                }

                if (this.accountingAreaPermissionsIterator.hasNext()) { // container-array
                    final AccountingAreaPermissions userAccountingAreaPermissions = this.accountingAreaPermissionsIterator.next();
                    userAccountingAreaPermissions.fillRowData();
                    if (this.accountingAreaPermissionsIterator.hasNext()) {
                        writeNext = true;
                    }
                    else {
                        userAccountingAreaPermissions.rowCount = 0;
                    }
                }

                if (this.consolidationAreaPermissionsIterator.hasNext()) { // container-array
                    final ConsolidationAreaPermissions userConsolidationAreaPermissions = this.consolidationAreaPermissionsIterator.next();
                    userConsolidationAreaPermissions.fillRowData();
                    if (this.consolidationAreaPermissionsIterator.hasNext()) {
                        writeNext = true;
                    }
                    else {
                        userConsolidationAreaPermissions.rowCount = 0;
                    }
                }

                if (this.organisationElementPermissionsIterator.hasNext()) { // container-array
                    final OrganisationElementPermissions userOrganisationElementPermissions = this.organisationElementPermissionsIterator.next();
                    userOrganisationElementPermissions.fillRowData();
                    if (this.organisationElementPermissionsIterator.hasNext()) {
                        writeNext = true;
                    }
                    else {
                        userOrganisationElementPermissions.rowCount = 0;
                    }
                }

                if (this.dataLevelPermissionsIterator.hasNext()) { // container-array
                    final DataLevelPermissions userDataLevelPermissions = this.dataLevelPermissionsIterator.next();
                    userDataLevelPermissions.fillRowData();
                    if (this.dataLevelPermissionsIterator.hasNext()) {
                        writeNext = true;
                    }
                    else {
                        userDataLevelPermissions.rowCount = 0;
                    }
                }

                if (this.valuationLevelPermissionsIterator.hasNext()) { // container-array
                    final ValuationLevelPermissions userValuationLevelPermissions = this.valuationLevelPermissionsIterator.next();
                    userValuationLevelPermissions.fillRowData();
                    if (this.valuationLevelPermissionsIterator.hasNext()) {
                        writeNext = true;
                    }
                    else {
                        userValuationLevelPermissions.rowCount = 0;
                    }
                }

                if (this.workspacePermissionsIterator.hasNext()) { // container-array
                    final WorkspacePermissions userWorkspacePermissions = this.workspacePermissionsIterator.next();
                    userWorkspacePermissions.fillRowData();
                    if (this.workspacePermissionsIterator.hasNext()) {
                        writeNext = true;
                    }
                    else {
                        userWorkspacePermissions.rowCount = 0;
                    }
                }

                // Closes the current row. The flag passed is exactly whether another pass will
                // follow.
                this.tableWriter.write(writeNext);
            } while (writeNext);
        }

        /**
         * Adds all fields of this class and its nested classes to the given list.<br>
         */
        private static void addFields(final List<Field> outColumns) {
            // The order here is the column order. It follows the order of the setters and
            // containers; moving a line moves those columns in the response.
            outColumns.add(nameField);
            outColumns.add(anyNameField);
            ParentContainer.addFields(outColumns);
            outColumns.add(levelField);
            outColumns.add(iconField);
            ContactDetails.addFields(outColumns);
            UserConfiguration.addFields(outColumns);
            UserAuthentication.addFields(outColumns);
            UserType.addFields(outColumns);
            UserGroupsContainer.addFields(outColumns);
            AccessPermissions.addFields(outColumns);
            TranslationPermissions.addFields(outColumns);
            OtherPermissions.addFields(outColumns);
            CustomizingPermissions.addFields(outColumns);
            AccountHierarchyPermissions.addFields(outColumns);
            AccountingAreaPermissions.addFields(outColumns);
            ConsolidationAreaPermissions.addFields(outColumns);
            OrganisationElementPermissions.addFields(outColumns);
            DataLevelPermissions.addFields(outColumns);
            ValuationLevelPermissions.addFields(outColumns);
            WorkspacePermissions.addFields(outColumns);
        }

        // Returns the given exception unchanged; each catch block above rethrows through it.
        private static ResourceException asResourceException(final ResourceException exception) {
            return exception;
        }

        /**
         * Response object for the "parent" container of the User.<br>
         *
         * @see ResponseWriter
         */
        @SuppressWarnings({"JavaDoc"})
        public static class ParentContainer implements Response {
            // The parent is written as a single URIPath column, with the hierarchy element reduced
            // to its path.
            private static final DataField<URIPath> parentField =
                    DataField.valueOf("parent", URIPath.TYPE, true);

            // The response writer shared with Read, so "parent" is part of the User record and not
            // of a table row.
            private final ResponseWriter writer;

            private ParentContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            /**
             * Set the "parent" of the "parent" container; null is written as {@link URIPath#NIL}.<br>
             */
            public void setRQLHierarchyElement(final @Nullable RQLHierarchyElement hierarchyElement) {
                this.writer.setData(parentField, hierarchyElement == null ? URIPath.NIL : hierarchyElement.getPath());
            }

            // Empty, because the setter writes straight to the writer and nothing is left to do
            // per row. The same holds for the other empty fillRowData methods in the single-value
            // containers.
            @Override
            public void fillRowData() {
            }

            /**
             * Adds all fields of this class to the given list.<br>
             */
            private static void addFields(final List<Field> outColumns) {
                outColumns.add(parentField);
            }

        }

        /**
         * Response object for the "contactDetails" container of the User.<br>
         *
         * @see ResponseWriter
         */
        @SuppressWarnings({"JavaDoc"})
        public static class ContactDetails implements Response {
            // Column names here carry the "contactDetails." prefix. That keeps the container's
            // fields distinct in the flat column list built by addFields.
            private static final DataField<Text> titleField =
                    DataField.valueOf("contactDetails.title", Text.TYPE, true);
            private static final DataField<Text> firstNameField =
                    DataField.valueOf("contactDetails.firstName", Text.TYPE, true);
            private static final DataField<Text> lastNameField =
                    DataField.valueOf("contactDetails.lastName", Text.TYPE, true);
            private static final DataField<Text> companyField =
                    DataField.valueOf("contactDetails.company", Text.TYPE, true);
            private static final DataField<TextBlock> addressField =
                    DataField.valueOf("contactDetails.address", TextBlock.TYPE, true);
            private static final DataField<Text> positionField =
                    DataField.valueOf("contactDetails.position", Text.TYPE, true);
            private static final DataField<Text> departmentField =
                    DataField.valueOf("contactDetails.department", Text.TYPE, true);
            private static final DataField<Text> phoneField =
                    DataField.valueOf("contactDetails.phone", Text.TYPE, true);
            private static final DataField<EMailAddress> eMailField =
                    DataField.valueOf("contactDetails.eMail", EMailAddress.TYPE, true);

            private final ResponseWriter writer;
            // The salutation key goes through its own container, which writes it as a path and
            // maps null to URIPath.NIL.
            private final SalutationKeyContainer salutationKeyContainer; // = container

            private ContactDetails(ResponseWriter writer) {
                this.writer = writer;

                // Shares this container's writer, which is the User's response writer.
                this.salutationKeyContainer = new SalutationKeyContainer(this.writer);
            }

            /**
             * Set the "title" of the "contactDetails" container.<br>
             */
            public void setTitle(Text title) {
                this.writer.setData(titleField, title);
            }

            /**
             * Set the "salutationKey" of the "contactDetails" container.<br>
             */
            public final void setSalutationKey(SalutationKey salutationKey) {
                // A null key is accepted; the nested container writes URIPath.NIL.
                this.salutationKeyContainer.setSalutationKey(salutationKey);
            }

            /**
             * Set the "firstName" of the "contactDetails" container.<br>
             */
            public void setFirstName(Text firstName) {
                this.writer.setData(firstNameField, firstName);
            }

            /**
             * Set the "lastName" of the "contactDetails" container.<br>
             */
            public void setLastName(Text lastName) {
                this.writer.setData(lastNameField, lastName);
            }

            /**
             * Set the "company" of the "contactDetails" container.<br>
             */
            public void setCompany(Text company) {
                this.writer.setData(companyField, company);
            }

            /**
             * Set the "address" of the "contactDetails" container.<br>
             */
            public void setAddress(TextBlock address) {
                this.writer.setData(addressField, address);
            }

            /**
             * Set the "position" of the "contactDetails" container.<br>
             */
            public void setPosition(Text position) {
                this.writer.setData(positionField, position);
            }

            /**
             * Set the "department" of the "contactDetails" container.<br>
             */
            public void setDepartment(Text department) {
                this.writer.setData(departmentField, department);
            }

            /**
             * Set the "phone" of the "contactDetails" container.<br>
             */
            public void setPhone(Text phone) {
                this.writer.setData(phoneField, phone);
            }

            /**
             * Set the "eMail" of the "contactDetails" container.<br>
             */
            public void setEMail(EMailAddress eMail) {
                this.writer.setData(eMailField, eMail);
            }

            @Override
            public void fillRowData() throws ResourceException {
            }

            /**
             * Adds all fields of this class and its nested classes to the given list.<br>
             */
            private static void addFields(final List<Field> outColumns) {
                outColumns.add(titleField);
                // The salutation key column sits between title and firstName, in the same order as
                // the setters.
                SalutationKeyContainer.addFields(outColumns);
                outColumns.add(firstNameField);
                outColumns.add(lastNameField);
                outColumns.add(companyField);
                outColumns.add(addressField);
                outColumns.add(positionField);
                outColumns.add(departmentField);
                outColumns.add(phoneField);
                outColumns.add(eMailField);
            }

            /**
             * Response object for the "salutationKey" of the "contactDetails" container.<br>
             *
             * @see ResponseWriter
             */
            @SuppressWarnings({"JavaDoc"})
            public static class SalutationKeyContainer implements Response {
                // Uses the "contactDetails." prefix, like the outer container, even though this
                // class is nested one level deeper.
                private static final DataField<URIPath> salutationKeyField =
                        DataField.valueOf("contactDetails.salutationKey", URIPath.TYPE, true);

                private final ResponseWriter writer;

                private SalutationKeyContainer(ResponseWriter writer) {
                    this.writer = writer;
                }

                /**
                 * Set the "salutationKey"; null is written as {@link URIPath#NIL}.<br>
                 */
                public void setSalutationKey(final @Nullable SalutationKey salutationKey) {
                    this.writer.setData(salutationKeyField, salutationKey == null ? URIPath.NIL : salutationKey.getPath());
                }

                @Override
                public void fillRowData() {
                }

                /**
                 * Adds all fields of this class to the given list.<br>
                 */
                private static void addFields(final List<Field> outColumns) {
                    outColumns.add(salutationKeyField);
                }

            }
        }

        /**
         * Response object for the "userConfiguration" container of the User.<br>
         *
         * @see ResponseWriter
         */
        @SuppressWarnings({"JavaDoc"})
        public static class UserConfiguration implements Response {
            // fontSizeHeight is a plain Int32 column, while fontSize itself is written as a path
            // through FontSizeContainer.
            private static final DataField<Int32> fontSizeHeightField =
                    DataField.valueOf("userConfiguration.fontSizeHeight", Int32.TYPE, true);
            private static final DataField<Text> languageForUserInterfaceField =
                    DataField.valueOf("userConfiguration.languageForUserInterface", Text.TYPE, true);
            private static final DataField<Text> languageForDataModelField =
                    DataField.valueOf("userConfiguration.languageForDataModel", Text.TYPE, true);
            private static final DataField<Bool> messagesByEMailActivatedField =
                    DataField.valueOf("userConfiguration.messagesByEMailActivated", Bool.TYPE, true);

            private final ResponseWriter writer;
            private final FontSizeContainer fontSizeContainer; // = container
            private final DateFormatContainer dateFormatContainer; // = container
            private final NumberFormatContainer numberFormatContainer; // = container
            private final NegativeNumberFormatContainer negativeNumberFormatContainer; // = container

            private UserConfiguration(ResponseWriter writer) {
                this.writer = writer;

                // Each reference value gets its own container so that null can be mapped to
                // URIPath.NIL; all of them share this writer.
                this.fontSizeContainer = new FontSizeContainer(this.writer);
                this.dateFormatContainer = new DateFormatContainer(this.writer);
                this.numberFormatContainer = new NumberFormatContainer(this.writer);
                this.negativeNumberFormatContainer = new NegativeNumberFormatContainer(this.writer);
            }

            /**
             * Set the "fontSize" of the "userConfiguration" container.<br>
             */
            public final void setFontSize(FontSize fontSize) {
                // A null font size is accepted and written as URIPath.NIL.
                this.fontSizeContainer.setFontSize(fontSize);
            }

            /**
             * Set the "fontSizeHeight" of the "userConfiguration" container.<br>
             */
            public void setFontSizeHeight(Int32 fontSizeHeight) {
                this.writer.setData(fontSizeHeightField, fontSizeHeight);
            }

            /**
             * Convenience method.<br>
             * See {@link #setFontSizeHeight(Int32)}.<br>
             */
            public void setFontSizeHeight(int level) {
                // Writes the same column as the Int32 overload, with the int wrapped by
                // Int32.valueOf.
                this.writer.setData(fontSizeHeightField, Int32.valueOf(level));
            }

            /**
             * Set the "dateFormat" of the "userConfiguration" container.<br>
             */
            public final void setDateFormat(DateFormat dateFormat) {
                this.dateFormatContainer.setDateFormat(dateFormat);
            }

            /**
             * Set the "numberFormat" of the "userConfiguration" container.<br>
             */
            public final void setNumberFormat(NumberFormat numberFormat) {
                this.numberFormatContainer.setNumberFormat(numberFormat);
            }

            /**
             * Set the "negativeNumberFormat" of the "userConfiguration" container.<br>
             */
            public final void setNegativeNumberFormat(NegativeNumberFormat negativeNumberFormat) {
                this.negativeNumberFormatContainer.setNegativeNumberFormat(negativeNumberFormat);
            }

            /**
             * Set the "languageForUserInterface" of the "userConfiguration" container.<br>
             */
            public void setLanguageForUserInterface(Text languageForUserInterface) {
                this.writer.setData(languageForUserInterfaceField, languageForUserInterface);
            }

            /**
             * Set the "languageForDataModel" of the "userConfiguration" container.<br>
             */
            public void setLanguageForDataModel(Text languageForDataModel) {
                this.writer.setData(languageForDataModelField, languageForDataModel);
            }

            /**
             * Set the "messagesByEMailActivated" of the "userConfiguration" container.<br>
             */
            public void setMessagesByEMailActivated(Bool messagesByEMailActivated) {
                this.writer.setData(messagesByEMailActivatedField, messagesByEMailActivated);
            }

            /**
             * Convenience method.<br>
             * See {@link #setMessagesByEMailActivated(Bool)}.<br>
             */
            public void setMessagesByEMailActivated(boolean on) {
                // Writes the same column as the Bool overload, with the primitive wrapped by
                // Bool.valueOf.
                this.writer.setData(messagesByEMailActivatedField, Bool.valueOf(on));
            }

            @Override
            public void fillRowData() throws ResourceException {
            }

            /**
             * Adds all fields of this class and its nested classes to the given list.<br>
             */
            private static void addFields(final List<Field> outColumns) {
                // The font size path column comes before fontSizeHeight, and the three format path
                // columns follow it.
                FontSizeContainer.addFields(outColumns);
                outColumns.add(fontSizeHeightField);
                DateFormatContainer.addFields(outColumns);
                NumberFormatContainer.addFields(outColumns);
                NegativeNumberFormatContainer.addFields(outColumns);
                outColumns.add(languageForUserInterfaceField);
                outColumns.add(languageForDataModelField);
                outColumns.add(messagesByEMailActivatedField);
            }

            /**
             * Response object for the "fontSize" of the "userConfiguration" container.<br>
             *
             * @see ResponseWriter
             */
            @SuppressWarnings({"JavaDoc"})
            public static class FontSizeContainer implements Response {
                private static final DataField<URIPath> fontSizeField =
                        DataField.valueOf("userConfiguration.fontSize", URIPath.TYPE, true);

                private final ResponseWriter writer;

                private FontSizeContainer(ResponseWriter writer) {
                    this.writer = writer;
                }

                /**
                 * Set the "fontSize"; null is written as {@link URIPath#NIL}.<br>
                 */
                public void setFontSize(final @Nullable FontSize fontSize) {
                    this.writer.setData(fontSizeField, fontSize == null ? URIPath.NIL : fontSize.getPath());
                }

                @Override
                public void fillRowData() {
                }

                /**
                 * Adds all fields of this class to the given list.<br>
                 */
                private static void addFields(final List<Field> outColumns) {
                    outColumns.add(fontSizeField);
                }

            }

            /**
             * Response object for the "dateFormat" of the "userConfiguration" container.<br>
             *
             * @see ResponseWriter
             */
            @SuppressWarnings({"JavaDoc"})
            public static class DateFormatContainer implements Response {
                private static final DataField<URIPath> dateFormatField =
                        DataField.valueOf("userConfiguration.dateFormat", URIPath.TYPE, true);

                private final ResponseWriter writer;

                private DateFormatContainer(ResponseWriter writer) {
                    this.writer = writer;
                }

                /**
                 * Set the "dateFormat"; null is written as {@link URIPath#NIL}.<br>
                 */
                public void setDateFormat(final @Nullable DateFormat dateFormat) {
                    this.writer.setData(dateFormatField, dateFormat == null ? URIPath.NIL : dateFormat.getPath());
                }

                @Override
                public void fillRowData() {
                }

                /**
                 * Adds all fields of this class to the given list.<br>
                 */
                private static void addFields(final List<Field> outColumns) {
                    outColumns.add(dateFormatField);
                }

            }

            /**
             * Response object for the "numberFormat" of the "userConfiguration" container.<br>
             *
             * @see ResponseWriter
             */
            @SuppressWarnings({"JavaDoc"})
            public static class NumberFormatContainer implements Response {
                private static final DataField<URIPath> numberFormatField =
                        DataField.valueOf("userConfiguration.numberFormat", URIPath.TYPE, true);

                private final ResponseWriter writer;

                private NumberFormatContainer(ResponseWriter writer) {
                    this.writer = writer;
                }

                /**
                 * Set the "numberFormat"; null is written as {@link URIPath#NIL}.<br>
                 */
                public void setNumberFormat(final @Nullable NumberFormat numberFormat) {
                    this.writer.setData(numberFormatField, numberFormat == null ? URIPath.NIL : numberFormat.getPath());
                }

                @Override
                public void fillRowData() {
                }

                /**
                 * Adds all fields of this class to the given list.<br>
                 */
                private static void addFields(final List<Field> outColumns) {
                    outColumns.add(numberFormatField);
                }

            }

            /**
             * Response object for the "negativeNumberFormat" of the "userConfiguration" container.<br>
             *
             * @see ResponseWriter
             */
            @SuppressWarnings({"JavaDoc"})
            public static class NegativeNumberFormatContainer implements Response {
                private static final DataField<URIPath> negativeNumberFormatField =
                        DataField.valueOf("userConfiguration.negativeNumberFormat", URIPath.TYPE, true);

                private final ResponseWriter writer;

                private NegativeNumberFormatContainer(ResponseWriter writer) {
                    this.writer = writer;
                }

                /**
                 * Set the "negativeNumberFormat"; null is written as {@link URIPath#NIL}.<br>
                 */
                public void setNegativeNumberFormat(final @Nullable NegativeNumberFormat negativeNumberFormat) {
                    this.writer.setData(negativeNumberFormatField, negativeNumberFormat == null ? URIPath.NIL : negativeNumberFormat.getPath());
                }

                @Override
                public void fillRowData() {
                }

                /**
                 * Adds all fields of this class to the given list.<br>
                 */
                private static void addFields(final List<Field> outColumns) {
                    outColumns.add(negativeNumberFormatField);
                }

            }
        }

        /**
         * Response object for the "userAuthentication" container of the User.<br>
         *
         * @see ResponseWriter
         */
        @SuppressWarnings({"JavaDoc"})
        public static class UserAuthentication implements Response {
            // Both columns are Bool. Each has an overload taking a primitive boolean that writes
            // the same column.
            private static final DataField<Bool> authenticateViaPasswordField =
                    DataField.valueOf("userAuthentication.authenticateViaPassword", Bool.TYPE, true);
            private static final DataField<Bool> passwordExpiredField =
                    DataField.valueOf("userAuthentication.passwordExpired", Bool.TYPE, true);

            private final ResponseWriter writer;

            private UserAuthentication(ResponseWriter writer) {
                this.writer = writer;
            }

            /**
             * Set the "authenticateViaPassword" of the "userAuthentication" container.<br>
             */
            public void setAuthenticateViaPassword(Bool authenticateViaPassword) {
                this.writer.setData(authenticateViaPasswordField, authenticateViaPassword);
            }

            /**
             * Convenience method.<br>
             * See {@link #setAuthenticateViaPassword(Bool)}.<br>
             */
            public void setAuthenticateViaPassword(boolean on) {
                // Bool.valueOf wraps the primitive; the column is the same as in the Bool
                // overload.
                this.writer.setData(authenticateViaPasswordField, Bool.valueOf(on));
            }

            /**
             * Set the "passwordExpired" of the "userAuthentication" container.<br>
             */
            public void setPasswordExpired(Bool passwordExpired) {
                this.writer.setData(passwordExpiredField, passwordExpired);
            }

            /**
             * Convenience method.<br>
             * See {@link #setPasswordExpired(Bool)}.<br>
             */
            public void setPasswordExpired(boolean on) {
                this.writer.setData(passwordExpiredField, Bool.valueOf(on));
            }

            @Override
            public void fillRowData() throws ResourceException {
            }

            /**
             * Adds all fields of this class to the given list.<br>
             */
            private static void addFields(final List<Field> outColumns) {
                outColumns.add(authenticateViaPasswordField);
                outColumns.add(passwordExpiredField);
            }

        }

        /**
         * Response object for the "userType" container of the User.<br>
         *
         * @see ResponseWriter
         */
        @SuppressWarnings({"JavaDoc"})
        public static class UserType implements Response {
            // Three Bool columns, each prefixed with "userType." like the other container columns.
            private static final DataField<Bool> writeAccessField =
                    DataField.valueOf("userType.writeAccess", Bool.TYPE, true);
            private static final DataField<Bool> fullPermissionField =
                    DataField.valueOf("userType.fullPermission", Bool.TYPE, true);
            private static final DataField<Bool> lockedField =
                    DataField.valueOf("userType.locked", Bool.TYPE, true);

            private final ResponseWriter writer;

            private UserType(ResponseWriter writer) {
                this.writer = writer;
            }

            /**
             * Set the "writeAccess" of the "userType" container.<br>
             */
            public void setWriteAccess(Bool writeAccess) {
                this.writer.setData(writeAccessField, writeAccess);
            }

            /**
             * Convenience method.<br>
             * See {@link #setWriteAccess(Bool)}.<br>
             */
            public void setWriteAccess(boolean on) {
                // Bool.valueOf wraps the primitive; the column is the same as in the Bool
                // overload.
                this.writer.setData(writeAccessField, Bool.valueOf(on));
            }

            /**
             * Set the "fullPermission" of the "userType" container.<br>
             */
            public void setFullPermission(Bool fullPermission) {
                this.writer.setData(fullPermissionField, fullPermission);
            }

            /**
             * Convenience method.<br>
             * See {@link #setFullPermission(Bool)}.<br>
             */
            public void setFullPermission(boolean on) {
                this.writer.setData(fullPermissionField, Bool.valueOf(on));
            }

            /**
             * Set the "locked" of the "userType" container.<br>
             */
            public void setLocked(Bool locked) {
                this.writer.setData(lockedField, locked);
            }

            /**
             * Convenience method.<br>
             * See {@link #setLocked(Bool)}.<br>
             */
            public void setLocked(boolean on) {
                this.writer.setData(lockedField, Bool.valueOf(on));
            }

            @Override
            public void fillRowData() throws ResourceException {
            }

            /**
             * Adds all fields of this class to the given list.<br>
             */
            private static void addFields(final List<Field> outColumns) {
                // Registered in setter order: writeAccess, fullPermission, locked.
                outColumns.add(writeAccessField);
                outColumns.add(fullPermissionField);
                outColumns.add(lockedField);
            }

        }

        /**
         * Response object for the array "userGroups" of the User, written through a table writer.<br>
         *
         * @see ResponseWriter
         */
        @SuppressWarnings({"JavaDoc"})
        public static class UserGroupsContainer implements Response {
            // A URIPath column; each user group is written as its path, not as the wrapper.
            private static final DataField<URIPath> userGroupsField =
                    DataField.valueOf("userGroups", URIPath.TYPE, true);

            private static final IndexField userGroupsIndexField =
                    new IndexField("userGroupsIndex");
            // Groups the index field and the userGroups field. addFields below registers those two
            // fields directly.
            private static final TableField userGroupsContainerField =
                    new TableField("userGroupsContainer", userGroupsIndexField,
                            new Field[]{userGroupsField}
                    );

            private final ResponseWriter writer;
            // Starts at 0 for each container. Nothing in this class resets it, so it counts every
            // row written through this instance.
            private int rowCount = 0;

            private UserGroupsContainer(final ResponseWriter writer) {
                // Only the table writer is kept, because this array's index and value are written
                // per row. The response writer itself is not stored.
                this.writer = writer.getTableWriter();
            }

            /**
             * Adds a row to the array "userGroups": the running row index and the
             * path of the user group (null is written as {@link URIPath#NIL}).<br>
             */
            public void setUserGroupRQLWrapper(final @Nullable UserGroupRQLWrapper userGroup) {
                // The post-increment writes the old value. The first call writes index 0 and
                // leaves rowCount at 1; the third call writes index 2.
                this.writer.setData(userGroupsIndexField, Int32.valueOf(this.rowCount++));
                this.writer.setData(userGroupsField, userGroup == null ? URIPath.NIL : userGroup.getPath());
            }

            @Override
            public void fillRowData() {
            }

            /**
             * Adds all fields of this class to the given list.<br>
             */
            private static void addFields(final List<Field> outColumns) {
                // The index column comes before the value column it numbers.
                outColumns.add(userGroupsIndexField);
                outColumns.add(userGroupsField);
            }

        }

        /* Class for "AccessPermissions" */
        public static class AccessPermissions implements Response {

            /**
             * All three sub-blocks share this writer, so their permission values go to the same
             * response. Each sub-block takes its own table writer from it in its constructor.
             */
            private AccessPermissions(ResponseWriter responseWriter) {
                this.responseWriter = responseWriter;
                this.accessableByClientAndExcel = new AccessableByClientAndExcel(this.responseWriter);
                this.accessableByXMLAandHTTP = new AccessableByXMLAandHTTP(this.responseWriter);
                this.accessableByRQL = new AccessableByRQL(this.responseWriter);
            }

            private final ResponseWriter responseWriter;
            private final AccessableByClientAndExcel accessableByClientAndExcel;
            private final AccessableByXMLAandHTTP accessableByXMLAandHTTP;
            private final AccessableByRQL accessableByRQL;

            /* Interface for "AccessableByClientAndExcel" */
            public AccessableByClientAndExcel getAccessableByClientAndExcel() {
                return this.accessableByClientAndExcel;
            }

            /* Interface for "AccessableByXMLAandHTTP" */
            public AccessableByXMLAandHTTP getAccessableByXMLAandHTTP() {
                return this.accessableByXMLAandHTTP;
            }

            /* Interface for "AccessableByRQL" */
            public AccessableByRQL getAccessableByRQL() {
                return this.accessableByRQL;
            }

            /* Sub-class for "AccessableByClientAndExcel" */
            public static class AccessableByClientAndExcel implements Response {

                /**
                 * The "accessPermissions.accessableByClientAndExcel." prefix keeps these names
                 * apart from the matching fields of the other two blocks.
                 */
                private static final DataField<Bool> permissionField = DataField.valueOf("accessPermissions.accessableByClientAndExcel.permission", Bool.TYPE, true);
                private static final IndexField userGroupIndexField = new IndexField("accessPermissions.accessableByClientAndExcel.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("accessPermissions.accessableByClientAndExcel.userGroup", Name.TYPE, true);

                private AccessableByClientAndExcel(ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = responseWriter.getTableWriter();
                }

                private final ResponseWriter responseWriter;
                private final ResponseWriter tableWriter;

                /* Utility methods for permissionField */
                public void setPermission(Bool permission) {
                    this.responseWriter.setData(permissionField, permission);
                }
                /**
                 * Wraps the primitive with Bool.valueOf; the Bool overload above passes its value
                 * on as given.
                 */
                public void setPermission(boolean permission) {
                    this.responseWriter.setData(permissionField, Bool.valueOf(permission));
                }

                private Iterator<? extends Name> userGroupIterator;

                /* Utility methods for userGroupField */
                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * Consumes the iterator given to setUserGroupIterator without resetting it, so a
                 * second call finds it exhausted and writes one empty row. A null iterator throws
                 * mandatoryDataMissing for the user group field before anything is written.
                 */
                public void fillRowData() throws ResourceException {
                    try {
                        if (this.userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroupField);
                        }
                    } catch (ResourceException cve) {
                        throw asResourceException(cve);
                    }
                    // Indices start at zero and rise by one per element, in iterator order.
                    int index = 0;
                    boolean next;
                    // The body runs at least once, so an empty iterator still gives exactly one
                    // write(false), with no user group or index set. For groups A, B, C it writes
                    // rows 0, 1, 2 with write(true), write(true), write(false): the flag is true
                    // only while more elements remain.
                    do {
                        next = false;
                        if (this.userGroupIterator.hasNext()) {
                            Name userGroupElem = this.userGroupIterator.next();
                            this.tableWriter.setData(userGroupField, userGroupElem);
                            this.tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
                            if (this.userGroupIterator.hasNext()) {
                                next = true;
                            }
                        }
                        this.tableWriter.write(next);
                    } while (next);
                }

                /* IMPLEMENTATION UTILITY FUNCTIONS FOR WRITING */

                private static void addFields(List<Field> fields) {
                    fields.add(permissionField);
                    fields.add(userGroupIndexField);
                    fields.add(userGroupField);
                }

                private static ResourceException asResourceException(ResourceException cve) {
                    return cve;
                }

            }

            /* Sub-class for "AccessableByXMLAandHTTP" */
            public static class AccessableByXMLAandHTTP implements Response {

                /**
                 * The "accessPermissions.accessableByXMLAandHTTP." prefix keeps these names apart
                 * from the matching fields of the other two blocks.
                 */
                private static final DataField<Bool> permissionField = DataField.valueOf("accessPermissions.accessableByXMLAandHTTP.permission", Bool.TYPE, true);
                private static final IndexField userGroupIndexField = new IndexField("accessPermissions.accessableByXMLAandHTTP.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("accessPermissions.accessableByXMLAandHTTP.userGroup", Name.TYPE, true);

                private AccessableByXMLAandHTTP(ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = responseWriter.getTableWriter();
                }

                private final ResponseWriter responseWriter;
                private final ResponseWriter tableWriter;

                /* Utility methods for permissionField */
                public void setPermission(Bool permission) {
                    this.responseWriter.setData(permissionField, permission);
                }
                /**
                 * Wraps the primitive with Bool.valueOf; the Bool overload above passes its value
                 * on as given.
                 */
                public void setPermission(boolean permission) {
                    this.responseWriter.setData(permissionField, Bool.valueOf(permission));
                }

                private Iterator<? extends Name> userGroupIterator;

                /* Utility methods for userGroupField */
                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * Same row rules as AccessableByClientAndExcel.fillRowData: a null iterator
                 * throws, an empty one writes one write(false) row, and the last row is written
                 * with false.
                 */
                public void fillRowData() throws ResourceException {
                    try {
                        if (this.userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroupField);
                        }
                    } catch (ResourceException cve) {
                        throw asResourceException(cve);
                    }
                    int index = 0;
                    boolean next;
                    do {
                        next = false;
                        if (this.userGroupIterator.hasNext()) {
                            Name userGroupElem = this.userGroupIterator.next();
                            this.tableWriter.setData(userGroupField, userGroupElem);
                            this.tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
                            if (this.userGroupIterator.hasNext()) {
                                next = true;
                            }
                        }
                        this.tableWriter.write(next);
                    } while (next);
                }

                /* IMPLEMENTATION UTILITY FUNCTIONS FOR WRITING */

                private static void addFields(List<Field> fields) {
                    fields.add(permissionField);
                    fields.add(userGroupIndexField);
                    fields.add(userGroupField);
                }

                private static ResourceException asResourceException(ResourceException cve) {
                    return cve;
                }

            }

            /* Sub-class for "AccessableByRQL" */
            public static class AccessableByRQL implements Response {

                /**
                 * The "accessPermissions.accessableByRQL." prefix keeps these names apart from the
                 * matching fields of the other two blocks.
                 */
                private static final DataField<Bool> permissionField = DataField.valueOf("accessPermissions.accessableByRQL.permission", Bool.TYPE, true);
                private static final IndexField userGroupIndexField = new IndexField("accessPermissions.accessableByRQL.userGroupIndex");
                private static final DataField<Name> userGroupField = DataField.valueOf("accessPermissions.accessableByRQL.userGroup", Name.TYPE, true);

                private AccessableByRQL(ResponseWriter responseWriter) {
                    this.responseWriter = responseWriter;
                    this.tableWriter = responseWriter.getTableWriter();
                }

                private final ResponseWriter responseWriter;
                private final ResponseWriter tableWriter;

                /* Utility methods for permissionField */
                public void setPermission(Bool permission) {
                    this.responseWriter.setData(permissionField, permission);
                }
                /**
                 * Wraps the primitive with Bool.valueOf; the Bool overload above passes its value
                 * on as given.
                 */
                public void setPermission(boolean permission) {
                    this.responseWriter.setData(permissionField, Bool.valueOf(permission));
                }

                private Iterator<? extends Name> userGroupIterator;

                /* Utility methods for userGroupField */
                public void setUserGroupIterator(Iterator<? extends Name> userGroupIterator) {
                    this.userGroupIterator = userGroupIterator;
                }

                /**
                 * Same row rules as AccessableByClientAndExcel.fillRowData: a null iterator
                 * throws, an empty one writes one write(false) row, and the last row is written
                 * with false.
                 */
                public void fillRowData() throws ResourceException {
                    try {
                        if (this.userGroupIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(userGroupField);
                        }
                    } catch (ResourceException cve) {
                        throw asResourceException(cve);
                    }
                    int index = 0;
                    boolean next;
                    do {
                        next = false;
                        if (this.userGroupIterator.hasNext()) {
                            Name userGroupElem = this.userGroupIterator.next();
                            this.tableWriter.setData(userGroupField, userGroupElem);
                            this.tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
                            if (this.userGroupIterator.hasNext()) {
                                next = true;
                            }
                        }
                        this.tableWriter.write(next);
                    } while (next);
                }

                /* IMPLEMENTATION UTILITY FUNCTIONS FOR WRITING */

                private static void addFields(List<Field> fields) {
                    fields.add(permissionField);
                    fields.add(userGroupIndexField);
                    fields.add(userGroupField);
                }

                private static ResourceException asResourceException(ResourceException cve) {
                    return cve;
                }

            }

            /**
             * Writes nothing and does not call the sub-blocks' fillRowData, so each of those must
             * be called on its own.
             */
            public void fillRowData() throws ResourceException {
                /* no table data */
            }

            /**
             * Adds nine fields: the three blocks in this order, each as permission, index, user
             * group.
             */
            private static void addFields(List<Field> fields) {
                AccessableByClientAndExcel.addFields(fields);
                AccessableByXMLAandHTTP.addFields(fields);
                AccessableByRQL.addFields(fields);
            }

        }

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
      
      /**
       * Unlike the per-element permission tables, this has no row index. Its permission is a
       * single value beside a list of user groups.
       */
      public static class ReadObjectsOfTypeProject implements Response {
        /**
         * Only the user group fields go into the table; the permission field is added through the
         * container but is written on the outer writer.
         */
        private static void addFields(List<Field> fields) {
          PermissionContainer.addFields(fields);
          fields.add(userGroupIndexField);
          fields.add(userGroupField);
        }

        // Hands the caught exception back unchanged so the caller rethrows it.
        private static ResourceException unwrapException(ResourceException ex) {
          return ex;
        }

        private final ResponseWriter writer;
        private final ResponseWriter tableWriter;
        
        
        // Data
        private Iterator<? extends Name> userGroupIterator;
        private final static IndexField userGroupIndexField                = new IndexField(
            "customizingPermissions.readObjectsOfTypeProject.userGroupIndex");
        private final static DataField<Name> userGroupField                = DataField.valueOf(
            "customizingPermissions.readObjectsOfTypeProject.userGroup", Name.TYPE, true);

        private final PermissionContainer permissionContainer;
        
        public static class PermissionContainer implements Response {
          private static void addFields(List<Field> fields) {
            fields.add(permissionField);
          }

          private final ResponseWriter writer;
          
          
          // Data
          private final static DataField<URIPath> permissionField            = DataField.valueOf(
              "customizingPermissions.readObjectsOfTypeProject.permission", URIPath.TYPE, true);
          
          
          
          private PermissionContainer(ResponseWriter writer) {
            this.writer = writer;
          }
          
          
          // Data setter
          public void setPermission(@Nullable Permission value) {
            // A null permission becomes URIPath.NIL.
            writer.setData(permissionField, value == null ? URIPath.NIL : value.getPath());
          }
          
          
          @Override
          public void fillRowData() {
            // Do nothing.
          }
        }
        
        
        
        /**
         * The permission container gets the outer writer, not tableWriter. So the permission is
         * set once on the outer writer while only user groups go into the table.
         */
        private ReadObjectsOfTypeProject(ResponseWriter writer) {
          this.writer = writer;
          this.tableWriter = writer.getTableWriter();
          this.permissionContainer = new PermissionContainer(this.writer);
        }
        
        
        // Data setter
        public final void setPermission(final Permission value) {
          this.permissionContainer.setPermission(value);
        }
        /**
         * Must be set before fillRowData; the iterator is consumed there.
         */
        public void setUserGroupIterator(Iterator<? extends Name> value) {
          this.userGroupIterator = value;
        }
        
        
        /**
         * At least one tableWriter.write happens even for an empty iterator. Without a row
         * counter, no index value is advanced before the null check.
         */
        @Override
        public void fillRowData() throws ResourceException {
          try {
            
            if (this.userGroupIterator == null) throw ContractViolationException.mandatoryDataMissing(ReadObjectsOfTypeProject.userGroupField);
          } catch (ResourceException ex) {
            throw unwrapException(ex);
          }
          boolean hasNext;
          int index = 0;
          do {
            hasNext = false;
            
            if (this.userGroupIterator.hasNext()) {
              Name row = this.userGroupIterator.next();
              // The data is set before the index here, the reverse of the other tables. Both are
              // set before the write, so the order within the pair does not change what is
              // written.
              this.tableWriter.setData(userGroupField, row);
              this.tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
              if (this.userGroupIterator.hasNext()) {
                hasNext = true;
              }
            }
            // The same writer carries both the data and the more-entries flag, unlike the other
            // tables, which use a separate flagWriter.
            this.tableWriter.write(hasNext);
          } while (hasNext);
        }
      }

        }
    
    /**
     * One table row per data level element and permission pair, each with a list of user groups.
     * The nested containers write into this class's table writer.
     */
    public static class DataLevelPermissions implements Response {
      /**
       * Field order here is index, element, permission, user group index, user group. The
       * containers add their own fields in between, and each container's field name shares this
       * class's prefix.
       */
      private static void addFields(List<Field> fields) {
        fields.add(indexField);
        DataLevelElementContainer.addFields(fields);
        PermissionContainer.addFields(fields);
        fields.add(userGroupIndexField);
        fields.add(userGroupField);
      }

      // Hands the caught exception back unchanged so the caller rethrows it.
      private static ResourceException unwrapException(ResourceException ex) {
        return ex;
      }

      private final ResponseWriter tableWriter;
      private final ResponseWriter flagWriter;
      
      
      // Data
      private Iterator<Name> userGroupIterator;
      private int rowCount = 0;
      private final static IndexField indexField                         = new IndexField(
          "dataLevelPermissions.Index");
      private final static IndexField userGroupIndexField                = new IndexField(
          "dataLevelPermissions.userGroupIndex");
      private final static DataField<Name> userGroupField                = DataField.valueOf(
          "dataLevelPermissions.userGroup", Name.TYPE, true);

      private final DataLevelElementContainer dataLevelElementContainer;
      private final PermissionContainer permissionContainer;
      
      public static class PermissionContainer implements Response {
        private static void addFields(List<Field> fields) {
          fields.add(permissionField);
        }

        private final ResponseWriter writer;
        
        
        // Data
        private final static DataField<URIPath> permissionField            = DataField.valueOf(
            "dataLevelPermissions.permission", URIPath.TYPE, true);
        
        
        
        private PermissionContainer(ResponseWriter writer) {
          this.writer = writer;
        }
        
        
        // Data setter
        public void setPermission(@Nullable Permission value) {
          // A null permission is written as URIPath.NIL rather than left unset, so the field
          // always gets a value.
          writer.setData(permissionField, value == null ? URIPath.NIL : value.getPath());
        }
        
        
        /**
         * All data is written directly by the setter, so there is nothing left to do per row.
         */
        @Override
        public void fillRowData() {
          // Do nothing.
        }
      }
      
      public static class DataLevelElementContainer implements Response {
        private static void addFields(List<Field> fields) {
          fields.add(dataLevelField);
        }

        private final ResponseWriter writer;
        
        
        // Data
        private final static DataField<URIPath> dataLevelField             = DataField.valueOf(
            "dataLevelPermissions.dataLevelElement", URIPath.TYPE, true);
        
        
        
        private DataLevelElementContainer(ResponseWriter writer) {
          this.writer = writer;
        }
        
        
        // Data setter
        public void setRQLTimeLevelElement(@Nullable RQLTimeLevelElement value) {
          // A null element is written as URIPath.NIL, so the field is always filled even without
          // an element.
          writer.setData(dataLevelField, value == null ? URIPath.NIL : value.getPath());
        }
        
        
        @Override
        public void fillRowData() {
          // Do nothing.
        }
      }
      
      
      
      /**
       * Both writers are taken from the parent by separate getTableWriter calls. Both containers
       * get this class's tableWriter, so the element and permission values land in the same row as
       * the index and user group fields.
       */
      private DataLevelPermissions(ResponseWriter writer) {
        this.tableWriter = writer.getTableWriter();
        this.flagWriter = writer.getTableWriter();
        this.dataLevelElementContainer = new DataLevelElementContainer(this.tableWriter);
        this.permissionContainer = new PermissionContainer(this.tableWriter);
      }
      
      
      // Data setter
      public final void setDataLevelElement(final RQLTimeLevelElement value) {
        this.dataLevelElementContainer.setRQLTimeLevelElement(value);
      }
      public final void setPermission(final Permission value) {
        this.permissionContainer.setPermission(value);
      }
      /**
       * Must be set before every fillRowData call; the iterator is read to its end during the
       * call.
       */
      public void setUserGroupIterator(Iterator<Name> value) {
        this.userGroupIterator = value;
      }
      
      
      
      /**
       * Writes the row index and then one entry per user group name from the iterator. The
       * iterator is consumed and is not reset, so a second call without a new iterator sees no
       * remaining names.
       */
      public void fillRowData() throws ResourceException {
        try {
          // The row counter advances before the user group check, so a call that then fails still
          // uses up one index value, and the next successful row gets the following number.
          this.tableWriter.setData(indexField, Int32.valueOf(this.rowCount++));
          
          // A user group iterator must be set before every row; without one, the row is rejected
          // as missing mandatory data rather than failing later with a null dereference in the
          // loop.
          if (this.userGroupIterator == null) throw ContractViolationException.mandatoryDataMissing(DataLevelPermissions.userGroupField);
        } catch (ResourceException ex) {
          throw unwrapException(ex);
        }
        // Restarts at zero on every call, so user group positions count within the current row
        // only, unlike rowCount.
        boolean hasNext;
        int index = 0;
        // This loop always writes at least once. An empty iterator gives a single write(false)
        // with no user group data set for it. An iterator over three names gives writes true,
        // true, false, with userGroupIndex 0, 1 and 2.
        do {
          hasNext = false;
          
          // Each pass takes at most one name, so each name lands in its own write together with
          // its position.
          if (this.userGroupIterator.hasNext()) {
            Name row = this.userGroupIterator.next();
            this.tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
            this.tableWriter.setData(userGroupField, row);
            // The flag tells the reader whether another user group entry follows, so it stays
            // false on the last name.
            if (this.userGroupIterator.hasNext()) {
              hasNext = true;
            }
          }
          // The flag goes through flagWriter while the data was set on tableWriter; both come from
          // the same parent writer.
          this.flagWriter.write(hasNext);
        } while (hasNext);
      }
      
      /**
       * The user group entries are written before this row's own write(true), so fillRowData must
       * run first.
       */
      public void write() throws ResourceException {
        fillRowData();
        this.tableWriter.write(true);
      }
    }
    
    /**
     * Same row layout and write sequence as DataLevelPermissions, keyed by an accounting area
     * element instead of a data level element.
     */
    public static class AccountingAreaPermissions implements Response {
      private static void addFields(List<Field> fields) {
        fields.add(indexField);
        AccountingAreaWorkspaceElementContainer.addFields(fields);
        PermissionContainer.addFields(fields);
        fields.add(userGroupIndexField);
        fields.add(userGroupField);
      }

      // Hands the caught exception back unchanged so the caller rethrows it.
      private static ResourceException unwrapException(ResourceException ex) {
        return ex;
      }

      private final ResponseWriter tableWriter;
      private final ResponseWriter flagWriter;
      
      
      // Data
      private Iterator<Name> userGroupIterator;
      private int rowCount = 0;
      private final static IndexField indexField                         = new IndexField(
          "accountingAreaPermissions.Index");
      private final static IndexField userGroupIndexField                = new IndexField(
          "accountingAreaPermissions.userGroupIndex");
      private final static DataField<Name> userGroupField                = DataField.valueOf(
          "accountingAreaPermissions.userGroup", Name.TYPE, true);

      private final AccountingAreaWorkspaceElementContainer accountingAreaWorkspaceElementContainer;
      private final PermissionContainer permissionContainer;
      
      public static class PermissionContainer implements Response {
        private static void addFields(List<Field> fields) {
          fields.add(permissionField);
        }

        private final ResponseWriter writer;
        
        
        // Data
        private final static DataField<URIPath> permissionField            = DataField.valueOf(
            "accountingAreaPermissions.permission", URIPath.TYPE, true);
        
        
        
        private PermissionContainer(ResponseWriter writer) {
          this.writer = writer;
        }
        
        
        // Data setter
        public void setPermission(@Nullable Permission value) {
          // A null permission becomes URIPath.NIL.
          writer.setData(permissionField, value == null ? URIPath.NIL : value.getPath());
        }
        
        
        @Override
        public void fillRowData() {
          // Do nothing.
        }
      }
      
      public static class AccountingAreaWorkspaceElementContainer implements Response {
        private static void addFields(List<Field> fields) {
          fields.add(accountingAreaField);
        }

        private final ResponseWriter writer;
        
        
        // Data
        private final static DataField<URIPath> accountingAreaField        = DataField.valueOf(
            "accountingAreaPermissions.accountingAreaWorkspaceElement", URIPath.TYPE, true);
        
        
        
        private AccountingAreaWorkspaceElementContainer(ResponseWriter writer) {
          this.writer = writer;
        }
        
        
        // Data setter
        public void setRQLAccountingAreaElement(@Nullable RQLAccountingAreaElement value) {
          // A null accounting area element becomes URIPath.NIL.
          writer.setData(accountingAreaField, value == null ? URIPath.NIL : value.getPath());
        }
        
        
        @Override
        public void fillRowData() {
          // Do nothing.
        }
      }
      
      
      
      /**
       * Both containers write to this class's tableWriter, so their values share the row with the
       * index and user groups.
       */
      private AccountingAreaPermissions(ResponseWriter writer) {
        this.tableWriter = writer.getTableWriter();
        this.flagWriter = writer.getTableWriter();
        this.accountingAreaWorkspaceElementContainer = new AccountingAreaWorkspaceElementContainer(this.tableWriter);
        this.permissionContainer = new PermissionContainer(this.tableWriter);
      }
      
      
      // Data setter
      public final void setAccountingAreaWorkspaceElement(final RQLAccountingAreaElement value) {
        this.accountingAreaWorkspaceElementContainer.setRQLAccountingAreaElement(value);
      }
      public final void setPermission(final Permission value) {
        this.permissionContainer.setPermission(value);
      }
      public void setUserGroupIterator(Iterator<Name> value) {
        this.userGroupIterator = value;
      }
      
      
      
      /**
       * Same rules as in DataLevelPermissions: the index advances even if the iterator check
       * fails, and at least one flag write happens even for no user groups.
       */
      public void fillRowData() throws ResourceException {
        try {
          this.tableWriter.setData(indexField, Int32.valueOf(this.rowCount++));
          
          if (this.userGroupIterator == null) throw ContractViolationException.mandatoryDataMissing(AccountingAreaPermissions.userGroupField);
        } catch (ResourceException ex) {
          throw unwrapException(ex);
        }
        boolean hasNext;
        int index = 0;
        do {
          hasNext = false;
          
          if (this.userGroupIterator.hasNext()) {
            Name row = this.userGroupIterator.next();
            this.tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
            this.tableWriter.setData(userGroupField, row);
            if (this.userGroupIterator.hasNext()) {
              hasNext = true;
            }
          }
          this.flagWriter.write(hasNext);
        } while (hasNext);
      }
      
      /**
       * The user group entries are written first, then the row itself with true.
       */
      public void write() throws ResourceException {
        fillRowData();
        this.tableWriter.write(true);
      }
    }
    
    /**
     * Same row layout and write sequence as DataLevelPermissions, keyed by a consolidation area
     * element.
     */
    public static class ConsolidationAreaPermissions implements Response {
      private static void addFields(List<Field> fields) {
        fields.add(indexField);
        ConsolidationAreaWorkspaceElementContainer.addFields(fields);
        PermissionContainer.addFields(fields);
        fields.add(userGroupIndexField);
        fields.add(userGroupField);
      }

      // Hands the caught exception back unchanged so the caller rethrows it.
      private static ResourceException unwrapException(ResourceException ex) {
        return ex;
      }

      private final ResponseWriter tableWriter;
      private final ResponseWriter flagWriter;
      
      
      // Data
      private Iterator<Name> userGroupIterator;
      private int rowCount = 0;
      private final static IndexField indexField                         = new IndexField(
          "consolidationAreaPermissions.Index");
      private final static IndexField userGroupIndexField                = new IndexField(
          "consolidationAreaPermissions.userGroupIndex");
      private final static DataField<Name> userGroupField                = DataField.valueOf(
          "consolidationAreaPermissions.userGroup", Name.TYPE, true);

      private final ConsolidationAreaWorkspaceElementContainer consolidationAreaWorkspaceElementContainer;
      private final PermissionContainer permissionContainer;
      
      public static class PermissionContainer implements Response {
        private static void addFields(List<Field> fields) {
          fields.add(permissionField);
        }

        private final ResponseWriter writer;
        
        
        // Data
        private final static DataField<URIPath> permissionField            = DataField.valueOf(
            "consolidationAreaPermissions.permission", URIPath.TYPE, true);
        
        
        
        private PermissionContainer(ResponseWriter writer) {
          this.writer = writer;
        }
        
        
        // Data setter
        public void setPermission(@Nullable Permission value) {
          // A null permission becomes URIPath.NIL.
          writer.setData(permissionField, value == null ? URIPath.NIL : value.getPath());
        }
        
        
        @Override
        public void fillRowData() {
          // Do nothing.
        }
      }
      
      public static class ConsolidationAreaWorkspaceElementContainer implements Response {
        private static void addFields(List<Field> fields) {
          fields.add(consolidationAreaField);
        }

        private final ResponseWriter writer;
        
        
        // Data
        private final static DataField<URIPath> consolidationAreaField     = DataField.valueOf(
            "consolidationAreaPermissions.consolidationAreaWorkspaceElement", URIPath.TYPE, true);
        
        
        
        private ConsolidationAreaWorkspaceElementContainer(ResponseWriter writer) {
          this.writer = writer;
        }
        
        
        // Data setter
        public void setRQLConsolidationAreaElement(@Nullable RQLConsolidationAreaElement value) {
          // A null consolidation area element becomes URIPath.NIL.
          writer.setData(consolidationAreaField, value == null ? URIPath.NIL : value.getPath());
        }
        
        
        @Override
        public void fillRowData() {
          // Do nothing.
        }
      }
      
      
      
      /**
       * Both containers write to this class's tableWriter, so their values share the row with the
       * index and user groups.
       */
      private ConsolidationAreaPermissions(ResponseWriter writer) {
        this.tableWriter = writer.getTableWriter();
        this.flagWriter = writer.getTableWriter();
        this.consolidationAreaWorkspaceElementContainer = new ConsolidationAreaWorkspaceElementContainer(this.tableWriter);
        this.permissionContainer = new PermissionContainer(this.tableWriter);
      }
      
      
      // Data setter
      public final void setConsolidationAreaWorkspaceElement(final RQLConsolidationAreaElement value) {
        this.consolidationAreaWorkspaceElementContainer.setRQLConsolidationAreaElement(value);
      }
      public final void setPermission(final Permission value) {
        this.permissionContainer.setPermission(value);
      }
      public void setUserGroupIterator(Iterator<Name> value) {
        this.userGroupIterator = value;
      }
      
      
      
      /**
       * Same rules as in DataLevelPermissions: the index advances even if the iterator check
       * fails, and at least one flag write happens even for no user groups.
       */
      public void fillRowData() throws ResourceException {
        try {
          this.tableWriter.setData(indexField, Int32.valueOf(this.rowCount++));
          
          if (this.userGroupIterator == null) throw ContractViolationException.mandatoryDataMissing(ConsolidationAreaPermissions.userGroupField);
        } catch (ResourceException ex) {
          throw unwrapException(ex);
        }
        boolean hasNext;
        int index = 0;
        do {
          hasNext = false;
          
          if (this.userGroupIterator.hasNext()) {
            Name row = this.userGroupIterator.next();
            this.tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
            this.tableWriter.setData(userGroupField, row);
            if (this.userGroupIterator.hasNext()) {
              hasNext = true;
            }
          }
          this.flagWriter.write(hasNext);
        } while (hasNext);
      }
      
      /**
       * The user group entries are written first, then the row itself with true.
       */
      public void write() throws ResourceException {
        fillRowData();
        this.tableWriter.write(true);
      }
    }
    
    /**
     * Same row layout and write sequence as DataLevelPermissions, keyed by an organisation
     * element.
     */
    public static class OrganisationElementPermissions implements Response {
      private static void addFields(List<Field> fields) {
        fields.add(indexField);
        OrganisationWorkspaceElementContainer.addFields(fields);
        PermissionContainer.addFields(fields);
        fields.add(userGroupIndexField);
        fields.add(userGroupField);
      }

      // Hands the caught exception back unchanged so the caller rethrows it.
      private static ResourceException unwrapException(ResourceException ex) {
        return ex;
      }

      private final ResponseWriter tableWriter;
      private final ResponseWriter flagWriter;
      
      
      // Data
      private Iterator<Name> userGroupIterator;
      private int rowCount = 0;
      private final static IndexField indexField                         = new IndexField(
          "organisationElementPermissions.Index");
      private final static IndexField userGroupIndexField                = new IndexField(
          "organisationElementPermissions.userGroupIndex");
      private final static DataField<Name> userGroupField                = DataField.valueOf(
          "organisationElementPermissions.userGroup", Name.TYPE, true);

      private final OrganisationWorkspaceElementContainer organisationWorkspaceElementContainer;
      private final PermissionContainer permissionContainer;
      
      public static class PermissionContainer implements Response {
        private static void addFields(List<Field> fields) {
          fields.add(permissionField);
        }

        private final ResponseWriter writer;
        
        
        // Data
        private final static DataField<URIPath> permissionField            = DataField.valueOf(
            "organisationElementPermissions.permission", URIPath.TYPE, true);
        
        
        
        private PermissionContainer(ResponseWriter writer) {
          this.writer = writer;
        }
        
        
        // Data setter
        public void setPermission(@Nullable Permission value) {
          // A null permission becomes URIPath.NIL.
          writer.setData(permissionField, value == null ? URIPath.NIL : value.getPath());
        }
        
        
        @Override
        public void fillRowData() {
          // Do nothing.
        }
      }
      
      public static class OrganisationWorkspaceElementContainer implements Response {
        private static void addFields(List<Field> fields) {
          fields.add(organisationElementField);
        }

        private final ResponseWriter writer;
        
        
        // Data
        private final static DataField<URIPath> organisationElementField   = DataField.valueOf(
            "organisationElementPermissions.organisationWorkspaceElement", URIPath.TYPE, true);
        
        
        
        private OrganisationWorkspaceElementContainer(ResponseWriter writer) {
          this.writer = writer;
        }
        
        
        // Data setter
        public void setRQLOrganisationElement(@Nullable RQLOrganisationElement value) {
          // A null organisation element becomes URIPath.NIL.
          writer.setData(organisationElementField, value == null ? URIPath.NIL : value.getPath());
        }
        
        
        @Override
        public void fillRowData() {
          // Do nothing.
        }
      }
      
      
      
      /**
       * Both containers write to this class's tableWriter, so their values share the row with the
       * index and user groups.
       */
      private OrganisationElementPermissions(ResponseWriter writer) {
        this.tableWriter = writer.getTableWriter();
        this.flagWriter = writer.getTableWriter();
        this.organisationWorkspaceElementContainer = new OrganisationWorkspaceElementContainer(this.tableWriter);
        this.permissionContainer = new PermissionContainer(this.tableWriter);
      }
      
      
      // Data setter
      public final void setOrganisationWorkspaceElement(final RQLOrganisationElement value) {
        this.organisationWorkspaceElementContainer.setRQLOrganisationElement(value);
      }
      public final void setPermission(final Permission value) {
        this.permissionContainer.setPermission(value);
      }
      public void setUserGroupIterator(Iterator<Name> value) {
        this.userGroupIterator = value;
      }
      
      
      
      /**
       * Same rules as in DataLevelPermissions: the index advances even if the iterator check
       * fails, and at least one flag write happens even for no user groups.
       */
      public void fillRowData() throws ResourceException {
        try {
          this.tableWriter.setData(indexField, Int32.valueOf(this.rowCount++));
          
          if (this.userGroupIterator == null) throw ContractViolationException.mandatoryDataMissing(OrganisationElementPermissions.userGroupField);
        } catch (ResourceException ex) {
          throw unwrapException(ex);
        }
        boolean hasNext;
        int index = 0;
        do {
          hasNext = false;
          
          if (this.userGroupIterator.hasNext()) {
            Name row = this.userGroupIterator.next();
            this.tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
            this.tableWriter.setData(userGroupField, row);
            if (this.userGroupIterator.hasNext()) {
              hasNext = true;
            }
          }
          this.flagWriter.write(hasNext);
        } while (hasNext);
      }
      
      /**
       * The user group entries are written first, then the row itself with true.
       */
      public void write() throws ResourceException {
        fillRowData();
        this.tableWriter.write(true);
      }
    }
    
    /**
     * Same row layout and write sequence as DataLevelPermissions, keyed by a financial position
     * model written under the accountHierarchy field name.
     */
    public static class AccountHierarchyPermissions implements Response {
      private static void addFields(List<Field> fields) {
        fields.add(indexField);
        AccountHierarchyContainer.addFields(fields);
        PermissionContainer.addFields(fields);
        fields.add(userGroupIndexField);
        fields.add(userGroupField);
      }

      // Hands the caught exception back unchanged so the caller rethrows it.
      private static ResourceException unwrapException(ResourceException ex) {
        return ex;
      }

      private final ResponseWriter tableWriter;
      private final ResponseWriter flagWriter;
      
      
      // Data
      private Iterator<Name> userGroupIterator;
      private int rowCount = 0;
      private final static IndexField indexField                         = new IndexField(
          "accountHierarchyPermissions.Index");
      private final static IndexField userGroupIndexField                = new IndexField(
          "accountHierarchyPermissions.userGroupIndex");
      private final static DataField<Name> userGroupField                = DataField.valueOf(
          "accountHierarchyPermissions.userGroup", Name.TYPE, true);

      private final AccountHierarchyContainer accountHierarchyContainer;
      private final PermissionContainer permissionContainer;
      
      public static class PermissionContainer implements Response {
        private static void addFields(List<Field> fields) {
          fields.add(permissionField);
        }

        private final ResponseWriter writer;
        
        
        // Data
        private final static DataField<URIPath> permissionField            = DataField.valueOf(
            "accountHierarchyPermissions.permission", URIPath.TYPE, true);
        
        
        
        private PermissionContainer(ResponseWriter writer) {
          this.writer = writer;
        }
        
        
        // Data setter
        public void setPermission(@Nullable Permission value) {
          // A null permission becomes URIPath.NIL.
          writer.setData(permissionField, value == null ? URIPath.NIL : value.getPath());
        }
        
        
        @Override
        public void fillRowData() {
          // Do nothing.
        }
      }
      
      public static class AccountHierarchyContainer implements Response {
        private static void addFields(List<Field> fields) {
          fields.add(accountHierarchyField);
        }

        private final ResponseWriter writer;
        
        
        // Data
        private final static DataField<URIPath> accountHierarchyField      = DataField.valueOf(
            "accountHierarchyPermissions.accountHierarchy", URIPath.TYPE, true);
        
        
        
        private AccountHierarchyContainer(ResponseWriter writer) {
          this.writer = writer;
        }
        
        
        // Data setter
        public void setFinancialPositionModelRQLCapable(@Nullable FinancialPositionModelRQLCapable value) {
          // A null model becomes URIPath.NIL.
          writer.setData(accountHierarchyField, value == null ? URIPath.NIL : value.getPath());
        }
        
        
        @Override
        public void fillRowData() {
          // Do nothing.
        }
      }
      
      
      
      /**
       * Both containers write to this class's tableWriter, so their values share the row with the
       * index and user groups.
       */
      private AccountHierarchyPermissions(ResponseWriter writer) {
        this.tableWriter = writer.getTableWriter();
        this.flagWriter = writer.getTableWriter();
        this.accountHierarchyContainer = new AccountHierarchyContainer(this.tableWriter);
        this.permissionContainer = new PermissionContainer(this.tableWriter);
      }
      
      
      // Data setter
      public final void setAccountHierarchy(final FinancialPositionModelRQLCapable value) {
        this.accountHierarchyContainer.setFinancialPositionModelRQLCapable(value);
      }
      public final void setPermission(final Permission value) {
        this.permissionContainer.setPermission(value);
      }
      public void setUserGroupIterator(Iterator<Name> value) {
        this.userGroupIterator = value;
      }
      
      
      
      /**
       * Same rules as in DataLevelPermissions: the index advances even if the iterator check
       * fails, and at least one flag write happens even for no user groups.
       */
      public void fillRowData() throws ResourceException {
        try {
          this.tableWriter.setData(indexField, Int32.valueOf(this.rowCount++));
          
          if (this.userGroupIterator == null) throw ContractViolationException.mandatoryDataMissing(AccountHierarchyPermissions.userGroupField);
        } catch (ResourceException ex) {
          throw unwrapException(ex);
        }
        boolean hasNext;
        int index = 0;
        do {
          hasNext = false;
          
          if (this.userGroupIterator.hasNext()) {
            Name row = this.userGroupIterator.next();
            this.tableWriter.setData(userGroupIndexField, Int32.valueOf(index++));
            this.tableWriter.setData(userGroupField, row);
            if (this.userGroupIterator.hasNext()) {
              hasNext = true;
            }
          }
          this.flagWriter.write(hasNext);
        } while (hasNext);
      }
      
      /**
       * The user group entries are written first, then the row itself with true.
       */
      public void write() throws ResourceException {
        fillRowData();
        this.tableWriter.write(true);
      }
    }


		/**
		 * Writes one row per call, with a nested list of user groups. setUserGroupIterator must be
		 * called before fillRowData or write.
		 */
		public static class ValuationLevelPermissions implements Response
		{
			private static final IndexField indexField = new IndexField("valuationLevelPermissions.Index");
			private static final IndexField userGroupIndexField = new IndexField("valuationLevelPermissions.userGroupIndex");
			private static final DataField<Name> userGroupField = DataField.valueOf("valuationLevelPermissions.userGroup", Name.TYPE, true);
			private int rowCount;
			private final ResponseWriter tableWriter;
			private final ResponseWriter flagWriter;
			private final PermissionContainer permissionContainer;
			private final ValuationLevelWorkspaceElementContainer workspaceElementContainer;
			private Iterator<Name> userGroupIterator;

			private ValuationLevelPermissions(ResponseWriter writer)
			{
				this.rowCount = 0;
				this.tableWriter = writer.getTableWriter();
				this.flagWriter = writer.getTableWriter();
				// Both containers get the same table writer as the group fields, so their values
				// land in the row written by fillRowData.
				this.workspaceElementContainer = new ValuationLevelWorkspaceElementContainer(this.tableWriter);
				this.permissionContainer = new PermissionContainer(this.tableWriter);
			}

			public final void setValuationLevelWorkspaceElement(RQLValuationLevelNode valuationLevelWorkspaceElement)
			{
				this.workspaceElementContainer.setRQLValuationLevelNode(valuationLevelWorkspaceElement);
			}

			public final void setPermission(Permission permission)
			{
				this.permissionContainer.setPermission(permission);
			}

			public void setUserGroupIterator(Iterator<Name> userGroupIterator)
			{
				this.userGroupIterator = userGroupIterator;
			}

			public void fillRowData() throws ResourceException
			{
				try
				{
					// The row index is taken and incremented before the null check, so a call that
					// fails on a missing iterator still uses up an index.
					this.tableWriter.setData(indexField, Int32.valueOf(this.rowCount++));
					if(userGroupIterator == null)
						throw ContractViolationException.mandatoryDataMissing(userGroupField);
				}
				catch(ResourceException e)
				{
					throw passThrough(e);
				}
				int i = 0;
				boolean nextRow;
				// Always writes at least one row: with an empty group iterator the loop runs once,
				// sets no group data and writes a false flag. With groups A, B and C it writes
				// three rows with userGroupIndex 0, 1 and 2 and flags true, true, false.
				do
				{
					nextRow = false;
					if(userGroupIterator.hasNext())
					{
						Name userGroup = userGroupIterator.next();
						tableWriter.setData(userGroupIndexField, Int32.valueOf(i++));
						tableWriter.setData(userGroupField, userGroup);
						// The flag is true only while another group is still waiting, so the last
						// group's row closes the table.
						if(userGroupIterator.hasNext())
							nextRow = true;
					}
					flagWriter.write(nextRow);
				} while(nextRow);
			}

			/**
			 * The row data must be filled before the final write, which passes true.
			 */
			public void write() throws ResourceException
			{
				fillRowData();
				this.tableWriter.write(true);
			}

			/**
			 * The row index field comes first, then each container's fields, then the group index
			 * and group name.
			 */
			private static void addFields(List<Field> fields)
			{
				fields.add(indexField);
				ValuationLevelWorkspaceElementContainer.addFields(fields);
				PermissionContainer.addFields(fields);
				fields.add(userGroupIndexField);
				fields.add(userGroupField);
			}
        	/**
        	 * Returns the exception unchanged, so callers rethrow the original ResourceException.
        	 */
        	private static ResourceException passThrough(ResourceException e)
			{
				return e;
			}

        
			public static class ValuationLevelWorkspaceElementContainer implements Response{
				private static final DataField<URIPath> pathField = DataField.valueOf("valuationLevelPermissions.ValuationLevelWorkspaceElement", URIPath.TYPE, true);;
				private final ResponseWriter writer;

				private ValuationLevelWorkspaceElementContainer(ResponseWriter writer){
					this.writer = writer;
				}

				public void setRQLValuationLevelNode(@Nullable RQLValuationLevelNode valuationLevelWorkspaceElement)
				{
					// A null node is written as URIPath.NIL, so the path column always gets a
					// value.
					this.writer.setData(pathField, valuationLevelWorkspaceElement != null ? valuationLevelWorkspaceElement.getPath() : URIPath.NIL);
				}

				public void fillRowData() {}

				private static void addFields(List<Field> fields)
				{
					fields.add(pathField);
				}
			}
			public static class PermissionContainer implements Response{
				private static final DataField<URIPath> pathField = DataField.valueOf("valuationLevelPermissions.permission", URIPath.TYPE, true);;
				private final ResponseWriter writer;

				private PermissionContainer(ResponseWriter writer){
					this.writer = writer;
				}

				public void setPermission(@Nullable Permission permission)
				{
					// A null permission is written as URIPath.NIL rather than leaving the column
					// unset.
					this.writer.setData(pathField, permission != null ? permission.getPath() : URIPath.NIL);
				}

				public void fillRowData() {}

				private static void addFields(List<Field> fields)
				{
					fields.add(pathField);
				}
			}		
		}


		/**
		 * Writes one row per call with two nested lists, detailed permissions and user groups.
		 * Both iterators must be set before fillRowData or write.
		 */
		public static class WorkspacePermissions implements Response
		{
			private static final IndexField indexField = new IndexField("workspacePermissions.Index");
			private static final IndexField userGroupIndexField = new IndexField("workspacePermissions.userGroupIndex");
			private static final DataField<Name> userGroupField = DataField.valueOf("workspacePermissions.userGroup", Name.TYPE, true);
			private int rowCount;
			private final ResponseWriter tableWriter;
			private final ResponseWriter flagWriter;
			private final WorkspaceContainer workspaceContainer;
			private final PermissionContainer permissionContainer;
			private Iterator<? extends DetailedPermissionType> detailedPermissionsIterator;
			private final DetailedPermissionsContainer detailedPermissionsContainer;
			private Iterator<Name> userGroupIterator;

			private WorkspacePermissions(ResponseWriter writer)
			{
				this.rowCount = 0;
				this.tableWriter = writer.getTableWriter();
				this.flagWriter = writer.getTableWriter();
				// All three containers are built on this row's table writer. The
				// detailed-permission container then opens its own nested table writer from it.
				this.workspaceContainer = new WorkspaceContainer(this.tableWriter);
				this.permissionContainer = new PermissionContainer(this.tableWriter);
				this.detailedPermissionsContainer = new DetailedPermissionsContainer(this.tableWriter);
			}

			public final void setWorkspace(RQLWorkspaceElement workspace)
			{
				this.workspaceContainer.setRQLWorkspaceElement(workspace);
			}

			public final void setPermission(Permission permission)
			{
				this.permissionContainer.setPermission(permission);
			}

			public void setDetailedPermissionsIterator(Iterator<? extends DetailedPermissionType> detailedPermissionsIterator)
			{
				this.detailedPermissionsIterator = detailedPermissionsIterator;
			}

			public void setUserGroupIterator(Iterator<Name> userGroupIterator)
			{
				this.userGroupIterator = userGroupIterator;
			}

			public void fillRowData() throws ResourceException
			{
				try
				{
					// As with valuation levels, the row index is used up even when a
					// mandatory-data check below fails.
					this.tableWriter.setData(indexField, Int32.valueOf(this.rowCount++));
					// Both iterators are mandatory. The detailed-permission check comes first, so
					// when both are missing the error names the detailed-permissions field.
					if(detailedPermissionsIterator == null)
						throw ContractViolationException.mandatoryDataMissing(DetailedPermissionsContainer.pathField);
				}
				catch(ResourceException e)
				{
					throw passThrough(e);
				}
				try
				{
					if(userGroupIterator == null)
						throw ContractViolationException.mandatoryDataMissing(userGroupField);
				}
				catch(ResourceException e)
				{
					throw passThrough(e);
				}

				// Restarts the nested detailed-permission index for each outer row, so every row's
				// nested table counts from 0.
				detailedPermissionsContainer.rowCount = 0;
				int i = 0;
				boolean nextRow;
				// Both iterators are walked in step, and a row is written while either one has
				// items left. With 2 detailed permissions and 3 groups the loop runs 3 times, and
				// the third row sets only group data. The shorter iterator simply stops adding
				// values.
				do
				{
					nextRow = false;
					if(detailedPermissionsIterator.hasNext())
					{
						DetailedPermissionType value = (DetailedPermissionType) detailedPermissionsIterator.next();
						this.detailedPermissionsContainer.setDetailedPermissionType(value);
						if(detailedPermissionsIterator.hasNext())
							nextRow = true;
					}
					if(userGroupIterator.hasNext())
					{
						Name userGroup = userGroupIterator.next();
						tableWriter.setData(userGroupIndexField, Int32.valueOf(i++));
						tableWriter.setData(userGroupField, userGroup);
						if(userGroupIterator.hasNext())
							nextRow = true;
					}
					flagWriter.write(nextRow);
				} while(nextRow);
			}

			/**
			 * The row data must be filled before the final write, which passes true.
			 */
			public void write() throws ResourceException
			{
				fillRowData();
				this.tableWriter.write(true);
			}

			/**
			 * Same layout as for valuation levels, with the detailed-permission index and path
			 * between the permission and the group fields.
			 */
			private static void addFields(List<Field> fields)
			{
				fields.add(indexField);
				WorkspaceContainer.addFields(fields);
				PermissionContainer.addFields(fields);
				DetailedPermissionsContainer.addFields(fields);
				fields.add(userGroupIndexField);
				fields.add(userGroupField);
			}
        	private static ResourceException passThrough(ResourceException e)
			{
				return e;
			}

        
			public static class WorkspaceContainer implements Response{
				private static final DataField<URIPath> pathField = DataField.valueOf("workspacePermissions.workspace", URIPath.TYPE, true);;
				private final ResponseWriter writer;

				private WorkspaceContainer(ResponseWriter writer){
					this.writer = writer;
				}

				public void setRQLWorkspaceElement(@Nullable RQLWorkspaceElement workspace)
				{
					// A null workspace is written as URIPath.NIL.
					this.writer.setData(pathField, workspace != null ? workspace.getPath() : URIPath.NIL);
				}

				public void fillRowData() {}

				private static void addFields(List<Field> fields)
				{
					fields.add(pathField);
				}
			}
			public static class PermissionContainer implements Response{
				private static final DataField<URIPath> pathField = DataField.valueOf("workspacePermissions.permission", URIPath.TYPE, true);;
				private final ResponseWriter writer;

				private PermissionContainer(ResponseWriter writer){
					this.writer = writer;
				}

				public void setPermission(@Nullable Permission permission)
				{
					this.writer.setData(pathField, permission != null ? permission.getPath() : URIPath.NIL);
				}

				public void fillRowData() {}

				private static void addFields(List<Field> fields)
				{
					fields.add(pathField);
				}
			}
			/**
			 * Holds the nested detailed-permission table. Its rowCount is reset by the owning row
			 * before each fill.
			 */
			public static class DetailedPermissionsContainer implements Response{
				private static final DataField<URIPath> pathField = DataField.valueOf("workspacePermissions.detailedPermissions", URIPath.TYPE, true);;
				private static final IndexField indexField = new IndexField("workspacePermissions.detailedPermissionsIndex");;
				private static final TableField tableField = new TableField("workspacePermissions.detailedPermissionsContainer", indexField, new Field[]{ pathField });;
				private final ResponseWriter tableWriter;
				private int rowCount;

				private DetailedPermissionsContainer(ResponseWriter writer){
					this.rowCount = 0;
					// The nested table writer comes from the table writer it is given, which is
					// the parent's row writer. That makes the detailed permissions a table inside
					// each workspace-permission row.
					this.tableWriter = writer.getTableWriter();
				}

				public void setDetailedPermissionType(@Nullable DetailedPermissionType detailedPermissionType)
				{
					// Each call adds one nested row. Three calls after a reset give indices 0, 1
					// and 2.
					this.tableWriter.setData(indexField, Int32.valueOf(this.rowCount++));
					this.tableWriter.setData(pathField, detailedPermissionType != null ? detailedPermissionType.getPath() : URIPath.NIL);
				}

				public void fillRowData() {}

				private static void addFields(List<Field> fields)
				{
					fields.add(indexField);
					fields.add(pathField);
				}
			}		
        }

    }

	// Request
	public static class Update implements Request
	{
		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, false);
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
		private static final DataField<URIPath> userGroupsField = DataField.valueOf("userGroups", URIPath.TYPE, false);
		private static final IndexField userGroupsIndexField = new IndexField("userGroupsIndex", false);
		private static final TableField userGroupsTable = new TableField("userGroups", Update.userGroupsIndexField, new Field[]{Update.userGroupsField});

		private final RequestReader reader;
		private final ContactDetails contactDetails;
		private final UserConfiguration userConfiguration;
		private final UserAuthentication userAuthentication;
		private final UserType userType;
		private final RequestReader detailReader;
		private final AccessPermissions accessPermissions;
		private final TranslationPermissions translationPermissions;
		private final OtherPermissions otherPermissions;
		private final CustomizingPermissions customizingPermissions;
		private final AccountHierarchyPermissions accountHierarchyPermissions;
		private final AccountingAreaPermissions accountingAreaPermissions;
		private final ConsolidationAreaPermissions consolidationAreaPermissions;
		private final OrganisationElementPermissions organisationElementPermissions;
		private final DataLevelPermissions dataLevelPermissions;
		private final ValuationLevelPermissions valuationLevelPermissions;
		private final WorkspacePermissions workspacePermissions;

		/**
		 * Reads a user update request. Column checking runs before any sub-structure reader is
		 * created, and the single-row check runs only after all of them are built.
		 */
		public Update(RequestReader reader) throws ResourceException
		{
			this.reader = reader;

			List<Field> fields = new LinkedList<Field>();
			addFields(fields);
			// Every column of the request is checked against the field list built by addFields.
			this.reader.checkColumns(fields.toArray(new Field[fields.size()]));

			this.contactDetails = new ContactDetails(this.reader);
			this.userConfiguration = new UserConfiguration(this.reader);
			this.userAuthentication = new UserAuthentication(this.reader);
			this.userType = new UserType(this.reader);
			// The user groups are read through a separate reader for the userGroups table, not
			// through the main reader.
			this.detailReader = reader.getReader(userGroupsTable);
			this.accessPermissions = new AccessPermissions(this.reader);
			this.translationPermissions = new TranslationPermissions(this.reader);
			this.otherPermissions = new OtherPermissions(this.reader);
			this.customizingPermissions = new CustomizingPermissions(this.reader);
			this.accountHierarchyPermissions = new AccountHierarchyPermissions(this.reader);
			this.accountingAreaPermissions = new AccountingAreaPermissions(this.reader);
			this.consolidationAreaPermissions = new ConsolidationAreaPermissions(this.reader);
			this.organisationElementPermissions = new OrganisationElementPermissions(this.reader);
			this.dataLevelPermissions = new DataLevelPermissions(this.reader);
			this.valuationLevelPermissions = new ValuationLevelPermissions(this.reader);
			this.workspacePermissions = new WorkspacePermissions(this.reader);

			// The check runs last, after every sub-reader has been taken from this reader.
			this.reader.checkSingleRow();
		}

		/**
		 * Returns defaultValue when the request carries no name.
		 */
		public Name getName(Name defaultValue) throws ResourceException
		{
			return reader.getData(nameField, defaultValue);
		}

		public RQLHierarchyElement getParent(RQLHierarchyElement defaultValue) throws ResourceException
		{
			// Reads null as the default so an absent parent can be told apart and replaced by the
			// caller's default.
			URIPath value = reader.getData(parentField, null);
			if(value == null)
				return defaultValue;
			// A present parent path is loaded as a resource, and any ResourceException from the
			// load goes to the caller.
			return (RQLHierarchyElement)ResourceUtil.loadResource(RQLHierarchyElement.class, value);
		}

		/**
		 * Gets the request structure if any of its data fields is present.
		 */
		@Nullable
		public ContactDetails getContactDetailsOrNull() throws ResourceException
		{
			// Only data fields are checked. The first one with values in the request makes this
			// return the structure, and if none has values the result is null.
			for(Field field : ContactDetails.structure.getContent())
				try
				{
					// Fields that are not data fields are skipped and never make the structure
					// count as present.
					if(field instanceof DataField<?>)
						if(contactDetails.detailsReader.getDataIterator((DataField<?>)field) != null)
							return contactDetails;
				}
				catch(ResourceException e)
				{
					// An exception while probing a field goes through wrapException instead of
					// being thrown as is.
					throw wrapException(e);
				}
			return null;
		}

		/**
		 * Gets the request structure if any of its data fields is present.
		 */
		@Nullable
		public UserConfiguration getUserConfigurationOrNull() throws ResourceException
		{
			for(Field field : UserConfiguration.structure.getContent())
				try
				{
					if(field instanceof DataField<?>)
						if(userConfiguration.detailsReader.getDataIterator((DataField<?>)field) != null)
							return userConfiguration;
				}
				catch(ResourceException e)
				{
					throw wrapException(e);
				}
			return null;
		}

		/**
		 * Gets the request structure if any of its data fields is present.
		 */
		@Nullable
		public UserAuthentication getUserAuthenticationOrNull() throws ResourceException
		{
			for(Field field : UserAuthentication.structure.getContent())
				try
				{
					if(field instanceof DataField<?>)
						if(userAuthentication.detailsReader.getDataIterator((DataField<?>)field) != null)
							return userAuthentication;
				}
				catch(ResourceException e)
				{
					throw wrapException(e);
				}
			return null;
		}

		/**
		 * Gets the request structure if any of its data fields is present.
		 */
		@Nullable
		public UserType getUserTypeOrNull() throws ResourceException
		{
			for(Field field : UserType.structure.getContent())
				try
				{
					if(field instanceof DataField<?>)
						if(userType.detailsReader.getDataIterator((DataField<?>)field) != null)
							return userType;
				}
				catch(ResourceException e)
				{
					throw wrapException(e);
				}
			return null;
		}

		@Nullable
		public Iterator<UserGroupRQLWrapper> getUserGroupsIteratorOrNull() throws ResourceException
		{
			// Null means the userGroups column is absent, which is not the same as an empty list.
			final Iterator<URIPath> urlIterator = detailReader.getDataIterator(userGroupsField);
			if(urlIterator == null)
				return null;
			// Groups are loaded lazily: each next() call loads one resource, so a bad path only
			// shows up when the caller reaches it.
			return new Iterator<UserGroupRQLWrapper>()
			{
				public boolean hasNext()
				{
					return urlIterator.hasNext();
				}

				public UserGroupRQLWrapper next()
				{
					URIPath path = urlIterator.next();
					try
					{
						return (UserGroupRQLWrapper)ResourceUtil.loadResource(UserGroupRQLWrapper.class, path);
					}
					catch(ResourceException e1)
					{
						// Iterator.next cannot throw the checked ResourceException, so a failed
						// load comes out as an unchecked IllegalStateException that wraps it.
						throw new IllegalStateException(e1);
					}
				}
			};
		}

		/**
		 * Gets the request structure if any of its data fields is present.
		 */
		@Nullable
		public AccessPermissions getAccessPermissionsOrNull() throws ResourceException
		{
			// Same presence rule as the other OrNull getters, but read through this structure's
			// own reader field.
			for(Field field : AccessPermissions.structure.getContent())
				try
				{
					if(field instanceof DataField<?>)
						if(accessPermissions.structureReader.getDataIterator((DataField<?>)field) != null)
							return accessPermissions;
				}
				catch(ResourceException e)
				{
					throw wrapException(e);
				}
			return null;
		}

		/**
		 * Gets the request structure if any of its data fields is present.
		 */
		@Nullable
		public TranslationPermissions getTranslationPermissionsOrNull() throws ResourceException
		{
			// Same presence rule as the other OrNull getters, but read through this structure's
			// own reader field.
			for(Field field : TranslationPermissions.translationPermissionsStructure.getContent())
				try
				{
					if(field instanceof DataField<?>)
						if(translationPermissions.reader.getDataIterator((DataField<?>)field) != null)
							return translationPermissions;
				}
				catch(ResourceException e)
				{
					throw wrapException(e);
				}
			return null;
		}

		/**
		 * Gets the request structure if any of its data fields is present.
		 */
		@Nullable
		public OtherPermissions getOtherPermissionsOrNull() throws ResourceException
		{
			// Same presence rule as the other OrNull getters, but read through this structure's
			// own reader field.
			for(Field field : OtherPermissions.structureField.getContent())
				try
				{
					if(field instanceof DataField<?>)
						if(otherPermissions.reader.getDataIterator((DataField<?>)field) != null)
							return otherPermissions;
				}
				catch(ResourceException e)
				{
					throw wrapException(e);
				}
			return null;
		}

		/**
		 * Gets the request structure if any of its data fields is present.
		 */
		@Nullable
		public CustomizingPermissions getCustomizingPermissionsOrNull() throws ResourceException
		{
			// Same presence rule as the other OrNull getters, but read through this structure's
			// own reader field.
			for(Field field : CustomizingPermissions.structureField.getContent())
				try
				{
					if(field instanceof DataField<?>)
						if(customizingPermissions.structureReader.getDataIterator((DataField<?>)field) != null)
							return customizingPermissions;
				}
				catch(ResourceException e)
				{
					throw wrapException(e);
				}
			return null;
		}

		/**
		 * Gets the request structure if any of its data fields is present.
		 */
		@Nullable
		public AccountHierarchyPermissions getAccountHierarchyPermissionsOrNull() throws ResourceException
		{
			// Presence is checked over the table's content fields; the first data field with
			// values returns the table.
			for(Field field : AccountHierarchyPermissions.table.getContent())
				try
				{
					if(field instanceof DataField<?>)
						if(accountHierarchyPermissions.reader.getDataIterator((DataField<?>)field) != null)
							return accountHierarchyPermissions;
				}
				catch(ResourceException e)
				{
					throw wrapException(e);
				}
			return null;
		}

		/**
		 * Gets the request structure if any of its data fields is present.
		 */
		@Nullable
		public AccountingAreaPermissions getAccountingAreaPermissionsOrNull() throws ResourceException
		{
			// Presence is checked over the table's content fields; the first data field with
			// values returns the table.
			for(Field field : AccountingAreaPermissions.table.getContent())
				try
				{
					if(field instanceof DataField<?>)
						if(accountingAreaPermissions.reader.getDataIterator((DataField<?>)field) != null)
							return accountingAreaPermissions;
				}
				catch(ResourceException e)
				{
					throw wrapException(e);
				}
			return null;
		}

		/**
		 * Gets the request structure if any of its data fields is present.
		 */
		@Nullable
		public ConsolidationAreaPermissions getConsolidationAreaPermissionsOrNull() throws ResourceException
		{
			// Presence is checked over the table's content fields; the first data field with
			// values returns the table.
			for(Field field : ConsolidationAreaPermissions.table.getContent())
				try
				{
					if(field instanceof DataField<?>)
						if(consolidationAreaPermissions.reader.getDataIterator((DataField<?>)field) != null)
							return consolidationAreaPermissions;
				}
				catch(ResourceException e)
				{
					throw wrapException(e);
				}
			return null;
		}

		/**
		 * Gets the request structure if any of its data fields is present.
		 */
		@Nullable
		public OrganisationElementPermissions getOrganisationElementPermissionsOrNull() throws ResourceException
		{
			// Presence is checked over the table's content fields; the first data field with
			// values returns the table.
			for(Field field : OrganisationElementPermissions.table.getContent())
				try
				{
					if(field instanceof DataField<?>)
						if(organisationElementPermissions.reader.getDataIterator((DataField<?>)field) != null)
							return organisationElementPermissions;
				}
				catch(ResourceException e)
				{
					throw wrapException(e);
				}
			return null;
		}

		/**
		 * Gets the request structure if any of its data fields is present.
		 */
		@Nullable
		public DataLevelPermissions getDataLevelPermissionsOrNull() throws ResourceException
		{
			// Presence is checked over the table's content fields; the first data field with
			// values returns the table.
			for(Field field : DataLevelPermissions.table.getContent())
				try
				{
					if(field instanceof DataField<?>)
						if(dataLevelPermissions.reader.getDataIterator((DataField<?>)field) != null)
							return dataLevelPermissions;
				}
				catch(ResourceException e)
				{
					throw wrapException(e);
				}
			return null;
		}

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
            fields.add(OtherPermissions.structureField);
            fields.add(CustomizingPermissions.structureField);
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
        }

      /**
       * Wraps the "TranslationPermissions" structure, with one nested wrapper per translation
       * permission plus ManageTranslations. The constructor is private, so instances are created
       * only by code inside _UserRQLWrapper.
       */
      public static class TranslationPermissions implements Request {

         /**
          * Each child's structure is listed here. A child added to this list also needs a field, a
          * constructor call and a getter, because the getters probe these same child structures.
          */
         private static final DataStructureField translationPermissionsStructure =
            new DataStructureField(
               "TranslationPermissions",
               new Field[] {
                  TranslateEN.structure,
                  TranslateEN_US.structure,
                  TranslateFR.structure,
                  TranslateNL.structure,
                  TranslateRU.structure,
                  TranslateZH.structure,
                  TranslateES.structure,
                  ManageTranslations.structure });
         /**
          * Scoped to translationPermissionsStructure and shared as the parent reader of every
          * child wrapper.
          */
         private final RequestReader reader;

         private TranslationPermissions(RequestReader reader)
            throws ResourceException {
            // Every child is given this scoped reader rather than the one passed in, so each
            // child's structure lookup resolves inside the TranslationPermissions structure.
            this.reader = reader.getReader(translationPermissionsStructure);
            translateEN = new TranslateEN(this.reader);
            translateEN_US = new TranslateEN_US(this.reader);
            translateFR = new TranslateFR(this.reader);
            translateNL = new TranslateNL(this.reader);
            translateRU = new TranslateRU(this.reader);
            translateZH = new TranslateZH(this.reader);
            translateES = new TranslateES(this.reader);
            manageTranslations = new ManageTranslations(this.reader);
            // The single-row check runs only after all eight children are constructed. A
            // ResourceException from any child constructor is thrown first, and this check is then
            // not reached.
            this.reader.checkSingleRow();
         }

         private final TranslateEN translateEN;

         /**
          * Return the "translateEN" object or null if it isn't represented in the reader
          *
          * @return the "translateEN" object or null
          */
         @Nullable
         public TranslateEN getTranslateENOrNull()
            throws ResourceException {
            // Presence is decided only by the DataField entries of the child structure, and any
            // entry that is not a DataField never makes this return the child. The probe goes
            // through the child's own scoped reader. The first field with a non-null iterator
            // returns the child, and null comes back when no field has one.
            for (Field field : TranslateEN.structure.getContent()) {
               try {
                  if (field instanceof DataField<?>) {
                     if (translateEN.reader.getDataIterator((DataField<?>) field) != null) {
                        return translateEN;
                     }
                  }
               }
               catch (ResourceException error) {
                  // The exception is rethrown unchanged, so callers see exactly what
                  // getDataIterator raised.
                  throw passThrough(error);
               }
            }
            return null;
         }

         private final TranslateEN_US translateEN_US;

         /**
          * Return the "translateEN_US" object or null if it isn't represented in the reader
          *
          * @return the "translateEN_US" object or null
          */
         @Nullable
         public TranslateEN_US getTranslateEN_USOrNull()
            throws ResourceException {
            // This is the same presence probe as getTranslateENOrNull, run over the TranslateEN_US
            // structure and its reader.
            for (Field field : TranslateEN_US.structure.getContent()) {
               try {
                  if (field instanceof DataField<?>) {
                     if (translateEN_US.reader.getDataIterator((DataField<?>) field) != null) {
                        return translateEN_US;
                     }
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
            }
            return null;
         }

         private final TranslateFR translateFR;

         /**
          * Return the "translateFR" object or null if it isn't represented in the reader
          *
          * @return the "translateFR" object or null
          */
         @Nullable
         public TranslateFR getTranslateFROrNull()
            throws ResourceException {
            // This is the same presence probe as getTranslateENOrNull, run over the TranslateFR
            // structure and its reader.
            for (Field field : TranslateFR.structure.getContent()) {
               try {
                  if (field instanceof DataField<?>) {
                     if (this.translateFR.reader.getDataIterator((DataField<?>) field) != null) {
                        return this.translateFR;
                     }
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
            }
            return null;
         }

         private final TranslateNL translateNL;

         /**
          * Return the "translateNL" object or null if it isn't represented in the reader
          *
          * @return the "translateNL" object or null
          */
         @Nullable
         public TranslateNL getTranslateNLOrNull()
            throws ResourceException {
            // This is the same presence probe as getTranslateENOrNull, run over the TranslateNL
            // structure and its reader.
            for (Field field : TranslateNL.structure.getContent()) {
               try {
                  if (field instanceof DataField<?>) {
                     if (translateNL.reader.getDataIterator((DataField<?>) field) != null) {
                        return translateNL;
                     }
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
            }
            return null;
         }

         private final TranslateRU translateRU;

         /**
          * Return the "translateRU" object or null if it isn't represented in the reader
          *
          * @return the "translateRU" object or null
          */
         @Nullable
         public TranslateRU getTranslateRUOrNull()
            throws ResourceException {
            // This is the same presence probe as getTranslateENOrNull, run over the TranslateRU
            // structure and its reader.
            for (Field field : TranslateRU.structure.getContent()) {
               try {
                  if (field instanceof DataField<?>) {
                     if (translateRU.reader.getDataIterator((DataField<?>) field) != null) {
                        return translateRU;
                     }
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
            }
            return null;
         }

         private final TranslateZH translateZH;

         /**
          * Return the "translateZH" object or null if it isn't represented in the reader
          *
          * @return the "translateZH" object or null
          */
         @Nullable
         public TranslateZH getTranslateZHOrNull()
            throws ResourceException {
            // This is the same presence probe as getTranslateENOrNull, run over the TranslateZH
            // structure and its reader.
            for (Field field : TranslateZH.structure.getContent()) {
               try {
                  if (field instanceof DataField<?>) {
                     if (translateZH.reader.getDataIterator((DataField<?>) field) != null) {
                        return translateZH;
                     }
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
            }
            return null;
         }

         private final TranslateES translateES;

         /**
          * Return the "translateES" object or null if it isn't represented in the reader
          *
          * @return the "translateES" object or null
          */
         @Nullable
         public TranslateES getTranslateESOrNull()
            throws ResourceException {
            // This is the same presence probe as getTranslateENOrNull, run over the TranslateES
            // structure and its reader.
            for (Field field : TranslateES.structure.getContent()) {
               try {
                  if (field instanceof DataField<?>) {
                     if (translateES.reader.getDataIterator((DataField<?>) field) != null) {
                        return translateES;
                     }
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
            }
            return null;
         }

         private final ManageTranslations manageTranslations;

         /**
          * Return the "ManageTranslations" object or null if it isn't represented in the reader
          *
          * @return the "ManageTranslations" object or null
          */
         @Nullable
         public ManageTranslations getManageTranslationsOrNull()
            throws ResourceException {
            // This is the same presence probe as getTranslateENOrNull, run over the
            // ManageTranslations structure and its reader.
            for (Field field : ManageTranslations.structure.getContent()) {
               try {
                  if (field instanceof DataField<?>) {
                     if (manageTranslations.reader.getDataIterator((DataField<?>) field) != null) {
                        return manageTranslations;
                     }
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
            }
            return null;
         }

         /**
          * This reflects only the TranslationPermissions reader; the child wrappers are not
          * consulted.
          */
         @Override
         public boolean isReaderContentEmpty() {
            return reader.isReaderContentEmpty();
         }

         // Returns the exception unchanged so that it can be rethrown
         private static ResourceException passThrough(ResourceException error) {
            return error;
         }

         /**
          * Holds one permission path plus a table of user group names under the
          * "translationPermissions.translateEN" prefix. The classes below repeat this shape, each
          * with its own prefix.
          */
         public static class TranslateEN implements Request {

            /**
             * The field names carry the full dotted path from translationPermissions, while the
             * structure name below is the bare class name.
             */
            private static final DataField<URIPath> permissionField = DataField.valueOf( "translationPermissions.translateEN.permission", URIPath.TYPE, false );
            private static final DataField<Name> userGroupField = DataField.valueOf( "translationPermissions.translateEN.userGroup", Name.TYPE, false );
            private static final IndexField userGroupIndexField = new IndexField( "translationPermissions.translateEN.userGroupIndex", false );
            private static final TableField userGroupTable = new TableField( "translationPermissions.translateEN.userGroup", userGroupIndexField, new Field[] { userGroupField } );

            private static final DataStructureField structure =
               new DataStructureField(
                  "TranslateEN",
                  new Field[] {
                     permissionField,
                     userGroupTable });
            private final RequestReader reader;
            private final RequestReader userGroupReader;

            private TranslateEN(RequestReader reader)
               throws ResourceException {
               this.reader = reader.getReader(structure);
               // This uses the constructor parameter, which shadows the field. The user group
               // table is therefore resolved against the enclosing TranslationPermissions reader,
               // not against this.reader, which is scoped to the TranslateEN structure.
               this.userGroupReader = reader.getReader(userGroupTable);
               // The row check applies only to the structure reader; userGroupReader is not
               // checked here.
               this.reader.checkSingleRow();
            }

            /**
             * Returns defaultValue when no permission path is present; otherwise loads the
             * Permission that the path points to.
             */
            public Permission getPermission(Permission defaultValue)
               throws ResourceException {
               // Passing a null default turns an absent permission into null, which selects
               // defaultValue. The default is returned as given, so it may itself be null.
               URIPath uriPath = reader.getData(permissionField, null);
               // Only the null check sits inside the try. A ResourceException from getData above
               // or from loadResource below reaches the caller directly.
               try {
                  if (uriPath == null) {
                     return defaultValue;
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
               // The path is resolved each time this is called, and this class keeps no loaded
               // Permission.
               return ResourceUtil.loadResource(Permission.class, uriPath);
            }

            /**
             * Return the iterator for the {@link DataField} "userGroup" or null if that field is not represented in this wrapped request
             */
            @Nullable
            public Iterator<Name> getUserGroupIteratorOrNull()
               throws ResourceException {
               // This reads through userGroupReader, so the result follows the enclosing reader
               // that the table was resolved against, not this.reader.
               return  userGroupReader.getDataIterator(userGroupField);
            }

            @Override
            public boolean isReaderContentEmpty() {
               return reader.isReaderContentEmpty();
            }

            // Returns the exception unchanged so that it can be rethrown
            private static ResourceException passThrough(ResourceException error) {
               return error;
            }
         }

         /**
          * This has the same layout and behaviour as TranslateEN, keyed under
          * "translationPermissions.translateEN_US".
          */
         public static class TranslateEN_US implements Request {

            private static final DataField<URIPath> permissionField = DataField.valueOf( "translationPermissions.translateEN_US.permission", URIPath.TYPE, false );
            private static final DataField<Name> userGroupField = DataField.valueOf( "translationPermissions.translateEN_US.userGroup", Name.TYPE, false );
            private static final IndexField userGroupIndexField = new IndexField( "translationPermissions.translateEN_US.userGroupIndex", false );
            private static final TableField userGroupTable = new TableField( "translationPermissions.translateEN_US.userGroup", userGroupIndexField, new Field[] { userGroupField } );

            private static final DataStructureField structure =
               new DataStructureField(
                  "TranslateEN_US",
                  new Field[] {
                     permissionField,
                     userGroupTable });
            private final RequestReader reader;
            private final RequestReader userGroupReader;

            private TranslateEN_US(RequestReader reader)
               throws ResourceException {
               this.reader = reader.getReader(structure);
               // As in TranslateEN, the parameter shadows the field here, so the table reader
               // comes from the enclosing reader and not from this.reader.
               this.userGroupReader = reader.getReader(userGroupTable);
               this.reader.checkSingleRow();
            }

            /**
             * Returns defaultValue, which may be null, when no path is present. Exceptions from
             * getData and loadResource propagate unchanged.
             */
            public Permission getPermission(Permission defaultValue)
               throws ResourceException {
               URIPath uriPath = reader.getData(permissionField, null);
               try {
                  if (uriPath == null) {
                     return defaultValue;
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
               return ResourceUtil.loadResource(Permission.class, uriPath);
            }

            /**
             * Return the iterator for the {@link DataField} "userGroup" or null if that field is not represented in this wrapped request
             */
            @Nullable
            public Iterator<Name> getUserGroupIteratorOrNull()
               throws ResourceException {
               return  userGroupReader.getDataIterator(userGroupField);
            }

            @Override
            public boolean isReaderContentEmpty() {
               return reader.isReaderContentEmpty();
            }

            // Returns the exception unchanged so that it can be rethrown
            private static ResourceException passThrough(ResourceException error) {
               return error;
            }
         }

         /**
          * This has the same layout and behaviour as TranslateEN, keyed under
          * "translationPermissions.translateFR".
          */
         public static class TranslateFR implements Request {

            private static final DataField<URIPath> permissionField = DataField.valueOf( "translationPermissions.translateFR.permission", URIPath.TYPE, false );
            private static final DataField<Name> userGroupField = DataField.valueOf( "translationPermissions.translateFR.userGroup", Name.TYPE, false );
            private static final IndexField userGroupIndexField = new IndexField( "translationPermissions.translateFR.userGroupIndex", false );
            private static final TableField userGroupTable = new TableField( "translationPermissions.translateFR.userGroup", userGroupIndexField, new Field[] { userGroupField } );

            private static final DataStructureField structure =
               new DataStructureField(
                  "TranslateFR",
                  new Field[] {
                     permissionField,
                     userGroupTable });
            private final RequestReader reader;
            private final RequestReader userGroupReader;

            private TranslateFR(RequestReader reader)
               throws ResourceException {
               this.reader = reader.getReader(structure);
               // As in TranslateEN, the parameter shadows the field here, so the table reader
               // comes from the enclosing reader and not from this.reader.
               this.userGroupReader = reader.getReader(userGroupTable);
               this.reader.checkSingleRow();
            }

            /**
             * Returns defaultValue, which may be null, when no path is present. Exceptions from
             * getData and loadResource propagate unchanged.
             */
            public Permission getPermission(Permission defaultValue)
               throws ResourceException {
               URIPath uriPath = reader.getData(permissionField, null);
               try {
                  if (uriPath == null) {
                     return defaultValue;
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
               return ResourceUtil.loadResource(Permission.class, uriPath);
            }

            /**
             * Return the iterator for the {@link DataField} "userGroup" or null if that field is not represented in this wrapped request
             */
            @Nullable
            public Iterator<Name> getUserGroupIteratorOrNull()
               throws ResourceException {
               return  userGroupReader.getDataIterator(userGroupField);
            }

            @Override
            public boolean isReaderContentEmpty() {
               return reader.isReaderContentEmpty();
            }

            // Returns the exception unchanged so that it can be rethrown
            private static ResourceException passThrough(ResourceException error) {
               return error;
            }
         }

         /**
          * This has the same layout and behaviour as TranslateEN, keyed under
          * "translationPermissions.translateNL".
          */
         public static class TranslateNL implements Request {

            private static final DataField<URIPath> permissionField = DataField.valueOf( "translationPermissions.translateNL.permission", URIPath.TYPE, false );
            private static final DataField<Name> userGroupField = DataField.valueOf( "translationPermissions.translateNL.userGroup", Name.TYPE, false );
            private static final IndexField userGroupIndexField = new IndexField( "translationPermissions.translateNL.userGroupIndex", false );
            private static final TableField userGroupTable = new TableField( "translationPermissions.translateNL.userGroup", userGroupIndexField, new Field[] { userGroupField } );

            private static final DataStructureField structure =
               new DataStructureField(
                  "TranslateNL",
                  new Field[] {
                     permissionField,
                     userGroupTable });
            private final RequestReader reader;
            private final RequestReader userGroupReader;

            private TranslateNL(RequestReader reader)
               throws ResourceException {
               this.reader = reader.getReader(structure);
               // As in TranslateEN, the parameter shadows the field here, so the table reader
               // comes from the enclosing reader and not from this.reader.
               this.userGroupReader = reader.getReader(userGroupTable);
               this.reader.checkSingleRow();
            }

            /**
             * Returns defaultValue, which may be null, when no path is present. Exceptions from
             * getData and loadResource propagate unchanged.
             */
            public Permission getPermission(Permission defaultValue)
               throws ResourceException {
               URIPath uriPath = reader.getData(permissionField, null);
               try {
                  if (uriPath == null) {
                     return defaultValue;
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
               return ResourceUtil.loadResource(Permission.class, uriPath);
            }

            /**
             * Return the iterator for the {@link DataField} "userGroup" or null if that field is not represented in this wrapped request
             */
            @Nullable
            public Iterator<Name> getUserGroupIteratorOrNull()
               throws ResourceException {
               return  userGroupReader.getDataIterator(userGroupField);
            }

            @Override
            public boolean isReaderContentEmpty() {
               return reader.isReaderContentEmpty();
            }

            // Returns the exception unchanged so that it can be rethrown
            private static ResourceException passThrough(ResourceException error) {
               return error;
            }
         }

         /**
          * This has the same layout and behaviour as TranslateEN, keyed under
          * "translationPermissions.translateRU".
          */
         public static class TranslateRU implements Request {

            private static final DataField<URIPath> permissionField = DataField.valueOf( "translationPermissions.translateRU.permission", URIPath.TYPE, false );
            private static final DataField<Name> userGroupField = DataField.valueOf( "translationPermissions.translateRU.userGroup", Name.TYPE, false );
            private static final IndexField userGroupIndexField = new IndexField( "translationPermissions.translateRU.userGroupIndex", false );
            private static final TableField userGroupTable = new TableField( "translationPermissions.translateRU.userGroup", userGroupIndexField, new Field[] { userGroupField } );

            private static final DataStructureField structure =
               new DataStructureField(
                  "TranslateRU",
                  new Field[] {
                     permissionField,
                     userGroupTable });
            private final RequestReader reader;
            private final RequestReader userGroupReader;

            private TranslateRU(RequestReader reader)
               throws ResourceException {
               this.reader = reader.getReader(structure);
               // As in TranslateEN, the parameter shadows the field here, so the table reader
               // comes from the enclosing reader and not from this.reader.
               this.userGroupReader = reader.getReader(userGroupTable);
               this.reader.checkSingleRow();
            }

            /**
             * Returns defaultValue, which may be null, when no path is present. Exceptions from
             * getData and loadResource propagate unchanged.
             */
            public Permission getPermission(Permission defaultValue)
               throws ResourceException {
               URIPath uriPath = reader.getData(permissionField, null);
               try {
                  if (uriPath == null) {
                     return defaultValue;
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
               return ResourceUtil.loadResource(Permission.class, uriPath);
            }

            /**
             * Return the iterator for the {@link DataField} "userGroup" or null if that field is not represented in this wrapped request
             */
            @Nullable
            public Iterator<Name> getUserGroupIteratorOrNull()
               throws ResourceException {
               return  userGroupReader.getDataIterator(userGroupField);
            }

            @Override
            public boolean isReaderContentEmpty() {
               return reader.isReaderContentEmpty();
            }

            // Returns the exception unchanged so that it can be rethrown
            private static ResourceException passThrough(ResourceException error) {
               return error;
            }
         }

         /**
          * This has the same layout and behaviour as TranslateEN, keyed under
          * "translationPermissions.translateZH".
          */
         public static class TranslateZH implements Request {

            private static final DataField<URIPath> permissionField = DataField.valueOf( "translationPermissions.translateZH.permission", URIPath.TYPE, false );
            private static final DataField<Name> userGroupField = DataField.valueOf( "translationPermissions.translateZH.userGroup", Name.TYPE, false );
            private static final IndexField userGroupIndexField = new IndexField( "translationPermissions.translateZH.userGroupIndex", false );
            private static final TableField userGroupTable = new TableField( "translationPermissions.translateZH.userGroup", userGroupIndexField, new Field[] { userGroupField } );

            private static final DataStructureField structure =
               new DataStructureField(
                  "TranslateZH",
                  new Field[] {
                     permissionField,
                     userGroupTable });
            private final RequestReader reader;
            private final RequestReader userGroupReader;

            private TranslateZH(RequestReader reader)
               throws ResourceException {
               this.reader = reader.getReader(structure);
               // As in TranslateEN, the parameter shadows the field here, so the table reader
               // comes from the enclosing reader and not from this.reader.
               this.userGroupReader = reader.getReader(userGroupTable);
               this.reader.checkSingleRow();
            }

            /**
             * Returns defaultValue, which may be null, when no path is present. Exceptions from
             * getData and loadResource propagate unchanged.
             */
            public Permission getPermission(Permission defaultValue)
               throws ResourceException {
               URIPath uriPath = reader.getData(permissionField, null);
               try {
                  if (uriPath == null) {
                     return defaultValue;
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
               return ResourceUtil.loadResource(Permission.class, uriPath);
            }

            /**
             * Return the iterator for the {@link DataField} "userGroup" or null if that field is not represented in this wrapped request
             */
            @Nullable
            public Iterator<Name> getUserGroupIteratorOrNull()
               throws ResourceException {
               return  userGroupReader.getDataIterator(userGroupField);
            }

            @Override
            public boolean isReaderContentEmpty() {
               return reader.isReaderContentEmpty();
            }

            // Returns the exception unchanged so that it can be rethrown
            private static ResourceException passThrough(ResourceException error) {
               return error;
            }
         }

         /**
          * This has the same layout and behaviour as TranslateEN, keyed under
          * "translationPermissions.translateES".
          */
         public static class TranslateES implements Request {

            private static final DataField<URIPath> permissionField = DataField.valueOf( "translationPermissions.translateES.permission", URIPath.TYPE, false );
            private static final DataField<Name> userGroupField = DataField.valueOf( "translationPermissions.translateES.userGroup", Name.TYPE, false );
            private static final IndexField userGroupIndexField = new IndexField( "translationPermissions.translateES.userGroupIndex", false );
            private static final TableField userGroupTable = new TableField( "translationPermissions.translateES.userGroup", userGroupIndexField, new Field[] { userGroupField } );

            private static final DataStructureField structure =
               new DataStructureField(
                  "TranslateES",
                  new Field[] {
                     permissionField,
                     userGroupTable });
            private final RequestReader reader;
            private final RequestReader userGroupReader;

            private TranslateES(RequestReader reader)
               throws ResourceException {
               this.reader = reader.getReader(structure);
               // As in TranslateEN, the parameter shadows the field here, so the table reader
               // comes from the enclosing reader and not from this.reader.
               this.userGroupReader = reader.getReader(userGroupTable);
               this.reader.checkSingleRow();
            }

            /**
             * Returns defaultValue, which may be null, when no path is present. Exceptions from
             * getData and loadResource propagate unchanged.
             */
            public Permission getPermission(Permission defaultValue)
               throws ResourceException {
               URIPath uriPath = reader.getData(permissionField, null);
               try {
                  if (uriPath == null) {
                     return defaultValue;
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
               return ResourceUtil.loadResource(Permission.class, uriPath);
            }

            /**
             * Return the iterator for the {@link DataField} "userGroup" or null if that field is not represented in this wrapped request
             */
            @Nullable
            public Iterator<Name> getUserGroupIteratorOrNull()
               throws ResourceException {
               return  userGroupReader.getDataIterator(userGroupField);
            }

            @Override
            public boolean isReaderContentEmpty() {
               return reader.isReaderContentEmpty();
            }

            // Returns the exception unchanged so that it can be rethrown
            private static ResourceException passThrough(ResourceException error) {
               return error;
            }
         }

         /**
          * This has the same layout and behaviour as TranslateEN, keyed under
          * "translationPermissions.manageTranslations".
          */
         public static class ManageTranslations implements Request {

            private static final DataField<URIPath> permissionField = DataField.valueOf( "translationPermissions.manageTranslations.permission", URIPath.TYPE, false );
            private static final DataField<Name> userGroupField = DataField.valueOf( "translationPermissions.manageTranslations.userGroup", Name.TYPE, false );
            private static final IndexField userGroupIndexField = new IndexField( "translationPermissions.manageTranslations.userGroupIndex", false );
            private static final TableField userGroupTable = new TableField( "translationPermissions.manageTranslations.userGroup", userGroupIndexField, new Field[] { userGroupField } );

            private static final DataStructureField structure =
               new DataStructureField(
                  "ManageTranslations",
                  new Field[] {
                     permissionField,
                     userGroupTable });
            private final RequestReader reader;
            private final RequestReader userGroupReader;

            private ManageTranslations(RequestReader reader)
               throws ResourceException {
               this.reader = reader.getReader(structure);
               // As in TranslateEN, the parameter shadows the field here, so the table reader
               // comes from the enclosing reader and not from this.reader.
               this.userGroupReader = reader.getReader(userGroupTable);
               this.reader.checkSingleRow();
            }

            /**
             * Returns defaultValue, which may be null, when no path is present. Exceptions from
             * getData and loadResource propagate unchanged.
             */
            public Permission getPermission(Permission defaultValue)
               throws ResourceException {
               URIPath uriPath = reader.getData(permissionField, null);
               try {
                  if (uriPath == null) {
                     return defaultValue;
                  }
               }
               catch (ResourceException error) {
                  throw passThrough(error);
               }
               return ResourceUtil.loadResource(Permission.class, uriPath);
            }

            /**
             * Return the iterator for the {@link DataField} "userGroup" or null if that field is not represented in this wrapped request
             */
            @Nullable
            public Iterator<Name> getUserGroupIteratorOrNull()
               throws ResourceException {
               return  userGroupReader.getDataIterator(userGroupField);
            }

            @Override
            public boolean isReaderContentEmpty() {
               return reader.isReaderContentEmpty();
            }

            // Returns the exception unchanged so that it can be rethrown
            private static ResourceException passThrough(ResourceException error) {
               return error;
            }
         }
      }


		public static class OtherPermissions implements Request {

			/**
			 * Lists the eight parts in the same order the constructor builds them; adding a part
			 * means adding it here, in a field, in the constructor and as a getter.
			 */
			private static final DataStructureField structureField = new DataStructureField("OtherPermissions",
				new Field[] { ImportAddress.structureField, EditTextPart.structureField, ConfigureFlags.structureField, ConfigureCategories.structureField,
				ConfigureChargeCategories.structureField, ConfigureEMailSender.structureField, LicenceModuls.structureField, EmployeeFormHR.structureField });

			private final RequestReader reader;
			private final ImportAddress importAddress;
			private final EditTextPart editTextPart;
			private final ConfigureFlags configureFlags;
			private final ConfigureCategories configureCategories;
			private final ConfigureChargeCategories configureChargeCategories;
			private final ConfigureEMailSender configureEMailSender;
			private final LicenceModuls licenceModuls;
			private final EmployeeFormHR employeeFormHR;

			/**
			 * Each part takes its own sub-reader from the shared structure reader. The row check
			 * on the shared reader runs only after every part has been built.
			 */
			private OtherPermissions(RequestReader requestReader) throws ResourceException {
				reader = requestReader.getReader(structureField);
				importAddress = new ImportAddress(reader);
				editTextPart = new EditTextPart(reader);
				configureFlags = new ConfigureFlags(reader);
				configureCategories = new ConfigureCategories(reader);
				configureChargeCategories = new ConfigureChargeCategories(reader);
				configureEMailSender = new ConfigureEMailSender(reader);
				licenceModuls = new LicenceModuls(reader);
				employeeFormHR = new EmployeeFormHR(reader);
				reader.checkSingleRow();
			}

			// Each getter returns its part only if one of the part's data fields carries data.
			@Nullable
			public ImportAddress getImportAddressOrNull() throws ResourceException {
				// The cast goes through the raw List type, so it compiles whatever element type
				// getContent declares. It is unchecked, and the class-wide suppression hides the
				// warning. Fields that are not DataField instances are skipped.
				for (Field field : (List<Field>) (List) ImportAddress.structureField.getContent()) {
					try {
						// A non-null iterator for any one data field is enough. The same part
						// instance is returned on every call, and null is returned only when no
						// data field of the part has an iterator.
						if (field instanceof DataField && importAddress.structureReader.getDataIterator((DataField) field) != null) {
							return importAddress;
						}
					} catch (ResourceException e) {
						// The exception is rethrown unchanged; passThrough adds no wrapping or
						// message.
						throw passThrough(e);
					}
				}
				return null;
			}

			@Nullable
			public EditTextPart getEditTextPartOrNull() throws ResourceException {
				// Same test as getImportAddressOrNull, applied to the EditTextPart fields.
				for (Field field : (List<Field>) (List) EditTextPart.structureField.getContent()) {
					try {
						if (field instanceof DataField && editTextPart.structureReader.getDataIterator((DataField) field) != null) {
							return editTextPart;
						}
					} catch (ResourceException e) {
						throw passThrough(e);
					}
				}
				return null;
			}

			@Nullable
			public ConfigureFlags getConfigureFlagsOrNull() throws ResourceException {
				// Same test as getImportAddressOrNull, applied to the ConfigureFlags fields.
				for (Field field : (List<Field>) (List) ConfigureFlags.structureField.getContent()) {
					try {
						if (field instanceof DataField && configureFlags.structureReader.getDataIterator((DataField) field) != null) {
							return configureFlags;
						}
					} catch (ResourceException e) {
						throw passThrough(e);
					}
				}
				return null;
			}

			@Nullable
			public ConfigureCategories getConfigureCategoriesOrNull() throws ResourceException {
				// Same test as getImportAddressOrNull, applied to the ConfigureCategories fields.
				for (Field field : (List<Field>) (List) ConfigureCategories.structureField.getContent()) {
					try {
						if (field instanceof DataField && configureCategories.structureReader.getDataIterator((DataField) field) != null) {
							return configureCategories;
						}
					} catch (ResourceException e) {
						throw passThrough(e);
					}
				}
				return null;
			}

			@Nullable
			public ConfigureChargeCategories getConfigureChargeCategoriesOrNull() throws ResourceException {
				// Same test as getImportAddressOrNull, applied to the ConfigureChargeCategories
				// fields.
				for (Field field : (List<Field>) (List) ConfigureChargeCategories.structureField.getContent()) {
					try {
						if (field instanceof DataField && configureChargeCategories.structureReader.getDataIterator((DataField) field) != null) {
							return configureChargeCategories;
						}
					} catch (ResourceException e) {
						throw passThrough(e);
					}
				}
				return null;
			}

			@Nullable
			public ConfigureEMailSender getConfigureEMailSenderOrNull() throws ResourceException {
				// Same test as getImportAddressOrNull, applied to the ConfigureEMailSender fields.
				for (Field field : (List<Field>) (List) ConfigureEMailSender.structureField.getContent()) {
					try {
						if (field instanceof DataField && configureEMailSender.structureReader.getDataIterator((DataField) field) != null) {
							return configureEMailSender;
						}
					} catch (ResourceException e) {
						throw passThrough(e);
					}
				}
				return null;
			}

			@Nullable
			public LicenceModuls getLicenceModulsOrNull() throws ResourceException {
				// Same test as getImportAddressOrNull, applied to the LicenceModuls fields.
				for (Field field : (List<Field>) (List) LicenceModuls.structureField.getContent()) {
					try {
						if (field instanceof DataField && licenceModuls.structureReader.getDataIterator((DataField) field) != null) {
							return licenceModuls;
						}
					} catch (ResourceException e) {
						throw passThrough(e);
					}
				}
				return null;
			}

			@Nullable
			public EmployeeFormHR getEmployeeFormHROrNull() throws ResourceException {
				// Same test as getImportAddressOrNull, applied to the EmployeeFormHR fields.
				for (Field field : (List<Field>) (List) EmployeeFormHR.structureField.getContent()) {
					try {
						if (field instanceof DataField && employeeFormHR.structureReader.getDataIterator((DataField) field) != null) {
							return employeeFormHR;
						}
					} catch (ResourceException e) {
						throw passThrough(e);
					}
				}
				return null;
			}

			/**
			 * Looks only at the shared structure reader, not at the readers of the parts.
			 */
			public boolean isReaderContentEmpty() {
				return reader.isReaderContentEmpty();
			}

			/**
			 * Returns its argument as is, so callers write "throw passThrough(e)" and the original
			 * exception and stack trace reach the caller.
			 */
			private static ResourceException passThrough(ResourceException e) {
				return e;
			}

			/**
			 * One permission part: a single permission path plus a table of user group names. All
			 * field names use the "otherPermissions.importAddress." prefix, while the structure
			 * itself is named "ImportAddress".
			 */
			public static class ImportAddress implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.importAddress.permission",
					(DataType) URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.importAddress.userGroup",
					(DataType) Name.TYPE, false);
				/**
				 * Must stay above userGroupTableField, which reads it during static
				 * initialisation.
				 */
				private static final IndexField userGroupIndexField = new IndexField("otherPermissions.importAddress.userGroupIndex",
					false);
				/**
				 * Declared after its index and data fields and before structureField, which
				 * contains it. Reordering these static fields would hand null into the
				 * constructors.
				 */
				private static final TableField userGroupTableField = new TableField("otherPermissions.importAddress.userGroup",
					ImportAddress.userGroupIndexField, new Field[] { ImportAddress.userGroupField });
				private static final DataStructureField structureField = new DataStructureField("ImportAddress",
					new Field[] { ImportAddress.permissionField, ImportAddress.userGroupTableField });

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				/**
				 * The table reader comes from the parent reader, not from structureReader. Only
				 * structureReader is checked for a single row, so the user group table may hold
				 * any number of rows.
				 */
				private ImportAddress(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * The argument is the fallback. It is returned unchanged, possibly null, when the
				 * request has no permission path. Otherwise the Permission resource is loaded from
				 * the given path, and any failure surfaces as a ResourceException.
				 */
				public Permission getPermission(Permission permission) throws ResourceException {
					URIPath data = (URIPath) structureReader.getData(permissionField, null);
					if (data == null) {
						return permission;
					}
					return (Permission) ResourceUtil.loadResource(Permission.class, data);
				}

				/**
				 * Null when the request has no user group data; an empty group list is therefore
				 * distinct from an absent one only if the reader distinguishes them.
				 */
				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				/**
				 * Ignores the user group table reader.
				 */
				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				private static ResourceException passThrough(ResourceException e) {
					return e;
				}
			}

			/**
			 * Same layout and rules as ImportAddress, under the "otherPermissions.editTextPart."
			 * prefix.
			 */
			public static class EditTextPart implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.editTextPart.permission",
					(DataType) URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.editTextPart.userGroup",
					(DataType) Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("otherPermissions.editTextPart.userGroupIndex",
					false);
				private static final TableField userGroupTableField = new TableField("otherPermissions.editTextPart.userGroup",
					EditTextPart.userGroupIndexField, new Field[] { EditTextPart.userGroupField });
				private static final DataStructureField structureField = new DataStructureField("EditTextPart",
					new Field[] { EditTextPart.permissionField, EditTextPart.userGroupTableField });

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				/**
				 * The table reader comes from the parent reader; only structureReader is checked
				 * for a single row.
				 */
				private EditTextPart(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Returns the fallback unchanged when no permission path is present.
				 */
				public Permission getPermission(Permission permission) throws ResourceException {
					URIPath data = (URIPath) structureReader.getData(permissionField, null);
					if (data == null) {
						return permission;
					}
					return (Permission) ResourceUtil.loadResource(Permission.class, data);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				private static ResourceException passThrough(ResourceException e) {
					return e;
				}
			}

			/**
			 * Same layout and rules as ImportAddress, under the "otherPermissions.configureFlags."
			 * prefix.
			 */
			public static class ConfigureFlags implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureFlags.permission",
					(DataType) URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureFlags.userGroup",
					(DataType) Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureFlags.userGroupIndex",
					false);
				private static final TableField userGroupTableField = new TableField("otherPermissions.configureFlags.userGroup",
					ConfigureFlags.userGroupIndexField, new Field[] { ConfigureFlags.userGroupField });
				private static final DataStructureField structureField = new DataStructureField("ConfigureFlags",
					new Field[] { ConfigureFlags.permissionField, ConfigureFlags.userGroupTableField });

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private ConfigureFlags(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Returns the fallback unchanged when no permission path is present.
				 */
				public Permission getPermission(Permission permission) throws ResourceException {
					URIPath data = (URIPath) structureReader.getData(permissionField, null);
					if (data == null) {
						return permission;
					}
					return (Permission) ResourceUtil.loadResource(Permission.class, data);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				private static ResourceException passThrough(ResourceException e) {
					return e;
				}
			}

			/**
			 * Same layout and rules as ImportAddress, under the
			 * "otherPermissions.configureCategories." prefix.
			 */
			public static class ConfigureCategories implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureCategories.permission",
					(DataType) URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureCategories.userGroup",
					(DataType) Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureCategories.userGroupIndex",
					false);
				private static final TableField userGroupTableField = new TableField("otherPermissions.configureCategories.userGroup",
					ConfigureCategories.userGroupIndexField, new Field[] { ConfigureCategories.userGroupField });
				private static final DataStructureField structureField = new DataStructureField("ConfigureCategories",
					new Field[] { ConfigureCategories.permissionField, ConfigureCategories.userGroupTableField });

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private ConfigureCategories(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Returns the fallback unchanged when no permission path is present.
				 */
				public Permission getPermission(Permission permission) throws ResourceException {
					URIPath data = (URIPath) structureReader.getData(permissionField, null);
					if (data == null) {
						return permission;
					}
					return (Permission) ResourceUtil.loadResource(Permission.class, data);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				private static ResourceException passThrough(ResourceException e) {
					return e;
				}
			}

			/**
			 * Same layout and rules as ImportAddress, under the
			 * "otherPermissions.configureChargeCategories." prefix.
			 */
			public static class ConfigureChargeCategories implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureChargeCategories.permission",
					(DataType) URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureChargeCategories.userGroup",
					(DataType) Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureChargeCategories.userGroupIndex",
					false);
				private static final TableField userGroupTableField = new TableField("otherPermissions.configureChargeCategories.userGroup",
					ConfigureChargeCategories.userGroupIndexField, new Field[] { ConfigureChargeCategories.userGroupField });
				private static final DataStructureField structureField = new DataStructureField("ConfigureChargeCategories",
					new Field[] { ConfigureChargeCategories.permissionField, ConfigureChargeCategories.userGroupTableField });

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private ConfigureChargeCategories(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Returns the fallback unchanged when no permission path is present.
				 */
				public Permission getPermission(Permission permission) throws ResourceException {
					URIPath data = (URIPath) structureReader.getData(permissionField, null);
					if (data == null) {
						return permission;
					}
					return (Permission) ResourceUtil.loadResource(Permission.class, data);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				private static ResourceException passThrough(ResourceException e) {
					return e;
				}
			}

			/**
			 * Same layout and rules as ImportAddress, under the
			 * "otherPermissions.configureEMailSender." prefix.
			 */
			public static class ConfigureEMailSender implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.configureEMailSender.permission",
					(DataType) URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.configureEMailSender.userGroup",
					(DataType) Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("otherPermissions.configureEMailSender.userGroupIndex",
					false);
				private static final TableField userGroupTableField = new TableField("otherPermissions.configureEMailSender.userGroup",
					ConfigureEMailSender.userGroupIndexField, new Field[] { ConfigureEMailSender.userGroupField });
				private static final DataStructureField structureField = new DataStructureField("ConfigureEMailSender",
					new Field[] { ConfigureEMailSender.permissionField, ConfigureEMailSender.userGroupTableField });

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private ConfigureEMailSender(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Returns the fallback unchanged when no permission path is present.
				 */
				public Permission getPermission(Permission permission) throws ResourceException {
					URIPath data = (URIPath) structureReader.getData(permissionField, null);
					if (data == null) {
						return permission;
					}
					return (Permission) ResourceUtil.loadResource(Permission.class, data);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				private static ResourceException passThrough(ResourceException e) {
					return e;
				}
			}

			/**
			 * Same layout and rules as ImportAddress, under the "otherPermissions.licenceModuls."
			 * prefix.
			 */
			public static class LicenceModuls implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.licenceModuls.permission",
					(DataType) URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.licenceModuls.userGroup",
					(DataType) Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("otherPermissions.licenceModuls.userGroupIndex",
					false);
				private static final TableField userGroupTableField = new TableField("otherPermissions.licenceModuls.userGroup",
					LicenceModuls.userGroupIndexField, new Field[] { LicenceModuls.userGroupField });
				private static final DataStructureField structureField = new DataStructureField("LicenceModuls",
					new Field[] { LicenceModuls.permissionField, LicenceModuls.userGroupTableField });

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private LicenceModuls(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Returns the fallback unchanged when no permission path is present.
				 */
				public Permission getPermission(Permission permission) throws ResourceException {
					URIPath data = (URIPath) structureReader.getData(permissionField, null);
					if (data == null) {
						return permission;
					}
					return (Permission) ResourceUtil.loadResource(Permission.class, data);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				private static ResourceException passThrough(ResourceException e) {
					return e;
				}
			}

			/**
			 * Same layout and rules as ImportAddress, under the "otherPermissions.employeeFormHR."
			 * prefix.
			 */
			public static class EmployeeFormHR implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf("otherPermissions.employeeFormHR.permission",
					(DataType) URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("otherPermissions.employeeFormHR.userGroup",
					(DataType) Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("otherPermissions.employeeFormHR.userGroupIndex",
					false);
				private static final TableField userGroupTableField = new TableField("otherPermissions.employeeFormHR.userGroup",
					EmployeeFormHR.userGroupIndexField, new Field[] { EmployeeFormHR.userGroupField });
				private static final DataStructureField structureField = new DataStructureField("EmployeeFormHR",
					new Field[] { EmployeeFormHR.permissionField, EmployeeFormHR.userGroupTableField });

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private EmployeeFormHR(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/**
				 * Returns the fallback unchanged when no permission path is present.
				 */
				public Permission getPermission(Permission permission) throws ResourceException {
					URIPath data = (URIPath) structureReader.getData(permissionField, null);
					if (data == null) {
						return permission;
					}
					return (Permission) ResourceUtil.loadResource(Permission.class, data);
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				private static ResourceException passThrough(ResourceException e) {
					return e;
				}
			}
		}

		/**
		 * Groups ten customizing parts under one structure, in the way OtherPermissions groups its
		 * eight.
		 */
		public static class CustomizingPermissions implements Request {

			/**
			 * The order here fixes the order of the parts in the structure; keep it aligned with
			 * the fields below.
			 */
			private static final DataStructureField structureField = new DataStructureField("CustomizingPermissions",
				new Field[] { ShowDatabaseState.structureField, ShowAccountWithoutPostings.structureField, SetAutomaticCalculation.structureField,
				ShowBusinessEvents.structureField, ShowAndEditComments.structureField, Drilldown.structureField, ServerAdministrator.structureField, Backup.backupStructure,
				PublicViewForAccountHierarchies.publicViewStructure, ReadObjectsOfTypeProject.projectReadStructure });

			/**
			 * The shared reader from which each part's reader is taken.
			 */
			private final RequestReader reader;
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

			// the structure reader
			private final RequestReader structureReader;

			/**
			 * Every permission wrapper takes its own readers from the same customizing-permissions
			 * structure reader. An exception from any step aborts construction, so no partly built
			 * instance is ever returned.
			 */
			private CustomizingPermissions(RequestReader reader) throws ResourceException {
				this.reader = reader;
				structureReader = reader.getReader(structureField);
				showDatabaseState = new ShowDatabaseState(structureReader);
				showAccountWithoutPostings = new ShowAccountWithoutPostings(structureReader);
				setAutomaticCalculation = new SetAutomaticCalculation(structureReader);
				showBusinessEvents = new ShowBusinessEvents(structureReader);
				showAndEditComments = new ShowAndEditComments(structureReader);
				drilldown = new Drilldown(structureReader);
				serverAdministrator = new ServerAdministrator(structureReader);
				backup = new Backup(structureReader);
				publicViewForAccountHierarchies = new PublicViewForAccountHierarchies(structureReader);
				readObjectsOfTypeProject = new ReadObjectsOfTypeProject(structureReader);
				// This runs only after all ten wrappers have taken their readers. If one of them
				// throws first, this check is never reached.
				structureReader.checkSingleRow();
			}

			/** @return the show database state permission, or null if none of its data fields has content */
			@Nullable
			public ShowDatabaseState getShowDatabaseStateOrNull() throws ResourceException {
				// Only DataField entries are tested. The user group TableField fails the
				// instanceof test, so a request with user groups but no permission path yields
				// null. The cast through the raw List is unchecked, and the instanceof test is
				// what guards the DataField cast.
				for (Field field : (List<Field>) (List) ShowDatabaseState.structureField.getContent()) {
					try {
						// A non-null iterator counts as content. The returned object is the one
						// built in the constructor, so every call gives back the same instance.
						if (field instanceof DataField && showDatabaseState.structureReader.getDataIterator((DataField) field) != null) {
							return showDatabaseState;
						}
					} catch (ResourceException e) {
						// wrapException returns its argument, so the caught exception propagates
						// unchanged.
						throw wrapException(e);
					}
				}
				// Reached when no data field has content, and also when the structure lists no
				// fields at all.
				return null;
			}

			/** @return the show account without postings permission, or null if none of its data fields has content */
			@Nullable
			public ShowAccountWithoutPostings getShowAccountWithoutPostingsOrNull() throws ResourceException {
				// Same rule as getShowDatabaseStateOrNull: only data fields are tested, so user
				// group rows alone give null.
				for (Field field : (List<Field>) (List) ShowAccountWithoutPostings.structureField.getContent()) {
					try {
						if (field instanceof DataField && showAccountWithoutPostings.structureReader.getDataIterator((DataField) field) != null) {
							return showAccountWithoutPostings;
						}
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}
				return null;
			}

			/** @return the set automatic calculation permission, or null if none of its data fields has content */
			@Nullable
			public SetAutomaticCalculation getSetAutomaticCalculationOrNull() throws ResourceException {
				// Same rule as getShowDatabaseStateOrNull: only data fields are tested, so user
				// group rows alone give null.
				for (Field field : (List<Field>) (List) SetAutomaticCalculation.structureField.getContent()) {
					try {
						if (field instanceof DataField && setAutomaticCalculation.structureReader.getDataIterator((DataField) field) != null) {
							return setAutomaticCalculation;
						}
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}
				return null;
			}

			/** @return the show business events permission, or null if none of its data fields has content */
			@Nullable
			public ShowBusinessEvents getShowBusinessEventsOrNull() throws ResourceException {
				// Same rule as getShowDatabaseStateOrNull: only data fields are tested, so user
				// group rows alone give null.
				for (Field field : (List<Field>) (List) ShowBusinessEvents.structureField.getContent()) {
					try {
						if (field instanceof DataField && showBusinessEvents.structureReader.getDataIterator((DataField) field) != null) {
							return showBusinessEvents;
						}
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}
				return null;
			}

			/** @return the show and edit comments permission, or null if none of its data fields has content */
			@Nullable
			public ShowAndEditComments getShowAndEditCommentsOrNull() throws ResourceException {
				// Same rule as getShowDatabaseStateOrNull: only data fields are tested, so user
				// group rows alone give null.
				for (Field field : (List<Field>) (List) ShowAndEditComments.structureField.getContent()) {
					try {
						if (field instanceof DataField && showAndEditComments.structureReader.getDataIterator((DataField) field) != null) {
							return showAndEditComments;
						}
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}
				return null;
			}

			/** @return the drilldown permission, or null if none of its data fields has content */
			@Nullable
			public Drilldown getDrilldownOrNull() throws ResourceException {
				// Same rule as getShowDatabaseStateOrNull: only data fields are tested, so user
				// group rows alone give null.
				for (Field field : (List<Field>) (List) Drilldown.structureField.getContent()) {
					try {
						if (field instanceof DataField && drilldown.structureReader.getDataIterator((DataField) field) != null) {
							return drilldown;
						}
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}
				return null;
			}

			/** @return the server administrator permission, or null if none of its data fields has content */
			@Nullable
			public ServerAdministrator getServerAdministratorOrNull() throws ResourceException {
				// Same rule as getShowDatabaseStateOrNull: only data fields are tested, so user
				// group rows alone give null.
				for (Field field : (List<Field>) (List) ServerAdministrator.structureField.getContent()) {
					try {
						if (field instanceof DataField && serverAdministrator.structureReader.getDataIterator((DataField) field) != null) {
							return serverAdministrator;
						}
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}
				return null;
			}

			/** @return the backup permission, or null if none of its data fields has content */
			@Nullable
			public Backup getBackupOrNull() throws ResourceException {
				// Same rule as the other getters: the instance is returned only when a data field
				// of the Backup structure has content.
				for (Field field : (List<Field>) (List) Backup.backupStructure.getContent()) {
					try {
						if (field instanceof DataField && backup.structureReader.getDataIterator((DataField) field) != null) {
							return backup;
						}
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}
				return null;
			}

			/** @return the public view for account hierarchies permission, or null if none of its data fields has content */
			@Nullable
			public PublicViewForAccountHierarchies getPublicViewForAccountHierarchiesOrNull() throws ResourceException {
				// Same rule as the other getters: the instance is returned only when a data field
				// of its structure has content.
				for (Field field : (List<Field>) (List) PublicViewForAccountHierarchies.publicViewStructure.getContent()) {
					try {
						if (field instanceof DataField && publicViewForAccountHierarchies.structureReader.getDataIterator((DataField) field) != null) {
							return publicViewForAccountHierarchies;
						}
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}
				return null;
			}

			/** @return the read objects of type project permission, or null if none of its data fields has content */
			@Nullable
			public ReadObjectsOfTypeProject getReadObjectsOfTypeProjectOrNull() throws ResourceException {
				// Same rule as the other getters: the instance is returned only when a data field
				// of its structure has content.
				for (Field field : (List<Field>) (List) ReadObjectsOfTypeProject.projectReadStructure.getContent()) {
					try {
						if (field instanceof DataField && readObjectsOfTypeProject.structureReader.getDataIterator((DataField) field) != null) {
							return readObjectsOfTypeProject;
						}
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}
				return null;
			}

			/**
			 * This reports on the whole customizing-permissions structure, not on any single
			 * permission.
			 */
			public boolean isReaderContentEmpty() {
				return structureReader.isReaderContentEmpty();
			}

		    /**
		     * Returns its argument unchanged, so every catch block that calls it rethrows the
		     * exception it caught.
		     */
		    private static ResourceException wrapException(final ResourceException resourceException) {
		        return resourceException;
		    }

			/**
			 * Reads one customizing permission: an optional permission path plus a table of user
			 * group names. Every key is prefixed with "customizingPermissions.showDatabaseState.",
			 * which keeps it apart from the other permissions' fields.
			 */
			public static class ShowDatabaseState implements Request {

				// data
				// user/customizingPermissions/showDatabaseState
				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.showDatabaseState.permission", URIPath.TYPE, false);
				/**
				 * User groups are read as Name values. The permission itself is a URIPath that is
				 * later loaded as a Permission resource.
				 */
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.showDatabaseState.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.showDatabaseState.userGroupIndex", false);
				private static final TableField userGroupTableField =
					new TableField("customizingPermissions.showDatabaseState.userGroup", userGroupIndexField, new Field[] { userGroupField } );
				/**
				 * Lists the permission field and the user group table. The getters in
				 * CustomizingPermissions test only the DataField entries of this list.
				 */
				private static final DataStructureField structureField = new DataStructureField("ShowDatabaseState", new Field[] { permissionField, userGroupTableField });

				// the structure reader 
				private final RequestReader structureReader;
				/**
				 * This reader is taken from the passed-in reader by the table field, not through
				 * structureReader.
				 */
				private final RequestReader userGroupReader;

				private ShowDatabaseState(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					// Runs after both readers are obtained. A ResourceException here aborts
					// construction.
					structureReader.checkSingleRow();
				}

				/** @return the permission read from the request, or the given default permission */
				public Permission getPermission(Permission defaultPermission) throws ResourceException {
					// read the data
					URIPath permissionPath = structureReader.getData(permissionField, null);

					// return the appropriate permission
					try {
						// getData was given null as its default, so a missing permission field
						// lands here. defaultPermission is returned as passed, even when it is
						// null.
						if (permissionPath == null) {
							// if no path was specified, then return the default permission
							return defaultPermission;
						}
						// A failure to load the path surfaces as a ResourceException and is
						// rethrown unchanged. The getData call above sits outside the try, so its
						// exceptions pass straight out.
						return ResourceUtil.loadResource(Permission.class, permissionPath);
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}

				/** @return an iterator over the user groups of this permission */
				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					// May return null, so callers must check before iterating.
					return userGroupReader.getDataIterator(userGroupField);
				}

				/**
				 * Consults only this permission's structure reader; the user group reader plays no
				 * part.
				 */
				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}	

			    /**
			     * Returns its argument unchanged, so the catch in getPermission rethrows the
			     * original exception.
			     */
			    private static ResourceException wrapException(final ResourceException resourceException) {
			        return resourceException;
			    }

			}

			/**
			 * Same layout and rules as ShowDatabaseState, under the
			 * customizingPermissions.showAccountWithoutPostings keys.
			 */
			public static class ShowAccountWithoutPostings implements Request {

				// data
				// user/customizingPermissions/showAccountWithoutPostings
				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.showAccountWithoutPostings.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.showAccountWithoutPostings.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.showAccountWithoutPostings.userGroupIndex", false);
				private static final TableField userGroupTableField =
					new TableField("customizingPermissions.showAccountWithoutPostings.userGroup", userGroupIndexField, new Field[] { userGroupField } );
				private static final DataStructureField structureField = new DataStructureField("ShowAccountWithoutPostings", new Field[] { permissionField, userGroupTableField });

				// the structure reader 
				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private ShowAccountWithoutPostings(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/** @return the permission read from the request, or the given default permission */
				public Permission getPermission(Permission defaultPermission) throws ResourceException {
					// read the data
					URIPath permissionPath = structureReader.getData(permissionField, null);

					// return the appropriate permission
					try {
						if (permissionPath == null) {
							// if no path was specified, then return the default permission
							return defaultPermission;
						}
						return ResourceUtil.loadResource(Permission.class, permissionPath);
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}

				/** @return an iterator over the user groups of this permission */
				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}	

			    private static ResourceException wrapException(final ResourceException resourceException) {
			        return resourceException;
			    }

			}

			/**
			 * Same layout and rules as ShowDatabaseState, under the
			 * customizingPermissions.setAutomaticCalculation keys.
			 */
			public static class SetAutomaticCalculation implements Request {

				// data
				// user/customizingPermissions/setAutomaticCalculation
				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.setAutomaticCalculation.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.setAutomaticCalculation.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.setAutomaticCalculation.userGroupIndex", false);
				private static final TableField userGroupTableField =
					new TableField("customizingPermissions.setAutomaticCalculation.userGroup", userGroupIndexField, new Field[] { userGroupField } );
				private static final DataStructureField structureField = new DataStructureField("SetAutomaticCalculation", new Field[] { permissionField, userGroupTableField });

				// the structure reader 
				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private SetAutomaticCalculation(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/** @return the permission read from the request, or the given default permission */
				public Permission getPermission(Permission defaultPermission) throws ResourceException {
					// read the data
					URIPath permissionPath = structureReader.getData(permissionField, null);

					// return the appropriate permission
					try {
						if (permissionPath == null) {
							// if no path was specified, then return the default permission
							return defaultPermission;
						}
						return ResourceUtil.loadResource(Permission.class, permissionPath);
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}

				/** @return an iterator over the user groups of this permission */
				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}	

			    private static ResourceException wrapException(final ResourceException resourceException) {
			        return resourceException;
			    }

			}

			/**
			 * Same layout and rules as ShowDatabaseState, under the
			 * customizingPermissions.showBusinessEvents keys.
			 */
			public static class ShowBusinessEvents implements Request {

				// data
				// user/customizingPermissions/showBusinessEvents
				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.showBusinessEvents.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.showBusinessEvents.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.showBusinessEvents.userGroupIndex", false);
				private static final TableField userGroupTableField =
					new TableField("customizingPermissions.showBusinessEvents.userGroup", userGroupIndexField, new Field[] { userGroupField } );
				private static final DataStructureField structureField = new DataStructureField("ShowBusinessEvents", new Field[] { permissionField, userGroupTableField });

				// the structure reader 
				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private ShowBusinessEvents(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/** @return the permission read from the request, or the given default permission */
				public Permission getPermission(Permission defaultPermission) throws ResourceException {
					// read the data
					URIPath permissionPath = structureReader.getData(permissionField, null);

					// return the appropriate permission
					try {
						if (permissionPath == null) {
							// if no path was specified, then return the default permission
							return defaultPermission;
						}
						return ResourceUtil.loadResource(Permission.class, permissionPath);
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}

				/** @return an iterator over the user groups of this permission */
				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

			    private static ResourceException wrapException(final ResourceException resourceException) {
			        return resourceException;
			    }

			}

			/**
			 * Same layout and rules as ShowDatabaseState, under the
			 * customizingPermissions.showAndEditComments keys.
			 */
			public static class ShowAndEditComments implements Request {

				// data
				// user/customizingPermissions/showAndEditComments
				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.showAndEditComments.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.showAndEditComments.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.showAndEditComments.userGroupIndex", false);
				private static final TableField userGroupTableField =
					new TableField("customizingPermissions.showAndEditComments.userGroup", userGroupIndexField, new Field[] { userGroupField } );
				private static final DataStructureField structureField = new DataStructureField("ShowAndEditComments", new Field[] { permissionField, userGroupTableField });

				// the structure reader 
				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private ShowAndEditComments(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/** @return the permission read from the request, or the given default permission */
				public Permission getPermission(Permission defaultPermission) throws ResourceException {
					// read the data
					URIPath permissionPath = structureReader.getData(permissionField, null);

					// return the appropriate permission
					try {
						if (permissionPath == null) {
							// if no path was specified, then return the default permission
							return defaultPermission;
						}
						return ResourceUtil.loadResource(Permission.class, permissionPath);
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}

				/** @return an iterator over the user groups of this permission */
				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

			    private static ResourceException wrapException(final ResourceException resourceException) {
			        return resourceException;
			    }

			}

			/**
			 * Same layout and rules as ShowDatabaseState, under the
			 * customizingPermissions.drilldown keys.
			 */
			public static class Drilldown implements Request {

				// data
				// user/customizingPermissions/drilldown
				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.drilldown.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.drilldown.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.drilldown.userGroupIndex", false);
				private static final TableField userGroupTableField =
					new TableField("customizingPermissions.drilldown.userGroup", userGroupIndexField, new Field[] { userGroupField } );
				private static final DataStructureField structureField = new DataStructureField("Drilldown", new Field[] { permissionField, userGroupTableField });

				// the structure reader 
				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private Drilldown(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/** @return the permission read from the request, or the given default permission */
				public Permission getPermission(Permission defaultPermission) throws ResourceException {
					// read the data
					URIPath permissionPath = structureReader.getData(permissionField, null);

					// return the appropriate permission
					try {
						if (permissionPath == null) {
							// if no path was specified, then return the default permission
							return defaultPermission;
						}
						return ResourceUtil.loadResource(Permission.class, permissionPath);
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}

				/** @return an iterator over the user groups of this permission */
				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

			    private static ResourceException wrapException(final ResourceException resourceException) {
			        return resourceException;
			    }

			}

			/**
			 * Same layout and rules as ShowDatabaseState, under the
			 * customizingPermissions.serverAdministrator keys.
			 */
			public static class ServerAdministrator implements Request {

				// data
				// user/customizingPermissions/serverAdministrator
				private static final DataField<URIPath> permissionField = DataField.valueOf("customizingPermissions.serverAdministrator.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf("customizingPermissions.serverAdministrator.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndexField = new IndexField("customizingPermissions.serverAdministrator.userGroupIndex", false);
				private static final TableField userGroupTableField =
					new TableField("customizingPermissions.serverAdministrator.userGroup", userGroupIndexField, new Field[] { userGroupField } );
				private static final DataStructureField structureField = new DataStructureField("ServerAdministrator", new Field[] { permissionField, userGroupTableField });

				// the structure reader 
				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private ServerAdministrator(RequestReader reader) throws ResourceException {
					structureReader = reader.getReader(structureField);
					userGroupReader = reader.getReader(userGroupTableField);
					structureReader.checkSingleRow();
				}

				/** @return the permission read from the request, or the given default permission */
				public Permission getPermission(Permission defaultPermission) throws ResourceException {
					// read the data
					URIPath permissionPath = structureReader.getData(permissionField, null);

					// return the appropriate permission
					try {
						if (permissionPath == null) {
							// if no path was specified, then return the default permission
							return defaultPermission;
						}
						return ResourceUtil.loadResource(Permission.class, permissionPath);
					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}

				/** @return an iterator over the user groups of this permission */
				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

			    private static ResourceException wrapException(final ResourceException resourceException) {
			        return resourceException;
			    }

			}

			/**
			 * The Backup structure is expected to hold exactly one row, made up of a permission
			 * and a list of user groups.
			 */
			public static class Backup implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf(
						"customizingPermissions.backup.permission", URIPath.TYPE, false);
				/**
				 * User groups here are names, unlike the URI paths in the userGroups table of
				 * Update.
				 */
				private static final DataField<Name> userGroupField = DataField.valueOf(
						"customizingPermissions.backup.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndex = new IndexField(
						"customizingPermissions.backup.userGroupIndex", false);
				private static final TableField userGroupTable = new TableField(
						"customizingPermissions.backup.userGroup", userGroupIndex, userGroupField);
				/**
				 * The structure nests the user-group table, so its rows are read through a
				 * separate reader.
				 */
				private static final DataStructureField backupStructure = new DataStructureField("Backup",
						permissionField, userGroupTable);

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				private Backup(RequestReader reader) throws ResourceException {

					structureReader = reader.getReader(backupStructure);
					// The user-group reader is taken from the outer reader, not from
					// structureReader, even though userGroupTable is declared as a member of the
					// structure.
					userGroupReader = reader.getReader(userGroupTable);
					// Only the structure is checked for a single row; the user-group table inside
					// it may hold any number of rows.
					structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission def) throws ResourceException {
					try {
						final URIPath data = structureReader.getData(permissionField, null);
						return (data == null) ? def : ResourceUtil.loadResource(Permission.class, data);
					} catch (ResourceException e) {
						throw passThrough(e);
					}
				}

				/**
				 * The reader's iterator is handed back unwrapped, null included, so the names are
				 * not validated here.
				 */
				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				/**
				 * Only the structure reader is consulted here, so the user-group table is not
				 * checked on its own.
				 */
				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				private static ResourceException passThrough(ResourceException e) {
					return e;
				}
			}

			/**
			 * Has the same layout and reading rules as Backup, for the public view on account
			 * hierarchies.
			 */
			public static class PublicViewForAccountHierarchies implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf(
						"customizingPermissions.publicViewForAccountHierarchies.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf(
						"customizingPermissions.publicViewForAccountHierarchies.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndex = new IndexField(
						"customizingPermissions.publicViewForAccountHierarchies.userGroupIndex", false);
				private static final TableField userGroupTable = new TableField(
						"customizingPermissions.publicViewForAccountHierarchies.userGroup", userGroupIndex,
						userGroupField);
				private static final DataStructureField publicViewStructure = new DataStructureField(
						"PublicViewForAccountHierarchies", permissionField, userGroupTable);

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				/**
				 * Reads the structure and its user-group table, then requires the structure to be
				 * a single row.
				 */
				private PublicViewForAccountHierarchies(RequestReader reader) throws ResourceException {

					structureReader = reader.getReader(publicViewStructure);
					userGroupReader = reader.getReader(userGroupTable);
					structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission def) throws ResourceException {
					try {
						final URIPath data = structureReader.getData(permissionField, null);
						return (data == null) ? def : ResourceUtil.loadResource(Permission.class, data);
					} catch (ResourceException e) {
						throw passThrough(e);
					}
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				private static ResourceException passThrough(ResourceException e) {
					return e;
				}
			}

			/**
			 * Has the same layout and reading rules as Backup, for reading objects of type
			 * project.
			 */
			public static class ReadObjectsOfTypeProject implements Request {

				private static final DataField<URIPath> permissionField = DataField.valueOf(
						"customizingPermissions.readObjectsOfTypeProject.permission", URIPath.TYPE, false);
				private static final DataField<Name> userGroupField = DataField.valueOf(
						"customizingPermissions.readObjectsOfTypeProject.userGroup", Name.TYPE, false);
				private static final IndexField userGroupIndex = new IndexField(
						"customizingPermissions.readObjectsOfTypeProject.userGroupIndex", false);
				private static final TableField userGroupTable = new TableField(
						"customizingPermissions.readObjectsOfTypeProject.userGroup", userGroupIndex, userGroupField);
				private static final DataStructureField projectReadStructure = new DataStructureField(
						"ReadObjectsOfTypeProject", permissionField, userGroupTable);

				private final RequestReader structureReader;
				private final RequestReader userGroupReader;

				/**
				 * Reads the structure and its user-group table, then requires the structure to be
				 * a single row.
				 */
				private ReadObjectsOfTypeProject(RequestReader reader) throws ResourceException {

					structureReader = reader.getReader(projectReadStructure);
					userGroupReader = reader.getReader(userGroupTable);
					structureReader.checkSingleRow();
				}

				public Permission getPermission(Permission def) throws ResourceException {
					try {
						final URIPath data = structureReader.getData(permissionField, null);
						return (data == null) ? def : ResourceUtil.loadResource(Permission.class, data);
					} catch (ResourceException e) {
						throw passThrough(e);
					}
				}

				@Nullable
				public Iterator<Name> getUserGroupIteratorOrNull() throws ResourceException {
					return userGroupReader.getDataIterator(userGroupField);
				}

				public boolean isReaderContentEmpty() {
					return structureReader.isReaderContentEmpty();
				}

				private static ResourceException passThrough(ResourceException e) {
					return e;
				}
			}
		}

		/**
		 * Reads the WorkspacePermissions table row by row, with each row resolving to a workspace,
		 * a permission and optional detailed permissions.
		 */
		public static class WorkspacePermissions implements Request {

			private static final DataField<URIPath> workspaceField = DataField
					.valueOf("workspacePermissions.workspace", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf(
					"workspacePermissions.permission", URIPath.TYPE, false);

			private static final DataField<URIPath> detailedPermissionsField = DataField.valueOf(
					"workspacePermissions.detailedPermissions", URIPath.TYPE, false);
			private static final IndexField detailedPermissionsIndex = new IndexField(
					"workspacePermissions.detailedPermissionsIndex", false);
			private static final TableField detailedPermissionsTable = new TableField(
					"workspacePermissions.detailedPermissions", detailedPermissionsIndex, detailedPermissionsField);

			private static final IndexField rowIndex = new IndexField("workspacePermissions.Index", false);
			/**
			 * Each row holds a workspace, a permission for it, and a nested table of detailed
			 * permissions with its own index.
			 */
			private static final TableField table = new TableField("WorkspacePermissions", rowIndex,
					workspaceField, permissionField, detailedPermissionsTable);

			private final RequestReader reader;

			/**
			 * Private, so only code inside _UserRQLWrapper can construct it from a request reader.
			 */
			private WorkspacePermissions(RequestReader reader) throws ResourceException {
				// Only the table reader is kept. Every getter reads whichever row it currently
				// points at, so next() decides which row is seen.
				final RequestReader r_table = reader.getReader(table);

				this.reader = r_table;
			}

			public RQLWorkspaceElement getWorkspace(RQLWorkspaceElement def) throws ResourceException {
				try {
					final URIPath data = reader.getData(workspaceField, null);
					// A missing value returns def without loading anything. A present path is
					// loaded, and a failed load propagates as ResourceException.
					return (data == null) ? def : ResourceUtil.loadResource(RQLWorkspaceElement.class, data);
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			public Permission getPermission(Permission def) throws ResourceException {
				try {
					final URIPath data = reader.getData(permissionField, null);
					return (data == null) ? def : ResourceUtil.loadResource(Permission.class, data);
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			@Nullable
			public Iterator<DetailedPermissionType> getDetailedPermissionsIteratorOrNull() throws ResourceException {
				try {
					// The nested reader is taken from the row reader, so the returned iterator
					// belongs to the row that is current at the time of this call.
					final RequestReader r_table = reader.getReader(detailedPermissionsTable);
					final Iterator<URIPath> urlIterator = r_table.getDataIterator(detailedPermissionsField);
					// With no iterator from the reader, the method returns null rather than an
					// empty iterator, so callers must handle null separately from an empty list.
					if (urlIterator == null) {
						return null;
					}
					return new Iterator<DetailedPermissionType>() {
						@Override
						public boolean hasNext() {
							return urlIterator.hasNext();
						}

						@Override
						public DetailedPermissionType next() {
							// Each detailed permission is loaded only when next() is called, so
							// load failures appear during iteration, after the iterator has
							// already been returned.
							final URIPath path = urlIterator.next();
							try {
								return ResourceUtil.loadResource(DetailedPermissionType.class, path);
							} catch (ResourceException e) {
								// Iterator.next cannot throw a checked exception, so a failed load
								// surfaces here as an unchecked IllegalStateException wrapping the
								// ResourceException, not through the throws clause of
								// getDetailedPermissionsIteratorOrNull.
								throw new IllegalStateException(e);
							}
						}
					};
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			/**
			 * Row advancing is left to the table reader, and the getters read the row it moves to.
			 */
			@Override
			public boolean next() throws ResourceException {
				return this.reader.next();
			}

			/**
			 * This returns the exception unchanged, so each catch block in the getters rethrows
			 * the same ResourceException it caught.
			 */
			private static ResourceException passThrough(ResourceException e) {
				return e;
			}
		}

		/**
		 * Follows the same row pattern as WorkspacePermissions without a nested table: each row
		 * pairs a valuation-level node with a permission.
		 */
		public static class ValuationLevelPermissions implements Request {

			private static final DataField<URIPath> valuationLevelElementField = DataField.valueOf(
					"valuationLevelPermissions.ValuationLevelWorkspaceElement", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf(
					"valuationLevelPermissions.permission", URIPath.TYPE, false);
			private static final IndexField rowIndex = new IndexField("valuationLevelPermissions.Index", false);
			private static final TableField table = new TableField("ValuationLevelPermissions", rowIndex,
					valuationLevelElementField, permissionField);

			private final RequestReader reader;

			private ValuationLevelPermissions(RequestReader reader) throws ResourceException {
				final RequestReader r_table = reader.getReader(table);
				this.reader = r_table;
			}

			/**
			 * The value is loaded as RQLValuationLevelNode. A null path returns def.
			 */
			public RQLValuationLevelNode getValuationLevelWorkspaceElement(RQLValuationLevelNode def)
					throws ResourceException {
				try {
					final URIPath data = reader.getData(valuationLevelElementField, null);
					return (data == null) ? def : ResourceUtil.loadResource(RQLValuationLevelNode.class, data);
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			public Permission getPermission(Permission def) throws ResourceException {
				try {
					final URIPath data = reader.getData(permissionField, null);
					return (data == null) ? def : ResourceUtil.loadResource(Permission.class, data);
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			@Override
			public boolean next() throws ResourceException {
				return this.reader.next();
			}

			private static ResourceException passThrough(ResourceException e) {
				return e;
			}
		}

		/**
		 * Each row pairs a data-level element with a permission, and the element is loaded as
		 * RQLTimeLevelElement.
		 */
		public static class DataLevelPermissions implements Request {

			private static final DataField<URIPath> dataLevelElementField = DataField.valueOf(
					"dataLevelPermissions.dataLevelElement", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf(
					"dataLevelPermissions.permission", URIPath.TYPE, false);
			private static final IndexField rowIndex = new IndexField("dataLevelPermissions.Index", false);
			private static final TableField table = new TableField("DataLevelPermissions", rowIndex,
					dataLevelElementField, permissionField);

			private final RequestReader reader;

			private DataLevelPermissions(RequestReader reader) throws ResourceException {
				final RequestReader r_table = reader.getReader(table);
				this.reader = r_table;
			}

			public RQLTimeLevelElement getDataLevelElement(RQLTimeLevelElement def) throws ResourceException {
				try {
					final URIPath data = reader.getData(dataLevelElementField, null);
					return (data == null) ? def : ResourceUtil.loadResource(RQLTimeLevelElement.class, data);
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			public Permission getPermission(Permission def) throws ResourceException {
				try {
					final URIPath data = reader.getData(permissionField, null);
					return (data == null) ? def : ResourceUtil.loadResource(Permission.class, data);
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			@Override
			public boolean next() throws ResourceException {
				return this.reader.next();
			}

			private static ResourceException passThrough(ResourceException e) {
				return e;
			}
		}

		/**
		 * Each row pairs an organisation element with a permission, and both are resolved from URI
		 * paths.
		 */
		public static class OrganisationElementPermissions implements Request {

			private static final DataField<URIPath> organisationElementField = DataField.valueOf(
					"organisationElementPermissions.organisationWorkspaceElement", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf(
					"organisationElementPermissions.permission", URIPath.TYPE, false);
			private static final IndexField rowIndex = new IndexField("organisationElementPermissions.Index", false);
			private static final TableField table = new TableField("OrganisationElementPermissions", rowIndex,
					organisationElementField, permissionField);

			private final RequestReader reader;

			private OrganisationElementPermissions(RequestReader reader) throws ResourceException {
				final RequestReader r_table = reader.getReader(table);

				this.reader = r_table;
			}

			public RQLOrganisationElement getOrganisationWorkspaceElement(RQLOrganisationElement def)
					throws ResourceException {
				try {
					final URIPath data = reader.getData(organisationElementField, null);
					return (data == null) ? def : ResourceUtil.loadResource(RQLOrganisationElement.class, data);
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			public Permission getPermission(Permission def) throws ResourceException {
				try {
					final URIPath data = reader.getData(permissionField, null);
					return (data == null) ? def : ResourceUtil.loadResource(Permission.class, data);
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			@Override
			public boolean next() throws ResourceException {
				return this.reader.next();
			}

			private static ResourceException passThrough(ResourceException e) {
				return e;
			}
		}

		/**
		 * Each row pairs a consolidation area element with a permission, and both are resolved
		 * from URI paths.
		 */
		public static class ConsolidationAreaPermissions implements Request {

			private static final DataField<URIPath> consolidationAreaElementField = DataField.valueOf(
					"consolidationAreaPermissions.consolidationAreaWorkspaceElement", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf(
					"consolidationAreaPermissions.permission", URIPath.TYPE, false);
			private static final IndexField rowIndex = new IndexField("consolidationAreaPermissions.Index", false);
			private static final TableField table = new TableField("ConsolidationAreaPermissions", rowIndex,
					consolidationAreaElementField, permissionField);

			private final RequestReader reader;

			private ConsolidationAreaPermissions(RequestReader reader) throws ResourceException {
				final RequestReader r_table = reader.getReader(table);

				this.reader = r_table;
			}

			public RQLConsolidationAreaElement getConsolidationAreaWorkspaceElement(RQLConsolidationAreaElement def)
					throws ResourceException {
				try {
					final URIPath data = reader.getData(consolidationAreaElementField, null);
					return (data == null) ? def : ResourceUtil.loadResource(RQLConsolidationAreaElement.class, data);
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			public Permission getPermission(Permission def) throws ResourceException {
				try {
					final URIPath data = reader.getData(permissionField, null);
					return (data == null) ? def : ResourceUtil.loadResource(Permission.class, data);
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			@Override
			public boolean next() throws ResourceException {
				return this.reader.next();
			}

			private static ResourceException passThrough(ResourceException e) {
				return e;
			}
		}

		/**
		 * Each row pairs an accounting area element with a permission, and both are resolved from
		 * URI paths.
		 */
		public static class AccountingAreaPermissions implements Request {

			private static final DataField<URIPath> accountingAreaElementField = DataField.valueOf(
					"accountingAreaPermissions.accountingAreaWorkspaceElement", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf(
					"accountingAreaPermissions.permission", URIPath.TYPE, false);
			private static final IndexField rowIndex = new IndexField("accountingAreaPermissions.Index", false);
			private static final TableField table = new TableField("AccountingAreaPermissions", rowIndex,
					accountingAreaElementField, permissionField);

			private final RequestReader reader;

			private AccountingAreaPermissions(RequestReader reader) throws ResourceException {
				final RequestReader r_table = reader.getReader(table);

				this.reader = r_table;
			}

			public RQLAccountingAreaElement getAccountingAreaWorkspaceElement(RQLAccountingAreaElement def)
					throws ResourceException {
				try {
					final URIPath data = reader.getData(accountingAreaElementField, null);
					return (data == null) ? def : ResourceUtil.loadResource(RQLAccountingAreaElement.class, data);
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			public Permission getPermission(Permission def) throws ResourceException {
				try {
					final URIPath data = reader.getData(permissionField, null);
					return (data == null) ? def : ResourceUtil.loadResource(Permission.class, data);
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			@Override
			public boolean next() throws ResourceException {
				return this.reader.next();
			}

			private static ResourceException passThrough(ResourceException e) {
				return e;
			}
		}

		/**
		 * Each row pairs an account hierarchy, loaded through the FinancialPositionModelRQLCapable
		 * type, with a permission.
		 */
		public static class AccountHierarchyPermissions implements Request {

			private static final DataField<URIPath> accountHierarchyField = DataField.valueOf(
					"accountHierarchyPermissions.accountHierarchy", URIPath.TYPE, false);
			private static final DataField<URIPath> permissionField = DataField.valueOf(
					"accountHierarchyPermissions.permission", URIPath.TYPE, false);
			private static final IndexField rowIndex = new IndexField("accountHierarchyPermissions.Index", false);
			private static final TableField table = new TableField("AccountHierarchyPermissions", rowIndex,
					accountHierarchyField, permissionField);

			private final RequestReader reader;

			private AccountHierarchyPermissions(RequestReader reader) throws ResourceException {
				final RequestReader r_table = reader.getReader(table);

				this.reader = r_table;
			}

			public FinancialPositionModelRQLCapable getAccountHierarchy(FinancialPositionModelRQLCapable def)
					throws ResourceException {
				try {
					final URIPath data = reader.getData(accountHierarchyField, null);
					return (data == null) ? def : ResourceUtil
							.loadResource(FinancialPositionModelRQLCapable.class, data);
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			public Permission getPermission(Permission def) throws ResourceException {
				try {
					final URIPath data = reader.getData(permissionField, null);
					return (data == null) ? def : ResourceUtil.loadResource(Permission.class, data);
				} catch (ResourceException e) {
					throw passThrough(e);
				}
			}

			@Override
			public boolean next() throws ResourceException {
				return this.reader.next();
			}

			private static ResourceException passThrough(ResourceException e) {
				return e;
			}
		}

    }

}
