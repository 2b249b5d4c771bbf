/*
 * Keeps one booking of a time report row on a project as eleven persistent fields: owner row,
 * project, time, billable time, hourly rate, travel time handler, allowances, kilometres and text.
 * A new booking starts with empty values. An imported one reads its values from XML and links its
 * project later through an import finalizer. updateFromContainer is the edit path: it compares a
 * container with the stored values, refuses changes touching a closed project, writes the values,
 * swaps or updates the travel handler and moves the booking between the projects' assignment
 * lists. The travel getters and addCellsTo hand off to the stored handler. Fields are kept in an
 * Object array addressed by field number minus the three of DefaultIdentifiable.
 */
package com.calnolio.adam.database.model.project;

import com.calnolio.adam.shared.timereport.LegacyTravelTimeHandlerContainer;
import com.calnolio.adam.shared.timereport.TimeReportProjectAssignmentContainer;
import com.calnolio.adam.shared.timereport.TravelTimeHandlerContainer;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableLambdaSetter;

import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.time.TimeUtil;
import ln.base_data.time.period.Days;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.TimeOfDay;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One booking of a time report row on a project: the time, what of it is billable and at which
 * rate, the travel time, allowances, kilometres and a text.
 */
public class TimeReportProjectAssignment extends DefaultIdentifiable implements DefaultObjectGraphMember {

	/**
	 * The project and text are not written here; the travel handler starts with no country and no
	 * meals.
	 */
	TimeReportProjectAssignment(@NotNull TimeReportRow owner) {
		super();
		Transaction t = Transaction.current();
		writeField(owner, OWNER, t);
		writeField(TimeOfDay.NIL, TIME, t);
		writeField(TimeOfDay.NIL, BILLABLE_TIME, t);
		writeField(0L, HOURLY_RATE, t);
		writeField(new DefaultTravelTimeHandler(), TRAVEL_TIME_HANDLER, t);
		writeField(0L, BILLABLE_MEAL_ALLOWANCE, t);
		writeField(0L, BILLABLE_KM_ALLOWANCE, t);
		writeField(0, KM_WITH_PRIVATE_CAR, t);
		writeField(0, KM_WITH_COMPANY_CAR, t);
	}

	/** Reads what getLNXMLElement wrote; the project is linked once the import has read it too. */
	TimeReportProjectAssignment(@NotNull TimeReportRow owner, @NotNull LNElement element) {
		super(element);
		Transaction t = Transaction.current();
		writeField(owner, OWNER, t);
		// Times are stored in XML as total seconds, as getLNXMLElement writes them; a missing
		// attribute gives 0 seconds.
		writeField(TimeUtil.getTimeOfDayByTotalSeconds(seconds(element, "time")), TIME, t);
		writeField(TimeUtil.getTimeOfDayByTotalSeconds(seconds(element, "billableTime")), BILLABLE_TIME, t);
		writeField(XMLUtil.getLong(element, "hourlyRate", 0L), HOURLY_RATE, t);
		// elements of the old format carry the three travel flags
		writeField(XMLUtil.containsAttribute(element, "travel_24_hours") ? new LegacyTravelTimeHandler(element)
				: new DefaultTravelTimeHandler(element), TRAVEL_TIME_HANDLER, t);
		writeField(XMLUtil.getLong(element, "billableMealAllowance", 0L), BILLABLE_MEAL_ALLOWANCE, t);
		writeField(XMLUtil.getLong(element, "billableKmAllowance", 0L), BILLABLE_KM_ALLOWANCE, t);
		writeField(XMLUtil.getInteger(element, "kmWithPrivateCar", 0), KM_WITH_PRIVATE_CAR, t);
		writeField(XMLUtil.getInteger(element, "kmWithCompanyCar", 0), KM_WITH_COMPANY_CAR, t);
		writeField(XMLUtil.getString(element, "text", null), TEXT, t);
		// Without a projectOID attribute the booking stays without a project.
		if (XMLUtil.containsAttribute(element, "projectOID")) {
			XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new XMLImportIdentifiableLambdaSetter(this, element, "projectOID",
					(i, o) -> ((TimeReportProjectAssignment) i).linkImportedProject((Identifiable) o)));
		}
	}

	/** The project the imported booking refers to (a project node stands for its project). */
	private void linkImportedProject(Identifiable res) {
		// A ProjectNode result is replaced by its project; any other result is cast to Project.
		// The booking then adds itself to that project's list, which skips it if it is already
		// there.
		Project<?> project = res instanceof ProjectNode ? ((ProjectNode) res).getProject() : (Project<?>) res;
		writeField(project, PROJECT, Transaction.current());
		project.addTimeReportProjectAssignment(this);
	}

	/** The time report row the booking belongs to. */
	public TimeReportRow getOwner() {
		return (TimeReportRow) readField(OWNER, Transaction.current());
	}

	@Nullable
	public Project<?> getProject() {
		return (Project<?>) readField(PROJECT, Transaction.current());
	}

	/** The booked time. */
	public TimeOfDay getTime() {
		return (TimeOfDay) readField(TIME, Transaction.current());
	}

	/** The day of the owning row. */
	public Date getDay() {
		TimeReportRow owner = getOwner();
		// The owner's day in month is added as days to the first day of the report's month.
		return (Date) LisaTimeLegacyUtil.lisaMonthToDataMonth(owner.getTimeReport().getMonth())
				.getFirstDayOfMonth().add(Days.valueOf(owner.getDayInMonth()));
	}

	public TimeReportProjectAssignmentContainer createContainer() {
		Transaction t = Transaction.current();
		// The travel container comes from the stored handler. The project view is set only when a
		// project is linked.
		TimeReportProjectAssignmentContainer c = new TimeReportProjectAssignmentContainer(getObjectID(), handler().createContainer());
		if (getProject() != null) {
			c.setProject(getProject().createIdentifiableView());
		}
		c.setDay(getDay());
		c.setTimeOfDay(getTime());
		c.setBillableTime((TimeOfDay) readField(BILLABLE_TIME, t));
		c.setHourlyRate((Long) readField(HOURLY_RATE, t));
		c.setBillableMealAllowance((Long) readField(BILLABLE_MEAL_ALLOWANCE, t));
		c.setBillableKmAllowance((Long) readField(BILLABLE_KM_ALLOWANCE, t));
		c.setKmWithPrivateCar((Integer) readField(KM_WITH_PRIVATE_CAR, t));
		c.setKmWithCompanyCar((Integer) readField(KM_WITH_COMPANY_CAR, t));
		c.setText((String) readField(TEXT, t));
		return c;
	}

	/**
	 * Takes the values of the container. A change on a closed project (the old or the new one) is
	 * refused; moving the booking to another project moves it between the projects' lists.
	 *
	 * @throws IllegalUserActionException if a project concerned is closed
	 */
	void updateFromContainer(@NotNull TimeReportProjectAssignmentContainer c) {
		Transaction t = Transaction.current();
		// A null project view means the booking leaves its project. Any object ID that is not a
		// Project fails the cast.
		Project<?> newProject = c.getProject() == null ? null
				: (Project<?>) IdentifiableManager.current().getIdentifiableThrowRuntimeException(c.getProject().getObjectID());
		Project<?> oldProject = getProject();
		Object[] values = {c.getTimeOfDay(), c.getBillableTime(), c.getHourlyRate(), c.getBillableMealAllowance(),
				c.getBillableKmAllowance(), c.getKmWithPrivateCar(), c.getKmWithCompanyCar(), c.getText()};
		int[] indexes = {TIME, BILLABLE_TIME, HOURLY_RATE, BILLABLE_MEAL_ALLOWANCE, BILLABLE_KM_ALLOWANCE,
				KM_WITH_PRIVATE_CAR, KM_WITH_COMPANY_CAR, TEXT};
		// A project change counts as a change. Otherwise the loop stops at the first differing
		// value, because it only decides whether to write; once changed, all eight values are
		// written, unchanged ones too.
		boolean changed = !Util.equals(oldProject, newProject);
		for (int i = 0; i < values.length && !changed; i++) {
			changed = !Util.equals(readField(indexes[i], t), values[i]);
		}
		if (changed) {
			// Both checks run before any of the eight values is written, so a closed old or new
			// project throws with those values untouched.
			checkOpen(oldProject);
			checkOpen(newProject);
			for (int i = 0; i < values.length; i++) {
				writeField(values[i], indexes[i], t);
			}
		}
		TravelTimeHandlerContainer travel = c.getTravelTimeHandlerContainer();
		if (travel != null) {
			// The handler kind follows the container kind. If they differ, a fresh handler
			// replaces the stored one before update copies the container into it, and the swap
			// alone counts as a travel change. During update the booking still points at the old
			// project, so the handler's own check looks at that one.
			boolean legacy = travel instanceof LegacyTravelTimeHandlerContainer;
			boolean travelChanged = legacy != (handler() instanceof LegacyTravelTimeHandler);
			if (travelChanged) {
				writeField(legacy ? new LegacyTravelTimeHandler() : new DefaultTravelTimeHandler(), TRAVEL_TIME_HANDLER, t);
			}
			travelChanged |= handler().update(travel, this);
			if (travelChanged) {
				checkOpen(oldProject);
				checkOpen(newProject);
				changed = true;
			}
		}
		// On a move, the booking leaves the old list before the field is written and joins the new
		// list after it. Each list call schedules an edit event on the project it changes. Without
		// a move, a changed booking only notifies its project.
		if (!Util.equals(oldProject, newProject)) {
			if (oldProject != null) {
				oldProject.removeTimeReportProjectAssignment(this);
			}
			writeField(newProject, PROJECT, t);
			if (newProject != null) {
				newProject.addTimeReportProjectAssignment(this);
			}
		} else if (changed && newProject != null) {
			newProject.assignmentChanged(this);
		}
		// Also true for a pure project move, since the check at the start already counts it.
		if (changed) {
			scheduleModelEditEvent();
		}
	}

	/** Adds the travel cells (kind of travel and rate) to a row of the project's travel report. */
	public void addCellsTo(SimpleTableReport.Row row) {
		handler().fillProjectPauschRow(row);
	}

	public LNElement getLNXMLElement(String tagName) {
		Transaction t = Transaction.current();
		LNElement e = getLNXMLElement(tagName, false);
		if (getProject() != null) {
			e.setAttribute("projectOID", XMLUtil.toString(getProject().getObjectID()));
		}
		// Total seconds, read back by the XML constructor; text is written only when set.
		e.setAttribute("time", XMLUtil.toString(TimeUtil.getTotalSeconds(getTime())));
		e.setAttribute("billableTime", XMLUtil.toString(TimeUtil.getTotalSeconds((TimeOfDay) readField(BILLABLE_TIME, t))));
		e.setAttribute("hourlyRate", XMLUtil.toString((long) (Long) readField(HOURLY_RATE, t)));
		e.setAttribute("billableMealAllowance", XMLUtil.toString((long) (Long) readField(BILLABLE_MEAL_ALLOWANCE, t)));
		e.setAttribute("billableKmAllowance", XMLUtil.toString((long) (Long) readField(BILLABLE_KM_ALLOWANCE, t)));
		e.setAttribute("kmWithPrivateCar", XMLUtil.toString((int) (Integer) readField(KM_WITH_PRIVATE_CAR, t)));
		e.setAttribute("kmWithCompanyCar", XMLUtil.toString((int) (Integer) readField(KM_WITH_COMPANY_CAR, t)));
		if (readField(TEXT, t) != null) {
			e.setAttribute("text", XMLUtil.toString((String) readField(TEXT, t)));
		}
		// The handler adds its own attributes to the same element. The XML constructor picks the
		// handler kind by whether a "travel_24_hours" attribute is present.
		handler().fillXMLElement(e);
		return e;
	}

	/** A booking on a closed project can't be removed. */
	@Override
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {
		super.fillWithKillRejectingReasons(reasons);
		// Only a booking with time above zero on a closed project is refused; a zero-time booking
		// there can still be removed.
		if (getProject() != null && getProject().isClosed() && TimeUtil.getTotalSeconds(getTime()) > 0) {
			reasons.add(new ParagraphBlock(new TextContent(
					"Das Projekt '" + getProject().getNameAsString() + "' ist bereits geschlossen.")));
		}
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		// The booking leaves its project's list before the superclass kill runs.
		if (getProject() != null) {
			getProject().removeTimeReportProjectAssignment(this);
		}
		super.doKill(hints);
	}

	public int getTravelType() {
		return handler().getTravelType();
	}

	public String getTravelCountryName() {
		return handler().getTravelCountryName();
	}

	public int getSelectedTravelRate() {
		return handler().getSelectedTravelRate();
	}

	public int getTravelRate24() {
		return handler().getTravelRate24();
	}

	public int getTravelRateCutback() {
		return handler().getTravelRateCutback();
	}

	/**
	 * Either a DefaultTravelTimeHandler or a LegacyTravelTimeHandler, as the constructors and
	 * updateFromContainer write it.
	 */
	private TravelTimeHandler handler() {
		return (TravelTimeHandler) readField(TRAVEL_TIME_HANDLER, Transaction.current());
	}

	/**
	 * A null project passes.
	 */
	private static void checkOpen(@Nullable Project<?> project) {
		if (project != null && project.isClosed()) {
			throw new IllegalUserActionException(UIText.textDE("Das Projekt '%1' ist bereits geschlossen, es können keine Zeiten mehr darauf erfasst werden.")
					.param("%1", (Data) project.getName()).build());
		}
	}

	private static long seconds(LNElement element, String name) {
		return XMLUtil.getLong(element, name, 0L);
	}

	public TimeReportProjectAssignment(LogConstructorElement element) {
		super(element);
	}

	public TimeReportProjectAssignment(InstanceConstructorElement element) {
		super(element);
	}

	// *** ln: 11 fields after the 3 of DefaultIdentifiable
	private static final int OWNER = 0;
	private static final int PROJECT = 1;
	private static final int TIME = 2;
	private static final int BILLABLE_TIME = 3;
	private static final int HOURLY_RATE = 4;
	private static final int TRAVEL_TIME_HANDLER = 5;
	private static final int BILLABLE_MEAL_ALLOWANCE = 6;
	private static final int BILLABLE_KM_ALLOWANCE = 7;
	private static final int KM_WITH_PRIVATE_CAR = 8;
	private static final int KM_WITH_COMPANY_CAR = 9;
	private static final int TEXT = 10;
	private static final String[] FIELD_NAMES = {"owner", "project", "time", "billableTime", "hourlyRate",
			"travelTimeHandler", "billableMealAllowance", "billableKmAllowance", "kmWithPrivateCar",
			"kmWithCompanyCar", "text"};

	/**
	 * The values of the eleven own fields, indexed by field number minus 3; the index constants
	 * and FIELD_NAMES must keep the same order.
	 */
	private final Object[] fields = new Object[FIELD_NAMES.length];

	@Override
	public Object _ln_getFieldValue(int field) {
		// Fields 0 to 2 belong to DefaultIdentifiable. Example: field 13 is local 10, the text;
		// field 14 is local 11 and throws in own.
		return field < 3 ? super._ln_getFieldValue(field) : fields[own(field - 3)];
	}

	@Override
	public void _ln_setFieldValue(int field, Object value) {
		if (field < 3) {
			super._ln_setFieldValue(field, value);
		} else {
			fields[own(field - 3)] = value;
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// 3 inherited plus 11 own gives 14.
		return 3 + FIELD_NAMES.length;
	}

	@Override
	public String _ln_getFieldName(int field) {
		return field < 3 ? super._ln_getFieldName(field) : FIELD_NAMES[own(field - 3)];
	}

	@Override
	public boolean _ln_isSwappedField(int field) {
		if (field < 3) {
			return super._ln_isSwappedField(field);
		}
		// Called only to validate the index.
		own(field - 3);
		return false;
	}

	private static int own(int local) {
		// Rejects any local index outside 0 to 10 with an IllegalStateException.
		if (local < 0 || local >= FIELD_NAMES.length) {
			throw new IllegalStateException("wrong index: " + local);
		}
		return local;
	}

	private Object readField(int index, Transaction t) {
		// Callers pass the local index; adding 3 gives the change manager's field number, so TEXT
		// (10) is field 13.
		return _ln_getChangeManager(t).getFieldValue(this, index + 3, t);
	}

	private void writeField(Object value, int index, Transaction t) {
		_ln_getChangeManager(t).setFieldValue(this, index + 3, value, t);
	}
}
