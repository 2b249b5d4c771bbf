package com.calnolio.summa.database.model.businessevent;

import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.database.model.Indexable;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;

import java.util.Iterator;

import ln.base_data.Data;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

/**
 * A journal identifiable key is the key of the journal identifiable key index, made of a time level, a financial area
 * and a {@link BusinessEvent}.
 */
public class JournalIdentifiableKey extends DefaultPersistentObject implements Indexable, DefaultObjectGraphMember {

	/**
	 * The key fields are compared as a group in the journal identifiable key index, and isDeleted
	 * looks them up in the order time level, financial area, business event.
	 */
	private TimeLevel timeLevel;

	private FinancialArea financialArea;

	private BusinessEvent businessEvent;

	private static int timeLevelIndex = 0;

	private static int financialAreaIndex = 1;

	private static int businessEventIndex = 2;

	private static int fieldCount = 3;

	public JournalIdentifiableKey(TimeLevel timeLevel, FinancialArea financialArea, BusinessEvent businessEvent) {
		this.timeLevel = timeLevel;
		this.financialArea = financialArea;
		this.businessEvent = businessEvent;
	}

	/**
	 * Returns true if this key is no longer contained in the journal identifiable key index.
	 */
	@Override
	public boolean isDeleted(AbstractModelRoot model) {
		SummaIndexManager manager = SummaIndexManager.current();
		// Assertions run only with -ea; without them a null manager fails on the next line with a
		// NullPointerException.
		assert manager != null : "only null for initialization";
		Iterator iter = manager.getJournalIdentifiableKeyIndex().getElements(new Object[] { timeLevel, financialArea, businessEvent });
		while (iter.hasNext()) {
			Object object = iter.next();
			// Identity is compared rather than equals, so an equal but distinct key stored under
			// the same fields does not keep this instance alive.
			if (object == this) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the time level of the journal object.
	 * 
	 * @return the time level of the journal object
	 */
	public TimeLevel getTimeLevel() {
		return timeLevel;
	}

	/**
	 * Returns the financial area of the journal object.
	 * 
	 * @return the financial area of the journal object
	 */
	public FinancialArea getFinancialArea() {
		return financialArea;
	}

	/**
	 * Returns the business event contained in the journal identifiable key.
	 * 
	 * @return the contained business event
	 */
	public BusinessEvent getBusinessEvent() {
		return businessEvent;
	}

	/**
	 * Positions 0 to 2 must agree with _ln_setFieldValue, _ln_getFieldName, _ln_isSwappedField and
	 * the count of 3; any other index throws IllegalStateException.
	 */
	public Object _ln_getFieldValue(int index) {
		switch (index) {
		case 0:
			return timeLevel;
		case 1:
			return financialArea;
		case 2:
			return businessEvent;
		default:
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
		case 0:
			// A value of the wrong type fails with ClassCastException before the field changes.
			timeLevel = (TimeLevel) value;
			return;
		case 1:
			financialArea = (FinancialArea) value;
			return;
		case 2:
			businessEvent = (BusinessEvent) value;
			return;
		default:
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return 3;
	}

	public String _ln_getFieldName(int index) {
		switch (index) {
		case 0:
			return "timeLevel";
		case 1:
			return "financialArea";
		case 2:
			return "businessEvent";
		default:
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	/**
	 * All three fields are held directly on the object; none is kept in swap data.
	 */
	public boolean _ln_isSwappedField(int index) {
		switch (index) {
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
	 * Reads a persistent field through the change manager of the given transaction.
	 */
	private Object readFieldValue(int index, Transaction transaction) {
		return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
	}

	/**
	 * Writes a persistent field through the change manager of the given transaction.
	 */
	private void writeFieldValue(Object value, int index, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, index + 0, value, transaction);
	}

	/**
	 * Reads a swapped field from the swap data of the given transaction.
	 */
	private Object readSwappedFieldValue(int index, Transaction transaction) {
		// Swapped slots come after the superclass's fields, e.g. index 1 with 2 superclass fields
		// addresses slot 3, while plain fields keep their index unchanged.
		return transaction.readSwapData(this, index + super._ln_getFieldCount());
	}

	/**
	 * Writes a swapped field to the swap data of the given transaction.
	 */
	private void writeSwappedFieldValue(Object value, int index, Transaction transaction) {
		transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

	public JournalIdentifiableKey(LogConstructorElement element) {
		super(element);
	}

	public JournalIdentifiableKey(InstanceConstructorElement element) {
		super(element);
	}
}
