/*
 * Pairs a ModelFile with a media query Name as a persistent object, with both values kept in the
 * change manager at slots 0 and 1. Values are set either by the main constructor or by loading
 * from XML. createLNXMLElement writes a "ModelFile" child and a "mediaQuery" attribute, and the
 * XML constructor reads that same layout back through loadFromXML. Only the media query can be
 * changed after construction. No accessor offers a way to change the file.
 */
package com.calnolio.adam.database.model.help;

import com.calnolio.identifiable.database.model.util.modelfile.ModelFile;

import ln.base_data.Data;
import ln.base_data.text.Name;
import ln.base_encode.DecodingException;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

@Persistent
public final class ModelCssFile extends DefaultPersistentObject implements DefaultObjectGraphMember {

    private ModelFile modelFile;
    private Name mediaQuery;

    /**
     * Both values are written through the current transaction's change manager, so an active
     * transaction is required.
     */
    public ModelCssFile(@NotNull ModelFile modelFile, @NotNull Name mediaQuery) {
        super();
        Transaction txn = Transaction.current();
        setField(modelFile, MODEL_FILE, txn);
        setField(mediaQuery, MEDIA_QUERY, txn);
    }

    public ModelFile getModelFile() {
        Transaction txn = Transaction.current();
        return (ModelFile) getField(MODEL_FILE, txn);
    }

    public Name getMediaQuery() {
        Transaction txn = Transaction.current();
        return (Name) getField(MEDIA_QUERY, txn);
    }

    public void setMediaQuery(@NotNull Name name) {
        Transaction txn = Transaction.current();
        setField(name, MEDIA_QUERY, txn);
    }

    /**
     * The model file goes in as a child element and the media query as an encoded attribute.
     * loadFromXML expects exactly this layout.
     */
    public LNElement createLNXMLElement(String tagName) {
        Transaction txn = Transaction.current();
        LNElement xmlElement = new LNElement(tagName);
        xmlElement.addChild(((ModelFile) getField(MODEL_FILE, txn)).getXMLElement("ModelFile"));
        xmlElement.setAttribute("mediaQuery", ((Name) getField(MEDIA_QUERY, txn)).encode());
        return xmlElement;
    }

    private void loadFromXML(LNElement xmlElement) {
        Transaction txn = Transaction.current();
        try {
            // The attribute text is decoded back into a Name. A decoding failure becomes an
            // IllegalStateException, so corrupt XML stops the load instead of leaving the media
            // query unset.
            setField((Name) Name.TYPE.decode(XMLUtil.getString(xmlElement, "mediaQuery")), MEDIA_QUERY, txn);
        } catch (DecodingException e) {
            throw new IllegalStateException(e);
        }
        setField(new ModelFile(xmlElement.getChild("ModelFile")), MODEL_FILE, txn);
    }

    // <editor-fold defaultstate="collapsed" desc="access =============== change manager handling ======================================================">
    static private int MODEL_FILE = 0;
    static private int MEDIA_QUERY = 1;
    static private int SPARE = 2;

    /**
     * Slot 0 is the model file and slot 1 is the media query. Any other slot throws.
     */
    public Object _ln_getFieldValue(int fieldIndex) {
        switch (fieldIndex) {
            case 0:
                return (Object) modelFile;
            case 1:
                return (Object) mediaQuery;
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    public void _ln_setFieldValue(int fieldIndex, Object value) {
        switch (fieldIndex) {
            case 0:
                modelFile = (ModelFile) value;
                return;
            case 1:
                mediaQuery = (Name) value;
                return;
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    @Override
    public int _ln_getFieldCount() {
        // Two fields of its own, matching the slots that the switches handle.
        return 2;
    }

    public String _ln_getFieldName(int fieldIndex) {
        switch (fieldIndex) {
            case 0:
                return "modelFile";
            case 1:
                return "mediaQuery";
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    public boolean _ln_isSwappedField(int fieldIndex) {
        switch (fieldIndex) {
            case 0:
                return false;
            case 1:
                return false;
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    private Object getField(int index, Transaction txn) {
        return (Object) _ln_getChangeManager(txn).getFieldValue(this, index + 0, txn);
    }

    private void setField(Object value, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index + 0, value, txn);
    }

    private Object getSwapField(int index, Transaction txn) {
        // The swap slot is offset by the superclass's field count, not by 0.
        return (Object) txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void setSwapField(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    public ModelCssFile(LNElement xmlElement) {
        // Unlike the main constructor, this one takes both values from the XML element. The media
        // query is decoded first, then the ModelFile is built from the "ModelFile" child.
        super();
        loadFromXML(xmlElement);
    }

    public ModelCssFile(InstanceConstructorElement instanceConstructorElement) {
        super(instanceConstructorElement);
    }

    public ModelCssFile(LogConstructorElement logConstructorElement) {
        super(logConstructorElement);
    }
    // </editor-fold>
}
