/*
 * Stores one expectation record: three text blocks (expectation, objective, what counts as
 * success), a due date and a strategy dimension text, all read and written by index through the
 * current Transaction's change manager. Instances are built from a shared ExpectationContainer,
 * from another Expectation or from an XML element. They are turned back into a container, or into
 * an XML element whose attributes hold each value's encoded string.
 */
package com.calnolio.adam.database.model.lucanetengage;

import com.calnolio.adam.shared.lucanetengage.ExpectationContainer;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_data.time.point.Date;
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
public class Expectation extends DefaultPersistentObject implements DefaultObjectGraphMember {

    /**
     * Declared not-null; each constructor except the two that delegate to the superclass writes
     * all five fields.
     */
    @NotNull
    private TextBlock expectation;
    @NotNull
    private TextBlock objective;
    @NotNull
    private TextBlock defineSuccess;
    @NotNull
    private Date dueDate;
    @NotNull
    private Text strategyDimension;

    // Field indices of the persistent fields
    private static int expectationIndex = 0;
    private static int objectiveIndex = 1;
    private static int defineSuccessIndex = 2;
    private static int dueDateIndex = 3;
    private static int strategyDimensionIndex = 4;
    private static int indexCount = 5;

    /**
     * Copies the container's five values in index order through writeField, so they are recorded
     * in the transaction's change manager instead of being assigned to the fields directly.
     */
    public Expectation(@NotNull ExpectationContainer expectation) {     
        final Transaction trx = Transaction.current();
        writeField(expectation.getExpectation(), Expectation.expectationIndex, trx);
        writeField(expectation.getObjective(), Expectation.objectiveIndex, trx);
        writeField(expectation.getDefineSuccess(), Expectation.defineSuccessIndex, trx);
        writeField(expectation.getDueDate(), Expectation.dueDateIndex, trx);
        writeField(expectation.getStrategyDimension(), Expectation.strategyDimensionIndex, trx);
    }
    
    /**
     * Reads each field of the source in the current transaction and writes the same value object
     * to this instance; the casts state the expected type at each index.
     */
    public Expectation(@NotNull Expectation expectation) {
        // For cloning
        final Transaction trx = Transaction.current();
        writeField((TextBlock) expectation.readField(Expectation.expectationIndex, trx), Expectation.expectationIndex, trx);
        writeField((TextBlock) expectation.readField(Expectation.objectiveIndex, trx), Expectation.objectiveIndex, trx);
        writeField((TextBlock) expectation.readField(Expectation.defineSuccessIndex, trx), Expectation.defineSuccessIndex, trx);
        writeField((Date) expectation.readField(Expectation.dueDateIndex, trx), Expectation.dueDateIndex, trx);
        writeField((Text) expectation.readField(Expectation.strategyDimensionIndex, trx), Expectation.strategyDimensionIndex, trx);
    }
    
    /**
     * Decodes each attribute with the TYPE of its field, the reverse of toElement. A
     * DecodingException on any attribute is rethrown as IllegalStateException after the fields
     * before it have already been written.
     */
    public Expectation(@NotNull final LNElement element) {
        // Create from XML
        final Transaction trx = Transaction.current();

        try {
            writeField((TextBlock) TextBlock.TYPE.decode(XMLUtil.getString(element, "expectation")), Expectation.expectationIndex, trx);
            writeField((TextBlock) TextBlock.TYPE.decode(XMLUtil.getString(element, "objective")), Expectation.objectiveIndex, trx);
            writeField((TextBlock) TextBlock.TYPE.decode(XMLUtil.getString(element, "defineSuccess")), Expectation.defineSuccessIndex, trx);
            writeField((Date) Date.TYPE.decode(XMLUtil.getString(element, "dueDate")), Expectation.dueDateIndex, trx);
            writeField((Text) Text.TYPE.decode(XMLUtil.getString(element, "strategyDimension")), Expectation.strategyDimensionIndex, trx);
        } catch (final DecodingException ex) {
            throw new IllegalStateException(ex);
        }
    }
    
    
    // XML Operations
    
    @NotNull
    public ExpectationContainer createContainer() {
        // Reads all five fields in one transaction and passes them in the container's argument
        // order.
        final Transaction trx = Transaction.current();
        return new ExpectationContainer((TextBlock) readField(Expectation.expectationIndex, trx), (TextBlock) readField(Expectation.objectiveIndex, trx), (TextBlock) readField(Expectation.defineSuccessIndex, trx), (Date) readField(Expectation.dueDateIndex, trx), (Text) readField(Expectation.strategyDimensionIndex, trx));
    }
    
    /**
     * Stores each field's encode() output as a string attribute named after the field; these names
     * must match the ones the XML constructor reads, because the two methods are tied together
     * only by these literals. A field that reads as null fails here on encode().
     */
    LNElement toElement(@NotNull final String elementName) {
        // Write to XML
        final Transaction trx = Transaction.current();

        final LNElement element = new LNElement(elementName);
        element.setAttribute("expectation", XMLUtil.toString(((TextBlock) readField(Expectation.expectationIndex, trx)).encode()));
        element.setAttribute("objective", XMLUtil.toString(((TextBlock) readField(Expectation.objectiveIndex, trx)).encode()));
        element.setAttribute("defineSuccess", XMLUtil.toString(((TextBlock) readField(Expectation.defineSuccessIndex, trx)).encode()));
        element.setAttribute("dueDate", XMLUtil.toString(((Date) readField(Expectation.dueDateIndex, trx)).encode()));
        element.setAttribute("strategyDimension", XMLUtil.toString(((Text) readField(Expectation.strategyDimensionIndex, trx)).encode()));
        return element;
    }
    

    // Persistence accessors

    public Object _ln_getFieldValue(int index) {
        // Cases 0 to 4 follow the static index constants; _ln_setFieldValue, _ln_getFieldName,
        // _ln_isSwappedField and _ln_getFieldCount must stay in step with this switch.
        switch (index) {
            case 0:
                return expectation;
            case 1:
                return objective;
            case 2:
                return defineSuccess;
            case 3:
                return dueDate;
            case 4:
                return strategyDimension;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Casts each value to its field type, so a value of another type fails with
     * ClassCastException.
     */
    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                expectation = (TextBlock) value;
                return;
            case 1:
                objective = (TextBlock) value;
                return;
            case 2:
                defineSuccess = (TextBlock) value;
                return;
            case 3:
                dueDate = (Date) value;
                return;
            case 4:
                strategyDimension = (Text) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        return 5;
    }

    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "expectation";
            case 1:
                return "objective";
            case 2:
                return "defineSuccess";
            case 3:
                return "dueDate";
            case 4:
                return "strategyDimension";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * All five fields are stored in place, none as swap data.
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
            case 4:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    // Own fields start at offset 0
    private Object readField(int index, Transaction trx) {
        // Own fields take positions 0 to 4 in the change manager, matching the switch cases.
        return _ln_getChangeManager(trx).getFieldValue(this, index + 0, trx);
    }

    private void writeField(Object value, int index, Transaction trx) {
        _ln_getChangeManager(trx).setFieldValue(this, index + 0, value, trx);
    }

    /**
     * Swap positions start after the superclass's field count.
     */
    private Object readSwapField(int index, Transaction trx) {
        return trx.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction trx) {
        trx.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Delegates to the superclass without writing any field, unlike the other constructors.
     */
    public Expectation(LogConstructorElement element) {
        super(element);
    }

    public Expectation(InstanceConstructorElement element) {
        super(element);
    }
    
}
