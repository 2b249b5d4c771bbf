/*
 * Holds two persistent media documents, an employee card and a team-leader card, on top of the key
 * prefix and owner ID kept by AbstractFormData. Its own fields sit at absolute indices 2 and 3,
 * and each access goes through readField and writeField, which add the offset 2 and pass the call
 * to the transaction's change manager. XML export, form filling and form updates call the
 * superclass first and then handle both documents under the names "employee" and "teamL". The _ln_
 * methods let the persistence layer enumerate all four fields, sending indices 0 and 1 to
 * AbstractFormData.
 */
package com.calnolio.adam.database.model.employee.formdata;

import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.lisa.doc.html.MediaDocument;

import java.util.Map;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

@Persistent
public class EmployeeTeamL extends AbstractFormData implements DefaultObjectGraphMember {
	
	
	/**
	 * The employee card.
	 */
	private PersistentMediaDocument employee;
	
	/**
	 * The team leader card.
	 */
	private PersistentMediaDocument teamL;
	
	/**
	 * Indices of the persistent fields, relative to this class.
	 */
	private static int EMPLOYEE_INDEX = 0;
	private static int TEAM_INDEX = 1;
	private static int FIELD_COUNT = 2;
	
	
	/**
	 * Constructor for an empty card.
	 */
	public EmployeeTeamL(String keyPrefix, long ownerObjectID) {
		super(keyPrefix, ownerObjectID);
	}
	
	/**
	 * Constructor for loading a card from a document model.
	 */
	public EmployeeTeamL(LNElement element, long ownerObjectID) {
		super(element, ownerObjectID);
		Transaction tx = Transaction.current();
		// The super constructor has already set prefix and owner; each document is read from the
		// same element under its own name and given the same owner ID.
		writeField(PersistentMediaDocument.fromXMLElement(element, "employee", null, ownerObjectID), EMPLOYEE_INDEX, tx);
		writeField(PersistentMediaDocument.fromXMLElement(element, "teamL", null, ownerObjectID), TEAM_INDEX, tx);
	}
	
	
	
	@Override
	public LNElement getXMLElement(String tagName) {
		Transaction tx = Transaction.current();
		LNElement re = super.getXMLElement(tagName);
		PersistentMediaDocument.fillXMLElement(re, (PersistentMediaDocument) readField(EMPLOYEE_INDEX, tx), "employee");
		PersistentMediaDocument.fillXMLElement(re, (PersistentMediaDocument) readField(TEAM_INDEX, tx), "teamL");
		return re;
	}
	
	

	@Override
	public void fillPanelData(Map<String, Object> form) {
		Transaction tx = Transaction.current();
		super.fillPanelData(form);
		// With prefix "training" the keys are "training_employee" and "training_teamL";
		// updateByPanelData reads exactly these keys back.
		form.put(key("_employee"), PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) readField(EMPLOYEE_INDEX, tx)));
		form.put(key("_teamL"), PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) readField(TEAM_INDEX, tx)));
	}
	
	
	@Override
	public void updateByPanelData(Map<String, Object> form) {
		Transaction tx = Transaction.current();
		super.updateByPanelData(form);
		// Each stored document is merged with the form's media document under the owner ID and
		// written back; the two are handled independently, in the same order as fillPanelData.
		writeField(PersistentMediaDocument.updateBy((PersistentMediaDocument) readField(EMPLOYEE_INDEX, tx),
				(MediaDocument) form.get(key("_employee")), getOwnerObjectID()), EMPLOYEE_INDEX, tx);
		writeField(PersistentMediaDocument.updateBy((PersistentMediaDocument) readField(TEAM_INDEX, tx),
				(MediaDocument) form.get(key("_teamL")), getOwnerObjectID()), TEAM_INDEX, tx);
	}

	
	/**
	 * Copies all documents from the given instance into this one.
	 */
	void copyDocumentsFrom(EmployeeTeamL data) {
		Transaction tx = Transaction.current();
		// data.readField reads the source card's slot with this class's private helper, and
		// createCopy ties each copy to this card's owner ID.
		writeField(PersistentMediaDocument.createCopy((PersistentMediaDocument) data.readField(EMPLOYEE_INDEX, tx), getOwnerObjectID()), EMPLOYEE_INDEX, tx);
		writeField(PersistentMediaDocument.createCopy((PersistentMediaDocument) data.readField(TEAM_INDEX, tx), getOwnerObjectID()), TEAM_INDEX, tx);
	}
	
	
	@Override
	public Object _ln_getFieldValue(int index) {
		// Indices 0 and 1 are AbstractFormData's key prefix and owner; 2 and 3 map to local cases
		// 0 and 1.
		if (index < 2) {
			return super._ln_getFieldValue(index);
		}
		switch (index - 2) {
			case 0:
				return employee;
			case 1:
				return teamL;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}
	
	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index < 2) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (index - 2) {
			case 0:
				employee = (PersistentMediaDocument) value;
				return;
			case 1:
				teamL = (PersistentMediaDocument) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}
	
	@Override
	public int _ln_getFieldCount() {
		// AbstractFormData's two fields plus the two declared here; AgreementEmployeeTeamL builds
		// on this count with its own offset 4.
		return 4;
	}
	
	@Override
	public String _ln_getFieldName(int index) {
		if (index < 2) {
			return super._ln_getFieldName(index);
		}
		switch (index - 2) {
			case 0:
				return "employee";
			case 1:
				return "teamL";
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
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}
	
	
	/**
	 * Reads a field of this class through the change manager of the transaction.
	 */
	private Object readField(int index, Transaction tx) {
		// Adding 2 skips the superclass fields, so EMPLOYEE_INDEX 0 becomes absolute 2 and
		// TEAM_INDEX 1 becomes 3.
		return _ln_getChangeManager(tx).getFieldValue(this, index + 2, tx);
	}
	
	/**
	 * Writes a field of this class through the change manager of the transaction.
	 */
	private void writeField(Object value, int index, Transaction tx) {
		_ln_getChangeManager(tx).setFieldValue(this, index + 2, value, tx);
	}
	
	private Object readSwapField(int index, Transaction tx) {
		return tx.readSwapData(this, index + super._ln_getFieldCount());
	}
	
	private void writeSwapField(Object value, int index, Transaction tx) {
		tx.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}
	
	
	public EmployeeTeamL(LogConstructorElement element) {
		super(element);
	}
	
	public EmployeeTeamL(InstanceConstructorElement element) {
		super(element);
	}
	
}
