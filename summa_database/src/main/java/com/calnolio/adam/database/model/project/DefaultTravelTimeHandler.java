/*
 * Keeps the travel data of one time report booking in five persistent fields: a country for a
 * travel of 8 to 24 hours, a country for a whole day, and three flags for breakfast, lunch and
 * dinner provided. From these it works out the travel kind, the country's rate and the cutback the
 * meals take off it, for containers, XML and report rows. Wherever both countries are set, the
 * whole-day country wins. update copies a container back field by field and checks that the
 * booking's project is open before its first write. Every read and write goes by field index
 * through the current transaction's change manager.
 */
package com.calnolio.adam.database.model.project;

import com.calnolio.adam.shared.timereport.DefaultTravelTimeHandlerContainer;
import com.calnolio.adam.shared.timereport.TravelTimeHandlerContainer;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.util.FormattedNumber;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.Nullable;

/**
 * Travel time of an assignment as a travel country (for a travel of 8 to 24 hours or of a whole
 * day) and the meals provided, which cut the country's rate back.
 */
public class DefaultTravelTimeHandler extends DefaultPersistentObject implements TravelTimeHandler, DefaultObjectGraphMember {

	// shares of the full day rate cut back for a provided meal
	private static final double BREAKFAST_CUTBACK = 0.2;
	private static final double LUNCH_CUTBACK = 0.4;
	private static final double DINNER_CUTBACK = 0.4;

	/**
	 * A new handler writes only the three meal flags, all false; the two country fields are not
	 * written, so isDataSet stays false until update sets a country.
	 */
	DefaultTravelTimeHandler() {
		Transaction t = Transaction.current();
		writeField(false, HAD_BREAKFAST, t);
		writeField(false, HAD_LUNCH, t);
		writeField(false, HAD_DINNER, t);
	}

	DefaultTravelTimeHandler(LNElement xml) {
		Transaction t = Transaction.current();
		// A missing attribute reads as 0, and country(long) turns any OID of 0 or below into no
		// country.
		writeField(country(XMLUtil.getLong(xml, "travel8To24OID", 0L)), TRAVEL_8_TO_24, t);
		writeField(country(XMLUtil.getLong(xml, "travel24OID", 0L)), TRAVEL_24, t);
		writeField(XMLUtil.getBoolean(xml, "hadBreakfast", false), HAD_BREAKFAST, t);
		writeField(XMLUtil.getBoolean(xml, "hadLunch", false), HAD_LUNCH, t);
		writeField(XMLUtil.getBoolean(xml, "hadDinner", false), HAD_DINNER, t);
	}

	/**
	 * Checks that the travel data of the assignment may change: not on a closed project.
	 *
	 * @throws IllegalUserActionException if the assignment's project is closed
	 */
	static void a(TimeReportProjectAssignment assignment) {
		// A booking without a project passes; only a closed project throws, and the message names
		// it.
		Project<?> project = assignment.getProject();
		if (project != null && project.isClosed()) {
			throw new IllegalUserActionException(UIText.textDE("Das Projekt '%1' ist bereits geschlossen, die Reisezeit kann nicht mehr geändert werden.")
					.param("%1", (Data) project.getName()).build());
		}
	}

	@Override
	public boolean isDataSet() {
		return travel8To24() != null || travel24() != null;
	}

	@Override
	public DefaultTravelTimeHandlerContainer createContainer() {
		// An unset country becomes a null view, so the container can tell no travel from a chosen
		// country.
		return new DefaultTravelTimeHandlerContainer(
				travel8To24() != null ? travel8To24().createIdentifiableView() : null,
				travel24() != null ? travel24().createIdentifiableView() : null,
				flag(HAD_BREAKFAST), flag(HAD_LUNCH), flag(HAD_DINNER));
	}

	@Override
	public boolean update(TravelTimeHandlerContainer tc, TimeReportProjectAssignment chargedTimeOwner) {
		// Any other container type fails this cast with a ClassCastException;
		// TimeReportProjectAssignment.updateFromContainer first swaps the handler kind to match
		// the container kind.
		DefaultTravelTimeHandlerContainer container = (DefaultTravelTimeHandlerContainer) tc;
		Transaction t = Transaction.current();
		// The array must keep the order of the field indexes 0 to 4, because the loop uses i both
		// as the position here and as the field index.
		Object[] newValues = {country(container.getTravel8To24View()), country(container.getTravel24View()),
				container.hadBreakfast(), container.hadLunch(), container.hadDinner()};
		boolean changed = false;
		for (int i = 0; i < newValues.length; i++) {
			// Only differing fields are written. The project check runs once, before the first
			// write, so a closed project throws with nothing changed. An unchanged container never
			// reaches the check and returns false even on a closed project.
			if (!Util.equals(readField(i, t), newValues[i])) {
				if (!changed) {
					a(chargedTimeOwner);
				}
				writeField(newValues[i], i, t);
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public void fillXMLElement(LNElement e) {
		// Country OIDs are written only when set; the flags are always written. The XML
		// constructor reads a missing OID as no country and a missing flag as false.
		if (travel8To24() != null) {
			e.setAttribute("travel8To24OID", XMLUtil.toString(travel8To24().getObjectID()));
		}
		if (travel24() != null) {
			e.setAttribute("travel24OID", XMLUtil.toString(travel24().getObjectID()));
		}
		e.setAttribute("hadBreakfast", XMLUtil.toString(flag(HAD_BREAKFAST)));
		e.setAttribute("hadLunch", XMLUtil.toString(flag(HAD_LUNCH)));
		e.setAttribute("hadDinner", XMLUtil.toString(flag(HAD_DINNER)));
	}

	/** Two cells: the kind of travel with its country, and the rate after the meal cutback. */
	@Override
	public void fillProjectPauschRow(SimpleTableReport.Row row) {
		// Two null cells keep the column count of the report row when there is no travel.
		if (!isDataSet()) {
			row.addValue(null);
			row.addValue(null);
			return;
		}
		String kind = travel24() != null ? "24 Stunden" : "8 - 24 Stunden";
		row.addValue(UIText.DE(kind + " (" + getTravelCountryName() + ")"));
		// Example: an 8 to 24 hour country with rate8To24 16 and rate24 24, breakfast and dinner
		// provided: share 0.6, cutback 14.4, cell 16 - 14.4 = 1.60. With all three meals the
		// cutback is 24, and max clamps the cell to 0.
		row.addValue(new FormattedNumber(Math.max(0d, selectedRate() - cutback()), 2, false));
	}

	/** 24 for a whole day, 8 for 8 to 24 hours, 0 without travel. */
	@Override
	public int getTravelType() {
		// If both countries are set, the result is 24.
		if (travel24() != null) {
			return 24;
		}
		return travel8To24() != null ? 8 : 0;
	}

	@Override
	public String getTravelCountryName() {
		TravelCountrySimpleCategoryMember country = travel24() != null ? travel24() : travel8To24();
		return country != null ? country.getNameAsString() : "";
	}

	@Override
	public int getSelectedTravelRate() {
		// Rounded half up before the cast, so a rate of 15.5 gives 16.
		return (int) Math.round(selectedRate());
	}

	@Override
	public int getTravelRate24() {
		TravelCountrySimpleCategoryMember country = travel24() != null ? travel24() : travel8To24();
		// The chosen country's full day rate, even for an 8 to 24 hour travel.
		return country != null ? (int) Math.round(country.getRate24()) : 0;
	}

	/** The amount the provided meals cut back, as shares of the country's full day rate. */
	@Override
	public int getTravelRateCutback() {
		return (int) Math.round(cutback());
	}

	private double selectedRate() {
		if (travel24() != null) {
			return travel24().getRate24();
		}
		return travel8To24() != null ? travel8To24().getRate8To24() : 0d;
	}

	/**
	 * The meal shares always apply to the full day rate of the chosen country, also for an 8 to 24
	 * hour travel. Example: lunch and dinner with rate24 30 give 0.8 * 30 = 24.
	 */
	private double cutback() {
		TravelCountrySimpleCategoryMember country = travel24() != null ? travel24() : travel8To24();
		if (country == null) {
			return 0d;
		}
		double share = (flag(HAD_BREAKFAST) ? BREAKFAST_CUTBACK : 0d) + (flag(HAD_LUNCH) ? LUNCH_CUTBACK : 0d)
				+ (flag(HAD_DINNER) ? DINNER_CUTBACK : 0d);
		return share * country.getRate24();
	}

	@Nullable
	private TravelCountrySimpleCategoryMember travel8To24() {
		return (TravelCountrySimpleCategoryMember) readField(TRAVEL_8_TO_24, Transaction.current());
	}

	@Nullable
	private TravelCountrySimpleCategoryMember travel24() {
		return (TravelCountrySimpleCategoryMember) readField(TRAVEL_24, Transaction.current());
	}

	private boolean flag(int index) {
		// Boolean.TRUE.equals makes an unwritten (null) flag read as false.
		return Boolean.TRUE.equals(readField(index, Transaction.current()));
	}

	@Nullable
	private static TravelCountrySimpleCategoryMember country(@Nullable IdentifiableView view) {
		return view == null ? null : country(view.getObjectID());
	}

	@Nullable
	private static TravelCountrySimpleCategoryMember country(long oid) {
		// Any OID of 0 or below gives null. Otherwise the identifiable is cast to a country, so an
		// OID of another type fails with a ClassCastException.
		return oid > 0 ? (TravelCountrySimpleCategoryMember) IdentifiableManager.current().getIdentifiableThrowRuntimeException(oid) : null;
	}

	public DefaultTravelTimeHandler(LogConstructorElement log) {
		super(log);
	}

	public DefaultTravelTimeHandler(InstanceConstructorElement constr) {
		super(constr);
	}

	// *** ln: 5 fields, no superclass fields
	private static final int TRAVEL_8_TO_24 = 0;
	private static final int TRAVEL_24 = 1;
	private static final int HAD_BREAKFAST = 2;
	private static final int HAD_LUNCH = 3;
	private static final int HAD_DINNER = 4;
	/**
	 * Index of each persistent field; the names must stay in the same order as the index
	 * constants, and their count sets _ln_getFieldCount.
	 */
	private static final String[] FIELD_NAMES = {"travel8To24", "travel24", "hadBreakfast", "hadLunch", "hadDinner"};

	private TravelCountrySimpleCategoryMember travel8To24;
	private TravelCountrySimpleCategoryMember travel24;
	private boolean hadBreakfast;
	private boolean hadLunch;
	private boolean hadDinner;

	@Override
	public Object _ln_getFieldValue(int field) {
		// Maps a field index to its Java field; the change manager reaches the values only through
		// these _ln_ accessors.
		switch (field) {
			case TRAVEL_8_TO_24:
				return travel8To24;
			case TRAVEL_24:
				return travel24;
			case HAD_BREAKFAST:
				return hadBreakfast;
			case HAD_LUNCH:
				return hadLunch;
			case HAD_DINNER:
				return hadDinner;
			default:
				throw new IllegalStateException("wrong index: " + field);
		}
	}

	@Override
	public void _ln_setFieldValue(int field, Object value) {
		switch (field) {
			case TRAVEL_8_TO_24:
				travel8To24 = (TravelCountrySimpleCategoryMember) value;
				break;
			case TRAVEL_24:
				travel24 = (TravelCountrySimpleCategoryMember) value;
				break;
			case HAD_BREAKFAST:
				// A flag value is unboxed, so it has to be a Boolean.
				hadBreakfast = (Boolean) value;
				break;
			case HAD_LUNCH:
				hadLunch = (Boolean) value;
				break;
			case HAD_DINNER:
				hadDinner = (Boolean) value;
				break;
			default:
				throw new IllegalStateException("wrong index: " + field);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return FIELD_NAMES.length;
	}

	@Override
	public String _ln_getFieldName(int field) {
		if (field < 0 || field >= FIELD_NAMES.length) {
			throw new IllegalStateException("wrong index: " + field);
		}
		return FIELD_NAMES[field];
	}

	@Override
	public boolean _ln_isSwappedField(int field) {
		// Called only to validate the index; an index outside 0 to 4 throws IllegalStateException.
		_ln_getFieldName(field);
		return false;
	}

	private Object readField(int index, Transaction t) {
		return _ln_getChangeManager(t).getFieldValue(this, index, t);
	}

	private void writeField(Object value, int index, Transaction t) {
		_ln_getChangeManager(t).setFieldValue(this, index, value, t);
	}
}
