/*
 * Stores a comment that sets the commented value against a second, comparative value, keeping the
 * comparative dimensions, month range, recorded value and comparison type as extra persistent
 * fields after the superclass's. Dimensions kept in indexed managers are stored as byte or short
 * IDs and resolved back to objects on each read, while the consolidatable and value holder are
 * stored as references. Every own field is read and written through the current transaction's
 * change manager at an index shifted by the superclass's field count. The comment joins two
 * multi-key indexes, builds its container with a freshly fetched comparative value, and writes and
 * restores its dimensions as OID attributes in XML.
 */
package com.calnolio.summa.database.model.financial.comment;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.container.comment.CommentContainer;
import com.calnolio.summa.shared.container.comment.ComparativeCommentContainer;
import com.calnolio.summa.shared.container.comment.ComparisonType;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * A comment on the difference between two values: the commented one (as in every comment) and a
 * comparative one with its own dimensions, month range and value.
 */
public class ComparativeComment extends Comment implements DefaultObjectGraphMember {

	/**
	 * Backing fields for the change manager; the getters go through readField instead of these.
	 */
	private OrganisationElement comparativeConsolidable;
	private ValueHolder comparativeValueHolder;
	/**
	 * Byte and short IDs are keys into indexed managers; the getters resolve them to objects.
	 */
	private byte comparativeValuationLevelByteID;
	private short comparativePartnerShortID;
	private short comparativeTransactionTypeShortID;
	private byte comparativeTimeLevelByteID;
	private byte comparativeDisplayCurrencyByteID;
	private byte comparativeTransactionCurrencyByteID;
	/**
	 * Kept in its persistent string form; getComparativeMonthRange parses it with PeriodFactory on
	 * every read.
	 */
	private String comparativeMonthRange;
	private long comparativeValue;
	private ComparisonType comparisonType;

	/**
	 * Names in index order: entry i names the field whose constant is i, and the array length sets
	 * the own field count.
	 */
	private static final String[] FIELD_NAMES = { "comparativeConsolidable", "comparativeValueHolder",
			"comparativeValuationLevelByteID", "comparativePartnerShortID", "comparativeTransactionTypeShortID",
			"comparativeTimeLevelByteID", "comparativeDisplayCurrencyByteID", "comparativeTransactionCurrencyByteID",
			"comparativeMonthRange", "comparativeValue", "comparisonType" };
	/**
	 * Own indexes start at 0; readField and writeField add super._ln_getFieldCount(), e.g. with 12
	 * superclass fields VALUE is absolute index 21.
	 */
	private static final int CONSOLIDABLE = 0;
	private static final int VALUE_HOLDER = 1;
	private static final int VALUATION_LEVEL = 2;
	private static final int PARTNER = 3;
	private static final int TRANSACTION_TYPE = 4;
	private static final int TIME_LEVEL = 5;
	private static final int DISPLAY_CURRENCY = 6;
	private static final int TRANSACTION_CURRENCY = 7;
	private static final int MONTH_RANGE = 8;
	private static final int VALUE = 9;
	private static final int COMPARISON_TYPE = 10;

	/**
	 * Each dimension is reduced to its ID before storing, and the month range to the form
	 * makePersistent returns.
	 */
	public ComparativeComment(ComparativeCommentParameter p) {
		super(p);
		// Fetched once and passed to every writeField call.
		Transaction transaction = Transaction.current();
		writeField(p.getComparativeConsolidable(), CONSOLIDABLE, transaction);
		writeField(p.getComparativeValueHolder(), VALUE_HOLDER, transaction);
		writeField(p.getComparativeValuationLevel().getByteID(), VALUATION_LEVEL, transaction);
		writeField(p.getComparativePartner().getShortID(), PARTNER, transaction);
		writeField(p.getComparativeTransactionType().getShortID(), TRANSACTION_TYPE, transaction);
		writeField(p.getComparativeTimeLevel().getByteID(), TIME_LEVEL, transaction);
		writeField(p.getComparativeDisplayCurrency().getByteID(), DISPLAY_CURRENCY, transaction);
		writeField(p.getComparativeTransactionCurrency().getByteID(), TRANSACTION_CURRENCY, transaction);
		writeField(p.getComparativeMonthRange().makePersistent(), MONTH_RANGE, transaction);
		writeField(p.getComparativeValue(), VALUE, transaction);
		writeField(p.getComparisonType(), COMPARISON_TYPE, transaction);
	}

	/** Restores the comment with the comparative dimensions written by {@link #getLNXMLElement(String, boolean)}. */
	public ComparativeComment(LNElement element) {
		super(element);
		Transaction transaction = Transaction.current();
		// Each OID attribute is resolved through XMLRestoreContext at once, and the casts require
		// the matching types; only the byte or short IDs of the indexed dimensions are kept.
		writeField(XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "comparativeConsolidatableOID"), CONSOLIDABLE, transaction);
		writeField(XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "comparativeValueHolderOID"), VALUE_HOLDER, transaction);
		writeField(((ValuationLevel) XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "comparativeValuationLevelOID")).getByteID(),
				VALUATION_LEVEL, transaction);
		writeField(((LegalEntityPartner) XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "comparativeLegalEntityPartnerOID")).getShortID(),
				PARTNER, transaction);
		writeField(((TransactionType) XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "comparativeTransactionTypeOID")).getShortID(),
				TRANSACTION_TYPE, transaction);
		writeField(((TimeLevel) XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "comparativeTimeLevelOID")).getByteID(),
				TIME_LEVEL, transaction);
		writeField(((DisplayCurrency) XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "comparativeDisplayCurrencyOID")).getByteID(),
				DISPLAY_CURRENCY, transaction);
		writeField(((TransactionCurrency) XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "comparativeTransactionCurrencyOID")).getByteID(),
				TRANSACTION_CURRENCY, transaction);
		// Stored as written; getLNXMLElement writes the raw stored string, so the round trip keeps
		// it unchanged.
		writeField(XMLUtil.getString(element, "comparativeMonthRange"), MONTH_RANGE, transaction);
		writeField(XMLUtil.getLong(element, "comparativeValue"), VALUE, transaction);
		// valueOf needs the exact constant name that getLNXMLElement writes with name(); any other
		// text throws IllegalArgumentException.
		writeField(ComparisonType.valueOf(XMLUtil.getString(element, "comparisonType")), COMPARISON_TYPE, transaction);
	}

	public ComparativeComment(LogConstructorElement element) {
		super(element);
	}

	public ComparativeComment(InstanceConstructorElement element) {
		super(element);
	}

	public OrganisationElement getComparativeConsolidatable() {
		return (OrganisationElement) readField(CONSOLIDABLE, Transaction.current());
	}

	public ValueHolder getComparativeValueHolder() {
		return (ValueHolder) readField(VALUE_HOLDER, Transaction.current());
	}

	/**
	 * This and the following dimension getters look the stored ID up anew in SummaRoot.current()
	 * on every call.
	 */
	public ValuationLevel getComparativeValuationLevel() {
		return (ValuationLevel) SummaRoot.current().getValuationLevelModel().getIndexedIdentifiableManager()
				.getIdentifiable((Byte) readField(VALUATION_LEVEL, Transaction.current()));
	}

	public LegalEntityPartner getComparativePartner() {
		return (LegalEntityPartner) SummaRoot.current().getLegalEntityPartnerFacade().getIndexedIdentifiableManager()
				.getIdentifiable((Short) readField(PARTNER, Transaction.current()));
	}

	public TransactionType getComparativeTransactionType() {
		return (TransactionType) SummaRoot.current().getTransactionTypeModel().getTransactionTypeIndexedIdentifiableManager()
				.getIdentifiable((Short) readField(TRANSACTION_TYPE, Transaction.current()));
	}

	public TimeLevel getComparativeTimeLevel() {
		return (TimeLevel) SummaRoot.current().getTimeLevelModel().getIndexedIdentifiableManager()
				.getIdentifiable((Byte) readField(TIME_LEVEL, Transaction.current()));
	}

	public DisplayCurrency getComparativeDisplayCurrency() {
		return SummaRoot.current().getCurrencyFacade().getDisplayCurrencyByByteID((Byte) readField(DISPLAY_CURRENCY, Transaction.current()));
	}

	public TransactionCurrency getComparativeTransactionCurrency() {
		return SummaRoot.current().getCurrencyFacade()
				.getTransactionCurrencyByByteID((Byte) readField(TRANSACTION_CURRENCY, Transaction.current()));
	}

	public MonthRange getComparativeMonthRange() {
		// Parses the stored string on each call and converts the period to a MonthRange.
		return PeriodFactory.createPeriod((String) readField(MONTH_RANGE, Transaction.current())).toMonthRange();
	}

	public long getComparativeValue() {
		return (Long) readField(VALUE, Transaction.current());
	}

	public ComparisonType getComparisonType() {
		return (ComparisonType) readField(COMPARISON_TYPE, Transaction.current());
	}

	/** Found by its commented dimensions in the comparative index and by its comparative ones in the difference index. */
	@Override
	protected void doAddToIndex(SummaIndexManager indexManager) {
		// Entered in both indexes; doRemoveFromIndex takes it out of the same two.
		indexManager.getComparativeCommentMultiKeyIndex().getOrAdd(this);
		indexManager.getDifferenceCommentMultiKeyIndex().getOrAdd(this);
	}

	@Override
	protected void doRemoveFromIndex(SummaIndexManager indexManager) {
		indexManager.getComparativeCommentMultiKeyIndex().remove(this);
		indexManager.getDifferenceCommentMultiKeyIndex().remove(this);
	}

	@Override
	public CommentKeyBuilder createCommentKeyBuilder(DeletedDimensionStructureChangeHint hint) {
		return new DifferenceCommentKeyBuilder(this, hint);
	}

	@Override
	public CommentContainer generateCommentContainer() {
		// doGenerateContainer casts to ComparativeCommentContainer, so this is the container type
		// it needs.
		ComparativeCommentContainer container = new ComparativeCommentContainer();
		doGenerateContainer(container);
		return container;
	}

	/** Adds the comparative dimensions and the current comparative value. */
	@Override
	protected void doGenerateContainer(CommentContainer container) {
		// The superclass fills the commented side first.
		super.doGenerateContainer(container);
		ComparativeCommentContainer comparative = (ComparativeCommentContainer) container;
		// Each ID is resolved once here, and the objects serve both the key and the tree nodes
		// below.
		TimeLevel timeLevel = getComparativeTimeLevel();
		ValuationLevel valuationLevel = getComparativeValuationLevel();
		TransactionType transactionType = getComparativeTransactionType();
		DisplayCurrency displayCurrency = getComparativeDisplayCurrency();
		TransactionCurrency transactionCurrency = getComparativeTransactionCurrency();
		LegalEntityPartner partner = getComparativePartner();
		MonthRange monthRange = getComparativeMonthRange();

		// The key holds the comparative dimensions, with the single transaction type wrapped in a
		// one-element array.
		AccountValueKey.ParameterHolder keyParams = new AccountValueKey.ParameterHolder();
		keyParams.setValueHolderOID(getComparativeValueHolder().getObjectID());
		keyParams.setConsolidatableOID(getComparativeConsolidatable().getObjectID());
		keyParams.setTimeLevelOID(timeLevel.getObjectID());
		keyParams.setValuationLevelOID(valuationLevel.getObjectID());
		keyParams.setTransactionCurrencyOID(transactionCurrency.getObjectID());
		keyParams.setDisplayCurrencyOID(displayCurrency.getObjectID());
		keyParams.setTransactionTypeOIDs(new long[] { transactionType.getObjectID() });
		keyParams.setLegalEntityPartnerValueProviderOID(partner.getObjectID());
		// The current comparative value is computed now from the key, month range and the
		// comment's get type; the value stored with the comment is set separately below, so the
		// container carries both.
		comparative.setCurrentComparativeValue(CommentManager.getCommentetViewValue(keyParams, null, monthRange, getGetType()));

		comparative.setComparativeOrganisationElementTreeDataNode(getComparativeConsolidatable().createIdentifiableView());
		// The value holder's view is cast to TreeDataNode; a view of another kind would throw
		// ClassCastException.
		comparative.setComparativeValueHolderTreeDataNode((TreeDataNode) getComparativeValueHolder().createIdentifiableView());
		comparative.setComparativeValuationLevelTreeDataNode(valuationLevel.createIdentifiableView());
		comparative.setComparativeLegalEntityPartnerTreeDataNode(partner.createIdentifiableView());
		comparative.setComparativeTransactionTypeTreeDataNode(transactionType.createIdentifiableView());
		// The time level uses createTimeLevelTreeDataNode rather than its identifiable view.
		comparative.setComparativeTimeLevelTreeDataNode(timeLevel.createTimeLevelTreeDataNode());
		comparative.setComparativeDisplayCurrencyTreeDataNode(displayCurrency.createIdentifiableView());
		comparative.setComparativeTransactionCurrencyTreeDataNode(transactionCurrency.createIdentifiableView());
		comparative.setComparativeMonthRange(monthRange);
		comparative.setCommentedComparativeValue(getComparativeValue());
		comparative.setComparisonType(getComparisonType());
	}

	@Override
	public LNElement getLNXMLElement(String prefix, boolean includeName) {
		// Attribute names must match those read by the LNElement constructor.
		LNElement element = super.getLNXMLElement(prefix, includeName);
		element.setAttribute("comparativeConsolidatableOID", XMLUtil.toString(getComparativeConsolidatable().getObjectID()));
		element.setAttribute("comparativeValueHolderOID", XMLUtil.toString(getComparativeValueHolder().getObjectID()));
		element.setAttribute("comparativeValuationLevelOID", XMLUtil.toString(getComparativeValuationLevel().getObjectID()));
		element.setAttribute("comparativeLegalEntityPartnerOID", XMLUtil.toString(getComparativePartner().getObjectID()));
		element.setAttribute("comparativeTransactionTypeOID", XMLUtil.toString(getComparativeTransactionType().getObjectID()));
		element.setAttribute("comparativeTimeLevelOID", XMLUtil.toString(getComparativeTimeLevel().getObjectID()));
		element.setAttribute("comparativeDisplayCurrencyOID", XMLUtil.toString(getComparativeDisplayCurrency().getObjectID()));
		element.setAttribute("comparativeTransactionCurrencyOID", XMLUtil.toString(getComparativeTransactionCurrency().getObjectID()));
		// The raw stored string, not the parsed MonthRange, so the XML holds exactly what was
		// stored.
		element.setAttribute("comparativeMonthRange", (String) readField(MONTH_RANGE, Transaction.current()));
		element.setAttribute("comparativeValue", XMLUtil.toString(getComparativeValue()));
		element.setAttribute("comparisonType", getComparisonType().name());
		return element;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		// Indexes below the superclass's count belong to the superclass; the rest are shifted to
		// the own constants, e.g. with 12 superclass fields index 14 is own index 2,
		// VALUATION_LEVEL.
		int own = index - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldValue(index);
		}
		switch (own) {
			case CONSOLIDABLE: return comparativeConsolidable;
			case VALUE_HOLDER: return comparativeValueHolder;
			case VALUATION_LEVEL: return comparativeValuationLevelByteID;
			case PARTNER: return comparativePartnerShortID;
			case TRANSACTION_TYPE: return comparativeTransactionTypeShortID;
			case TIME_LEVEL: return comparativeTimeLevelByteID;
			case DISPLAY_CURRENCY: return comparativeDisplayCurrencyByteID;
			case TRANSACTION_CURRENCY: return comparativeTransactionCurrencyByteID;
			case MONTH_RANGE: return comparativeMonthRange;
			case VALUE: return comparativeValue;
			case COMPARISON_TYPE: return comparisonType;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		// Same split as _ln_getFieldValue: lower indexes are handed to the superclass.
		int own = index - super._ln_getFieldCount();
		if (own < 0) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (own) {
			case CONSOLIDABLE: comparativeConsolidable = (OrganisationElement) value; return;
			case VALUE_HOLDER: comparativeValueHolder = (ValueHolder) value; return;
			case VALUATION_LEVEL: comparativeValuationLevelByteID = (Byte) value; return;
			case PARTNER: comparativePartnerShortID = (Short) value; return;
			case TRANSACTION_TYPE: comparativeTransactionTypeShortID = (Short) value; return;
			case TIME_LEVEL: comparativeTimeLevelByteID = (Byte) value; return;
			case DISPLAY_CURRENCY: comparativeDisplayCurrencyByteID = (Byte) value; return;
			case TRANSACTION_CURRENCY: comparativeTransactionCurrencyByteID = (Byte) value; return;
			case MONTH_RANGE: comparativeMonthRange = (String) value; return;
			case VALUE: comparativeValue = (Long) value; return;
			case COMPARISON_TYPE: comparisonType = (ComparisonType) value; return;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Adding FIELD_NAMES.length keeps the count in step with the own constants; a new field
		// needs a name here, a constant and switch cases.
		return super._ln_getFieldCount() + FIELD_NAMES.length;
	}

	@Override
	public String _ln_getFieldName(int index) {
		int own = index - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldName(index);
		}
		// An own index past the last name is out of range and throws.
		if (own < FIELD_NAMES.length) {
			return FIELD_NAMES[own];
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		int own = index - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_isSwappedField(index);
		}
		// None of the own fields is swapped; the bound is the same as in _ln_getFieldName.
		if (own < FIELD_NAMES.length) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	private Object readField(int field, Transaction transaction) {
		// Own index plus the superclass's count gives the absolute index the change manager uses.
		return _ln_getChangeManager(transaction).getFieldValue(this, field + super._ln_getFieldCount(), transaction);
	}

	private void writeField(Object value, int field, Transaction transaction) {
		// Same offset as readField; here the value comes before the index.
		_ln_getChangeManager(transaction).setFieldValue(this, field + super._ln_getFieldCount(), value, transaction);
	}
}
