/*
 * Keeps the travel-time flags of a time-report assignment as three booleans in the ln temporal
 * database: 8 to 14 hours, 14 to 24 hours and 24 hours. All reads and writes go through the
 * current Transaction's change manager at field indices 0 to 2, whose names match the XML
 * attribute names used by loadFromXml and fillXMLElement. update copies a container's flags in and
 * reports whether anything changed. createContainer, fillProjectPauschRow and getTravelType turn
 * the stored flags back into a container, a report row and a numeric type. Country and rate
 * queries return fixed empty values.
 */
package com.calnolio.adam.database.model.project;

import com.calnolio.adam.shared.timereport.LegacyTravelTimeHandlerContainer;
import com.calnolio.adam.shared.timereport.TravelTimeHandlerContainer;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.util.FormattedNumber;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class LegacyTravelTimeHandler extends DefaultPersistentObject implements TravelTimeHandler, DefaultObjectGraphMember {

	
	/**
	 * Used when reading stored XML; each missing attribute leaves its flag false.
	 */
	LegacyTravelTimeHandler(LNElement xml) {
		loadFromXml(xml);
	}
	
	LegacyTravelTimeHandler() {
	}
	
	@Override
	public boolean isDataSet() {
		Transaction t = Transaction.current();
		// True when at least one of the three flags is set; all three false means no travel data.
		return 	(boolean) readField(travel8To14HoursIndex, t) || 
				(boolean) readField(travel14To24HoursIndex, t) || 
				(boolean) readField(travel24HoursIndex, t);
	}

	@Override
	public LegacyTravelTimeHandlerContainer createContainer() {
		Transaction t = Transaction.current();
		
		// Copies the three flags, as seen in the current transaction, into a new container in the
		// order 8-14, 14-24, 24.
		return new LegacyTravelTimeHandlerContainer(
			 	(boolean) readField(travel8To14HoursIndex, t), 
			 	(boolean) readField(travel14To24HoursIndex, t),
				(boolean) readField(travel24HoursIndex, t) 
		);
	}

	@Override
    public boolean update(TravelTimeHandlerContainer travelContainer, TimeReportProjectAssignment tpa) {
		// The cast throws ClassCastException if a container of any other kind is passed.
		LegacyTravelTimeHandlerContainer container = (LegacyTravelTimeHandlerContainer) travelContainer;
		
		// The non-short-circuit | makes all three updates run even after one reports a change;
		// with || a changed 8-14 flag would skip the other two writes. The result is true if any
		// flag changed.
		return 	updateTravel8To14Hours(container.isTravel_8_to_14_hours(), tpa) |
				updateTravel14To24Hours(container.isTravel_14_to_24_hours(), tpa) |
				updateTravel24Hours(container.isTravel_24_hours(), tpa);
	}
	
	@Override
	public void fillXMLElement(LNElement e) {
		Transaction t = Transaction.current();
		
		e.setAttribute("travel_8_to_14_hours", XMLUtil.toString((boolean) readField(travel8To14HoursIndex, t)));
		e.setAttribute("travel_14_to_24_hours", XMLUtil.toString((boolean) readField(travel14To24HoursIndex, t)));
		e.setAttribute("travel_24_hours", XMLUtil.toString((boolean) readField(travel24HoursIndex, t)));
	}
	
	@Override
	public void fillProjectPauschRow(SimpleTableReport.Row row) {
		Transaction t = Transaction.current();
		
		// Only the first set flag is shown, checked from 8-14 up to 24; e.g. with 14-24 and 24
		// both set the row shows "14 - 24 Stunden" and 12.0.
		if ((boolean) readField(travel8To14HoursIndex, t)) {
			row.addValue(UIText.DE("8 - 14 Stunden"));
			row.addValue(new FormattedNumber(6.0, 2, false));
		} else if ((boolean) readField(travel14To24HoursIndex, t)) {
			row.addValue(UIText.DE("14 - 24 Stunden"));
			row.addValue(new FormattedNumber(12.0, 2, false));
		} else if ((boolean) readField(travel24HoursIndex, t)) {
			row.addValue(UIText.DE("24 Stunden"));
			row.addValue(new FormattedNumber(24.0, 2, false));
		} else {
			// Two nulls keep the row's column count the same when no flag is set.
			row.addValue(null);
			row.addValue(null);
		}
	}
	
	@Override
	public int getTravelType() {
		Transaction t = Transaction.current();
		
		// Checked from the longest span down, so with both 14-24 and 24 set the result is 24; with
		// none set it is 0.
		if((boolean) readField(travel24HoursIndex, t)) return 24;
		if((boolean) readField(travel14To24HoursIndex, t)) return 14;
		if((boolean) readField(travel8To14HoursIndex, t)) return 8;
		return 0;
	}

	@Override
	public String getTravelCountryName() {
		// This handler stores no country or rates, so these methods return fixed empty values.
		return "";
	}

	@Override
	public int getSelectedTravelRate() {
		return 0;
	}
	
	@Override
	public int getTravelRate24() {
		return 0;
	}

	@Override
	public int getTravelRateCutback() {
		return 0;
	}
	

	// *** PRIVATE
	
	private boolean updateTravel8To14Hours(boolean input, TimeReportProjectAssignment tpa) {
		Transaction t = Transaction.current();
		
		// Writes only on a change, so an unchanged flag leaves the transaction untouched and
		// returns false.
		if(((boolean) readField(travel8To14HoursIndex, t)) != input) {
			// Runs against the assignment before the new value is written, and only when the flag
			// actually changes.
			DefaultTravelTimeHandler.a(tpa);
			writeField(input, travel8To14HoursIndex, t);
			return true;
		}
		return false;
	}

	private boolean updateTravel14To24Hours(boolean input, TimeReportProjectAssignment tpa) {
		Transaction t = Transaction.current();
		
		if(((boolean) readField(travel14To24HoursIndex, t)) != input) {
			DefaultTravelTimeHandler.a(tpa);
			writeField(input, travel14To24HoursIndex, t);
			return true;
		}
		return false;
	}

	private boolean updateTravel24Hours(boolean input, TimeReportProjectAssignment tpa) {
		Transaction t = Transaction.current();
		
		if(((boolean) readField(travel24HoursIndex, t)) != input) {
			DefaultTravelTimeHandler.a(tpa);
			writeField(input, travel24HoursIndex, t);
			return true;
		}
		return false;
	}
	
	private void loadFromXml(LNElement e) {
		Transaction t = Transaction.current();
		
		// Attributes that are absent default to false.
		writeField(XMLUtil.getBoolean(e, "travel_8_to_14_hours", false), travel8To14HoursIndex, t);
		writeField(XMLUtil.getBoolean(e, "travel_14_to_24_hours", false), travel14To24HoursIndex, t);
		writeField(XMLUtil.getBoolean(e, "travel_24_hours", false), travel24HoursIndex, t);
	}

	// ** fields

    /**
     * Code for field [travel8To14Hours].
     */
    private boolean travel8To14Hours;
    /**
     * Code for field [travel14To24Hours].
     */
    private boolean travel14To24Hours;
    /**
     * Code for field [travel24Hours].
     */
    private boolean travel24Hours;    
    
    // ******************************************
    // *** ln: temporal database related
	// ******************************************
	private static int travel8To14HoursIndex = 0;
	private static int travel14To24HoursIndex = 1;
	private static int travel24HoursIndex = 2;
	private static int unusedIndex = 3;
	
	/**
	 * Raw access by absolute index for the ln framework; indices 0 to 2 map to the three flags in
	 * declaration order.
	 */
	public Object _ln_getFieldValue(int field) {
		try {
			switch (field) {
				case 0: return travel8To14Hours;
				case 1: return travel14To24Hours;
				case 2: return travel24Hours;
			    default: throw new IllegalStateException("wrong index: " + field);
	        }
		} catch(IllegalStateException e) { throw unwrap(e); }
	} 
	
	/**
	 * Unboxes through Boolean, so the value for indices 0 to 2 must be a Boolean.
	 */
	public void _ln_setFieldValue(int field, Object value) {
		try {
			switch (field) {
				case 0: travel8To14Hours=(Boolean)value; break;
				case 1: travel14To24Hours=(Boolean)value; break;
				case 2: travel24Hours=(Boolean)value; break;
				default: throw new IllegalStateException("wrong index: " + field);
		     }
		} catch(IllegalStateException e) { throw unwrap(e); }
	}	

	@Override
	public int _ln_getFieldCount() {
			// Must match the three cases in the switches and the three index constants.
			return 3;
	}

	public String _ln_getFieldName(int field) {
		try  {
			switch (field) {
				// These names equal the XML attribute names written by fillXMLElement and read by
				// loadFromXml.
				case 0: return "travel_8_to_14_hours";
				case 1: return "travel_14_to_24_hours";
				case 2: return "travel_24_hours";
				default: throw new IllegalStateException("wrong index: " + field);
	        }
		} catch(IllegalStateException e) { throw unwrap(e); }
	}

	public boolean _ln_isSwappedField(int field) {
		try  {
			switch (field) {
				// No flag is swapped out; all three live in the change manager.
				case 0: return false;
				case 1: return false;
				case 2: return false;
				default: throw new IllegalStateException("wrong index: " + field);
	        }
		} catch(IllegalStateException e) { throw unwrap(e); }
	} 
	
	/**
	 * Reads a field
	 */
	private Object readField(int index, Transaction t) {
	    // With offset 0 the local index equals the absolute field index.
	    return _ln_getChangeManager(t).getFieldValue(this, index + 0, t);
	}
	
	/**
	 * Writes a field
	 */
	private void writeField(Object value, int index, Transaction t) {
	    _ln_getChangeManager(t).setFieldValue(this, index + 0, value, t);
	}
	
	/**
	 * Reads a swap field
	 */	
	private Object readSwapField(int index, Transaction t) {
	    return t.readSwapData(this, index + super._ln_getFieldCount());
	}
	
	/**
	 * Writes a swap field
	 */	
	private void writeSwapField(Object value, int index, Transaction t) {
	    t.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}	
	
	/**
	 * onstructor used by ln, don't use it.
	 */	
    public LegacyTravelTimeHandler(LogConstructorElement log) { super(log); }
    /**
     * onstructor used by ln, don't use it.
     */    
    public LegacyTravelTimeHandler(InstanceConstructorElement constr) { super(constr); }
    /**
     * Returns its argument unchanged, so the catch blocks rethrow the same exception.
     */
    private static IllegalStateException unwrap(IllegalStateException e) {
        return e;
    }
}
