package com.calnolio.summa.database.etl.fsa.transformation;

import com.calnolio.summa.shared.etl.fsa.transformation.DataType;
import com.calnolio.summa.shared.etl.fsa.transformation.FilterConcatenation;
import com.calnolio.summa.shared.etl.fsa.transformation.TransformationConfiguration;
import com.calnolio.summa.shared.etl.fsa.transformation.TransformationFilterLine;

import java.util.List;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Persistent abstract base class for implementations of
 * {@link TransformationConfiguration transformation data}. Takes care of the persistent
 * counterparts for the general transformation configuration attributes.
 */
@Persistent
public abstract class PersistentTransformationConfiguration extends DefaultPersistentObject
        implements DefaultObjectGraphMember {

    /**
     * Persistent counterpart of the {@link TransformationConfiguration}'s
     * transformationConfigurationType.
     */
    private String transformationConfigurationType;

    /**
     * The list of filter lines for posting line data selection.
     */
    private PersistentList<PersistentTransformationFilterLine> postingLineFilterList;

    /**
     * The list of filter lines for posting data selection.
     */
    private PersistentList<PersistentTransformationFilterLine> postingFilterList;

    /**
     * Counterpart of {@link TransformationConfiguration}'s filterConcatenation attribute.
     */
    private FilterConcatenation filterConcatenation;

    // =========================================================================
    // INDICES FOR FIELDS
    // =========================================================================

    private final static int typeIndex = 0;
    /**
     * Indices are chained from typeIndex 0, giving 1, 2 and 3 for the following fields and 4 for
     * reservedIndex.
     */
    private final static int postingLineFilterListIndex = typeIndex + 1;
    private final static int postingFilterListIndex = postingLineFilterListIndex + 1;
    private final static int filterConcatenationIndex = postingFilterListIndex + 1;
    private final static int reservedIndex = filterConcatenationIndex + 1;

    /**
     * Sets this configuration's parameters to that of the specified transient
     * configuration container.
     * 
     * @param transientContainer
     *            Transient container to use as model.
     */
    protected PersistentTransformationConfiguration(TransformationConfiguration transientContainer) {
        Transaction txn = Transaction.current();

        // Both lists must exist before the loops below, which fetch them through
        // getPostingLineFilterList and getPostingFilterList and add to them.
        this.setField(new PersistentArrayList(), postingLineFilterListIndex, txn);
        this.setField(new PersistentArrayList(), postingFilterListIndex, txn);

        // The type is stored as the enum constant's name, not as the enum.
        // PersistentFinancialWareHouseTransformation.getTransformationConfigType turns it back
        // with valueOf.
        this.setField(transientContainer.getTransformationConfigType().name(), typeIndex, txn);

        // Each transient filter line becomes a new persistent object, kept in the transient list's
        // order. An empty list leaves the persistent list empty.
        for(TransformationFilterLine filterLine : transientContainer.getPostingLineFilterList()) {
            this.getPostingLineFilterList(txn).add(new PersistentTransformationFilterLine(filterLine));
        }

        for(TransformationFilterLine filterLine : transientContainer.getPostingFilterList()) {
            this.getPostingFilterList(txn).add(new PersistentTransformationFilterLine(filterLine));
        }

        // Unlike the type, the concatenation is stored as the enum value itself.
        this.setField(transientContainer.getFilterConcatenation(), filterConcatenationIndex, txn);
    }

    /**
     * Creates a persistent configuration container from a xml element created by
     * {@link #getXMLElement(String)}.
     * 
     * @param inputXML
     *            Input xml element containing all configuration data for this object.
     */
    protected PersistentTransformationConfiguration(LNElement inputXML) {
        Transaction txn = Transaction.current();

        // The lists are created here because loadFromXml clears and then fills them; calling clear
        // on an unset list would throw NullPointerException.
        this.setField(new PersistentArrayList(), postingLineFilterListIndex, txn);
        this.setField(new PersistentArrayList(), postingFilterListIndex, txn);

        loadFromXml(inputXML);
    }

    /**
     * Creates a transient container for this persistent configuration.
     * 
     * @return Transient container implementation for this configuration.
     */
    public final TransformationConfiguration createContainer() {
        Transaction txn = Transaction.current();
        // The subclass supplies an empty container of the right type. Both of its lists are
        // cleared before copying, so only the stored filters end up in it, whatever
        // buildConfiguration put there. The lists it returns must therefore be mutable.
        TransformationConfiguration transientContainer = buildConfiguration();

        List<TransformationFilterLine> transientLineFilters = transientContainer.getPostingLineFilterList();
        transientLineFilters.clear();
        // Every filter line is converted with its own createContainer, so the transient container
        // holds new objects and later edits to it do not reach the stored lines.
        for(PersistentTransformationFilterLine filterLine : this.getPostingLineFilterList(txn)) {
            transientLineFilters.add(filterLine.createContainer());
        }

        List<TransformationFilterLine> transientPostingFilters = transientContainer.getPostingFilterList();
        transientPostingFilters.clear();
        for(PersistentTransformationFilterLine filterLine : this.getPostingFilterList(txn)) {
            transientPostingFilters.add(filterLine.createContainer());
        }

        transientContainer.setFilterConcatenation(this.getFilterConcatenation(txn));

        return transientContainer;
    }

    /**
     * Creates a xml element representing this configuration.
     * 
     * @param tagName
     *            Tag name for the created xml element.
     * @return XML element containing all configuration data.
     */
    @Override
    public LNElement getXMLElement(String tagName) {
        Transaction txn = Transaction.current();
        LNElement xmlElement = new LNElement(tagName);

        // The attribute name "transformationConfigurationType" is read back by loadFromXml here.
        // It is also read by PersistentFinancialWareHouseTransformation.loadFromXml, which uses it
        // to pick the subclass.
        xmlElement.setAttribute("transformationConfigurationType", XMLUtil.toString(this.getTransformationConfigurationType(txn)));

        // The wrapper elements are written even when a list is empty, since loadFromXml fetches
        // them with getChild and iterates their children.
        LNElement lineFilterListElement = new LNElement("PostingLineFilters");
        for(PersistentTransformationFilterLine filter : this.getPostingLineFilterList(txn)) {
            lineFilterListElement.addChild(filter.getXMLElement("PostingLineFilter"));
        }
        xmlElement.addChild(lineFilterListElement);

        LNElement postingFilterListElement = new LNElement("PostingFilters");
        for(PersistentTransformationFilterLine filter : this.getPostingFilterList(txn)) {
            postingFilterListElement.addChild(filter.getXMLElement("PostingFilter"));
        }
        xmlElement.addChild(postingFilterListElement);

        // filterConcatenation must be set before this call, as name() is called on it. It is
        // written as the constant's name, which loadFromXml reads back with valueOf.
        xmlElement.setAttribute("filterConcatenation", XMLUtil.toString(this.getFilterConcatenation(txn).name()));

        return xmlElement;
    }

    /**
     * Method for subclasses to create an empty transient container for this
     * configuration.
     * 
     * @return Empty transient container for this configuration.
     */
    protected abstract TransformationConfiguration buildConfiguration();

    /**
     * Getter for readonly property transformationConfigurationType.
     * 
     * @return Type name of this transformation configuration container.
     */
    String getConfigTypeName() {
        // Package-private: read by the owning PersistentFinancialWareHouseTransformation to
        // rebuild its TransformationConfigType.
        Transaction txn = Transaction.current();
        return this.getTransformationConfigurationType(txn);
    }

    /**
     * Creates this persistent container's data from a xml element created by
     * {@link #getXMLElement(String)}.
     * 
     * @param inputXML
     *            Input xml element containing all configuration data for this object.
     */
    private void loadFromXml(LNElement inputXML) {
        Transaction txn = Transaction.current();

        String transformationConfigurationType = XMLUtil.getString(inputXML, "transformationConfigurationType");
        this.setTransformationConfigurationType(transformationConfigurationType, txn);

        // Clearing makes a load replace any existing entries rather than append to them.
        this.getPostingLineFilterList(txn).clear();
        this.getPostingFilterList(txn).clear();

        // The tags "PostingLineFilters"/"PostingLineFilter" and "PostingFilters"/"PostingFilter"
        // must match those written by getXMLElement; children are added in document order.
        LNElement lineFilterElement = inputXML.getChild("PostingLineFilters");
        for(LNElement xmlFilterLine : lineFilterElement.getChildren("PostingLineFilter")) {
            PersistentTransformationFilterLine filterLine = new PersistentTransformationFilterLine(xmlFilterLine);
            this.getPostingLineFilterList(txn).add(filterLine);
        }

        LNElement postingFilterElement = inputXML.getChild("PostingFilters");
        for(LNElement xmlFilterLine : postingFilterElement.getChildren("PostingFilter")) {
            PersistentTransformationFilterLine filterLine = new PersistentTransformationFilterLine(xmlFilterLine);
            this.getPostingFilterList(txn).add(filterLine);
        }
        // A missing filterConcatenation attribute falls back to AND. A present value that is not a
        // FilterConcatenation constant name makes valueOf throw IllegalArgumentException.
        String configuration = XMLUtil.getString(inputXML, "filterConcatenation", FilterConcatenation.AND.name());
        FilterConcatenation filterConcatenation = FilterConcatenation.valueOf(configuration);
        this.setFilterConcatenation(filterConcatenation, txn);
    }

    /**
     * Getter for transformationConfigurationType.
     * 
     * @return Type name of this transformation configuration container.
     */
    private String getTransformationConfigurationType(Transaction txn) {
        return (String) this.getField(typeIndex, txn);
    }

    /**
     * Sets the transformationConfigurationType.
     * 
     * @param transformationConfigurationType
     *            New type name of the transformation configuration.
     */
    private void setTransformationConfigurationType(String transformationConfigurationType, Transaction txn) {
        this.setField(transformationConfigurationType, typeIndex, txn);
    }

    /**
     * Getter for filterConcatenation.
     * 
     * @return Concatenation to use for the filter lines.
     */
    private FilterConcatenation getFilterConcatenation(Transaction txn) {
        return (FilterConcatenation) this.getField(filterConcatenationIndex, txn);
    }

    /**
     * Sets the filterConcatenation.
     * 
     * @param filterConcatenation
     *            New concatenation to use for the filter lines.
     */
    private void setFilterConcatenation(FilterConcatenation filterConcatenation, Transaction txn) {
        this.setField(filterConcatenation, filterConcatenationIndex, txn);
    }

    /**
     * Getter for postingLineFilterList.
     * 
     * @return List of filters for posting lines.
     */
    private PersistentList<PersistentTransformationFilterLine> getPostingLineFilterList(Transaction txn) {
        return (PersistentList<PersistentTransformationFilterLine>) this.getField(postingLineFilterListIndex, txn);
    }

    /**
     * Getter for postingFilterList.
     * 
     * @return List of filters for postings.
     */
    private PersistentList<PersistentTransformationFilterLine> getPostingFilterList(Transaction txn) {
        return (PersistentList<PersistentTransformationFilterLine>) this.getField(postingFilterListIndex, txn);
    }

    /**
     * The case numbers in this and the other _ln_ methods must equal the index constants above: 0
     * type, 1 posting line filters, 2 posting filters, 3 concatenation.
     */
    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0:
                return this.transformationConfigurationType;
            case 1:
                return this.postingLineFilterList;
            case 2:
                return this.postingFilterList;
            case 3:
                return this.filterConcatenation;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                this.transformationConfigurationType = (String) value;
                return;
            case 1:
                this.postingLineFilterList = (PersistentList<PersistentTransformationFilterLine>) value;
                return;
            case 2:
                this.postingFilterList = (PersistentList<PersistentTransformationFilterLine>) value;
                return;
            case 3:
                this.filterConcatenation = (FilterConcatenation) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Must equal the number of cases handled above and reservedIndex (4).
        return 4;
    }

    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "transformationConfigurationType";
            case 1:
                return "postingLineFilterList";
            case 2:
                return "postingFilterList";
            case 3:
                return "filterConcatenation";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * None of the four fields is kept as swap data.
     */
    public boolean _ln_isSwappedField(int index) {
        switch (index) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Reads a field value through the change manager of the given transaction.
     */
    private Object getField(int index, Transaction txn) {
        return _ln_getChangeManager(txn).getFieldValue(this, index, txn);
    }

    /**
     * Writes a field value through the change manager of the given transaction.
     */
    private void setField(Object value, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index, value, txn);
    }

    private Object getSwappedField(int index, Transaction txn) {
        // Swap slots are offset by the superclass field count, so index 0 maps to the first slot
        // after the superclass's own fields.
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void setSwappedField(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Passes straight to the superclass and sets no field itself, unlike the other constructors.
     */
    public PersistentTransformationConfiguration(LogConstructorElement element) {
        super(element);
    }

    public PersistentTransformationConfiguration(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * The persistent implementation for transformation filter lines.
     */
    @Persistent
    public static class PersistentTransformationFilterLine extends DefaultPersistentObject
            implements DefaultObjectGraphMember {

        /**
         * The dimension of the filtered information.
         */
        private String dimension;

        /**
         * The type of data represented by the filter.
         */
        private String dataType;

        /**
         * The lower boundary of the filter.
         */
        private String internalFrom;

        /**
         * The upper boundary of the filter.
         */
        private String internalTo;

        /**
         * Creates a new transformation filter line and sets its attributes to that of
         * the specified container attribute values.
         * 
         * @param transientFilterLine
         *            Transient container to set this filter line's attributes up with.
         */
        public PersistentTransformationFilterLine(TransformationFilterLine transientFilterLine) {
            // The data type is stored as the DataType constant's name; createContainer converts it
            // back with DataType.valueOf.
            Transaction txn = Transaction.current();
            this.setDimension(transientFilterLine.getDimension(), txn);
            this.setDataType(transientFilterLine.getDataType().name(), txn);
            this.setInternalFrom(transientFilterLine.getInternalFrom(), txn);
            this.setInternalTo(transientFilterLine.getInternalTo(), txn);
        }

        /**
         * Creates a persistent container for transformation filter line configurations
         * from an xml element.
         * 
         * @param configElement
         *            Xml element to load the filter configuration from.
         */
        public PersistentTransformationFilterLine(LNElement configElement) {
            Transaction txn = Transaction.current();
            this.setDimension(XMLUtil.getString(configElement, "dimension"), txn);
            // Two dimension names read from XML are rewritten: "LegalEntityCode" becomes
            // "LEGALENTITY" and "AdjustmentLevelCode" becomes "ADJUSTMENTLEVEL". Any other value
            // is kept unchanged. getXMLElement writes the rewritten name, so a load followed by a
            // save changes the XML. The value read must not be null, since equals is called on it.
            if (this.getDimension(txn).equals("LegalEntityCode")) {
                this.setDimension("LEGALENTITY", txn);
            }
            else if (this.getDimension(txn).equals("AdjustmentLevelCode")) {
                this.setDimension("ADJUSTMENTLEVEL", txn);
            }
            // The data type is not checked here. A name that is not a DataType constant fails only
            // in createContainer, where DataType.valueOf throws IllegalArgumentException.
            this.setDataType(XMLUtil.getString(configElement, "dataType"), txn);
            // The XML uses the attribute names "from" and "to" for internalFrom and internalTo,
            // the same names _ln_getFieldName reports.
            this.setInternalFrom(XMLUtil.getString(configElement, "from"), txn);
            this.setInternalTo(XMLUtil.getString(configElement, "to"), txn);

        }

        /**
         * Creates a transient container for this persistent filter configuration.
         * 
         * @return Transient container for this filter configuration.
         */
        public TransformationFilterLine createContainer() {
            Transaction txn = Transaction.current();
            // The dimension goes into the constructor; the data type and boundaries are set
            // afterwards, with from and to passed as the stored strings.
            TransformationFilterLine filterLine = new TransformationFilterLine(this.getDimension(txn));

            filterLine.setDataType(DataType.valueOf(this.getDataType(txn)));
            filterLine.setFrom(this.getInternalFrom(txn));
            filterLine.setTo(this.getInternalTo(txn));
            return filterLine;
        }

        /**
         * Creates a xml element representing this transformation filter line.
         * 
         * @param tagName
         *            Tag name for the created xml element.
         * @return XML element containing the filter line's data.
         */
        @Override
        public LNElement getXMLElement(String tagName) {
            Transaction txn = Transaction.current();
            LNElement xmlElement = new LNElement(tagName);

            // The attribute names must match those read by the XML constructor: dimension,
            // dataType, from and to.
            xmlElement.setAttribute("dimension", XMLUtil.toString(this.getDimension(txn)));

            xmlElement.setAttribute("dataType", XMLUtil.toString(this.getDataType(txn)));

            xmlElement.setAttribute("from", XMLUtil.toString(this.getInternalFrom(txn)));

            xmlElement.setAttribute("to", XMLUtil.toString(this.getInternalTo(txn)));

            return xmlElement;
        }

        /**
         * Getter for dimension.
         * 
         * @return Dimension of the filtered data.
         */
        private String getDimension(Transaction txn) {
            return (String) this.getField(dimensionIndex, txn);
        }

        /**
         * Sets the dimension.
         * 
         * @param newDimension
         *            New dimension attribute for the filter line.
         */
        private void setDimension(String newDimension, Transaction txn) {
            this.setField(newDimension, dimensionIndex, txn);
        }

        /**
         * Getter for dataType.
         * 
         * @param txn
         *            Current transaction.
         * @return Data type of the filtered data.
         */
        private String getDataType(Transaction txn) {
            return (String) this.getField(dataTypeIndex, txn);
        }

        /**
         * Sets the dataType.
         * 
         * @param newDataType
         *            New data type for the filter line.
         * @param txn
         *            Current transaction.
         */
        private void setDataType(String newDataType, Transaction txn) {
            this.setField(newDataType, dataTypeIndex, txn);
        }

        /**
         * Getter for internalFrom.
         * 
         * @return Lower boundary for the filtered data.
         */
        private String getInternalFrom(Transaction txn) {
            return (String) this.getField(internalFromIndex, txn);
        }

        /**
         * Sets the internalFrom.
         * 
         * @param newInternalFrom
         *            New lower boundary for the filter line.
         */
        private void setInternalFrom(String newInternalFrom, Transaction txn) {
            this.setField(newInternalFrom, internalFromIndex, txn);
        }

        /**
         * Getter for internalTo.
         * 
         * @return Upper boundary for the filtered data.
         */
        private String getInternalTo(Transaction txn) {
            return (String) this.getField(internalToIndex, txn);
        }

        /**
         * Sets the internalTo.
         * 
         * @param newInternalTo
         *            New upper boundary for the filter line.
         */
        private void setInternalTo(String newInternalTo, Transaction txn) {
            this.setField(newInternalTo, internalToIndex, txn);
        }

        /**
         * The case numbers here and in the other _ln_ methods must equal the index constants at
         * the end of this class: 0 dimension, 1 dataType, 2 from, 3 to.
         */
        public Object _ln_getFieldValue(int index) {
            switch (index) {
                case 0:
                    return this.dimension;
                case 1:
                    return this.dataType;
                case 2:
                    return this.internalFrom;
                case 3:
                    return this.internalTo;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }

        public void _ln_setFieldValue(int index, Object value) {
            switch (index) {
                case 0:
                    this.dimension = (String) value;
                    return;
                case 1:
                    this.dataType = (String) value;
                    return;
                case 2:
                    this.internalFrom = (String) value;
                    return;
                case 3:
                    this.internalTo = (String) value;
                    return;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }

        @Override
        public int _ln_getFieldCount() {
            // Must equal the number of cases handled above and reservedIndex (4).
            return 4;
        }

        /**
         * Indices 2 and 3 report "from" and "to" rather than the Java field names internalFrom and
         * internalTo.
         */
        public String _ln_getFieldName(int index) {
            switch (index) {
                case 0:
                    return "dimension";
                case 1:
                    return "dataType";
                case 2:
                    return "from";
                case 3:
                    return "to";
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }

        public boolean _ln_isSwappedField(int index) {
            switch (index) {
                case 0:
                    return false;
                case 1:
                    return false;
                case 2:
                    return false;
                case 3:
                    return false;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }

        /**
         * Reads a field value through the change manager of the given transaction.
         */
        private Object getField(int index, Transaction txn) {
            return _ln_getChangeManager(txn).getFieldValue(this, index, txn);
        }

        /**
         * Writes a field value through the change manager of the given transaction.
         */
        private void setField(Object value, int index, Transaction txn) {
            _ln_getChangeManager(txn).setFieldValue(this, index, value, txn);
        }

        private Object getSwappedField(int index, Transaction txn) {
            return txn.readSwapData(this, index + super._ln_getFieldCount());
        }

        private void setSwappedField(Object value, int index, Transaction txn) {
            txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
        }

        public PersistentTransformationFilterLine(LogConstructorElement element) {
            super(element);
        }

        public PersistentTransformationFilterLine(InstanceConstructorElement element) {
            super(element);
        }

        // =========================================================================
        // INDICES FOR FIELDS
        // =========================================================================

        private final static int dimensionIndex = 0;
        /**
         * Indices are chained from dimensionIndex 0, giving 1 to 3 for the following fields and 4
         * for reservedIndex.
         */
        private final static int dataTypeIndex = dimensionIndex + 1;
        private final static int internalFromIndex = dataTypeIndex + 1;
        private final static int internalToIndex = internalFromIndex + 1;
        private final static int reservedIndex = internalToIndex + 1;
    }
}
