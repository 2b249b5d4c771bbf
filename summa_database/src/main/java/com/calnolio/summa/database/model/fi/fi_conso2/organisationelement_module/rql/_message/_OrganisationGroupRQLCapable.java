package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.displaycurrency.DisplayCurrencyRQLCapable;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;
import com.calnolio.summa.database.model.legalEntityPartner.rql.LegalEntityPartnerRQLCapable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.num.Int32;
import ln.base_data.other.Binary;
import ln.base_data.other.Bool;
import ln.base_data.other.RowFormat;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;
import calnolio.plaf.jre.service.res.messaging.TableField;

import org.jetbrains.annotations.Nullable;

/**
 * An abstract class that provides the messaging entities <i>Read</i> and <i>Update</i>
 * for the resource type <i>OrganisationGroupRQLCapable</i>.
 */
public abstract class _OrganisationGroupRQLCapable {

    /**
     * A <i>Read</i> entity that provides a convenient access to response columns.
     */
    public static class Read implements Response {

        // -----------------------------------------------------------------------------------------
        // Private data members
        
        private static final DataField<Name> nameField = 
            DataField.valueOf("name", Name.TYPE, true);
        private static final DataField<AnyName> anyNameField = 
            DataField.valueOf("anyName", AnyName.TYPE, true);
        private static final DataField<NameAndAttributes> nameAndAttributesField = 
            DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
        private static final DataField<Int32> levelField = 
            DataField.valueOf("level", Int32.TYPE, true);
        private static final DataField<Symbol> iconField = 
            DataField.valueOf("icon", Symbol.TYPE, true);
        private static final DataField<RowFormat> rowFormatField = 
                DataField.valueOf("rowFormat", RowFormat.TYPE, true);
        private static final DataField<Binary> descriptionField = 
            DataField.valueOf("description", Binary.TYPE, true);
        private static final DataField<Bool> isAutoCreatedField = 
            DataField.valueOf("isAutoCreated", Bool.TYPE, true);
        
        /**
         * The data writer holds the single-valued fields and relationships. The table writer taken
         * from it gets one write per pass of the loop in fillRowData.
         */
        private final ResponseWriter dataWriter;
        private final ResponseWriter tableWriter;
        private final ParentContainer parentContainer;
        private final DefaultDisplayCurrencyContainer defaultDisplayCurrencyContainer;
        /**
         * This field starts as null and must be set through setPartnersIterator before
         * fillRowData, which throws otherwise.
         */
        private Iterator<? extends LegalEntityPartnerRQLCapable> partnersIterator;
        private final PartnersContainer partnersContainer;
        /**
         * This field starts as null and must be set through setChildrenIterator before
         * fillRowData, which throws otherwise.
         */
        private Iterator<? extends RQLHierarchyElement> childrenIterator;
        private final ChildrenContainer childrenContainer;
        private final GeneralLedgerContainer generalLedgerContainer;

        // -----------------------------------------------------------------------------------------
        // Constructors
        
        /**
         * Creates a Read entity for a response.
         * 
         * @param dataWriter this request's writer to get an access to response data
         */
        public Read(ResponseWriter dataWriter) {
            this.dataWriter = dataWriter;
            this.tableWriter = dataWriter.getTableWriter();
            // The containers only keep writers, so building them before the columns are configured
            // does not change the column layout.
            this.parentContainer = new ParentContainer(this.dataWriter);
            this.defaultDisplayCurrencyContainer = new DefaultDisplayCurrencyContainer(this.dataWriter);
            this.partnersContainer = new PartnersContainer(this.dataWriter);
            this.childrenContainer = new ChildrenContainer(this.dataWriter);
            this.generalLedgerContainer = new GeneralLedgerContainer(this.dataWriter);
            
            // configure the response data columns
            List<Field> dataColumns = new LinkedList<>();
            // Column order is name, anyName, nameAndAttributes, parent, level, icon, rowFormat,
            // description, defaultDisplayCurrency, partnersIndex, partners, isAutoCreated,
            // childrenIndex, children, generalLedger.
            addColumns(dataColumns);
            this.dataWriter.setColumns(
                    dataColumns.toArray(new Field[dataColumns.size()]));
        }

        // -----------------------------------------------------------------------------------------
        // Methods
        
        /**
         * Convenience method that writes the {@code name} field.
         * 
         * @param name the field value
         */
        public void setName(Name name) {
            this.dataWriter.setData(nameField, name);
        }

        /**
         * Convenience method that writes the {@code anyName} field.
         * 
         * @param anyName the field value
         */
        public void setAnyName(AnyName anyName) {
            this.dataWriter.setData(anyNameField, anyName);
        }

        /**
         * Convenience method that writes the {@code nameAndAttributes} field.
         * 
         * @param nameAndAttributes the field value
         */
        public void setNameAndAttributes(NameAndAttributes nameAndAttributes) {
            this.dataWriter.setData(nameAndAttributesField, nameAndAttributes);
        }

        /**
         * Writes the parent relationship through its container.
         * 
         * @param parent the rql capable instance
         */
        public final void setParent(RQLHierarchyElement parent) {
            // A null parent is written by the container as URIPath.NIL.
            this.parentContainer.setRQLHierarchyElement(parent);
        }

        /**
         * Convenience method that writes the {@code level} field.
         * 
         * @param level the field value
         */
        public void setLevel(Int32 level) {
            this.dataWriter.setData(levelField, level);
        }
        
        /**
         * Convenience method that writes the {@code level} field.
         * 
         * @param level the field value
         */
        public void setLevel(int level) {
            this.dataWriter.setData(levelField, Int32.valueOf(level));
        }

        /**
         * Convenience method that writes the {@code icon} field.
         * 
         * @param icon the field value
         */
        public void setIcon(Symbol icon) {
            this.dataWriter.setData(iconField, icon);
        }

        /**
         * Convenience method that writes the {@code rowFormat} field.
         * 
         * @param rowFormat the field value
         */
        public void setRowFormat(RowFormat rowFormat) {
            this.dataWriter.setData(rowFormatField, rowFormat);
        }

        /**
         * Convenience method that writes the {@code description} field.
         * 
         * @param description the field value
         */
        public void setDescription(Binary description) {
            this.dataWriter.setData(descriptionField, description);
        }

        /**
         * Writes the default display currency relationship through its container.
         * 
         * @param defaultDisplayCurrency the rql capable instance
         */
        public final void setDefaultDisplayCurrency(DisplayCurrencyRQLCapable defaultDisplayCurrency) {
            // A null currency is written by the container as URIPath.NIL.
            this.defaultDisplayCurrencyContainer.setDisplayCurrencyRQLCapable(defaultDisplayCurrency);
        }

        /**
         * Sets the iterator over the partners that are written on {@link #fillRowData()}.
         * 
         * @param partnersCol the partners iterator
         */
        public void setPartnersIterator(Iterator<? extends LegalEntityPartnerRQLCapable>partnersCol) {
            // The iterator is only stored here. fillRowData advances it to the end.
            this.partnersIterator = partnersCol;
        }
        
        /**
         * Convenience method that writes the {@code isAutoCreated} field.
         * 
         * @param isAutoCreated the field value
         */
        public void setIsAutoCreated(Bool isAutoCreated) {
            this.dataWriter.setData(isAutoCreatedField, isAutoCreated);
        }
        
        /**
         * Convenience method that writes the {@code isAutoCreated} field.
         * 
         * @param isAutoCreated the field value
         */
        public void setIsAutoCreated(boolean isAutoCreated) {
            // This overload wraps the primitive in Bool and writes the same column as
            // setIsAutoCreated(Bool).
            this.dataWriter.setData(isAutoCreatedField, Bool.valueOf(isAutoCreated));
        }
        
        /**
         * Sets the iterator over the children that are written on {@link #fillRowData()}.
         * 
         * @param childrenCol the children iterator
         */
        public void setChildrenIterator(Iterator<? extends RQLHierarchyElement>childrenCol) {
            this.childrenIterator = childrenCol;
        }

        /**
         * Writes the general ledger relationship through its container.
         * 
         * @param generalLedger the rql capable instance
         */
        public final void setGeneralLedger(FinancialPositionModelRQLCapable generalLedger) {
            // A null general ledger is written by the container as URIPath.NIL.
            this.generalLedgerContainer.setFinancialPositionModelRQLCapable(generalLedger);
        }

        /**
         * Writes current data to the response row and proceeds with the next row.
         * 
         * @throws ResourceException if the partners or children iterator is missing
         */
        @Override
        public void fillRowData() throws ResourceException {
            
            // check presence of mandatory relationship columns
            if (this.partnersIterator == null) {
                // Partners are checked before children, so when both iterators are missing the
                // error names the partners field. Nothing is written before either check.
                throw ContractViolationException.mandatoryDataMissing(PartnersContainer.partnerField);
            }
            if (this.childrenIterator == null) {
                throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);
            }
            
            // Both iterators advance in lockstep: each pass takes at most one partner and one
            // child, and the loop continues while either has more. Two partners and four children
            // give write(true) three times and then write(false). Partner indices 0 and 1 are set
            // only in the first two passes. With both empty, a single write(false) happens with no
            // table values set.
            this.partnersContainer.rowIndex = 0;
            this.childrenContainer.rowIndex = 0;
            boolean writeMode;
            do {
                writeMode = false;
                
                // proceed with the child containers where one table-entry is added per element
                if (this.partnersIterator.hasNext()) {
                    LegalEntityPartnerRQLCapable partner = this.partnersIterator.next();
                    this.partnersContainer.setLegalEntityPartnerRQLCapable(partner);
                    // writeMode is cleared only at the start of a pass. Once either iterator sets
                    // it, the other cannot turn it back to false in the same pass.
                    if (this.partnersIterator.hasNext()) {
                        writeMode = true;
                    }
                }
                // This is deliberately not else-if. Partner n and child n are both set before the
                // same write call.
                if (this.childrenIterator.hasNext()) {
                    RQLHierarchyElement rqlEl = this.childrenIterator.next();
                    
                    this.childrenContainer.setRQLHierarchyElement(rqlEl);
                    if (this.childrenIterator.hasNext()) {
                        writeMode = true;
                    }
                }
                // write the row for the current child element
                this.tableWriter.write(writeMode);
            } while (writeMode);
        }

        // -----------------------------------------------------------------------------------------
        // Private methods
        
        /**
         * Appends this request's columns to the given list.
         * 
         * @param columns the columns list
         */
        private static void addColumns(List<Field> columns) {
            columns.add(nameField);
            columns.add(anyNameField);
            columns.add(nameAndAttributesField);
            // The container's column is inserted here, between nameAndAttributes and level. Moving
            // the call moves the column.
            ParentContainer.addColumns(columns);
            columns.add(levelField);
            columns.add(iconField);
            columns.add(rowFormatField);
            columns.add(descriptionField);
            DefaultDisplayCurrencyContainer.addColumns(columns);
            PartnersContainer.addColumns(columns);
            // isAutoCreated sits between the partners columns and the children columns.
            columns.add(isAutoCreatedField);
            ChildrenContainer.addColumns(columns);
            GeneralLedgerContainer.addColumns(columns);
        }

        /**
         * Returns the given resource exception unchanged.
         * 
         * @param resourceException a resource exception
         * @return the same resource exception
         */
        private static ResourceException asResourceException(ResourceException resourceException) {
            return resourceException;
        }
        
        /**
         * A convenience to be used as relationship container.
         */
        public static class ParentContainer implements Response {
            
            // -------------------------------------------------------------------------------------
            // Private data members
            
            private static final DataField<URIPath> parentField =
                DataField.valueOf("parent", URIPath.TYPE, true);
            
            private final ResponseWriter writer;
            
            // -------------------------------------------------------------------------------------
            // Constructors

            /**
             * Creates a container object.
             * 
             * @param writer the response writer
             */
            private ParentContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            // -------------------------------------------------------------------------------------
            // Methods
            
            /**
             * Convenience method that writes the parent field.
             * 
             * @param rqlCapable the rql capable instance
             */
            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rqlCapable) {
                // A missing parent becomes URIPath.NIL, so this branch never hands null to the
                // writer.
                this.writer.setData(parentField, 
                        rqlCapable == null ? URIPath.NIL : rqlCapable.getPath());
            }

            /**
             * Does nothing for this container.
             */
            @Override
            public void fillRowData() { /* nothing to do */ }

            /**
             * Appends this container's columns to the given list.
             * 
             * @param columns the columns list
             */
            private static void addColumns(List<Field> columns) {
                columns.add(parentField);
            }
            
        }
        
        /**
         * A convenience to be used as relationship container.
         */
        public static class DefaultDisplayCurrencyContainer implements Response {
            
            // -------------------------------------------------------------------------------------
            // Private data members
            
            private static final DataField<URIPath> defaultDisplayCurrencyField =
                DataField.valueOf("defaultDisplayCurrency", URIPath.TYPE, true);
            
            private final ResponseWriter writer;
            
            // -------------------------------------------------------------------------------------
            // Constructors

            /**
             * Creates a container object.
             * 
             * @param writer the response writer
             */
            private DefaultDisplayCurrencyContainer(ResponseWriter writer) {
                // This container writes one value per response, so it uses the data writer and not
                // the table writer.
                this.writer = writer;
            }

            // -------------------------------------------------------------------------------------
            // Methods
            
            /**
             * Convenience method that writes the defaultDisplayCurrency field.
             * 
             * @param rqlCapable the rql capable instance
             */
            public void setDisplayCurrencyRQLCapable(@Nullable DisplayCurrencyRQLCapable rqlCapable) {
                this.writer.setData(defaultDisplayCurrencyField, 
                        rqlCapable == null ? URIPath.NIL : rqlCapable.getPath());
            }

            /**
             * Does nothing for this container.
             */
            @Override
            public void fillRowData() { /* nothing to do */ }

            /**
             * Appends this container's columns to the given list.
             * 
             * @param columns the columns list
             */
            private static void addColumns(List<Field> columns) {
                columns.add(defaultDisplayCurrencyField);
            }
            
        }
        
        /**
         * A convenience to be used as container for a list of partners.
         */
        public static class PartnersContainer implements Response {
            
            // -------------------------------------------------------------------------------------
            // Private data members
            
            private static final DataField<URIPath> partnerField =
                DataField.valueOf("partners", URIPath.TYPE, true);
            private static final IndexField indexField =
                new IndexField("partnersIndex");
            private static final TableField tableField = new TableField("partnersContainer"
                    , indexField, new Field[] { partnerField });
            
            private final ResponseWriter writer;
            /**
             * This counter is separate from the one in ChildrenContainer, so each list numbers its
             * entries from 0. Read.fillRowData resets it to 0 for each row.
             */
            private int rowIndex;
            
            // -------------------------------------------------------------------------------------
            // Constructors

            /**
             * Creates a container object.
             * 
             * @param writer the response writer
             */
            private PartnersContainer(ResponseWriter writer) {
                this.rowIndex = 0;
                // Index and partner path change per row, so they go to the table writer.
                this.writer = writer.getTableWriter();
            }
            
            // -------------------------------------------------------------------------------------
            // Methods
            
            /**
             * Convenience method that writes the partner field.
             * 
             * @param rqlCapable the rql capable instance
             */
            public void setLegalEntityPartnerRQLCapable(@Nullable LegalEntityPartnerRQLCapable rqlCapable) {
                // Post-increment means the first partner gets index 0. A null partner still uses
                // up an index and is written as URIPath.NIL.
                this.writer.setData(indexField, Int32.valueOf(this.rowIndex++));
                this.writer.setData(partnerField, 
                        rqlCapable == null ? URIPath.NIL : rqlCapable.getPath());
            }

            /**
             * Does nothing for this container.
             */
            @Override
            public void fillRowData() { /* nothing to do */ }

            /**
             * Appends this container's columns to the given list.
             * 
             * @param columns the columns list
             */
            private static void addColumns(List<Field> columns) {
                columns.add(indexField);
                columns.add(partnerField);
            }
            
        }
        
        /**
         * A convenience to be used as container for a list of children.
         */
        public static class ChildrenContainer implements Response {
            
            // -------------------------------------------------------------------------------------
            // Private data members
            
            private static final DataField<URIPath> childrenField =
                DataField.valueOf("children", URIPath.TYPE, true);
            private static final IndexField indexField =
                new IndexField("childrenIndex");
            private static final TableField tableField = new TableField("childrenContainer"
                    , indexField, new Field[] { childrenField });
            
            private final ResponseWriter writer;
            /**
             * This counter is independent of the partners counter and starts at 0. Read.fillRowData
             * resets it to 0 for each row.
             */
            private int rowIndex;
            
            // -------------------------------------------------------------------------------------
            // Constructors

            /**
             * Creates a container object.
             * 
             * @param writer the response writer
             */
            private ChildrenContainer(ResponseWriter writer) {
                this.rowIndex = 0;
                // Index and child path change per row, so they go to the table writer.
                this.writer = writer.getTableWriter();
            }
            
            // -------------------------------------------------------------------------------------
            // Methods
            
            /**
             * Convenience method that writes the children field.
             * 
             * @param rqlCapable the rql capable instance
             */
            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rqlCapable) {
                // Post-increment means the first child gets index 0 and the fourth gets index 3. A
                // null child still uses up an index.
                this.writer.setData(indexField, Int32.valueOf(this.rowIndex++));
                this.writer.setData(childrenField, 
                        rqlCapable == null ? URIPath.NIL : rqlCapable.getPath());
            }

            /**
             * Does nothing for this container.
             */
            @Override
            public void fillRowData() { /* nothing to do */ }

            /**
             * Appends this container's columns to the given list.
             * 
             * @param columns the columns list
             */
            private static void addColumns(List<Field> columns) {
                columns.add(indexField);
                columns.add(childrenField);
            }
            
        }
        
        /**
         * A convenience to be used as relationship container.
         */
        public static class GeneralLedgerContainer implements Response {
            
            // -------------------------------------------------------------------------------------
            // Private data members
            
            private static final DataField<URIPath> generalLedgerField =
                DataField.valueOf("generalLedger", URIPath.TYPE, true);
            
            private final ResponseWriter writer;
            
            // -------------------------------------------------------------------------------------
            // Constructors

            /**
             * Creates a container object.
             * 
             * @param writer the response writer
             */
            private GeneralLedgerContainer(ResponseWriter writer) {
                // The general ledger is a single relationship, so it is written through the data
                // writer.
                this.writer = writer;
            }

            // -------------------------------------------------------------------------------------
            // Methods
            
            /**
             * Convenience method that writes the generalLedger field.
             * 
             * @param rqlCapable the rql capable instance
             */
            public void setFinancialPositionModelRQLCapable(@Nullable FinancialPositionModelRQLCapable rqlCapable) {
                this.writer.setData(generalLedgerField, 
                        rqlCapable == null ? URIPath.NIL : rqlCapable.getPath());
            }

            /**
             * Does nothing for this container.
             */
            @Override
            public void fillRowData() { /* nothing to do */ }

            /**
             * Appends this container's columns to the given list.
             * 
             * @param columns the columns list
             */
            private static void addColumns(List<Field> columns) {
                columns.add(generalLedgerField);
            }
            
        }
    }

    /**
     * An <i>Update</i> entity that provides a convenient access to request columns.
     */
    public static class Update implements Request {
        
        // -----------------------------------------------------------------------------------------
        // Private data members
            
        private static final DataField<NameAndAttributes> nameAndAttributesField = 
            DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);
        private static final DataField<URIPath> parentField = 
            DataField.valueOf("parent", URIPath.TYPE, false);
        private static final DataField<Symbol> iconField = 
            DataField.valueOf("icon", Symbol.TYPE, false);
        private static final DataField<Binary> descriptionField = 
            DataField.valueOf("description", Binary.TYPE, false);
        /**
         * Unlike the folder Update, this entity also accepts defaultDisplayCurrency. It is read as
         * a path and resolved only in getDefaultDisplayCurrency.
         */
        private static final DataField<URIPath> defaultDisplayCurrencyField =
                DataField.valueOf("defaultDisplayCurrency", URIPath.TYPE, false);
        
        private final RequestReader reader;
        
        // -----------------------------------------------------------------------------------------
        // Constructors
        
        /**
         * Creates an Update entity for a request.
         * 
         * @param reader this request's reader to get an access to request data
         * @throws ResourceException if the given reader is not compatible to this entity
         */
        public Update(RequestReader reader) throws ResourceException {
            this.reader = reader;
            
            // check the request data columns
            List<Field> dataColumns = new LinkedList<>();
            addColumns(dataColumns);
            // These checks run in the constructor and can throw ResourceException, so an Update
            // exists only for a reader that passed both of them.
            this.reader.checkColumns(             
                    dataColumns.toArray(new Field[dataColumns.size()]));
            
            // The getters read plain values with no row index, which relies on this single-row
            // check.
            this.reader.checkSingleRow();
        }

        // -----------------------------------------------------------------------------------------
        // Methods
        
        /**
         * Reads the value from the request column.
         * 
         * @param defaultValue the value to return if the request does not provide the respective 
         *                     column
         * @return returns the field value or the given default value
         */
        public NameAndAttributes getNameAndAttributes(NameAndAttributes defaultValue) throws ResourceException {
            return this.reader.getData(nameAndAttributesField, defaultValue);
        }
        
        /**
         * Convenience method that reads the {@code parent} field.
         * 
         * @param defaultValue the value to return if the request does not provide the field
         * @return the rql capable instance
         * @throws ResourceException if the resource cannot be loaded
         */
        public RQLHierarchyElement getParent(RQLHierarchyElement defaultValue) throws ResourceException {
            // A null default is used here to detect absence, so the caller's default is returned
            // without loading any resource.
            URIPath resourceIdOrNull = this.reader.getData(parentField, null);
            if (resourceIdOrNull == null) {
                return defaultValue;
            }
            // Only a path that is present triggers a load. The result is cast to
            // RQLHierarchyElement.
            return (RQLHierarchyElement)ResourceUtil.loadResource(RQLHierarchyElement.class, resourceIdOrNull);
        }
        
        /**
         * Reads the value from the request column.
         * 
         * @param defaultValue the value to return if the request does not provide the respective 
         *                     column
         * @return returns the field value or the given default value
         */
        public Symbol getIcon(Symbol defaultValue) throws ResourceException {
            return this.reader.getData(iconField, defaultValue);
        }
        
        /**
         * Reads the value from the request column.
         * 
         * @param defaultValue the value to return if the request does not provide the respective 
         *                     column
         * @return returns the field value or the given default value
         */
        public Binary getDescription(Binary defaultValue) throws ResourceException {
            return this.reader.getData(descriptionField, defaultValue);
        }
        
        /**
         * Convenience method that reads the {@code defaultDisplayCurrency} field.
         * 
         * @param defaultValue the value to return if the request does not provide the field
         * @return the rql capable instance
         * @throws ResourceException if the resource cannot be loaded
         */
        public DisplayCurrencyRQLCapable getDefaultDisplayCurrency(DisplayCurrencyRQLCapable defaultValue) throws ResourceException {
            // When the column is absent, the caller's default is returned and no currency is
            // loaded.
            URIPath resourceIdOrNull = this.reader.getData(defaultDisplayCurrencyField, null);
            if (resourceIdOrNull == null) {
                return defaultValue;
            }
            // The loaded resource is cast to DisplayCurrencyRQLCapable.
            return (DisplayCurrencyRQLCapable)ResourceUtil.loadResource(DisplayCurrencyRQLCapable.class, resourceIdOrNull);
        }
        
        /**
         * Checks whether the reader has no content.
         */
        public boolean isReaderContentEmpty() {
            return this.reader.isReaderContentEmpty();
        }

        // -----------------------------------------------------------------------------------------
        // Private methods
        
        /**
         * Appends this entity's columns to the given list.
         * 
         * @param columns the columns list
         */
        private static void addColumns(List<Field> columns) {
            // These are the columns handed to checkColumns. parent and defaultDisplayCurrency
            // arrive as URIPath values.
            columns.add(nameAndAttributesField);
            columns.add(parentField);
            columns.add(iconField);
            columns.add(descriptionField);
            columns.add(defaultDisplayCurrencyField);
        }

        /**
         * Returns the given resource exception unchanged.
         * 
         * @param resourceException a resource exception
         * @return the same resource exception
         */
        private static ResourceException asResourceException(ResourceException resourceException) {
            return resourceException;
        }

    }
}
