package com.calnolio.summa.database.model.financial.rql.financialpositionmodel;

import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ln.base_data.Data;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import calnolio.api.rest.DefaultPersistentResource;

/**
 * Wraps exactly one general ledger; mnemonic, statistic flag and domain ID are all read from it,
 * so two groups built for the same ledger report the same identity.
 */
public final class AccountHierarchyGroup
extends DefaultPersistentResource
implements FinancialPositionModelGroupRQLCapable, DefaultObjectGraphMember {

	/**
	 * Sole persistent field, addressed as index 0 by the _ln_ accessors below; a new field needs a
	 * case in each of them and a higher _ln_getFieldCount.
	 */
	private GeneralLedger generalLedger;

	/**
	 *	Erstellt eine neue {@link AccountHierarchyGroup} für ein bestimmtes Hauptbuch inkl. der Nebenbücher.
	 * 
	 *	@param generalLedger Das Hauptbuch für das die Gruppe erstellt werden soll. 
	 */
	public AccountHierarchyGroup(GeneralLedger generalLedger) {
		this.generalLedger = generalLedger;
	}

	/**
	 * 	Gibt das Kürzel (mnemonic name) für die Gruppierung inkl. Nebenbücher zurück.
	 * 	<p> Das Kürzel wird vom Hauptbuch geliefert.
	 * 
	 *  @return Das Kürzel (mnemonic name) für die Gruppierung inkl. Nebenbücher.
	 */
	public String getGsMnemonic() {
		return generalLedger.getGsMnemonic();
	}

	/**
	 * 	Gibt ein Flag zurück ob es sich um das Statistikbuch handelt.
	 *
	 * 	@return <code>true</code>, wenn es sich um das Statistikbuch handelt, ansonsten <code>false</code>.
	 */
	public boolean isStatisticBook() {
		return generalLedger.isStatisticBook();
	}

	/**
	 * 	Gibt die Domain-ID des Hauptbuches zurück.
	 * 
	 * 	@return Die ID des Hauptbuches.
	 */
	public int getDomainID() {
		return generalLedger.getDomainID();
	}

	/**
	 * 	Erstellt den Iterator zur Gruppierung inkl. Nebenbücher,
	 *  d.h. zum Hauptbuch selbst und allen Nebenbüchern.
	 * 
	 * 	@return Nicht <code>null</code>, wohldefinierter Iterator.
	 */
	public Iterator<FinancialPositionModelRQLCapable> createFinancialPositionModelRestCapableIterator() {
		// The set drops duplicates, so the ledger and each sub ledger appear once; HashSet gives
		// no order, so the general ledger need not come first.
		Set financialPositionModelSet = new HashSet<>();
		financialPositionModelSet.add(generalLedger);
		generalLedger.getSubLedgers().forEachRemaining(financialPositionModelSet::add);
		return financialPositionModelSet.iterator();
	}

	/**
	 * Index-based field access; any index other than 0 ends in an IllegalStateException.
	 */
	public Object _ln_getFieldValue(int index) {
		try {
			switch (index) {
				case 0:
					return generalLedger;
			}
			throw new IllegalStateException("wrong index: " + index);
		} catch (final IllegalStateException e) {
			throw unchangedStateException(e);
		}
	}

	public void _ln_setFieldValue(int index, Object value) {
		try {
			switch (index) {
				case 0:
					// A value that is not a GeneralLedger fails this cast with ClassCastException;
					// null is stored as given.
					generalLedger = (GeneralLedger) value;
					return;
			}
			throw new IllegalStateException("wrong index: " + index);
		} catch (final IllegalStateException e) {
			throw unchangedStateException(e);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Must equal the number of indices the switch statements above accept.
		return 1;
	}

	public String _ln_getFieldName(int index) {
		try {
			switch (index) {
				case 0:
					return "generalLedger";
			}
			throw new IllegalStateException("wrong index: " + index);
		} catch (final IllegalStateException e) {
			throw unchangedStateException(e);
		}
	}

	public boolean _ln_isSwappedField(int index) {
		try {
			switch (index) {
				case 0:
					return false;
			}
			throw new IllegalStateException("wrong index: " + index);
		} catch (final IllegalStateException e) {
			throw unchangedStateException(e);
		}
	}

	private Object readFieldValue(int index, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, index + 0, txn);
	}

	private void writeFieldValue(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index + 0, value, txn);
	}

	private Object readSwapField(int index, Transaction txn) {
		// Swap slots are numbered after the superclass's fields, so swap index 0 maps to the
		// superclass's field count.
		return ((Object) txn.readSwapData(this, index + super._ln_getFieldCount()));
	}

	private void writeSwapField(Object value, int index, Transaction txn) {
		txn.writeSwapData(this, index + super._ln_getFieldCount(), ((Data) (value)));
	}

	private static int zeroIndex = 0;
	private static int oneIndex = 1;

	private static IllegalStateException unchangedStateException(final IllegalStateException e) {
		return e;
	}

	/**
	 * Does not assign generalLedger itself, and every getter above dereferences it.
	 */
	public AccountHierarchyGroup(final LogConstructorElement element) {
		super(element);
	}

	public AccountHierarchyGroup(final InstanceConstructorElement element) {
		super(element);
	}

}
