/*
 * Stores a per-difference column configuration in persistent form. On top of the common
 * diff-column data it adds a highlight flag, a decimals setting kept as an enum constant name, and
 * its own PersistentSparklineConfig. These three fields live at local indexes 0 to 2, shifted by
 * reservedIndex + 1 = 4 so the superclass keeps slots 0 to 3. Every read and write goes through
 * the change manager of the current transaction. Data arrives from a shared container in the
 * constructor or from XML through loadFromXML. It leaves again through fillContainerByPersistent
 * and getXMLElement.
 */
package com.calnolio.summa.database.model.financial.viewconfig;

import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.PerDiffFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.SparklineConfig;

import java.util.List;

import ln.base_data.Data;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * getType returns 2 for this kind, while the traffic light kind returns 3.
 */
public class PersistentPerDiffFinancialViewColumnConfig extends
    AbstractPersistentDiffFinancialViewColumnConfig implements DefaultObjectGraphMember {

    /**
     * Index for field {@link #highlightColumn}.
     */
    private final static int highlightColumnIndex = 0;

    /**
     * Index for field {@link #decimals}.
     */
    private final static int decimalsIndex = 1;

    /**
     * Index for reference {@link #sparklineConfig}.
     */
    private final static int sparklineConfigIndex = 2;

    /**
     * Reserved Index.
     */
    private final static int reservedIndex = 3;

    /**
     * Indicates whether the column shall be highlighted in this view.
     */
    private boolean highlightColumn;

    /**
     * The decimals for display.
     */
    private String decimals;

    /**
     * The sparkline configuration.
     */
    private PersistentSparklineConfig sparklineConfig;

    /**
     * The container must be a PerDiffFinancialViewColumnConfig, otherwise the cast fails. Decimals
     * is stored by enum name, and the sparkline settings are wrapped in a new persistent object.
     */
    protected PersistentPerDiffFinancialViewColumnConfig(AbstractFinancialViewColumnConfig container,
        List<AbstractFinancialViewColumnConfig> subColumns) {
        super(container, subColumns);

        Transaction txn = Transaction.current();
        PerDiffFinancialViewColumnConfig cContainer = (PerDiffFinancialViewColumnConfig) container;

        // The writes come after super(...) so the superclass slots 0 to 3 are set up first.
        writeField(cContainer.isHighlightColumn(), highlightColumnIndex, txn);
        writeField(cContainer.getDecimals().name(), decimalsIndex, txn);
        writeField(new PersistentSparklineConfig(container.getSparklineConfig()), sparklineConfigIndex,
            txn);
    }

    protected PersistentPerDiffFinancialViewColumnConfig(LNElement xmlElement) {
        super(xmlElement);

        loadFromXML(xmlElement);
    }

    @Override
    public void fillContainerByPersistent(AbstractFinancialViewColumnConfig container,
        List<AbstractFinancialViewColumnConfig> trueSubColumns) {
        Transaction txn = Transaction.current();

        // Fills the common fields through the superclass, then this class's three. The stored
        // decimals string must be an exact Decimals constant name, since valueOf throws
        // IllegalArgumentException otherwise.
        super.fillContainerByPersistent(container, trueSubColumns);
        PerDiffFinancialViewColumnConfig cContainer = (PerDiffFinancialViewColumnConfig) container;
        cContainer.setHighlightColumn((boolean) readField(highlightColumnIndex, txn));
        cContainer.setDecimals(
            FinancialViewConfig.Decimals.valueOf((String) readField(decimalsIndex, txn)));
        container.setSparklineConfig(
            ((PersistentSparklineConfig) readField(sparklineConfigIndex, txn)).getSparklineConfigContainer());
    }

    @Override
    public AbstractFinancialViewColumnConfig createDefaultContainer() {
        return PerDiffFinancialViewColumnConfig.getDefaultContainer();
    }

    @Override
    public byte getType() {
        return 2;
    }

    void loadFromXML(LNElement xmlElement) {
        Transaction txn = Transaction.current();

        // A missing highlightColumn attribute reads as false. A missing SparklineConfig child
        // gives null, and the sparkline constructor then falls back to
        // SparklineConfig.getDefault().
        writeField(XMLUtil.getBoolean(xmlElement, "highlightColumn", false),
            highlightColumnIndex, txn);
        writeField(
            new PersistentSparklineConfig(xmlElement.getChild("SparklineConfig"),
                SparklineConfig.getDefault()),
            sparklineConfigIndex, txn);

        // A numeric "decimals" attribute wins over "decimalsEnum". A value of 0 becomes
        // NO_DECIMALS and any other value, such as 3, becomes TWO_DECIMALS.
        if (XMLUtil.containsAttribute(xmlElement, "decimals")) {
            byte oldDecimals = XMLUtil.getByte(xmlElement, "decimals");
            if (oldDecimals == 0) {
                writeField(FinancialViewConfig.Decimals.NO_DECIMALS.name(), decimalsIndex, txn);
            } else {
                writeField(FinancialViewConfig.Decimals.TWO_DECIMALS.name(), decimalsIndex, txn);
            }
        } else {
            // The string is stored without checking and is only turned into an enum later, in
            // fillContainerByPersistent.
            writeField(XMLUtil.getString(xmlElement, "decimalsEnum"), decimalsIndex, txn);
        }
    }

    @Override
    public LNElement getXMLElement(String nodeName) {
        Transaction txn = Transaction.current();

        LNElement xmlElement = super.getXMLElement(nodeName);
        xmlElement.setAttribute("highlightColumn", XMLUtil.toString((boolean) readField(
            highlightColumnIndex, txn)));
        // Only the "decimalsEnum" attribute is written, so reading this XML back takes the else
        // branch of loadFromXML.
        xmlElement.setAttribute("decimalsEnum", XMLUtil.toString(
            (String) readField(decimalsIndex, txn)));
        xmlElement.addChild(
            ((PersistentSparklineConfig) readField(sparklineConfigIndex, txn)).toElement("SparklineConfig"));

        return xmlElement;
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        // Global indexes 0 to 3 belong to the superclass. Index 5, for example, maps to 5 - 4 = 1,
        // which is decimals.
        if (index < reservedIndex + 1) {
            return super._ln_getFieldValue(index);
        }

        switch (index - (reservedIndex + 1)) {
            case highlightColumnIndex:
                return highlightColumn;
            case decimalsIndex:
                return decimals;
            case sparklineConfigIndex:
                return sparklineConfig;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < reservedIndex + 1) {
            super._ln_setFieldValue(index, value);
            return;
        }

        switch (index - (reservedIndex + 1)) {
            case highlightColumnIndex:
                highlightColumn = (boolean) value;
                return;
            case decimalsIndex:
                decimals = (String) value;
                return;
            case sparklineConfigIndex:
                sparklineConfig = (PersistentSparklineConfig) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Three own fields plus the four reserved slots give 7.
        return 3 + reservedIndex + 1;
    }

    /**
     * The names follow the same offset mapping as _ln_getFieldValue.
     */
    @Override
    public String _ln_getFieldName(int index) {
        if (index < reservedIndex + 1) {
            return super._ln_getFieldName(index);
        }

        switch (index - (reservedIndex + 1)) {
            case highlightColumnIndex:
                return "highlightColumn";
            case decimalsIndex:
                return "decimals";
            case sparklineConfigIndex:
                return "sparklineConfig";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < reservedIndex + 1) {
            return super._ln_isSwappedField(index);
        }

        switch (index - (reservedIndex + 1)) {
            // None of this class's fields are swapped.
            case highlightColumnIndex:
                return false;
            case decimalsIndex:
                return false;
            case sparklineConfigIndex:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    private Object readField(int index, Transaction txn) {
        // Converts a local index to a global one, so local 2 (the sparkline) becomes slot 6.
        return _ln_getChangeManager(txn)
            .getFieldValue(this, reservedIndex + 1 + index, txn);
    }

    private void writeField(Object valueToSet, int index, Transaction txn) {
        _ln_getChangeManager(txn)
            .setFieldValue(this, reservedIndex + 1 + index, valueToSet, txn);
    }

    private Object readSwapField(int index, Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object valueToSet, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) valueToSet);
    }

    public PersistentPerDiffFinancialViewColumnConfig(LogConstructorElement element) {
        super(element);
    }

    public PersistentPerDiffFinancialViewColumnConfig(InstanceConstructorElement element) {
        super(element);
    }

}
