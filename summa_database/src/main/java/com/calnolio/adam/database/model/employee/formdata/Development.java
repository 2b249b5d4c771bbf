/*
 * Groups two agreement cards, one for development and one for training, into a persistent object
 * with fields 0 and 1, and passes each XML and form operation on to both in that order. Both cards
 * get the same owner ID, so their documents belong to one owner. In a shared form map they are
 * kept apart by their key prefixes: "development" and "training" on new instances, or the "key"
 * attribute read back from each child element on load.
 */
package com.calnolio.adam.database.model.employee.formdata;

import java.util.Map;

import ln.base_data.Data;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

public class Development extends DefaultPersistentObject implements XMLAndPanelData, DefaultObjectGraphMember {
	
	/**
	 * The development card.
	 */
	private AgreementEmployeeTeamL development;
	
	/**
	 * The trainings card.
	 */
	private AgreementEmployeeTeamL training;
	
	/**
	 * Indices of the persistent fields, relative to this class.
	 */
	private static int DEVELOPMENT_INDEX = 0;
	private static int TRAINING_INDEX = 1;
	private static int FIELD_COUNT = 2;
	
	/**
	 * Constructor for creating an empty instance.
	 */
	public Development(long ownerObjectID) {
		development = new AgreementEmployeeTeamL("development", ownerObjectID);
		training = new AgreementEmployeeTeamL("training", ownerObjectID);
	}
	
	
	/**
	 * Used for loading an instance from an XML element.
	 */
	public Development(LNElement element, long ownerObjectID) {
		// Each card reads its own child element; getXMLElement writes the children under these
		// same names, so an exported element loads back into the same layout.
		development = new AgreementEmployeeTeamL(element.getChild("development"), ownerObjectID);
		training = new AgreementEmployeeTeamL(element.getChild("training"), ownerObjectID);
	}
	
	

	@Override
	public LNElement getXMLElement(String tagName) {
		LNElement re = new LNElement(tagName);
		// Each card writes its key prefix as the child's "key" attribute, so the prefix survives a
		// save and reload.
		re.addChild(development.getXMLElement("development"));
		re.addChild(training.getXMLElement("training"));
		return re;
	}
	
	
	@Override
	public void fillPanelData(Map<String, Object> form) {
		// Both cards fill the same map; their differing prefixes keep keys such as
		// "development_agreement" and "training_agreement" apart.
		development.fillPanelData(form);
		training.fillPanelData(form);
	}
	
	@Override
	public void updateByPanelData(Map<String, Object> form) {
		development.updateByPanelData(form);
		training.updateByPanelData(form);
	}
	
	
	/**
	 * @return the development
	 */
	public AgreementEmployeeTeamL getDevelopment() {
		return development;
	}

	/**
	 * @return the training
	 */
	public AgreementEmployeeTeamL getTraining() {
		return training;
	}
	
	
	/**
	 * Indices 0 and 1 are answered here directly, with no offset and no delegation to the
	 * superclass.
	 */
	public Object _ln_getFieldValue(int index) {
		switch (index) {
			case 0:
				return development;
			case 1:
				return training;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}
	
	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case 0:
				development = (AgreementEmployeeTeamL) value;
				return;
			case 1:
				training = (AgreementEmployeeTeamL) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}
	
	@Override
	public int _ln_getFieldCount() {
		// Must equal the number of cases the _ln_ switches handle; any other index throws
		// IllegalStateException.
		return 2;
	}
	
	public String _ln_getFieldName(int index) {
		switch (index) {
			case 0:
				return "development";
			case 1:
				return "training";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}
	
	public boolean _ln_isSwappedField(int index) {
		switch (index) {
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
		return _ln_getChangeManager(tx).getFieldValue(this, index + 0, tx);
	}
	
	/**
	 * Writes a field of this class through the change manager of the transaction.
	 */
	private void writeField(Object value, int index, Transaction tx) {
		_ln_getChangeManager(tx).setFieldValue(this, index + 0, value, tx);
	}
	
	private Object readSwapField(int index, Transaction tx) {
		return tx.readSwapData(this, index + super._ln_getFieldCount());
	}
	
	private void writeSwapField(Object value, int index, Transaction tx) {
		tx.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}
	
	
	public Development(LogConstructorElement element) {
		super(element);
	}
	
	public Development(InstanceConstructorElement element) {
		super(element);
	}
	
}
