/*
 * Extends the employee and team-leader card with an optional agreement document, kept as
 * persistent field 4 after the two fields of AbstractFormData and the two of EmployeeTeamL. Every
 * access to it goes through readField and writeField, which add the offset 4 and pass the call to
 * the transaction's change manager. XML export, form filling and form updates first let
 * EmployeeTeamL handle its fields, then add or apply the agreement under the XML name "agreement"
 * and the form key made of the prefix plus "_agreement".
 */
package com.calnolio.adam.database.model.employee.formdata;

import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.lisa.doc.html.MediaDocument;

import java.util.Map;

import ln.base_data.Data;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

public class AgreementEmployeeTeamL extends EmployeeTeamL implements DefaultObjectGraphMember {

	/**
	 * The (optional) agreement.
	 */
	private PersistentMediaDocument agreement;
	
	/**
	 * Indices of the persistent fields, relative to this class.
	 */
	private static int AGREEMENT_INDEX = 0;
	private static int FIELD_COUNT = 1;
	
	
	/**
	 * Constructor for an empty card.
	 */
	public AgreementEmployeeTeamL(String keyPrefix, long ownerObjectID) {
		super(keyPrefix, ownerObjectID);
	}
	
	/**
	 * Constructor for loading a card from a document model.
	 */
	public AgreementEmployeeTeamL(LNElement element, long ownerObjectID) {
		super(element, ownerObjectID);
		Transaction tx = Transaction.current();
		// By now the parent constructors have set the prefix and owner and loaded both
		// EmployeeTeamL documents; the agreement is read from the same element under "agreement"
		// and tied to the same owner ID.
		writeField(PersistentMediaDocument.fromXMLElement(element, "agreement", null, ownerObjectID), AGREEMENT_INDEX, tx);
	}
	
	

	@Override
	public LNElement getXMLElement(String tagName) {
		Transaction tx = Transaction.current();
		LNElement re = super.getXMLElement(tagName);
		PersistentMediaDocument.fillXMLElement(re, (PersistentMediaDocument) readField(AGREEMENT_INDEX, tx), "agreement");
		return re;
	}
	
	
	@Override
	public void fillPanelData(Map<String, Object> form) {
		Transaction tx = Transaction.current();
		super.fillPanelData(form);
		// With the prefix "development" the key is "development_agreement", so cards with
		// different prefixes can share one form map; updateByPanelData reads the same key back.
		form.put(key("_agreement"), PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) readField(AGREEMENT_INDEX, tx)));
	}
	
	
	@Override
	public void updateByPanelData(Map<String, Object> form) {
		Transaction tx = Transaction.current();
		super.updateByPanelData(form);
		// updateBy receives the stored document, the form's media document and the owner ID, and
		// its result replaces the stored field.
		writeField(PersistentMediaDocument.updateBy((PersistentMediaDocument) readField(AGREEMENT_INDEX, tx), 
				(MediaDocument) form.get(key("_agreement")), getOwnerObjectID()), AGREEMENT_INDEX, tx);
	}
	
	


	/**
	 * @return True if an agreement attachment exists that is not empty, otherwise false.
	 */
	public boolean hasAgreement() {
		Transaction tx = Transaction.current();
		PersistentMediaDocument agreement = (PersistentMediaDocument) readField(AGREEMENT_INDEX, tx);
		// A missing field means no agreement; only an existing document is converted and tested
		// for emptiness.
		if (agreement == null) {
			return false;
		} else {
			MediaDocument media = PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) readField(AGREEMENT_INDEX, tx));
			if (media.isEmpty()) return false;
			else return true;
		}
	}
	
	
	/**
	 * Returns the agreement.
	 */
	PersistentMediaDocument getAgreement() {
		Transaction tx = Transaction.current();
		return (PersistentMediaDocument) readField(AGREEMENT_INDEX, tx);
	}
	
	
	/**
	 * Updates the agreement to a copy of the given one.
	 */
	public void updateAgreement(PersistentMediaDocument agreement) {
		Transaction tx = Transaction.current();
		// The stored value is a copy tied to this card's owner ID, not the passed object itself.
		PersistentMediaDocument newAgreement = PersistentMediaDocument.createCopy(agreement, getOwnerObjectID());
		writeField(newAgreement, AGREEMENT_INDEX, tx);
	}
	
	
	@Override
	public Object _ln_getFieldValue(int index) {
		// Indices 0 to 3 belong to AbstractFormData and EmployeeTeamL; index 4 maps to local case
		// 0, the agreement.
		if (index < 4) {
			return super._ln_getFieldValue(index);
		}
		switch (index - 4) {
			case 0:
				return agreement;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}
	
	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index < 4) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (index - 4) {
			case 0:
				agreement = (PersistentMediaDocument) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}
	
	@Override
	public int _ln_getFieldCount() {
		// Two fields of AbstractFormData, two of EmployeeTeamL and one here; this must stay in
		// step with the offset 4 used by the routing above and by readField and writeField.
		return 5;
	}
	
	@Override
	public String _ln_getFieldName(int index) {
		if (index < 4) {
			return super._ln_getFieldName(index);
		}
		switch (index - 4) {
			case 0:
				return "agreement";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}
	
	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < 4) {
			return super._ln_isSwappedField(index);
		}
		switch (index - 4) {
			case 0:
				return false;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}
	
	
	/**
	 * Reads a field of this class through the change manager of the transaction.
	 */
	private Object readField(int index, Transaction tx) {
		// Local index 0 becomes absolute index 4, the slot the _ln_ methods map to the agreement
		// field.
		return _ln_getChangeManager(tx).getFieldValue(this, index + 4, tx);
	}
	
	/**
	 * Writes a field of this class through the change manager of the transaction.
	 */
	private void writeField(Object value, int index, Transaction tx) {
		_ln_getChangeManager(tx).setFieldValue(this, index + 4, value, tx);
	}
	
	private Object readSwapField(int index, Transaction tx) {
		return tx.readSwapData(this, index + super._ln_getFieldCount());
	}
	
	private void writeSwapField(Object value, int index, Transaction tx) {
		tx.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}
	
	
	public AgreementEmployeeTeamL(LogConstructorElement element) {
		super(element);
	}
	
	public AgreementEmployeeTeamL(InstanceConstructorElement element) {
		super(element);
	}
}
