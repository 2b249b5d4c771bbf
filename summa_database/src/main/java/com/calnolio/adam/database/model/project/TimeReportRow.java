/*
 * Stores one day of a monthly time report in the ln.imdb persistent store: start, stop and break
 * time as seconds of the day, an in-office flag, a free text and an ordered list of project
 * assignments. Methods read and write these values through getStoredField and setStoredField,
 * which pass them to the transaction's change manager. The _ln_ methods let that manager copy
 * values into and out of the plain Java fields by index. Data goes to the client through
 * createContainer and comes back through updateFromContainer; it goes to XML through toXMLElement
 * and comes back through the XML constructor. Each method uses Transaction.current(), so it needs
 * an open transaction.
 */
package com.calnolio.adam.database.model.project;

import com.calnolio.adam.shared.timereport.TimeReportProjectAssignmentContainer;
import com.calnolio.adam.shared.timereport.TimeReportRowContainer;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.time.TimeUtil;
import ln.base_data.time.period.Days;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.TimeOfDay;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

@Persistent
public class TimeReportRow extends DefaultPersistentObject implements DefaultObjectGraphMember {

	/**
	 * Backing fields are filled by _ln_setFieldValue; the other methods reach them through
	 * getStoredField and the index constants below, not directly.
	 */
	private TimeReport owner;
	private int dayInMonth;

	/**
	 * time of day in seconds, set to -1 if not yet set
	 */
	private long startTime, stopTime, breakTime;

	private boolean dayInOffice;
	private String text;
	private PersistentList<TimeReportProjectAssignment> projectAssignments;

	/**
	 * Each field's position in the change manager's table; these must agree with the case numbers
	 * in the _ln_ methods and with the count of 8 from _ln_getFieldCount.
	 */
	private static int ownerIndex = 0;
	private static int dayInMonthIndex = 1;
	private static int startTimeIndex = 2;
	private static int stopTimeIndex = 3;
	private static int breakTimeIndex = 4;
	private static int dayInOfficeIndex = 5;
	private static int textIndex = 6;
	private static int projectAssignmentsIndex = 7;
	private static int unusedIndex = 8;

	/**
	 * Creates an empty row for the given day: all three times start as -1 (not set), dayInOffice
	 * as false, and the list gets one fresh assignment, so a new row starts with one project line.
	 */
	public TimeReportRow(TimeReport owner, int dayInMonth) {
		super();

		Transaction tx = Transaction.current();
		setStoredField(Boolean.valueOf(false), dayInOfficeIndex, tx);
		// The empty list is stored first so the seed assignment can be added to it at the end of
		// the constructor.
		setStoredField(new PersistentArrayList(), projectAssignmentsIndex, tx);

		setStoredField(owner, ownerIndex, tx);
		setStoredField(Integer.valueOf(dayInMonth), dayInMonthIndex, tx);
		setStoredField(Long.valueOf(-1L), startTimeIndex, tx);
		setStoredField(Long.valueOf(-1L), stopTimeIndex, tx);
		setStoredField(Long.valueOf(-1L), breakTimeIndex, tx);

		((PersistentList<TimeReportProjectAssignment>) getStoredField(projectAssignmentsIndex, tx)).add(new TimeReportProjectAssignment(this));

	}

	/**
	 * Rebuilds a row from a TimeReportRow element; the empty list is created before loading
	 * because loadFromXMLElement appends each child assignment to the stored list.
	 */
	public TimeReportRow(TimeReport owner, LNElement timeReportRowElement) {
		super();

		Transaction tx = Transaction.current();
		setStoredField(Boolean.valueOf(false), dayInOfficeIndex, tx);
		setStoredField(new PersistentArrayList(), projectAssignmentsIndex, tx);

		setStoredField(owner, ownerIndex, tx);

		loadFromXMLElement(timeReportRowElement);
	}

	/**
	 * Copies the stored values into a transfer container for the client. A stored -1 becomes
	 * TimeOfDay.NIL, and any other value is turned back into a time of day, e.g. 30600 seconds
	 * into 08:30. Assignments are added in list order, each through its own createContainer.
	 */
	TimeReportRowContainer createContainer() {
		Transaction tx = Transaction.current();

		TimeReportRowContainer container = new TimeReportRowContainer();
		try {
			container.setDayInMonth(((Integer) getStoredField(dayInMonthIndex, tx)).intValue());
			if (((Long) getStoredField(startTimeIndex, tx)).longValue() != -1L) {
				container.setStartTime(TimeUtil.getTimeOfDayByTotalSeconds(((Long) getStoredField(startTimeIndex, tx)).longValue()));
			}
			else {
				container.setStartTime(TimeOfDay.NIL);
			}
			if (((Long) getStoredField(stopTimeIndex, tx)).longValue() != -1L) {
				container.setStopTime(TimeUtil.getTimeOfDayByTotalSeconds(((Long) getStoredField(stopTimeIndex, tx)).longValue()));
			}
			else {
				container.setStopTime(TimeOfDay.NIL);
			}
			if (((Long) getStoredField(breakTimeIndex, tx)).longValue() != -1L) {
				container.setBreakTime(TimeUtil.getTimeOfDayByTotalSeconds(((Long) getStoredField(breakTimeIndex, tx)).longValue()));
			}
			else {
				container.setBreakTime(TimeOfDay.NIL);
			}
			container.setDayInOffice(((Boolean) getStoredField(dayInOfficeIndex, tx)).booleanValue());
			container.setText((String) getStoredField(textIndex, tx));

			for (TimeReportProjectAssignment p : (PersistentList<TimeReportProjectAssignment>) getStoredField(projectAssignmentsIndex, tx)) {
				container.addProjectAssignment(p.createContainer());
			}
		}
		catch (IllegalUserActionException e) {
			throw e;
		}

		return container;
	}

	/**
	 * Writes client edits back. Times go the other way: NIL becomes -1, otherwise the time becomes
	 * its total seconds, e.g. 17:15 becomes 62100.
	 */
	void updateFromContainer(TimeReportRowContainer container) {
		Transaction tx = Transaction.current();

		try {
			setStoredField(Integer.valueOf(container.getDayInMonth()), dayInMonthIndex, tx);
			long s = -1;
			if(container.getStartTime().isNIL()) {
				s = -1L;
			}
			else {
				s = TimeUtil.getTotalSeconds(container.getStartTime());
			}
			setStoredField(Long.valueOf(s), startTimeIndex, tx);
			long st = -1;
			if(container.getStopTime().isNIL()) {
				st = -1L;
			}
			else {
				st = TimeUtil.getTotalSeconds(container.getStopTime());
			}
			setStoredField(Long.valueOf(st), stopTimeIndex, tx);
			long b = -1;
			if(container.getBreakTime().isNIL()) {
				b = -1L;
			}
			else {
				b = TimeUtil.getTotalSeconds(container.getBreakTime());
			}
			setStoredField(Long.valueOf(b), breakTimeIndex, tx);
		}
		catch (IllegalUserActionException e) {
			throw e;
		}

		setStoredField(Boolean.valueOf(container.isDayInOffice()), dayInOfficeIndex, tx);
		setStoredField(container.getText(), textIndex, tx);

		// Snapshot of the old assignments. The stored list is then cleared and rebuilt in the
		// container's order, and each old entry that is reused is set to null in this snapshot, so
		// only the ones the client dropped remain.
		List<TimeReportProjectAssignment> listProjectAssignmentsBefore = new ArrayList<TimeReportProjectAssignment>((PersistentList<TimeReportProjectAssignment>) getStoredField(projectAssignmentsIndex,
				tx));
		((PersistentList<TimeReportProjectAssignment>) getStoredField(projectAssignmentsIndex, tx)).clear();
		for (int i = 0; i < container.getProjectAssignmentSize(); i++) {
			TimeReportProjectAssignmentContainer pa = container.getProjectAssignment(i);
			// An object ID above zero marks an existing assignment, which is fetched by ID,
			// updated and re-added. ID zero or below gets a new assignment. The position passed is
			// the current size of the rebuilt list, which is the entry's index once added.
			if (pa.getObjectID() > 0) {
				TimeReportProjectAssignment oldPa = (TimeReportProjectAssignment) IdentifiableManager.current().getIdentifiableThrowRuntimeException(pa.getObjectID());
				updateProjectAssignment(oldPa, ((PersistentList<TimeReportProjectAssignment>) getStoredField(projectAssignmentsIndex, tx)).size(), pa);

				int index = listProjectAssignmentsBefore.indexOf(oldPa);
				listProjectAssignmentsBefore.set(index, null);

				((PersistentList<TimeReportProjectAssignment>) getStoredField(projectAssignmentsIndex, tx)).add(oldPa);
			}
			else {
				TimeReportProjectAssignment newPa = new TimeReportProjectAssignment(this);
				updateProjectAssignment(newPa, ((PersistentList<TimeReportProjectAssignment>) getStoredField(projectAssignmentsIndex, tx)).size(), pa);
				((PersistentList<TimeReportProjectAssignment>) getStoredField(projectAssignmentsIndex, tx)).add(newPa);
			}
		}
		// Kills every old assignment the container no longer names, passing its index in the old
		// list. Example: old [A, B], container [A with its ID, new]. A goes to position 0 and its
		// slot is nulled, the new one goes to position 1, and B is killed with position 1,
		// reported as row 2.
		for (int i = 0; i < listProjectAssignmentsBefore.size(); i++) {
			TimeReportProjectAssignment pa = listProjectAssignmentsBefore.get(i);
			try {
				if (pa != null) {
					killProjectAssignment(pa, i);
				}
			}
			catch (IllegalUserActionException e) {
				throw e;
			}
		}
	}

	/**
	 * Applies container values to one assignment. If that throws an IllegalUserActionException,
	 * the error is rethrown wrapped in a German message that names the date and the 1-based row
	 * (position + 1), followed by the original message.
	 */
	private void updateProjectAssignment(TimeReportProjectAssignment oldPa, int position, TimeReportProjectAssignmentContainer pac) {
		Transaction tx = Transaction.current();
		try {
			oldPa.updateFromContainer(pac);
		}
		catch (IllegalUserActionException e) {

			// The date is the first day of the owner's month plus dayInMonth days; e.g. dayInMonth
			// 3 gives the first day plus three days.
			Date date = (Date) LisaTimeLegacyUtil.lisaMonthToDataMonth(((TimeReport) getStoredField(ownerIndex, tx)).getMonth())
					.getFirstDayOfMonth().add(Days.valueOf(((Integer) getStoredField(dayInMonthIndex, tx)).intValue()));

			throw new IllegalUserActionException(UITextBlock.textGlobal("%1 \n %2")
					.param("%1", UITextBlock.textDE("Am %1 ist in der %2. Zeile folgender Fehler aufgetreten:").param("%1", (Data) date).param("%2", position + 1).build())
					.param("%2", LNException.getMessageDataFrom(e))
					.build());

		}
	}

	/**
	 * Kills one assignment. An error whose error object is a MediaDocument is rewrapped with the
	 * date, the 1-based row and the document's text block as the reason; any other error is
	 * rethrown unchanged.
	 */
	private void killProjectAssignment(TimeReportProjectAssignment pa, int position) {
		Transaction tx = Transaction.current();
		try {
			pa.kill();
		}
		catch (IllegalUserActionException e) {
			Object errorObject = e.getErrorObject();
			if (errorObject instanceof MediaDocument) {
				Date date = (Date) LisaTimeLegacyUtil.lisaMonthToDataMonth(((TimeReport) getStoredField(ownerIndex, tx)).getMonth())
						.getFirstDayOfMonth().add(Days.valueOf(((Integer) getStoredField(dayInMonthIndex, tx)).intValue()));
				throw new IllegalUserActionException(UITextBlock.textGlobal("%1 \n\n%2")
						.param("%1", UIText.textDE("Am %1 kann die %2. Zeile nicht gelöscht werden. Grund:").param("%1", (Data) date).param("%2", position + 1).build())
						.param("%2", (Data) ((MediaDocument) errorObject).getTextBlock())
						.build());
			}
			else {
				throw e;
			}
		}
	}

	/**
	 * kills all project assignments of this row
	 */
	void killAllProjectAssignments() {
		// Each assignment is killed with its index, so a refusal is reported with its row number
		// through killProjectAssignment; the list size is read again on every pass.
		Transaction tx = Transaction.current();
		for (int i = 0; i < ((PersistentList<TimeReportProjectAssignment>) getStoredField(projectAssignmentsIndex, tx)).size(); i++) {
			TimeReportProjectAssignment pa = (TimeReportProjectAssignment) ((PersistentList<TimeReportProjectAssignment>) getStoredField(projectAssignmentsIndex, tx)).get(i);
			killProjectAssignment(pa, i);
		}
	}

	public TimeReport getTimeReport() {
		Transaction tx = Transaction.current();
		return (TimeReport) getStoredField(ownerIndex, tx);
	}

	int getDayInMonth() {
		Transaction tx = Transaction.current();
		return ((Integer) getStoredField(dayInMonthIndex, tx)).intValue();
	}

	/**
	 * Writes the row as a TimeReportRow element. Times are written as raw seconds, including -1
	 * for unset, and each assignment becomes a child element in list order, which
	 * loadFromXMLElement reads back.
	 */
	LNElement toXMLElement() {
		Transaction tx = Transaction.current();
		LNElement timeReportRow = new LNElement("TimeReportRow");
		timeReportRow.setAttribute("dayInMonth", XMLUtil.toString(((Integer) getStoredField(dayInMonthIndex, tx)).intValue()));
		timeReportRow.setAttribute("startTimeSeconds", XMLUtil.toString(((Long) getStoredField(startTimeIndex, tx)).longValue()));
		timeReportRow.setAttribute("stopTimeSeconds", XMLUtil.toString(((Long) getStoredField(stopTimeIndex, tx)).longValue()));
		timeReportRow.setAttribute("breakTimeSeconds", XMLUtil.toString(((Long) getStoredField(breakTimeIndex, tx)).longValue()));
		timeReportRow.setAttribute("dayInOffice", XMLUtil.toString(((Boolean) getStoredField(dayInOfficeIndex, tx)).booleanValue()));
		timeReportRow.setAttribute("text", XMLUtil.toString((String) getStoredField(textIndex, tx)));

		for (TimeReportProjectAssignment pa : (PersistentList<TimeReportProjectAssignment>) getStoredField(projectAssignmentsIndex, tx)) {
			timeReportRow.addChild(pa.getLNXMLElement("TimeReportProjectAssignment"));
		}

		return timeReportRow;
	}

	/**
	 * Reads the attributes written by toXMLElement; dayInOffice defaults to false if absent, and
	 * each TimeReportProjectAssignment child builds a new assignment that is appended to the list
	 * the constructor set up.
	 */
	private void loadFromXMLElement(LNElement timeReportRow) {
		Transaction tx = Transaction.current();

		setStoredField(Integer.valueOf(XMLUtil.getInteger(timeReportRow, "dayInMonth")), dayInMonthIndex, tx);
		setStoredField(Long.valueOf(XMLUtil.getLong(timeReportRow, "startTimeSeconds")), startTimeIndex, tx);
		setStoredField(Long.valueOf(XMLUtil.getLong(timeReportRow, "stopTimeSeconds")), stopTimeIndex, tx);
		setStoredField(Long.valueOf(XMLUtil.getLong(timeReportRow, "breakTimeSeconds")), breakTimeIndex, tx);
		setStoredField(Boolean.valueOf(XMLUtil.getBoolean(timeReportRow, "dayInOffice", false)), dayInOfficeIndex, tx);
		setStoredField(XMLUtil.getString(timeReportRow, "text"), textIndex, tx);
		for (LNElement pa : (List<LNElement>) (List) timeReportRow.getChildren("TimeReportProjectAssignment")) {
			TimeReportProjectAssignment paContainer = new TimeReportProjectAssignment(this, pa);
			((PersistentList<TimeReportProjectAssignment>) getStoredField(projectAssignmentsIndex, tx)).add(paContainer);
		}
	}

	/**
	 * Reads a Java field by global index for the persistence layer; indices match the constants
	 * above, and any other index throws IllegalStateException.
	 */
	@Override
	public Object _ln_getFieldValue(int globalIndex) {
		try {
			switch (globalIndex) {
			case 0: {
				return owner;
			}
			case 1: {
				return Integer.valueOf(dayInMonth);
			}
			case 2: {
				return Long.valueOf(startTime);
			}
			case 3: {
				return Long.valueOf(stopTime);
			}
			case 4: {
				return Long.valueOf(breakTime);
			}
			case 5: {
				return Boolean.valueOf(dayInOffice);
			}
			case 6: {
				return text;
			}
			case 7: {
				return projectAssignments;
			}
			default: {
				throw new IllegalStateException("wrong index: " + globalIndex);
			}
			}
		}
		catch (IllegalUserActionException e) {
			throw e;
		}
	}

	/**
	 * Stores a value into the Java field for the given index; the value must have the boxed type
	 * for that index, or the cast fails.
	 */
	@Override
	public void _ln_setFieldValue(int globalIndex, Object fieldValue) {
		try {
			switch (globalIndex) {
			case 0: {
				owner = (TimeReport) fieldValue;
				break;
			}
			case 1: {
				dayInMonth = ((Integer) fieldValue).intValue();
				break;
			}
			case 2: {
				startTime = ((Long) fieldValue).longValue();
				break;
			}
			case 3: {
				stopTime = ((Long) fieldValue).longValue();
				break;
			}
			case 4: {
				breakTime = ((Long) fieldValue).longValue();
				break;
			}
			case 5: {
				dayInOffice = ((Boolean) fieldValue).booleanValue();
				break;
			}
			case 6: {
				text = (String) fieldValue;
				break;
			}
			case 7: {
				projectAssignments = (PersistentList) fieldValue;
				break;
			}
			default: {
				throw new IllegalStateException("wrong index: " + globalIndex);
			}
			}
		}
		catch (IllegalUserActionException e) {
			throw e;
		}
	}

	/**
	 * Eight stored fields, indices 0 to 7, matching the cases in the _ln_ methods.
	 */
	@Override
	public int _ln_getFieldCount() {
		return 8;
	}

	/**
	 * Names reported per index; index 7 is reported as projectAssignmentList.
	 */
	@Override
	public String _ln_getFieldName(int globalIndex) {
		try {
			switch (globalIndex) {
			case 0: {
				return "owner";
			}
			case 1: {
				return "dayInMonth";
			}
			case 2: {
				return "startTime";
			}
			case 3: {
				return "stopTime";
			}
			case 4: {
				return "breakTime";
			}
			case 5: {
				return "dayInOffice";
			}
			case 6: {
				return "text";
			}
			case 7: {
				return "projectAssignmentList";
			}
			default: {
				throw new IllegalStateException("wrong index: " + globalIndex);
			}
			}
		}
		catch (IllegalUserActionException e) {
			throw e;
		}
	}

	/**
	 * No field of this class is kept in swap storage; every valid index returns false.
	 */
	@Override
	public boolean _ln_isSwappedField(int globalIndex) {
		try {
			switch (globalIndex) {
			case 0: {
				return false;
			}
			case 1: {
				return false;
			}
			case 2: {
				return false;
			}
			case 3: {
				return false;
			}
			case 4: {
				return false;
			}
			case 5: {
				return false;
			}
			case 6: {
				return false;
			}
			case 7: {
				return false;
			}
			default: {
				throw new IllegalStateException("wrong index: " + globalIndex);
			}
			}
		}
		catch (IllegalUserActionException e) {
			throw e;
		}
	}

	/**
	 * Offset 0 turns the local index into the global one, matching _ln_getFieldValue, whose own
	 * fields start at 0; the value is read through the given transaction's change manager.
	 */
	private Object getStoredField(int fieldIndex, Transaction tx) {
		int globalIndex = fieldIndex + 0;
		return _ln_getChangeManager(tx).getFieldValue(this, globalIndex, tx);
	}

	private void setStoredField(Object fieldValue, int fieldIndex, Transaction tx) {
		int globalIndex = fieldIndex + 0;
		_ln_getChangeManager(tx).setFieldValue(this, globalIndex, fieldValue, tx);
	}

	/**
	 * The swap helpers place the index after the superclass's field count; no field here is marked
	 * swapped.
	 */
	private Object readSwapField(int fieldIndex, Transaction tx) {
		int globalIndex = fieldIndex + super._ln_getFieldCount();
		return tx.readSwapData(this, globalIndex);
	}

	private void writeSwapField(Object fieldValue, int fieldIndex, Transaction tx) {
		int globalIndex = fieldIndex + super._ln_getFieldCount();
		tx.writeSwapData(this, globalIndex, (Data) fieldValue);
	}

	/**
	 * Constructors for the persistence layer to rebuild a row from a log or snapshot element; they
	 * only pass the element to DefaultPersistentObject.
	 */
	public TimeReportRow(LogConstructorElement constructorElement) {
		super(constructorElement);
	}

	public TimeReportRow(InstanceConstructorElement constructorElement) {
		super(constructorElement);
	}

}
