/*
 * Holds one calendar entry's text, details, location, color byte and time of day as five
 * persistent fields, read and written through the current Transaction's change manager. An entry
 * can start empty, from a CalendarColumnDataContainer sent by the client, or from an XML element.
 * It can be turned back into a container or an XML element. The time is kept as total seconds of a
 * TimeOfDay, with -1 standing for no time (TimeOfDay.NIL).
 */
package com.calnolio.adam.database.model.project;

import com.calnolio.adam.shared.CalendarColumnDataContainer;

import ln.base_data.Data;
import ln.base_data.time.TimeUtil;
import ln.base_data.time.point.TimeOfDay;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

@Persistent
public class CalendarColumnData extends DefaultPersistentObject implements DefaultObjectGraphMember {
    private String text;
    private String details;
    private String location;
    private byte color;
    /**
     * Seconds of the time of day, or -1 when unset; for example, 09:30:00 is stored as 34200.
     */
    private long time;
    
    public CalendarColumnData(LNElement calendarColumnXml) {
        readXmlAttributes(calendarColumnXml);
    }

    /**
     * Converts a NIL TimeOfDay to -1 and any other time to its total seconds, the encoding that
     * createContainer reverses.
     */
    public CalendarColumnData(CalendarColumnDataContainer container) {
        super();
        Transaction txn = Transaction.current();
        setField(container.getText(), TEXT_INDEX, txn);
        setField(container.getDetails(), DETAILS_INDEX, txn);
        setField(container.getLocation(), LOCATION_INDEX, txn);
        setField(container.getColor(), COLOR_INDEX, txn) ;
        setField(container.getTimeOfDay().isNIL() ? -1L : TimeUtil.getTotalSeconds(container.getTimeOfDay()), TIME_INDEX, txn);
    }

    /**
     * Default entry: empty strings, color 0 and no time (-1).
     */
    public CalendarColumnData() {
        super();
        Transaction txn = Transaction.current();
        setField("", TEXT_INDEX, txn);
        setField("", DETAILS_INDEX, txn);
        setField("", LOCATION_INDEX, txn);
        setField(-1L, TIME_INDEX, txn);
        setField((byte)0, COLOR_INDEX, txn);
    }
    /**
     * Returns a new container filled from the current field values; -1 becomes TimeOfDay.NIL, and
     * any other value is converted back from seconds.
     */
    public CalendarColumnDataContainer createContainer() {
        Transaction txn = Transaction.current();
        CalendarColumnDataContainer container = new CalendarColumnDataContainer();
        container.setText((String)getField(TEXT_INDEX, txn));
        container.setDetails((String)getField(DETAILS_INDEX, txn));
        container.setLocation((String)getField(LOCATION_INDEX, txn));
        container.setColor((Byte)getField(COLOR_INDEX, txn));
        if ((Long)getField(TIME_INDEX, txn) == -1) {
            container.setTimeOfDay(TimeOfDay.NIL);
        }
        else {
            container.setTimeOfDay(TimeUtil.getTimeOfDayByTotalSeconds((Long)getField(TIME_INDEX, txn)));
        }
        return container;
    }
    /**
     * Writes all five fields as attributes; the time is written as its raw number, so an unset
     * time appears as -1.
     */
    @Override
    public LNElement getXMLElement(String name) {
        Transaction txn = Transaction.current();
        LNElement dataXml = new LNElement(name);
        dataXml.setAttribute("text", XMLUtil.toString((String)getField(TEXT_INDEX, txn)));
        dataXml.setAttribute("details", XMLUtil.toString((String)getField(DETAILS_INDEX, txn)));
        dataXml.setAttribute("location", XMLUtil.toString((String)getField(LOCATION_INDEX, txn)));
        dataXml.setAttribute("color", XMLUtil.toString(((Byte)getField(COLOR_INDEX, txn)).byteValue()));
        dataXml.setAttribute("time", XMLUtil.toString(((Long)getField(TIME_INDEX, txn)).longValue()));
        return dataXml;
    }

    /**
     * Reads XML attributes and stores them
     *
     * @param xml
     */
    private void readXmlAttributes(LNElement xml) {
        Transaction txn = Transaction.current();
        setField(XMLUtil.getString(xml, "text"), TEXT_INDEX, txn);
        setField(XMLUtil.getString(xml, "details"), DETAILS_INDEX, txn);
        setField(XMLUtil.getString(xml, "location"), LOCATION_INDEX, txn);
        setField(XMLUtil.getByte(xml, "color"), COLOR_INDEX, txn);
        setField(XMLUtil.getLong(xml, "time"), TIME_INDEX, txn);
        if (!XMLUtil.containsAttribute(xml, "time")) {
            setField(-1L, TIME_INDEX, txn);
        }
    }
    
    // persistent field indices
    private static int TEXT_INDEX = 0;
    private static int DETAILS_INDEX = 1;
    private static int LOCATION_INDEX = 2;
    private static int COLOR_INDEX = 3;
    private static int TIME_INDEX = 4;

    private static int RESERVED_INDEX = 5;

    /**
     * Field numbers map one-to-one onto TEXT_INDEX through TIME_INDEX with no offset; any other
     * number throws IllegalStateException.
     */
    @SuppressWarnings("unused")
    public Object _ln_getFieldValue(int field) {
        switch (field) {
            case 0: return this.text;
            case 1: return this.details;
            case 2: return this.location;
            case 3: return this.color;
            case 4: return this.time;
            default: throw new IllegalStateException("wrong index: " + field);
        }
    }

    @SuppressWarnings("unused")
    public void _ln_setFieldValue(int field, Object value) {
        switch (field) {
            case 0: this.text = (String)value; return;
            case 1: this.details = (String)value; return;
            case 2: this.location = (String)value; return;
            case 3: this.color = (Byte)value; return;
            case 4: this.time = (Long)value; return;
            default: throw new IllegalStateException("wrong index: " + field);
        }
    }

    /**
     * RESERVED_INDEX is one past the last field index, so the count is 5.
     */
    @Override
    public int _ln_getFieldCount() { return RESERVED_INDEX; }

    public String _ln_getFieldName(int field) {
        switch (field) {
            case 0: return "text";
            case 1: return "details";
            case 2: return "location";
            case 3: return "color";
            case 4: return "time";
            default: throw new IllegalStateException("wrong index: " + field);
        }
    }

    public boolean _ln_isSwappedField(int field) {
        switch (field) {
            case 0: return false;
            case 1: return false;
            case 2: return false;
            case 3: return false;
            case 4: return false;
            default: throw new IllegalStateException("wrong index: " + field);
        }
    }

    /**
     * The index is used as is (offset 0), unlike Calendar, which shifts by the 11 slots of its
     * superclass.
     */
    private Object getField(int field, Transaction txn) {
        return this._ln_getChangeManager(txn).getFieldValue(this, field + 0, txn);
    }

    private void setField(Object value, int field, Transaction txn) {
        this._ln_getChangeManager(txn).setFieldValue(this, field + 0, value, txn);
    }

    private Object getSwapField(int field, Transaction txn) {
        return txn.readSwapData(this, field + super._ln_getFieldCount());
    }

    private void setSwapField(Object data, int field, Transaction txn) {
        txn.writeSwapData(this, field + super._ln_getFieldCount(), (Data) data);
    }

    /**
     * Both persistence constructors delegate to the superclass without setting any field here.
     */
    public CalendarColumnData(LogConstructorElement constructorElement) { super(constructorElement); }

    public CalendarColumnData(InstanceConstructorElement constructorElement) { super(constructorElement); }
}
