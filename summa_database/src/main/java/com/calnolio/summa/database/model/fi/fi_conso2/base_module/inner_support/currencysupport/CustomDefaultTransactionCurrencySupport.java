package com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.currencysupport;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BusinessUnitGroupIndividual;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitGroupAuto;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitGroupIndividual;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for all entities that shall be able to customize the default transaction currency.
 */
public abstract class CustomDefaultTransactionCurrencySupport extends AbstractCurrencySupport
		implements DefaultObjectGraphMember {

	/**
	 * Construct object, whose default transaction currency will be initialized to the given currency.
	 *
	 * @param defaultTransactionCurrency new default transaction currency
	 */
	public CustomDefaultTransactionCurrencySupport(final @NotNull Identifiable owner,
								  final @NotNull TransactionCurrency defaultTransactionCurrency) {
		super(owner);
		// The currency goes to change manager field 1, after the superclass constructor has
		// written the owner to field 0.
		this.writeCurrencyField(defaultTransactionCurrency, 0, ln.imdb.txn.Transaction.current());
	}

	/**
	 * Creates a CurrencySupport object from XML.
	 *
	 * @param xml XML data
	 */
	public CustomDefaultTransactionCurrencySupport(final @NotNull Identifiable owner, final @NotNull ln.xml.LNElement xml) {
		super(owner);
		// Must run after super(owner), because loading calls getOwner() to decide whether the
		// group fallback applies.
		this.loadFromXML(xml);
	}

	/**
	 * Sets the given transaction currency as default transaction currency.
	 *
	 * @param defaultTransactionCurrency new value of the default transaction currency
	 */
	@Override
	public void setDefaultTransactionCurrency(final @NotNull TransactionCurrency defaultTransactionCurrency) {
		final ln.imdb.txn.Transaction txn = ln.imdb.txn.Transaction.current();
		this.writeCurrencyField(defaultTransactionCurrency, 0, txn);
	}

	/**
	 * Returns the default transaction currency of this object
	 *
	 * @return the default transaction currency
	 */
	@Override
	public @NotNull TransactionCurrency getDefaultTransactionCurrency() {
		final ln.imdb.txn.Transaction txn = ln.imdb.txn.Transaction.current();
		// Throws IllegalArgumentException when the stored currency is not user defined;
		// getInternalDefaultTransactionCurrency skips this check.
		checkUserDefinedTransactionCurrency(
				(TransactionCurrency) this.readCurrencyField(0, txn));
		return (TransactionCurrency) this.readCurrencyField(0, txn);
	}

	/**
	 * Returns the default transaction currency of this object.
	 * Note, no additional checks are made!
	 *
	 * @return the default transaction currency
	 */
	protected final @NotNull TransactionCurrency getInternalDefaultTransactionCurrency() {
		final ln.imdb.txn.Transaction txn = ln.imdb.txn.Transaction.current();
		// There is no user-defined check here, so this returns even a currency for which
		// getDefaultTransactionCurrency would throw.
		return (TransactionCurrency) this.readCurrencyField(0, txn);
	}

	/**
	 * Transforms this object into an XML element.
	 *
	 * @param xmlElementName the name of the XML tag used for this object.
	 * @return XML representation of this object
	 */
	@Override
	public ln.xml.LNElement getXMLElement(final String xmlElementName) {
		final ln.imdb.txn.Transaction txn = ln.imdb.txn.Transaction.current();
		final ln.xml.LNElement el = new ln.xml.LNElement(xmlElementName);
		// Only the currency's object ID is stored, and the attribute name must match the one read
		// in loadFromXML.
		el.setAttribute("defaultTransactionCurrencyObjectID", ln.xml.XMLUtil.toString(
				((TransactionCurrency) this.readCurrencyField(0, txn)).getObjectID()));
		return el;
	}

	/**
	 * Initializes this object with data stored in the given XML element.
	 *
	 * @param xml XML data to load
	 */
	private void loadFromXML(final ln.xml.LNElement xml) {
		final ln.imdb.txn.Transaction txn = ln.imdb.txn.Transaction.current();
		// Only the ID is read here; the currency itself is looked up below, once the owner type is
		// known.
		final long defaultTransactionCurrencyObjectID = ln.xml.XMLUtil.getLong(xml, "defaultTransactionCurrencyObjectID");
		// group owners fall back to the global default if the stored currency is deleted or not a default one
		if ((this.getOwner() instanceof BusinessUnitGroupIndividual) ||
				(this.getOwner() instanceof ConsolidationUnitGroupAuto) ||
				(this.getOwner() instanceof ConsolidationUnitGroupIndividual)) {
			// isDeleted is checked first and || stops there, so a deleted ID is never looked up to
			// test its default status.
			if (IdentifiableManager.current().isDeleted(defaultTransactionCurrencyObjectID) ||
					(!((TransactionCurrency) IdentifiableManager.current().getIdentifiableThrowRuntimeException(defaultTransactionCurrencyObjectID)).
							isDefaultTransactionCurrency())) {
				
				this.writeCurrencyField(
						SummaRoot.current().getCurrencyFacade().getDefaultTransactionCurrency(),
						0, txn);
				return;
			} 
		}
		
		// Owners other than the three group types take the stored currency with no deletion or
		// default check.
		this.writeCurrencyField(
				(TransactionCurrency) IdentifiableManager.current().getIdentifiableThrowRuntimeException(defaultTransactionCurrencyObjectID),
				0, txn);
	}


	//@fields start

	private com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency defaultTransactionCurrency;

	@Override
	public Object _ln_getFieldValue(final int _ln_fieldIndex) {
		// Indices below 1 belong to the superclass owner field. This class's field is index 1,
		// shifted to case 0, and index 2 or above throws.
		if(_ln_fieldIndex < 1) {
			return super._ln_getFieldValue(_ln_fieldIndex);
		}
		switch(_ln_fieldIndex - 1) {
			case 0:
				return this.defaultTransactionCurrency;
		}
		throw new java.lang.IllegalStateException("wrong index: " + _ln_fieldIndex);
	}

	@Override
	public void _ln_setFieldValue(final int _ln_fieldIndex, final Object _ln_value) {
		if(_ln_fieldIndex < 1) {
			super._ln_setFieldValue(_ln_fieldIndex, _ln_value);
			return;
		}
		switch(_ln_fieldIndex - 1) {
			case 0:
				this.defaultTransactionCurrency = (com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency) _ln_value;
				return;
		}
		throw new java.lang.IllegalStateException("wrong index: " + _ln_fieldIndex);
	}

	@Override
 	public int _ln_getFieldCount() {
		// This is the one superclass field plus this class's currency field.
		return 2;
	}

	@Override
	public String _ln_getFieldName(int _ln_fieldIndex) {
		if(_ln_fieldIndex < 1) {
			return super._ln_getFieldName(_ln_fieldIndex);
		}
		switch(_ln_fieldIndex - 1) {
			case 0:
				return "defaultTransactionCurrency";
		}
		throw new java.lang.IllegalStateException("wrong index: " + _ln_fieldIndex);
	}

	@Override
	public boolean _ln_isSwappedField(final int _ln_fieldIndex) {
		if(_ln_fieldIndex < 1) {
			return super._ln_isSwappedField(_ln_fieldIndex);
		}
		switch(_ln_fieldIndex - 1) {
			case 0:
				return false;
		}
		throw new java.lang.IllegalStateException("wrong index: " + _ln_fieldIndex);
	}

	private static int defaultTransactionCurrencyFieldIndex = 0;

	private Object readCurrencyField(final int _ln_fieldIndex, final ln.imdb.txn.Transaction _ln_txn) {
		// With the static index 0, field 0 maps to 0 + 1 + 0 = change manager field 1, where the 1
		// skips the owner.
		return _ln_getChangeManager(_ln_txn).getFieldValue(this, defaultTransactionCurrencyFieldIndex + 1 + _ln_fieldIndex, _ln_txn);
	}

	private void writeCurrencyField(final Object _ln_fieldValue, final int _ln_fieldIndex, final ln.imdb.txn.Transaction _ln_txn) {
		_ln_getChangeManager(_ln_txn).setFieldValue(this, defaultTransactionCurrencyFieldIndex + 1 + _ln_fieldIndex, _ln_fieldValue, _ln_txn);
	}

	private static int currencySwapIndex = 1;

	private Object readSwapCurrency(final int _ln_fieldIndex, final ln.imdb.txn.Transaction _ln_txn) {
		return _ln_txn.readSwapData(this, _ln_fieldIndex + super._ln_getFieldCount());
	}

	private void writeSwapCurrency(final Object _ln_swapData, final int _ln_fieldIndex, final ln.imdb.txn.Transaction _ln_txn) {
		_ln_txn.writeSwapData(this, _ln_fieldIndex + super._ln_getFieldCount(), (ln.base_data.Data)_ln_swapData);
	}

	//@fields end

	public CustomDefaultTransactionCurrencySupport(final LogConstructorElement element) {
		super(element);
	}

	public CustomDefaultTransactionCurrencySupport(final InstanceConstructorElement element) {
		super(element);
	}

}
