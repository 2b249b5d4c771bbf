package com.calnolio.summa.database.model.user._message;

import com.calnolio.lisa.locale.rql.DateFormat;
import com.calnolio.lisa.locale.rql.NegativeNumberFormat;
import com.calnolio.lisa.locale.rql.NumberFormat;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.user.FontSize;
import com.calnolio.summa.database.model.user.SalutationKey;
import com.calnolio.summa.database.model.user.UserGroupRQLWrapper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.num.Int32;
import ln.base_data.other.Bool;
import ln.base_data.other.Symbol;
import ln.base_data.text.EMailAddress;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;
import calnolio.plaf.jre.service.res.messaging.TableField;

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

    }

}
