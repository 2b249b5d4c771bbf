/*
 * Adds two travel rates, rate8To24 and rate24, to a simple category member kept in the ln.imdb
 * store. The superclass holds global field indices 0 to 3, and this class appends its rates at 4
 * and 5. That is why each _ln_ method passes indices below 4 to super and subtracts 4 from the
 * rest. The rates come in from a TravelCountryCategoryMemberIdentifiableView or an XML element and
 * go out the same two ways.
 */
package com.calnolio.adam.database.model.project;

import com.calnolio.adam.database.model.develop.SimpleCategoryMember;
import com.calnolio.adam.shared.develop.TravelCountryCategoryMemberIdentifiableView;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import ln.base_data.Data;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class TravelCountrySimpleCategoryMember extends SimpleCategoryMember implements DefaultObjectGraphMember {

	/**
	 * Backing fields are set by _ln_setFieldValue; the accessors read through the change manager
	 * instead.
	 */
	private double rate8To24, rate24;

	/**
	 * Local indices; getStoredField adds 4, so rate8To24 sits at global index 4 and rate24 at 5.
	 */
	private static int rate8To24Index = 0;
	private static int rate24Index = 1;
	private static int unusedIndex = 2;

	/**
	 * The superclass takes its part of the view first, then both rates are stored from it.
	 */
	public TravelCountrySimpleCategoryMember(TravelCountryCategoryMemberIdentifiableView tccmiv) {
		super(tccmiv);
		Transaction tx = Transaction.current();
		setStoredField(Double.valueOf(tccmiv.getRate8To24()), rate8To24Index, tx);
		setStoredField(Double.valueOf(tccmiv.getRate24()), rate24Index, tx);
	}

	public double getRate8To24() {
		Transaction tx = Transaction.current();
		return ((Double) getStoredField(rate8To24Index, tx)).doubleValue();
	}

	public void setRate8To24(double rate8To24) {
		Transaction tx = Transaction.current();
		setStoredField(Double.valueOf(rate8To24), rate8To24Index, tx);
	}

	public double getRate24() {
		Transaction tx = Transaction.current();
		return ((Double) getStoredField(rate24Index, tx)).doubleValue();
	}

	public void setRate24(double rate24) {
		Transaction tx = Transaction.current();
		setStoredField(Double.valueOf(rate24), rate24Index, tx);
	}

	@Override
	public void updateBy(IdentifiableView identifiableView) {
		try {
			if (!(identifiableView instanceof TravelCountryCategoryMemberIdentifiableView)) {
				throw new IllegalStateException("snh: Tried to update TravelCountrySimpleCategoryMember by Object of wrong type.");
			}
		}
		catch (IllegalStateException e) {
			throw e;
		}

		super.updateBy(identifiableView);
		TravelCountryCategoryMemberIdentifiableView tccmiv = (TravelCountryCategoryMemberIdentifiableView) identifiableView;
		setRate8To24(tccmiv.getRate8To24());
		setRate24(tccmiv.getRate24());

	}

	@Override
	public TravelCountryCategoryMemberIdentifiableView createIdentifiableView() {
		Transaction tx = Transaction.current();
		return new TravelCountryCategoryMemberIdentifiableView(getObjectID(), getNameData(), getClass().getName(), isArchived(), ((Double) getStoredField(rate8To24Index, tx)).doubleValue(),
				((Double) getStoredField(rate24Index, tx)).doubleValue(), IdentifiableUtil.getURIPath(this));
	}

	@Override
	public LNElement getLNXMLElement() {
		Transaction tx = Transaction.current();
		LNElement tctcme = super.getLNXMLElement();
		tctcme.setAttribute("rate8To24", XMLUtil.toString(((Double) getStoredField(rate8To24Index, tx)).doubleValue()));
		tctcme.setAttribute("rate24", XMLUtil.toString(((Double) getStoredField(rate24Index, tx)).doubleValue()));
		return tctcme;
	}

	/**
	 * Loads the object with data from the given xml element.
	 * 
	 * @param tctcme
	 *            A TravelCountryCategoryMember object from an xml file
	 */

	private void loadFromXMLElement(LNElement tctcme) {
		Transaction tx = Transaction.current();
		setStoredField(Double.valueOf(XMLUtil.getDouble(tctcme, "rate8To24")), rate8To24Index, tx);
		setStoredField(Double.valueOf(XMLUtil.getDouble(tctcme, "rate24")), rate24Index, tx);
	}

	/**
	 * The superclass reads its part of the element first, then the rates are loaded from the same
	 * element.
	 */
	public TravelCountrySimpleCategoryMember(LNElement tctcme) {
		super(tctcme);
		loadFromXMLElement(tctcme);
	}

	/**
	 * Indices 0 to 3 belong to the superclass; 4 and 5 map to the rates, and any higher index
	 * throws IllegalStateException.
	 */
	@Override
	public Object _ln_getFieldValue(int globalIndex) {
		try {
			if (globalIndex < 4) {
				return super._ln_getFieldValue(globalIndex);
			}
			switch (globalIndex - 4) {
			case 0: {
				return Double.valueOf(rate8To24);
			}
			case 1: {
				return Double.valueOf(rate24);
			}
			default: {
				throw new IllegalStateException("wrong index: " + globalIndex);
			}
			}
		}
		catch (IllegalStateException e) {
			throw e;
		}
	}

	@Override
	public void _ln_setFieldValue(int globalIndex, Object fieldValue) {
		try {
			if (globalIndex < 4) {
				super._ln_setFieldValue(globalIndex, fieldValue);
				return;
			}
			switch (globalIndex - 4) {
			case 0: {
				rate8To24 = ((Double) fieldValue).doubleValue();
				break;
			}
			case 1: {
				rate24 = ((Double) fieldValue).doubleValue();
				break;
			}
			default: {
				throw new IllegalStateException("wrong index: " + globalIndex);
			}
			}
		}
		catch (IllegalStateException e) {
			throw e;
		}
	}

	/**
	 * Four superclass fields plus the two rates.
	 */
	@Override
	public int _ln_getFieldCount() {
		return 6;
	}

	@Override
	public String _ln_getFieldName(int globalIndex) {
		try {
			if (globalIndex < 4) {
				return super._ln_getFieldName(globalIndex);
			}
			switch (globalIndex - 4) {
			case 0: {
				return "rate8To24";
			}
			case 1: {
				return "rate24";
			}
			default: {
				throw new IllegalStateException("wrong index: " + globalIndex);
			}
			}
		}
		catch (IllegalStateException e) {
			throw e;
		}
	}

	@Override
	public boolean _ln_isSwappedField(int globalIndex) {
		try {
			if (globalIndex < 4) {
				return super._ln_isSwappedField(globalIndex);
			}
			switch (globalIndex - 4) {
			case 0: {
				return false;
			}
			case 1: {
				return false;
			}
			default: {
				throw new IllegalStateException("wrong index: " + globalIndex);
			}
			}
		}
		catch (IllegalStateException e) {
			throw e;
		}
	}

	/**
	 * Adds the offset of 4, so local index 0 reaches global index 4, past the superclass's fields.
	 */
	private Object getStoredField(int fieldIndex, Transaction tx) {
		int globalIndex = fieldIndex + 4;
		return _ln_getChangeManager(tx).getFieldValue(this, globalIndex, tx);
	}

	private void setStoredField(Object fieldValue, int fieldIndex, Transaction tx) {
		int globalIndex = fieldIndex + 4;
		_ln_getChangeManager(tx).setFieldValue(this, globalIndex, fieldValue, tx);
	}

	/**
	 * The swap helpers offset by super._ln_getFieldCount(); neither rate is marked swapped.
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
	 * Constructors for the persistence layer that pass the element to the superclass only.
	 */
	public TravelCountrySimpleCategoryMember(LogConstructorElement constructorElement) {
		super(constructorElement);
	}

	public TravelCountrySimpleCategoryMember(InstanceConstructorElement constructorElement) {
		super(constructorElement);
	}

}
