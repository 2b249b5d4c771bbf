/*
 * Stores sparkline settings in persistent form. These are an enabled flag, a value order and a
 * diagram type, with both enum-backed fields kept as constant names. The fields use indexes 0 to 2
 * directly, with no offset. Values come from a SparklineConfig or from an XML element padded with
 * defaults. They go back out through getSparklineConfigContainer and toElement, and all access
 * runs through the change manager of the current transaction.
 */
package com.calnolio.summa.database.model.financial.viewconfig;

import com.calnolio.summa.shared.container.financialviewconfig.SparklineConfig;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Persistent Object of {@link SparklineConfig}
 */
@Persistent
public class PersistentSparklineConfig extends DefaultPersistentObject implements
    DefaultObjectGraphMember {

    /**
     * Index for field {@link #enabled}.
     */
    private final static int enabledIndex = 0;

    /**
     * Index for field {@link #valueOrderType}.
     */
    private final static int valueOrderIndex = 1;

    /**
     * Index for field {@link #type}.
     */
    private final static int typeIndex = 2;

    /**
     * Reserved Index.
     */
    private final static int reservedIndex = 3;

    /**
     * Indicates whether the sparkline is enabled.
     */
    private boolean enabled;

    /**
     * The type of how the values should be ordered on the sparkline.
     */
    private String valueOrderType;

    /**
     * The type of sparkline diagram.
     */
    private String type;

    /**
     * Creates Persistent Object for {@link SparklineConfig}
     */
    public PersistentSparklineConfig(SparklineConfig config) {
        // Copies all three values from the container, which must not be null.
        assignFromContainer(config);
    }
    
    /**
     * Creates Persistent Object for {@link SparklineConfig}
     */
    public PersistentSparklineConfig(LNElement xmlElement, SparklineConfig defaultValues) {
        // With no element, for example when a column's XML lacks a SparklineConfig child, the
        // defaults are copied whole. With an element, each missing attribute falls back to its own
        // default.
        if (xmlElement != null) {
            loadFromElement(xmlElement, defaultValues);
        } else {
            assignFromContainer(defaultValues);
        }
    }

    /**
     * @return A {@link SparklineConfig} with the data of this persistent Object.
     */
    public SparklineConfig getSparklineConfigContainer() {
        Transaction txn = Transaction.current();
        // Stored names are turned back into enums with valueOf, so they must match constant names
        // exactly, otherwise an IllegalArgumentException is thrown.
        return new SparklineConfig(
            (boolean) readField(enabledIndex, txn),
            SparklineConfig.SparklineValueOrder.valueOf((String) readField(valueOrderIndex,
                txn)),
            SparklineConfig.SparklineType.valueOf((String) readField(typeIndex, txn)));
    }

    LNElement toElement(String name) {
        Transaction txn = Transaction.current();
        // Uses the same attribute names that loadFromElement reads, so the output can be read back
        // into an equal configuration.
        LNElement xmlElement = new LNElement(name);

        xmlElement.setAttribute("isSparklineEnabled",
            XMLUtil.toString((boolean) readField(enabledIndex, txn)));
        xmlElement.setAttribute("sparklineValueOrderType",
            XMLUtil.toString((String) readField(valueOrderIndex, txn)));
        xmlElement.setAttribute("sparklineType",
            XMLUtil.toString((String) readField(typeIndex, txn)));

        return xmlElement;
    }

    private void assignFromContainer(SparklineConfig container) {
        Transaction txn = Transaction.current();

        writeField(container.isSparkineEnabled(), enabledIndex, txn);
        writeField(container.getSparklineValueOrder().name(), valueOrderIndex,
            txn);
        writeField(container.getSparklineType().name(), typeIndex, txn);
    }

    private void loadFromElement(LNElement xmlElement, SparklineConfig defaultValues) {
        Transaction txn = Transaction.current();

        // For example, an element with only isSparklineEnabled="true" yields enabled true, with
        // order and type taken from defaultValues.
        writeField(XMLUtil.getBoolean(xmlElement, "isSparklineEnabled", defaultValues.isSparkineEnabled()),
            enabledIndex,
            txn);
        writeField(
            XMLUtil.getString(xmlElement, "sparklineValueOrderType", defaultValues.getSparklineValueOrder().name()),
            valueOrderIndex,
            txn);
        writeField(
            XMLUtil.getString(xmlElement, "sparklineType", defaultValues.getSparklineType().name()),
            typeIndex, txn);
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        // Indexes map one to one onto the fields, and anything outside 0 to 2 throws.
        switch (index) {
            case enabledIndex:
                return enabled;
            case valueOrderIndex:
                return valueOrderType;
            case typeIndex:
                return type;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case enabledIndex:
                enabled = (boolean) value;
                return;
            case valueOrderIndex:
                valueOrderType = (String) value;
                return;
            case typeIndex:
                type = (String) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Matches the three cases handled by the _ln_ accessors.
        return 3;
    }

    @Override
    public String _ln_getFieldName(int index) {
        // Returns the XML attribute names rather than the Java field names.
        switch (index) {
            case enabledIndex:
                return "isSparklineEnabled";
            case valueOrderIndex:
                return "sparklineValueOrderType";
            case typeIndex:
                return "sparklineType";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        // None of the three fields is swapped.
        switch (index) {
            case enabledIndex:
                return false;
            case valueOrderIndex:
                return false;
            case typeIndex:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    private Object readField(int index, Transaction txn) {
        return _ln_getChangeManager(txn)
            .getFieldValue(this, index, txn);
    }

    /**
     * Writes go through the transaction's change manager using the plain index, with no offset.
     */
    private void writeField(Object valueToSet, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index, valueToSet, txn);
    }

    private Object readSwapField(int index, Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object valueToSet, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(),
            (Data) valueToSet);
    }

    public PersistentSparklineConfig(LogConstructorElement element) {
        super(element);
    }

    public PersistentSparklineConfig(InstanceConstructorElement element) {
        super(element);
    }
}
