/*
 * Persists an adjust-booking-line transformation configuration as a transactional object: a base
 * dimension, its data type, a destination dimension and an ordered list of matching lines. It can
 * be built from the shared configuration DTO or from XML, written back to XML with getXMLElement,
 * and turned into a fresh DTO by buildConfiguration. Each scalar read and write goes through the
 * current Transaction's change manager, addressed by a local index shifted past the superclass's
 * four fields. The _ln_ hooks map those global indexes to the Java fields for the persistence
 * layer, and the nested class applies the same scheme to each matching line.
 */
package com.calnolio.summa.database.etl.fsa.transformation;

import com.calnolio.summa.shared.etl.fsa.transformation.AdjustBookingLineTransformationConfiguration;
import com.calnolio.summa.shared.etl.fsa.transformation.DataType;
import com.calnolio.summa.shared.etl.fsa.transformation.TransformationConfiguration;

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
 * Its own four persisted values sit at global field indexes 4 to 7, after the superclass's indexes
 * 0 to 3; for example local index 2, the destination dimension, is stored at global index 6.
 */
public class PersistentAdjustBookingLineTransformationConfiguration
extends PersistentTransformationConfiguration implements DefaultObjectGraphMember {
    private static final int baseDimensionIndex = 0;
    private static final int baseDimensionDataTypeIndex = 1;
    private static final int destinationDimensionIndex = 2;
    private static final int matchingLinesIndex = 3;
    private static final int spareIndex = 4;
    /**
     * The three string fields are assigned only in _ln_setFieldValue and are otherwise reached
     * through readField and writeField, so every change runs through the transaction's change
     * manager.
     */
    private String baseDimension;
    private String baseDimensionDataType;
    private String destinationDimension;
    /**
     * Unlike the strings, this list is assigned directly in two constructors and iterated
     * directly; its entries are persistent objects of their own.
     */
    private PersistentList<PersistentAdjustBookingMatchingTransformationLine> matchingTransformationLineList;

    /**
     * Copies a configuration DTO into persistent state within the current transaction; the data
     * type enum is stored by its name so that buildConfiguration can restore it with
     * DataType.valueOf, and matching lines keep their DTO order.
     */
    public PersistentAdjustBookingLineTransformationConfiguration(AdjustBookingLineTransformationConfiguration configuration) {
        super(configuration);
        Transaction tx = Transaction.current();
        // The list has to exist before the loop below adds to it.
        this.matchingTransformationLineList = new PersistentArrayList<PersistentAdjustBookingMatchingTransformationLine>();
        this.writeField(configuration.getBaseDimension(), 0, tx);
        this.writeField(configuration.getBaseDimensionDataType().name(), 1, tx);
        this.writeField(configuration.getTargetDimension(), 2, tx);
        for (AdjustBookingLineTransformationConfiguration.AdjustBookingMatchingTransformationLine matchingTransformationLine : configuration.getMatchingTransformationLineList()) {
            this.matchingTransformationLineList.add(new PersistentAdjustBookingMatchingTransformationLine(matchingTransformationLine));
        }
    }
    /**
     * Rebuilds the state from XML in the layout produced by getXMLElement; the list is created
     * first because readXml clears and then fills it.
     */
    public PersistentAdjustBookingLineTransformationConfiguration(LNElement xml) {
        super(xml);
        this.matchingTransformationLineList = new PersistentArrayList<PersistentAdjustBookingMatchingTransformationLine>();
        this.readXml(xml);
    }
    /**
     * This constructor and the next only hand the element to the superclass and set no fields of
     * this class.
     */
    public PersistentAdjustBookingLineTransformationConfiguration(LogConstructorElement element) {
        super(element);
    }
    public PersistentAdjustBookingLineTransformationConfiguration(InstanceConstructorElement element) {
        super(element);
    }
    /**
     * Serialises the three strings as attributes on the superclass element and each matching line
     * as a MatchingTransformation child under one MatchingTransformations element, the layout
     * readXml reads back.
     */
    @Override
    public LNElement getXMLElement(String tag) {
        Transaction tx = Transaction.current();
        LNElement xml = super.getXMLElement(tag);
        xml.setAttribute("baseDimension", XMLUtil.toString((String)this.readField(0, tx)));
        xml.setAttribute("baseDimensionDataType", XMLUtil.toString((String)this.readField(1, tx)));
        xml.setAttribute("destinationDimension", XMLUtil.toString((String)this.readField(2, tx)));
        LNElement matchingTransformations = new LNElement("MatchingTransformations");
        this.matchingTransformationLineList.forEach(map -> matchingTransformations.addChild(map.toXmlElement("MatchingTransformation")));
        xml.addChild(matchingTransformations);
        return xml;
    }
    /**
     * Creates a new DTO from the current transactional values; DataType.valueOf throws
     * IllegalArgumentException if the stored name matches no constant and NullPointerException if
     * it is null.
     */
    @Override
    protected TransformationConfiguration buildConfiguration() {
        Transaction tx = Transaction.current();
        AdjustBookingLineTransformationConfiguration configuration = new AdjustBookingLineTransformationConfiguration();
        configuration.setBaseDimension((String)this.readField(0, tx));
        configuration.setBaseDimensionDataType(DataType.valueOf((String)this.readField(1, tx)));
        configuration.setTargetDimension((String)this.readField(2, tx));
        // Index i is passed so each line is added at its stored position; for a list of three
        // lines the DTO receives them at 0, 1 and 2 in the same order.
        for (int i = 0; i < this.matchingTransformationLineList.size(); ++i) {
            PersistentAdjustBookingMatchingTransformationLine map = this.matchingTransformationLineList.get(i);
            AdjustBookingLineTransformationConfiguration.AdjustBookingMatchingTransformationLine matchingLine = configuration.addAdjustBookingMatchingTransformationLine(i, map.getFrom());
            matchingLine.setDestinationCode(map.getDestinationCode());
            matchingLine.setDestinationName(map.getDestinationName());
            matchingLine.setTo(map.getTo());
        }
        return configuration;
    }
    /**
     * Writes the three attribute values into local indexes 0 to 2 and replaces the list contents
     * with one persistent line per MatchingTransformation child; clearing first keeps a repeated
     * call from appending duplicates.
     */
    private void readXml(LNElement xml) {
        Transaction tx = Transaction.current();
        this.writeField(XMLUtil.getString(xml, "baseDimension"), 0, tx);
        this.writeField(XMLUtil.getString(xml, "baseDimensionDataType"), 1, tx);
        this.writeField(XMLUtil.getString(xml, "destinationDimension"), 2, tx);
        this.matchingTransformationLineList.clear();
        List<LNElement> matchingTransformations = xml.getChild("MatchingTransformations").getChildren("MatchingTransformation");
        matchingTransformations.forEach(map -> this.matchingTransformationLineList.add(new PersistentAdjustBookingMatchingTransformationLine(map)));
    }

    // Field access hooks of the persistence layer; indexes below 4 belong to the superclass.
    @Override
    public Object _ln_getFieldValue(int i) {
        // Indexes 4 to 7 are shifted down to cases 0 to 3; for example i = 5 gives case 1, the
        // base dimension data type, and any index of 8 or more reaches the default and throws.
        if (i < 4) {
            return super._ln_getFieldValue(i);
        }
        switch (i - 4) {
            case 0:
                return baseDimension;
            case 1:
                return baseDimensionDataType;
            case 2:
                return destinationDimension;
            case 3:
                return matchingTransformationLineList;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }
    @Override
    public void _ln_setFieldValue(int i, Object value) {
        // Uses the same index mapping as _ln_getFieldValue; each value is cast to the field's
        // type, so a value of another type raises ClassCastException.
        if (i < 4) {
            super._ln_setFieldValue(i, value);
            return;
        }
        switch (i - 4) {
            case 0:
                baseDimension = (String) value;
                return;
            case 1:
                baseDimensionDataType = (String) value;
                return;
            case 2:
                destinationDimension = (String) value;
                return;
            case 3:
                matchingTransformationLineList = (PersistentList) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }
    @Override
    public int _ln_getFieldCount() {
        // Four superclass fields plus this class's four, matching the highest index 7 handled by
        // the hooks.
        return 8;
    }
    @Override
    public String _ln_getFieldName(int i) {
        // For indexes 4 to 7 the returned names equal the Java field names.
        if (i < 4) {
            return super._ln_getFieldName(i);
        }
        switch (i - 4) {
            case 0:
                return "baseDimension";
            case 1:
                return "baseDimensionDataType";
            case 2:
                return "destinationDimension";
            case 3:
                return "matchingTransformationLineList";
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }
    @Override
    public boolean _ln_isSwappedField(int i) {
        // None of this class's own four fields is swapped.
        if (i < 4) {
            return super._ln_isSwappedField(i);
        }
        switch (i - 4) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }
    /**
     * Adds 4 to turn a local index 0 to 3 into the global index and reads through the change
     * manager for the given transaction; readField(0, tx) reads global index 4, the base
     * dimension.
     */
    private Object readField(int i, Transaction tx) {
        return _ln_getChangeManager(tx).getFieldValue(this, i + 4, tx);
    }
    /**
     * Counterpart of readField: the change manager of the given transaction records the write at
     * the same shifted index.
     */
    private void writeField(Object value, int i, Transaction tx) {
        _ln_getChangeManager(tx).setFieldValue(this, i + 4, value, tx);
    }
    private Object readSwapField(int i, Transaction tx) {
        return tx.readSwapData(this, i + super._ln_getFieldCount());
    }
    private void writeSwapField(Object value, int i, Transaction tx) {
        tx.writeSwapData(this, i + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * One matching rule of the configuration, persisting destination code, destination name, from
     * and to at indexes 0 to 3 with no offset, as its readField and writeField add 0.
     */
    @Persistent
    public static class PersistentAdjustBookingMatchingTransformationLine extends DefaultPersistentObject
            implements DefaultObjectGraphMember {
        private static final int destinationCodeIndex = 0;
        private static final int destinationNameIndex = 1;
        private static final int fromIndex = 2;
        private static final int toIndex = 3;
        private static final int spareIndex = 4;
        private String destinationCode;
        private String destinationName;
        private String from;
        private String to;

        /**
         * Stores the DTO line's internal from and to values, which getFrom and getTo later return
         * as they were stored.
         */
        public PersistentAdjustBookingMatchingTransformationLine(AdjustBookingLineTransformationConfiguration.AdjustBookingMatchingTransformationLine matchingTransformationLine) {
            Transaction tx = Transaction.current();
            this.writeField(matchingTransformationLine.getDestinationCode(), 0, tx);
            this.writeField(matchingTransformationLine.getDestinationName(), 1, tx);
            this.writeField(matchingTransformationLine.getInternalFrom(), 2, tx);
            this.writeField(matchingTransformationLine.getInternalTo(), 3, tx);
        }
        /**
         * Reads the four attributes written by toXmlElement into the same four indexes.
         */
        public PersistentAdjustBookingMatchingTransformationLine(LNElement xml) {
            Transaction tx = Transaction.current();
            this.writeField(XMLUtil.getString(xml, "destinationCode"), 0, tx);
            this.writeField(XMLUtil.getString(xml, "destinationName"), 1, tx);
            this.writeField(XMLUtil.getString(xml, "from"), 2, tx);
            this.writeField(XMLUtil.getString(xml, "to"), 3, tx);
        }
        public PersistentAdjustBookingMatchingTransformationLine(LogConstructorElement element) {
            super(element);
        }
        public PersistentAdjustBookingMatchingTransformationLine(InstanceConstructorElement element) {
            super(element);
        }
        /**
         * Each getter reads its value through the current transaction's change manager.
         */
        String getDestinationCode() {
            Transaction tx = Transaction.current();
            return (String)this.readField(0, tx);
        }
        String getDestinationName() {
            Transaction tx = Transaction.current();
            return (String)this.readField(1, tx);
        }
        String getFrom() {
            Transaction tx = Transaction.current();
            return (String)this.readField(2, tx);
        }
        String getTo() {
            Transaction tx = Transaction.current();
            return (String)this.readField(3, tx);
        }
        /**
         * Builds an element with the given tag whose four attributes are the ones the XML
         * constructor reads, so a line survives an XML round trip.
         */
        LNElement toXmlElement(String tag) {
            Transaction tx = Transaction.current();
            LNElement xml = new LNElement(tag);
            xml.setAttribute("destinationCode", XMLUtil.toString((String)this.readField(0, tx)));
            xml.setAttribute("destinationName", XMLUtil.toString((String)this.readField(1, tx)));
            xml.setAttribute("from", XMLUtil.toString((String)this.readField(2, tx)));
            xml.setAttribute("to", XMLUtil.toString((String)this.readField(3, tx)));
            return xml;
        }

        // Field access hooks of the persistence layer.
        public Object _ln_getFieldValue(int i) {
            // Indexes map one to one to the fields; anything outside 0 to 3 throws.
            switch (i) {
                case 0:
                    return destinationCode;
                case 1:
                    return destinationName;
                case 2:
                    return from;
                case 3:
                    return to;
                default:
                    throw new IllegalStateException("wrong index: " + i);
            }
        }
        public void _ln_setFieldValue(int i, Object value) {
            switch (i) {
                case 0:
                    destinationCode = (String) value;
                    return;
                case 1:
                    destinationName = (String) value;
                    return;
                case 2:
                    from = (String) value;
                    return;
                case 3:
                    to = (String) value;
                    return;
                default:
                    throw new IllegalStateException("wrong index: " + i);
            }
        }
        @Override
        public int _ln_getFieldCount() {
            return 4;
        }
        public String _ln_getFieldName(int i) {
            switch (i) {
                case 0:
                    return "destinationCode";
                case 1:
                    return "destinationName";
                case 2:
                    return "from";
                case 3:
                    return "to";
                default:
                    throw new IllegalStateException("wrong index: " + i);
            }
        }
        /**
         * None of the line's four fields is swapped.
         */
        public boolean _ln_isSwappedField(int i) {
            switch (i) {
                case 0:
                    return false;
                case 1:
                    return false;
                case 2:
                    return false;
                case 3:
                    return false;
                default:
                    throw new IllegalStateException("wrong index: " + i);
            }
        }
        /**
         * Local and global indexes coincide here, so readField(3, tx) reads the to value at global
         * index 3.
         */
        private Object readField(int i, Transaction tx) {
            return _ln_getChangeManager(tx).getFieldValue(this, i + 0, tx);
        }
        private void writeField(Object value, int i, Transaction tx) {
            _ln_getChangeManager(tx).setFieldValue(this, i + 0, value, tx);
        }
        private Object readSwapField(int i, Transaction tx) {
            return tx.readSwapData(this, i + super._ln_getFieldCount());
        }
        private void writeSwapField(Object value, int i, Transaction tx) {
            tx.writeSwapData(this, i + super._ln_getFieldCount(), (Data) value);
        }
    }
}
