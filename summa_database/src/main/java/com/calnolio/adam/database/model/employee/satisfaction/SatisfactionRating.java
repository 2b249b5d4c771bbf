/*
 * Stores one employee satisfaction rating as a persistent object: a factor, an integer rating and
 * a comment document. The rating and comment are read and written by index through the change
 * manager of the current Transaction. The factor sits in a plain field that only the constructors
 * and _ln_setFieldValue assign. Values leave as a SatisfactionRatingContainer or as an XML
 * element, and come back through updateBy or through the XML constructor, which reads the
 * attribute names that createXMLElement writes. The _ln_ methods describe the same three fields by
 * indices 0 to 2.
 */
package com.calnolio.adam.database.model.employee.satisfaction;

import com.calnolio.adam.shared.employee.SatisfactionFactor;
import com.calnolio.adam.shared.employee.SatisfactionRatingContainer;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

@Persistent
public class SatisfactionRating extends DefaultPersistentObject implements DefaultObjectGraphMember {

    private SatisfactionFactor factor;
    private int rating;
    private PersistentMediaDocument comment;

    /**
     * RATING_INDEX and COMMENT_INDEX pick change-manager slots and must equal the switch cases for
     * rating and comment in the _ln_ methods below.
     */
    private static int FACTOR_INDEX = 0;
    private static int RATING_INDEX = 1;
    private static int COMMENT_INDEX = 2;
    private static int SPARE_INDEX = 3;

    /**
     * A new rating starts at 0 with a null comment, and both values are written through the
     * transaction from Transaction.current().
     */
    public SatisfactionRating(SatisfactionFactor factor) {
        Transaction txn = Transaction.current();
        this.factor = factor;
        writeField(0, RATING_INDEX, txn);
        writeField(null, COMMENT_INDEX, txn);
    }


    /**
     * Rebuilds a rating from an element shaped like createXMLElement's output: the factor is
     * looked up by its name, and the comment document is tied to the base object's id.
     */
    public SatisfactionRating(Identifiable baseObject, LNElement xml) {
        Transaction txn = Transaction.current();
        this.factor = SatisfactionFactor.valueOf(XMLUtil.getString(xml, "satisfactionFactor"));
        writeField(XMLUtil.getInteger(xml, "satisfactionRating"), RATING_INDEX, txn);
        writeField(PersistentMediaDocument
                .fromXMLElement(xml, "comment", null, baseObject.getObjectID()), COMMENT_INDEX, txn);
    }


    public SatisfactionRatingContainer createContainer() {
        Transaction txn = Transaction.current();
        return new SatisfactionRatingContainer(
                (Integer) readField(RATING_INDEX, txn),
                PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) readField(COMMENT_INDEX, txn))
        );
    }

    /**
     * Only the rating and the comment change here; the factor keeps its value. The old comment is
     * read before the write so that PersistentMediaDocument.updateBy can merge the new media
     * document into it under the base object's id.
     */
    public void updateBy(Identifiable baseObject, SatisfactionRatingContainer newData) {
        Transaction txn = Transaction.current();
        writeField(newData.getSatisfactionRating(), RATING_INDEX, txn);
        writeField(PersistentMediaDocument.updateBy(
                (PersistentMediaDocument) readField(COMMENT_INDEX, txn),
                newData.getMediaDocument(), baseObject.getObjectID()), COMMENT_INDEX, txn);
    }

    /**
     * The rating slot is cast to int, so it must hold a non-null Integer when this runs; the
     * factor is stored by its name so that the XML constructor can look it up again.
     */
    public LNElement createXMLElement(String name) {
        Transaction txn = Transaction.current();
        LNElement result = new LNElement(name);
        result.setAttribute("satisfactionFactor", XMLUtil.toString(factor.name()));
        result.setAttribute("satisfactionRating", XMLUtil.toString((int)readField(RATING_INDEX, txn)));
        PersistentMediaDocument.fillXMLElement(result, (PersistentMediaDocument) readField(COMMENT_INDEX, txn), "comment");

        return result;
    }

    public SatisfactionFactor getSatisfactionFactor() {
        return factor;
    }

    public int getRating() {
        Transaction txn = Transaction.current();
        return (int) readField(RATING_INDEX, txn);
    }

    public PersistentMediaDocument getComment() {
        Transaction txn = Transaction.current();
        return (PersistentMediaDocument) readField(COMMENT_INDEX, txn);
    }

    /**
     * Returns the plain Java fields, not the transactional slots, in the same index order as
     * _ln_getFieldName; any other index throws IllegalStateException.
     */
    public Object _ln_getFieldValue(int i) {
        switch (i) {
            case 0:
                return factor;
            case 1:
                return rating;
            case 2:
                return comment;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    public void _ln_setFieldValue(int i, Object value) {
        switch (i) {
            case 0:
                factor = (SatisfactionFactor) value;
                break;
            case 1:
                rating = (int) value;
                break;
            case 2:
                comment = (PersistentMediaDocument) value;
                break;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Must match the number of cases handled by each _ln_ switch; adding a field means raising
        // this count and adding a case to all four.
        return 3;
    }

    public String _ln_getFieldName(int i) {
        switch (i) {
            case 0:
                return "satisfactionFactor";
            case 1:
                return "satisfactionRating";
            case 2:
                return "comment";
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    public boolean _ln_isSwappedField(int i) {
        switch (i) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    private Object readField(int index, Transaction txn) {
        return _ln_getChangeManager(txn).getFieldValue(this, index, txn);
    }

    private void writeField(Object value, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index, value, txn);
    }

    /**
     * Swap slots are numbered after the superclass's own fields, so local index 0 maps to slot
     * super._ln_getFieldCount().
     */
    private Object readSwapField(int index, Transaction txn) {
        return txn.readSwapData(this, (index + super._ln_getFieldCount()));
    }

    private void writeSwapField(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, (index + super._ln_getFieldCount()), (Data) value);
    }

    @SuppressWarnings("unused")
    public SatisfactionRating(LogConstructorElement element) {
        super(element);
    }

    @SuppressWarnings("unused")
    public SatisfactionRating(InstanceConstructorElement element) {
        super(element);
    }

}
