/*
 * Stores the six split-import settings of a data source as a persistent object. Its fields are
 * read and written only through the change manager of the current Transaction, each under a fixed
 * index. Values come in from a SplitImportOptions (setOptions), from XML attributes (the XML
 * constructor) or as defaults (the no-arg constructor). They go out as a new SplitImportOptions
 * (getOptions) or as an XML element whose attribute names match those the XML constructor reads.
 * The _ln_ methods give the persistence layer access to the backing Java fields by the same
 * numbering, so the index constants, switch cases and field count must stay in step.
 */
package com.calnolio.summa.database.model.susaimport;

import com.calnolio.summa.shared.parsers.lnscript.ImportNameAdjustment;
import com.calnolio.summa.shared.parsers.lnscript.SplitImportOptions;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Every accessor in this class reaches the Java fields through getPersistentField or
 * setPersistentField with the current transaction, never by reading or assigning them directly.
 */
@Persistent
public class PersistentSplitImportOptions extends DefaultPersistentObject implements DefaultObjectGraphMember {
    private boolean enableSplitImports;

    private boolean categorizeImports;

    private boolean useFolders;

    private boolean adjustImportedName;

    /**
     * The no-arg constructor seeds both adjustments with ImportNameAdjustment.NONE, so they hold a
     * value from creation on.
     */
    @NotNull
    private ImportNameAdjustment prefixInformation;

    @NotNull
    private ImportNameAdjustment suffixInformation;

    /**
     * Static initializers run in textual order, so each index is the previous one plus one,
     * starting from the int default 0. That gives 0 to 5 for the six fields and 6 for spareIndex;
     * for example, prefixInformationIndex is 0+1+1+1+1 = 4, which is case 4 in the _ln_ switches,
     * returning prefixInformation.
     */
    private static int enableSplitImportsIndex;
    private static int categorizeImportsIndex = enableSplitImportsIndex + 1;
    private static int useFoldersIndex = categorizeImportsIndex + 1;
    private static int adjustImportedNameIndex = useFoldersIndex + 1;
    private static int prefixInformationIndex = adjustImportedNameIndex + 1;
    private static int suffixInformationIndex = prefixInformationIndex + 1;
    private static int spareIndex = suffixInformationIndex + 1;

    /**
     * Writes only the two name adjustments; the four booleans are not set here.
     */
    PersistentSplitImportOptions() {
        Transaction tx = Transaction.current();
        setPersistentField(ImportNameAdjustment.NONE, PersistentSplitImportOptions.prefixInformationIndex, tx);
        setPersistentField(ImportNameAdjustment.NONE, PersistentSplitImportOptions.suffixInformationIndex, tx);
    }

    /**
     * Reads one attribute per field. A missing boolean attribute yields false, and a missing
     * prefix or suffix attribute passes 0 to ImportNameAdjustment.of. The names match those
     * written by getXMLElement, so an element produced there restores the same settings.
     */
    PersistentSplitImportOptions(LNElement xml) {
        Transaction tx = Transaction.current();
        setPersistentField(Boolean.valueOf(XMLUtil.getBoolean(xml, "enableSplitImports", false)),
                PersistentSplitImportOptions.enableSplitImportsIndex, tx);
        setPersistentField(Boolean.valueOf(XMLUtil.getBoolean(xml, "categorizeImports", false)),
                PersistentSplitImportOptions.categorizeImportsIndex, tx);
        setPersistentField(Boolean.valueOf(XMLUtil.getBoolean(xml, "useFolders", false)),
                PersistentSplitImportOptions.useFoldersIndex, tx);
        setPersistentField(Boolean.valueOf(XMLUtil.getBoolean(xml, "adjustImportedName", false)),
                PersistentSplitImportOptions.adjustImportedNameIndex, tx);
        setPersistentField(ImportNameAdjustment.of(XMLUtil.getInteger(xml, "prefixInformation", 0)),
                PersistentSplitImportOptions.prefixInformationIndex, tx);
        setPersistentField(ImportNameAdjustment.of(XMLUtil.getInteger(xml, "suffixInformation", 0)),
                PersistentSplitImportOptions.suffixInformationIndex, tx);
    }

    /**
     * Overwrites all six stored values from the given options in the current transaction; options
     * must be non-null, since every getter is called on it.
     */
    void setOptions(SplitImportOptions options) {
        Transaction tx = Transaction.current();
        setPersistentField(Boolean.valueOf(options.isEnableSplitImports()), PersistentSplitImportOptions.enableSplitImportsIndex, tx);
        setPersistentField(Boolean.valueOf(options.isCategorizeImports()), PersistentSplitImportOptions.categorizeImportsIndex, tx);
        setPersistentField(Boolean.valueOf(options.isUseFolders()), PersistentSplitImportOptions.useFoldersIndex, tx);
        setPersistentField(Boolean.valueOf(options.isAdjustImportedName()), PersistentSplitImportOptions.adjustImportedNameIndex, tx);
        setPersistentField(options.getPrefixInformation(), PersistentSplitImportOptions.prefixInformationIndex, tx);
        setPersistentField(options.getSuffixInformation(), PersistentSplitImportOptions.suffixInformationIndex, tx);
    }

    /**
     * Builds a new SplitImportOptions from the stored values in constructor order: enable,
     * categorize, folders, adjust, prefix, suffix.
     */
    SplitImportOptions getOptions() {
        Transaction tx = Transaction.current();
        return new SplitImportOptions(
                (Boolean)getPersistentField(PersistentSplitImportOptions.enableSplitImportsIndex, tx),
                (Boolean)getPersistentField(PersistentSplitImportOptions.categorizeImportsIndex, tx),
                (Boolean)getPersistentField(PersistentSplitImportOptions.useFoldersIndex, tx),
                (Boolean)getPersistentField(PersistentSplitImportOptions.adjustImportedNameIndex, tx),
                (ImportNameAdjustment)getPersistentField(PersistentSplitImportOptions.prefixInformationIndex, tx),
                (ImportNameAdjustment)getPersistentField(PersistentSplitImportOptions.suffixInformationIndex, tx));
    }

    /**
     * Writes the booleans through XMLUtil.toString and each adjustment as its persistent key; the
     * XML constructor turns that key back into an adjustment with ImportNameAdjustment.of, so the
     * two must agree.
     */
    @Override
    public LNElement getXMLElement(String elementName) {
        Transaction tx = Transaction.current();
        LNElement ret = new LNElement(elementName);
        ret.setAttribute("enableSplitImports", XMLUtil.toString(
                ((Boolean)getPersistentField(PersistentSplitImportOptions.enableSplitImportsIndex, tx)).booleanValue()));
        ret.setAttribute("categorizeImports", XMLUtil.toString(
                ((Boolean)getPersistentField(PersistentSplitImportOptions.categorizeImportsIndex, tx)).booleanValue()));
        ret.setAttribute("useFolders", XMLUtil.toString(
                ((Boolean)getPersistentField(PersistentSplitImportOptions.useFoldersIndex, tx)).booleanValue()));
        ret.setAttribute("adjustImportedName", XMLUtil.toString(
                ((Boolean)getPersistentField(PersistentSplitImportOptions.adjustImportedNameIndex, tx)).booleanValue()));
        ret.setAttribute("prefixInformation", XMLUtil.toString(
                ((ImportNameAdjustment)getPersistentField(PersistentSplitImportOptions.prefixInformationIndex, tx)).getPersistentKey()));
        ret.setAttribute("suffixInformation", XMLUtil.toString(
                ((ImportNameAdjustment)getPersistentField(PersistentSplitImportOptions.suffixInformationIndex, tx)).getPersistentKey()));
        return ret;
    }

    /**
     * Lets the persistence layer read a backing field by index without the change manager; only 0
     * to 5 are valid, and any other index throws IllegalStateException.
     */
    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0:
                return enableSplitImports;
            case 1:
                return categorizeImports;
            case 2:
                return useFolders;
            case 3:
                return adjustImportedName;
            case 4:
                return prefixInformation;
            case 5:
                return suffixInformation;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Mirrors _ln_getFieldValue with the same numbering; the value is cast to the field's type, so
     * a value of the wrong type throws ClassCastException.
     */
    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                enableSplitImports = (Boolean) value;
                return;
            case 1:
                categorizeImports = (Boolean) value;
                return;
            case 2:
                useFolders = (Boolean) value;
                return;
            case 3:
                adjustImportedName = (Boolean) value;
                return;
            case 4:
                prefixInformation = (ImportNameAdjustment) value;
                return;
            case 5:
                suffixInformation = (ImportNameAdjustment) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Must equal the number of switch cases, 0 to 5.
     */
    @Override
    public int _ln_getFieldCount() {
        return 6;
    }

    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "enableSplitImports";
            case 1:
                return "categorizeImports";
            case 2:
                return "useFolders";
            case 3:
                return "adjustImportedName";
            case 4:
                return "prefixInformation";
            case 5:
                return "suffixInformation";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * None of the six fields is kept as swap data; out-of-range indices throw like the other
     * accessors.
     */
    public boolean _ln_isSwappedField(int index) {
        switch (index) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * The index is passed on unchanged here, whereas SplittableDataSource adds its superclass
     * offset before calling the change manager.
     */
    private Object getPersistentField(int index, Transaction tx) {
        return _ln_getChangeManager(tx).getFieldValue(this, index, tx);
    }

    private void setPersistentField(Object value, int index, Transaction tx) {
        _ln_getChangeManager(tx).setFieldValue(this, index, value, tx);
    }

    /**
     * Swap data is addressed after the superclass's fields, so the local index is shifted by
     * super._ln_getFieldCount().
     */
    private Object readSwappedField(int index, Transaction tx) {
        return tx.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwappedField(Object value, int index, Transaction tx) {
        tx.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Takes a log construction element and only delegates to the superclass, writing no field
     * defaults.
     */
    public PersistentSplitImportOptions(LogConstructorElement element) {
        super(element);
    }

    /**
     * Takes a snapshot construction element and likewise only delegates, without the NONE defaults
     * the no-arg constructor writes.
     */
    public PersistentSplitImportOptions(InstanceConstructorElement element) {
        super(element);
    }
}
