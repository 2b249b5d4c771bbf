/*
 * Stores the salary-adjustment section of an employee form: an offer document, the employee's
 * notes, and whether the offer was accepted. Acceptance is a three-state Boolean in which null
 * means no decision is recorded. It stays null unless XML or panel data supplies a value, is left
 * out of XML while null, and reads as false through isOfferAccepted. Like the other form sections,
 * it puts its three persistent fields after the base class's two and reaches them through the
 * current transaction's change manager.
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
import ln.xml.XMLUtil;

public class SalaryAdjustment extends AbstractFormData implements DefaultObjectGraphMember {

	/**
	 * Null, true or false. Null stands for no recorded answer.
	 */
	private Boolean offerAccepted;
	private PersistentMediaDocument employeeNotes;
	private PersistentMediaDocument offer;

	// Indices of the persistent fields, relative to the fields of the super class
	private static int OFFER_ACCEPTED_FIELD = 0;
	private static int EMPLOYEE_NOTES_FIELD = 1;
	private static int OFFER_FIELD = 2;
	private static int FIELD_COUNT = 3;

	/**
	 * Sets acceptance to null through the transaction. The note and offer documents are not set
	 * here.
	 */
	public SalaryAdjustment(long ownerObjectID) {
		super("salary", ownerObjectID);
		setOfferAccepted(null);
	}

	/**
	 * Acceptance is first set to null and is overwritten only when the element has an
	 * "offerAccepted" attribute, so the false default passed to getBoolean applies only to an
	 * attribute whose value cannot be read as a boolean.
	 */
	public SalaryAdjustment(LNElement salaryElement, long ownerObjectID) {
		super(salaryElement, ownerObjectID);
		
		setOfferAccepted(null);
		setEmployeeNotes(PersistentMediaDocument.fromXMLElement(salaryElement, "employeeNotes", null, ownerObjectID));
		setOffer(PersistentMediaDocument.fromXMLElement(salaryElement, "offer", null, ownerObjectID));
			
		if (XMLUtil.containsAttribute(salaryElement, "offerAccepted")) {
			setOfferAccepted(XMLUtil.getBoolean(salaryElement, "offerAccepted", false));
		}
	}

	public SalaryAdjustment(LogConstructorElement element) {
		super(element);
	}

	public SalaryAdjustment(InstanceConstructorElement element) {
		super(element);
	}

	/**
	 * Folds the null state into false, so callers cannot tell an undecided offer from a declined
	 * one.
	 */
	public boolean isOfferAccepted() {
		if (getOfferAccepted() == null) {
			return false;
		}
		
		return getOfferAccepted();
	}

	private Boolean getOfferAccepted() {
		return (Boolean) readField(OFFER_ACCEPTED_FIELD, Transaction.current());
	}

	private void setOfferAccepted(Boolean offerAccepted) {
		writeField(offerAccepted, OFFER_ACCEPTED_FIELD, Transaction.current());
	}

	/**
	 * True exactly when the stored offer document is not null.
	 */
	public boolean isSalaryAdjustmentOfferPresent() {
		return getOffer() != null;
	}

	private PersistentMediaDocument getEmployeeNotes() {
		return (PersistentMediaDocument) readField(EMPLOYEE_NOTES_FIELD, Transaction.current());
	}

	private void setEmployeeNotes(PersistentMediaDocument employeeNotes) {
		writeField(employeeNotes, EMPLOYEE_NOTES_FIELD, Transaction.current());
	}

	private PersistentMediaDocument getOffer() {
		return (PersistentMediaDocument) readField(OFFER_FIELD, Transaction.current());
	}

	private void setOffer(PersistentMediaDocument offer) {
		writeField(offer, OFFER_FIELD, Transaction.current());
	}

	/**
	 * Leaves out the "offerAccepted" attribute while the value is null, which the XML constructor
	 * reads back as null again.
	 */
	@Override
	public LNElement getXMLElement(String elementName) {
		LNElement formElement = super.getXMLElement(elementName);
		
		if (getOfferAccepted() != null) {
			formElement.setAttribute("offerAccepted", XMLUtil.toString(getOfferAccepted().booleanValue()));
		}
		
		PersistentMediaDocument.fillXMLElement(formElement, getEmployeeNotes(), "employeeNotes");
		PersistentMediaDocument.fillXMLElement(formElement, getOffer(), "offer");

		return formElement;
	}

	@Override
	public void fillPanelData(Map<String, Object> panelData) {
		super.fillPanelData(panelData);
		
    	// May put null into the map when no decision is recorded.
    	panelData.put(key("_offerAccepted"), getOfferAccepted());
		panelData.put(key("_employeeNotes"), PersistentMediaDocument.toMediaDocument(getEmployeeNotes()));
		panelData.put(key("_offer"), PersistentMediaDocument.toMediaDocument(getOffer()));
	}

	/**
	 * A missing or null "_offerAccepted" entry stores null, which clears any earlier decision. The
	 * documents are merged into the current ones with PersistentMediaDocument.updateBy.
	 */
	@Override
	public void updateByPanelData(Map<String, Object> panelData) {
		super.updateByPanelData(panelData);
		
		setEmployeeNotes(PersistentMediaDocument.updateBy(getEmployeeNotes(), (MediaDocument)panelData.get(key("_employeeNotes")), getOwnerObjectID()));
    	setOffer(PersistentMediaDocument.updateBy(getOffer(), (MediaDocument)panelData.get(key("_offer")), getOwnerObjectID()));
    	setOfferAccepted((Boolean)panelData.get(key("_offerAccepted")));
	}

	/**
	 * Indices 0 and 1 go to the base class. For example, OFFER_FIELD 2 is stored at global index
	 * 4, and 4 − 2 = 2 selects offer.
	 */
	@Override
	public Object _ln_getFieldValue(int index) {
		if (index < 2) {
			return super._ln_getFieldValue(index);
		}
		switch (index - 2) {
			case 0:
				return offerAccepted;
			case 1:
				return employeeNotes;
			case 2:
				return offer;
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
				offerAccepted = (Boolean) value;
				return;
			case 1:
				employeeNotes = (PersistentMediaDocument) value;
				return;
			case 2:
				offer = (PersistentMediaDocument) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	/**
	 * Two base-class fields plus this class's three.
	 */
	@Override
	public int _ln_getFieldCount() {
		return 5;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index < 2) {
			return super._ln_getFieldName(index);
		}
		switch (index - 2) {
			case 0:
				return "offerAccepted";
			case 1:
				return "employeeNotes";
			case 2:
				return "offer";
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
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	/**
	 * Adds 2 to skip the base class's persistent fields, matching the split used in
	 * _ln_getFieldValue.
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
