/*
 * Holds one development measure: a short measure text, description and business value text blocks,
 * and a due date. It is built from a shared DevelopmentMeasure value, copied from another instance
 * or decoded from an XML element. It is turned back into a DevelopmentMeasure, or into an XML
 * element with one encoded attribute per field. Unlike the index-based accessors, these paths use
 * the Java fields directly.
 */
package com.calnolio.adam.database.model.lucanetengage;

import com.calnolio.adam.shared.lucanetengage.DevelopmentMeasure;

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
public class PersistentDevelopmentMeasure extends DefaultPersistentObject implements DefaultObjectGraphMember {

    /**
     * Each of the three package-private constructors assigns all four fields; the two public
     * constructors leave them to _ln_setFieldValue.
     */
    @NotNull
    private Text measure;
    @NotNull
    private TextBlock description;
    @NotNull
    private TextBlock businessValue;
    @NotNull
    private Date dueDate;

    // Field indices of the persistent fields
    private static int measureIndex = 0;
    private static int descriptionIndex = 1;
    private static int businessValueIndex = 2;
    private static int dueDateIndex = 3;
    private static int indexCount = 4;
    
    /**
     * Takes the four values from the DevelopmentMeasure accessors by plain assignment, not through
     * writeField.
     */
    PersistentDevelopmentMeasure(DevelopmentMeasure developmentMeasure) {

        measure = developmentMeasure.measure();
        description = developmentMeasure.description();
        businessValue = developmentMeasure.businessValue();
        dueDate = developmentMeasure.dueDate();
    }
    
    /**
     * Assignment makes the new instance share the source's value objects.
     */
    PersistentDevelopmentMeasure(PersistentDevelopmentMeasure developmentGoal) {
        // Clone
        measure = developmentGoal.measure;
        description = developmentGoal.description;
        businessValue = developmentGoal.businessValue;
        dueDate = developmentGoal.dueDate;
    }
    
    /**
     * Decodes each attribute with its field's TYPE, the reverse of toElement; a DecodingException
     * becomes IllegalStateException, with the earlier fields already set.
     */
    PersistentDevelopmentMeasure(LNElement element) {        
    	try {
			measure = (Text) Text.TYPE.decode(XMLUtil.getString(element, "measure"));
	    	description = (TextBlock) TextBlock.TYPE.decode(XMLUtil.getString(element, "description"));
	    	businessValue = (TextBlock) TextBlock.TYPE.decode(XMLUtil.getString(element, "businessValue"));
	    	dueDate = (Date) Date.TYPE.decode(XMLUtil.getString(element, "dueDate"));
		} catch (DecodingException ex) {
			throw new IllegalStateException(ex);
		}
    }

     
    // Read
    
    DevelopmentMeasure toDevelopmentMeasure() {
        
        // Builds the value from the current Java fields, in the order measure, description,
        // business value, due date.
        return new DevelopmentMeasure(measure, description, businessValue, dueDate);
    }

    
    // Write
    
    LNElement toElement(final String elementName) {

        // The attribute names must match the ones the XML constructor reads; each value is stored
        // as the string form of its encode() result.
        final LNElement measureElement = new LNElement(elementName);        

        measureElement.setAttribute("measure", XMLUtil.toString(measure.encode()));
        measureElement.setAttribute("description", XMLUtil.toString(description.encode()));
        measureElement.setAttribute("businessValue", XMLUtil.toString(businessValue.encode()));
        measureElement.setAttribute("dueDate", XMLUtil.toString(dueDate.encode()));

        return measureElement;
    }    
    

    // Persistence accessors

    public Object _ln_getFieldValue(int index) {
        // Indices 0 to 3 match the static constants; the other _ln_ switches and _ln_getFieldCount
        // must change together with this one.
        switch (index) {
            case 0:
                return measure;
            case 1:
                return description;
            case 2:
                return businessValue;
            case 3:
                return dueDate;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Casts to the field type; a value of another type fails with ClassCastException.
     */
    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                measure = (Text) value;
                return;
            case 1:
                description = (TextBlock) value;
                return;
            case 2:
                businessValue = (TextBlock) value;
                return;
            case 3:
                dueDate = (Date) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        return 4;
    }

    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "measure";
            case 1:
                return "description";
            case 2:
                return "businessValue";
            case 3:
                return "dueDate";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * None of the four fields is swapped.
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

    // Own fields start at offset 0
    private Object readField(int index, Transaction trx) {
        // Own fields start at change-manager position 0, so index 3 addresses dueDate.
        return _ln_getChangeManager(trx).getFieldValue(this, index + 0, trx);
    }

    private void writeField(Object value, int index, Transaction trx) {
        _ln_getChangeManager(trx).setFieldValue(this, index + 0, value, trx);
    }

    private Object readSwapField(int index, Transaction trx) {
        return trx.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction trx) {
        trx.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Delegates to the superclass and assigns no field.
     */
    public PersistentDevelopmentMeasure(LogConstructorElement element) {
        super(element);
    }

    public PersistentDevelopmentMeasure(InstanceConstructorElement element) {
        super(element);
    }
}
