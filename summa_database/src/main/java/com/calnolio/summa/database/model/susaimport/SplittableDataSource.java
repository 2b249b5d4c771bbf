/*
 * Adds one persistent field to DataSource: a PersistentSplitImportOptions object holding the
 * split-import settings. Every value-creating constructor stores a fresh default options object,
 * and the XML constructor then replaces it with one read from a SplitImportOptions child element
 * when one is present. The settings leave through getPanelData, splitImportOptions and
 * getLNXMLElement, and come back in through setPanelData. The field sits at absolute index 9,
 * after the indices 0 to 8 handled by DataSource.
 */
package com.calnolio.summa.database.model.susaimport;

import com.calnolio.summa.shared.parsers.lnscript.SplitImportOptions;

import java.util.Map;

import ln.base_data.Data;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public abstract class SplittableDataSource extends DataSource implements DefaultObjectGraphMember {
    private PersistentSplitImportOptions splitOptions;
    /**
     * Local index 0; getPersistentField and setPersistentField add 9, so the value lives at
     * absolute index 9, which is case 0 of the index-minus-9 switches below.
     */
    private static int splitOptionsIndex;
    private static int spareIndex = splitOptionsIndex + 1;

    public SplittableDataSource() {
        Transaction tx = Transaction.current();
        setPersistentField(new PersistentSplitImportOptions(), SplittableDataSource.splitOptionsIndex, tx);

    }

    /**
     * super(xml) sets DataSource's fields first; a default options object is then stored, and
     * loadSplitImportOptions may replace it with one built from XML.
     */
    public SplittableDataSource(LNElement xml) {
        super(xml);

        Transaction tx = Transaction.current();
        setPersistentField(new PersistentSplitImportOptions(), SplittableDataSource.splitOptionsIndex, tx);
        loadSplitImportOptions(xml);
    }

    /**
     * The split options are not taken from rhs; a fresh default object is stored instead.
     */
    public SplittableDataSource(DataSource rhs) {
        super(rhs);

        Transaction tx = Transaction.current();
        setPersistentField(new PersistentSplitImportOptions(), SplittableDataSource.splitOptionsIndex, tx);
    }


    /**
     * Puts a new SplitImportOptions under the key splitImportOptions; setPanelData reads the same
     * key back.
     */
    @NotNull
    @Override
    public Map<String, Object> getPanelData() {
        Transaction tx = Transaction.current();
        Map<String, Object> map = super.getPanelData();

        map.put("splitImportOptions",
                ((PersistentSplitImportOptions)getPersistentField(SplittableDataSource.splitOptionsIndex, tx)).getOptions());

        return map;
    }

    /**
     * Copies into the already stored options object instead of storing a new one. The map must
     * hold a SplitImportOptions under splitImportOptions; a missing key hands null to setOptions.
     */
    @Override
    public void setPanelData(Map<String, Object> panelData) {
        Transaction tx = Transaction.current();
        ((PersistentSplitImportOptions)getPersistentField(SplittableDataSource.splitOptionsIndex, tx)).
            setOptions((SplitImportOptions)panelData.get("splitImportOptions"));

        super.setPanelData(panelData);
    }

    /**
     * The child is named SplitImportOptions, the name loadSplitImportOptions looks for, so XML
     * written here restores the same settings.
     */
    @Override
    public LNElement getLNXMLElement(String elementName) {
        Transaction tx = Transaction.current();
        LNElement ret = super.getLNXMLElement(elementName);

        ret.addChild(((PersistentSplitImportOptions)getPersistentField(
                SplittableDataSource.splitOptionsIndex, tx)).getXMLElement("SplitImportOptions"));

        return ret;
    }

    public SplitImportOptions splitImportOptions() {
        Transaction tx = Transaction.current();
        return ((PersistentSplitImportOptions)getPersistentField(SplittableDataSource.splitOptionsIndex, tx)).getOptions();
    }

    /**
     * Without that child, a default object is stored, giving the same state as the no-arg
     * constructor.
     */
    private void loadSplitImportOptions(LNElement xml) {
        Transaction tx = Transaction.current();
        LNElement child = xml.getChild("SplitImportOptions");

        if (child != null) {
            setPersistentField(new PersistentSplitImportOptions(child), SplittableDataSource.splitOptionsIndex, tx);
        }
        else {
            setPersistentField(new PersistentSplitImportOptions(), SplittableDataSource.splitOptionsIndex, tx);
        }
    }

    // Field indices 0..8 belong to DataSource, this class adds index 9.
    @Override
    public Object _ln_getFieldValue(int index) {
        // Indices below 9 go to DataSource; for example, index 9 becomes case 0 and returns
        // splitOptions, while index 10 becomes case 1 and throws.
        if (index < 9) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 9) {
            case 0:
                return splitOptions;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 9) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 9) {
            case 0:
                splitOptions = (PersistentSplitImportOptions) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Nine inherited fields plus splitOptions.
        return 10;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 9) {
            return super._ln_getFieldName(index);
        }
        switch (index - 9) {
            case 0:
                return "persistentSplitImportOptions";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < 9) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 9) {
            case 0:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Adds 9 to turn the local index into the absolute one the change manager uses.
     */
    private Object getPersistentField(int index, Transaction tx) {
        return _ln_getChangeManager(tx).getFieldValue(this, index + 9, tx);
    }

    private void setPersistentField(Object value, int index, Transaction tx) {
        _ln_getChangeManager(tx).setFieldValue(this, index + 9, value, tx);
    }

    /**
     * Swap data is offset by super._ln_getFieldCount() rather than by the fixed 9 used by
     * getPersistentField.
     */
    private Object readSwappedField(int index, Transaction tx) {
        return tx.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwappedField(Object value, int index, Transaction tx) {
        tx.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Persistence-layer constructors; they only delegate and store no default options object.
     */
    public SplittableDataSource(LogConstructorElement element) {
        super(element);
    }

    public SplittableDataSource(InstanceConstructorElement element) {
        super(element);
    }
}
