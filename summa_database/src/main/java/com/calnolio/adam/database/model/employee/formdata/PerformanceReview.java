/*
 * Stores the performance-review section of an employee form: the participants, a meeting date, and
 * note documents with a flag for each, one set for the employee and one for the team leader. It
 * extends the form data base class and adds six persistent fields after the base class's two, so
 * each value lives at global index own index + 2. The private getters and setters go through
 * readField and writeField, which read and write via the current transaction's change manager
 * rather than the Java fields. The participants list is used directly instead. XML export and
 * import use the same attribute and child names, and panel fill and update use the same keys.
 */
package com.calnolio.adam.database.model.employee.formdata;

import com.calnolio.adam.database.model.employee.EmployeeForm;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.user.database.model.User;

import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.time.point.Date;
import ln.base_encode.Encodings;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class PerformanceReview extends AbstractFormData implements DefaultObjectGraphMember {
	
	/**
	 * Used directly by the XML and panel methods instead of through readField and writeField.
	 */
	private PersistentList<User> participants;
	private Date date;
	private boolean hasEmployeeNotes;
	private boolean hasTeamLNotes;
	private PersistentMediaDocument employeeNotes;
	private PersistentMediaDocument teamLNotes;

	// Indices of the persistent fields, relative to the fields of the super class
	private static int PARTICIPANTS_FIELD = 0;
	private static int DATE_FIELD = 1;
	private static int HAS_EMPLOYEE_NOTES_FIELD = 2;
	private static int HAS_TEAM_L_NOTES_FIELD = 3;
	private static int EMPLOYEE_NOTES_FIELD = 4;
	private static int TEAM_L_NOTES_FIELD = 5;
	private static int FIELD_COUNT = 6;

	/**
	 * Starts the date as Date.NIL, so hasDate is false until one is set. Puts the form's employee
	 * first and its team leader second in the participants list.
	 */
	public PerformanceReview(EmployeeForm form) {
		super("performance", form.getObjectID());
		participants = new PersistentArrayList<User>();
		
		setDate(Date.NIL);
		participants.add(form.getEmployee());
		participants.add(form.getTeamLeader());
	}
	
	/**
	 * Reads the values that getXMLElement writes. Participants are appended in the order of their
	 * Participant child elements.
	 */
	@SuppressWarnings("unchecked")
	public PerformanceReview(LNElement performanceElement, long ownerObjectID) {
		super(performanceElement, ownerObjectID);
		participants = new PersistentArrayList<User>();
		
		setDate(Date.NIL);
		
		// An integer "date" attribute wins over "dataDate" when both are present. With neither,
		// the date stays Date.NIL.
		if (XMLUtil.containsAttribute(performanceElement, "date")) {
			setDate(LisaTimeLegacyUtil.decodeDayToDate(XMLUtil.getInteger(performanceElement, "date")));
		} else if (XMLUtil.containsAttribute(performanceElement, "dataDate")) { 
			setDate((Date)Encodings.decodeFromXML(XMLUtil.getString(performanceElement, "dataDate")));
		} else {
			setDate(Date.NIL);
		}
		
		setHasEmployeeNotes(XMLUtil.getBoolean(performanceElement, "hasEmployeeNotes", false));
		setEmployeeNotes(PersistentMediaDocument.fromXMLElement(performanceElement, "employeeNotes", null, ownerObjectID));
		setHasTeamLNotes(XMLUtil.getBoolean(performanceElement, "hasTeamLNotes", false));
		setTeamLNotes(PersistentMediaDocument.fromXMLElement(performanceElement, "teamLNotes", null, ownerObjectID));
		
		for (LNElement participantElement : (List<LNElement>) (List) performanceElement.getChildren("Participant")) {
			participants.add((User) XMLRestoreContext.getIdentifiableThrowRuntimeException(participantElement, "participantOID"));
		}
	}
	
	public PerformanceReview(LogConstructorElement element) {
		super(element);
	}
	
	public PerformanceReview(InstanceConstructorElement element) {
		super(element);
	}
	
	/**
	 * Reads the date through the current transaction, so a value set earlier in that transaction
	 * is seen here.
	 */
	private Date getDate() {
		return (Date) readField(DATE_FIELD, Transaction.current());
	}
	
	private void setDate(Date date) {
		writeField(date, DATE_FIELD, Transaction.current());
	}
	
	/**
	 * False when the stored date is Date.NIL, as it is after the form constructor until a date is
	 * set.
	 */
	public boolean hasDate() {
		return !getDate().isNIL();
	}
	
	private boolean getHasEmployeeNotes() {
		return ((Boolean) readField(HAS_EMPLOYEE_NOTES_FIELD, Transaction.current())).booleanValue();
	}

	private void setHasEmployeeNotes(boolean hasEmployeeNotes) {
		writeField(Boolean.valueOf(hasEmployeeNotes), HAS_EMPLOYEE_NOTES_FIELD, Transaction.current());
	}
	
	private boolean getHasTeamLNotes() {
		return ((Boolean) readField(HAS_TEAM_L_NOTES_FIELD, Transaction.current())).booleanValue();
	}

	private void setHasTeamLNotes(boolean hasTeamLNotes) {
		writeField(Boolean.valueOf(hasTeamLNotes), HAS_TEAM_L_NOTES_FIELD, Transaction.current());
	}

	private PersistentMediaDocument getEmployeeNotes() {
		return (PersistentMediaDocument) readField(EMPLOYEE_NOTES_FIELD, Transaction.current());
	}

	private void setEmployeeNotes(PersistentMediaDocument employeeNotes) {
		writeField(employeeNotes, EMPLOYEE_NOTES_FIELD, Transaction.current());
	}

	private PersistentMediaDocument getTeamLNotes() {
		return (PersistentMediaDocument) readField(TEAM_L_NOTES_FIELD, Transaction.current());
	}

	private void setTeamLNotes(PersistentMediaDocument teamLNotes) {
		writeField(teamLNotes, TEAM_L_NOTES_FIELD, Transaction.current());
	}
	
	/**
	 * Always writes the date as "dataDate", even when it is Date.NIL, so a reread element takes
	 * the "dataDate" branch of the XML constructor.
	 */
	@Override
	public LNElement getXMLElement(String elementName) {
		LNElement formElement = super.getXMLElement(elementName);
		
		formElement.setAttribute("dataDate", Encodings.encodeToXML(getDate()));
		
		// Writes one Participant child per user, in list order, holding the user's object ID.
		for (User participant : participants) {
			LNElement participantElement = new LNElement("Participant");
			participantElement.setAttribute("participantOID", XMLUtil.toString(participant.getObjectID()));
			formElement.addChild(participantElement);
		}
		
		formElement.setAttribute("hasEmployeeNotes", XMLUtil.toString(getHasEmployeeNotes()));
		PersistentMediaDocument.fillXMLElement(formElement, getEmployeeNotes(), "employeeNotes");
		
		formElement.setAttribute("hasTeamLNotes", XMLUtil.toString(getHasTeamLNotes()));
		PersistentMediaDocument.fillXMLElement(formElement, getTeamLNotes(), "teamLNotes");
		
		return formElement;
	}
	
	/**
	 * Stores each value under a key built by the base class's key() from a suffix, after the base
	 * class has added its own entries.
	 */
	@Override
	public void fillPanelData(Map<String, Object> panelData) {
		super.fillPanelData(panelData);
		
    	panelData.put(key("_date"), getDate());
    	// Participants go out as views converted by SarahServerUtil, while updateByPanelData reads
    	// the same key back as a list of users.
    	panelData.put(key("_participants"), SarahServerUtil.convertToIdentifiableViewArrayList(participants));
    	panelData.put(key("_hasEmployeeNotes"), getHasEmployeeNotes());
    	panelData.put(key("_employeeNotes"), PersistentMediaDocument.toMediaDocument(getEmployeeNotes()));
    	panelData.put(key("_hasTeamLNotes"), getHasTeamLNotes());
    	panelData.put(key("_teamLNotes"), PersistentMediaDocument.toMediaDocument(getTeamLNotes()));
    }
    
	/**
	 * Both flag entries must hold non-null Booleans, because the setters take a primitive and
	 * unboxing a null throws NullPointerException. The note documents are merged into the current
	 * ones with PersistentMediaDocument.updateBy under this form's owner ID.
	 */
	@Override
    public void updateByPanelData(Map<String, Object> panelData) {
		super.updateByPanelData(panelData);
    	setDate((Date)panelData.get(key("_date")));
    	setHasEmployeeNotes((Boolean)panelData.get(key("_hasEmployeeNotes")));
    	setEmployeeNotes(PersistentMediaDocument.updateBy(getEmployeeNotes(), (MediaDocument)panelData.get(key("_employeeNotes")), getOwnerObjectID()));
    	setHasTeamLNotes((Boolean)panelData.get(key("_hasTeamLNotes")));
    	setTeamLNotes(PersistentMediaDocument.updateBy(getTeamLNotes(), (MediaDocument)panelData.get(key("_teamLNotes")), getOwnerObjectID()));
    	
    	// The list is emptied first, so the panel's list replaces it completely. A missing or null
    	// entry leaves no participants.
    	participants.clear();
    	
    	@SuppressWarnings("unchecked")
		List<User> participantsFromPanel = (List<User>)panelData.get(key("_participants"));
    	
        if (participantsFromPanel != null) {
        	participants.addAll(participantsFromPanel);
        }
    }

	/**
	 * Indices below 2 belong to the base class. For example, DATE_FIELD 1 is stored at global
	 * index 3, and 3 − 2 = 1 selects date.
	 */
	@Override
	public Object _ln_getFieldValue(int index) {
		if (index < 2) {
			return super._ln_getFieldValue(index);
		}
		switch (index - 2) {
			case 0:
				return participants;
			case 1:
				return date;
			case 2:
				return hasEmployeeNotes;
			case 3:
				return hasTeamLNotes;
			case 4:
				return employeeNotes;
			case 5:
				return teamLNotes;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index < 2) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (index - 2) {
			case 0:
				participants = (PersistentList<User>) value;
				return;
			case 1:
				date = (Date) value;
				return;
			case 2:
				hasEmployeeNotes = (Boolean) value;
				return;
			case 3:
				hasTeamLNotes = (Boolean) value;
				return;
			case 4:
				employeeNotes = (PersistentMediaDocument) value;
				return;
			case 5:
				teamLNotes = (PersistentMediaDocument) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	/**
	 * Two base-class fields plus this class's six.
	 */
	@Override
	public int _ln_getFieldCount() {
		return 8;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index < 2) {
			return super._ln_getFieldName(index);
		}
		switch (index - 2) {
			case 0:
				return "participants";
			case 1:
				return "date";
			case 2:
				return "hasEmployeeNotes";
			case 3:
				return "hasTeamLNotes";
			case 4:
				return "employeeNotes";
			case 5:
				return "teamLNotes";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < 2) {
			return super._ln_isSwappedField(index);
		}
		switch (index - 2) {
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
			case 5:
				return false;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	/**
	 * Shifts this class's own index by the base class's two fields before going to the change
	 * manager.
	 */
	private Object readField(int index, Transaction transaction) {
		return _ln_getChangeManager(transaction).getFieldValue(this, index + 2, transaction);
	}

	private void writeField(Object value, int index, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, index + 2, value, transaction);
	}

	private Object readSwapField(int index, Transaction transaction) {
		return transaction.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwapField(Object value, int index, Transaction transaction) {
		transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

}
