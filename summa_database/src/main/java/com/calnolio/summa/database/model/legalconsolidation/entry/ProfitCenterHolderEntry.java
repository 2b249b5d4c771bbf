/*
 * Persists one consolidation booking line: a bookable account, an optional transaction type and
 * legal entity partner item, and a list of ConsolidationUnitValueEntry values. Instances are built
 * from a client container, from XML or as copies, and are turned back into containers or XML.
 * During a consolidation run, updateProfitLossConsolidation and updateLiabilitiesConsolidation
 * total the entries' values for a month or for a set of periods. They then register the account,
 * profit center and partner with a booking handler and book the negated total. The three scalar
 * fields are read and written by index through the current transaction's change manager, looked up
 * with Transaction.current().
 */
package com.calnolio.summa.database.model.legalconsolidation.entry;

import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.AdditionalBookingData;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircle;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationCancellationBE;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationWizardBE;
import com.calnolio.summa.database.model.legalconsolidation.SchukoWizardBookingHandler;
import com.calnolio.summa.database.model.legalconsolidation.TransactionTypeChangeHelper;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ConsolidationUnitValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ProfitCenterHolderEntryContainer;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

@Persistent
public final class ProfitCenterHolderEntry extends DefaultPersistentObject implements DefaultObjectGraphMember
{
	/**
	 * Raw storage that the _ln_ methods expose by index; the getters read these values through
	 * readField and the change manager instead.
	 */
	private BookableAccount account;
	private TransactionType transactionType;
	private LegalEntityPartnerItem legalEntityPartnerItem;
	/**
	 * Unlike the three fields above, this list is used directly rather than through readField and
	 * writeField; each constructor that allocates it starts it empty and then fills it.
	 */
	private PersistentList<ConsolidationUnitValueEntry> profitCenterEntries;

	// indexes of the persistent fields of this class
	private static int accountIndex = 0;
	private static int transactionTypeIndex = 1;
	private static int legalEntityPartnerItemIndex = 2;
	private static int profitCenterEntriesIndex = 3;
	/**
	 * Equals the 4 that _ln_getFieldCount returns; the index constants above must match the case
	 * numbers in the _ln_ switch methods.
	 */
	private static int ownFieldCount = 4;

	/**
	 * Resolves each identifiable view in the container to its server-side object, or null when
	 * absent, and keeps only the consolidation unit entries whose value map is non-empty.
	 */
	public ProfitCenterHolderEntry(ProfitCenterHolderEntryContainer container)
	{
		final Transaction transaction = Transaction.current();
		this.profitCenterEntries = new PersistentArrayList<ConsolidationUnitValueEntry>();
		this.writeField((BookableAccount) SarahServerUtil.getIdentifiableOrNull(container.getAccount()),
				accountIndex, transaction);
		this.writeField((TransactionType) SarahServerUtil.getIdentifiableOrNull(container
				.getTransactionType()), transactionTypeIndex, transaction);
		this.writeField((LegalEntityPartnerItem) SarahServerUtil
		.getIdentifiableOrNull(container.getLegalEntityPartnerItem()), legalEntityPartnerItemIndex, transaction);
		this.profitCenterEntries.addAll(this.createEntries(container.getConsolidationUnitEntries()));
	}

	public ProfitCenterHolderEntry(LNElement xmlElement)
	{
		this.profitCenterEntries = new PersistentArrayList<ConsolidationUnitValueEntry>();
		// The list is allocated first because restoreFromXML appends entries to it.
		this.restoreFromXML(xmlElement, null);
	}

	/**
	 * Copies the three references as they stand in the current transaction, so account, type and
	 * partner objects are shared, while each value entry is copied through createCopy.
	 */
	public ProfitCenterHolderEntry(ProfitCenterHolderEntry other)
	{
		final Transaction transaction = Transaction.current();
		this.profitCenterEntries = new PersistentArrayList<ConsolidationUnitValueEntry>();
		this.writeField((BookableAccount) other.readField(accountIndex, transaction), accountIndex, transaction);
		this.writeField((TransactionType) other.readField(transactionTypeIndex, transaction),
				transactionTypeIndex, transaction);
		this.writeField((LegalEntityPartnerItem) other.readField(legalEntityPartnerItemIndex, transaction),
				legalEntityPartnerItemIndex, transaction);
		for (final ConsolidationUnitValueEntry entry : other.profitCenterEntries)
			profitCenterEntries.add(entry.createCopy());
	}

	/**
	 * The account must be non-null, as createIdentifiableView is called on it without a check; a
	 * null transaction type or partner is left unset on the container. Every entry gets the same
	 * periods array.
	 */
	public ProfitCenterHolderEntryContainer createContainer(Period[] periods)
	{
		ProfitCenterHolderEntryContainer c = new ProfitCenterHolderEntryContainer();
		c.setAccount(this.getAccount().createIdentifiableView());
		c.setTransactionType((TransactionTypeTreeDataNode) SarahServerUtil
				.createIdentifiableViewOrNull(this.getTransactionType()));

		LegalEntityPartnerItem lepItem = getLegalEntityPartnerItem();
		if (lepItem != null)
			c.setLegalEntityPartnerItem(lepItem.createIdentifiableView());

		c.setConsolidationUnitEntries(createEntryContainers(this.profitCenterEntries, c, periods));
		return c;
	}

	public BookableAccount getAccount()
	{
		final Transaction transaction = Transaction.current();
		return (BookableAccount) this.readField(accountIndex, transaction);
	}

	public TransactionType getTransactionType()
	{
		final Transaction transaction = Transaction.current();
		return (TransactionType) this.readField(transactionTypeIndex, transaction);
	}

	public LegalEntityPartnerItem getLegalEntityPartnerItem()
	{
		final Transaction transaction = Transaction.current();
		return (LegalEntityPartnerItem) this.readField(legalEntityPartnerItemIndex, transaction);
	}

	/**
	 * Swaps the account only when the current one is in the given set; otherwise it changes
	 * nothing and returns false. A transaction type that the new account's category does not
	 * contain is cleared, and a null type stays null. Example: current account A, set {A, B}, and
	 * a new account C whose category lacks the current type give account C, type null and a result
	 * of true.
	 */
	public boolean replaceAccount(final Set accounts, Account newAccount)
	{
		final Transaction transaction = Transaction.current();
		if (!accounts.contains((BookableAccount) this.readField(accountIndex, transaction)))
			return false;
		this.writeField((BookableAccount) newAccount, accountIndex, transaction);
		if ((TransactionType) this.readField(transactionTypeIndex, transaction) != null
				&& !newAccount.getTransactionCategory().containsTransactionType(
						(TransactionType) this.readField(transactionTypeIndex, transaction)))
			this.writeField(null, transactionTypeIndex, transaction);
		return true;
	}

	/**
	 * Stores whatever the helper returns for the current account and transaction type, which may
	 * replace or clear the type.
	 */
	public void transactionCategoryChange(TransactionTypeChangeHelper helper)
	{
		final Transaction transaction = Transaction.current();
		this.writeField(helper.validateTransactionType((BookableAccount) this.readField(accountIndex, transaction),
				(TransactionType) this.readField(transactionTypeIndex, transaction)), transactionTypeIndex,
				transaction);
	}

	/**
	 * Adds each value entry's financial consolidatable to the set, one per entry.
	 */
	public void fillKillingVetoerSubjects(final KillingVetoableSet deleteVetoerSubjects)
	{
		for (final ConsolidationUnitValueEntry entry : this.profitCenterEntries)
			deleteVetoerSubjects.add(entry.getFinancialConsolidatable());
	}

	/**
	 * Passes null periods, so computeTotalValue sums only yearMonth.
	 */
	public void updateProfitLossConsolidation(final EntryUpdateHandler euh,
			final EntryUpdateHandler.BEHandler beHandler,
			Month yearMonth, AdditionalBookingData additionalBookingData, BusinessEvent be,
			LegalConsolidationWizardBE wizardBE, TransactionCurrency currency)
	{
		this.updateProfitLossConsolidation(euh, beHandler, yearMonth, additionalBookingData, be, wizardBE,
				null, currency);
	}

	/**
	 * Registration comes before booking and runs even when the total is zero, so the handler knows
	 * the account, the partner and any profit center for be either way. The booked amount is the
	 * negated total, dated on the last day of yearMonth. Example: entries holding 300 and -100 for
	 * the month give a total of 200 and a booking of -200; a total of 0 books nothing.
	 */
	public void updateProfitLossConsolidation(final EntryUpdateHandler euh,
			final EntryUpdateHandler.BEHandler beHandler,
			Month yearMonth, AdditionalBookingData additionalBookingData, BusinessEvent be,
			LegalConsolidationWizardBE wizardBE, Period[] periods, TransactionCurrency currency)
	{
		long newSum = computeTotalValue(periods, yearMonth);
		ProfitCenter profitCenterForBooking = wizardBE.getProfitCenterForBooking();

		try
		{
			// A null profit center from the wizard is not registered, but it is still passed to
			// addEntry.
			if (profitCenterForBooking != null)
				euh.registerProfitCenter(be, profitCenterForBooking);
			euh.registerAccount(be, this.getAccount());
			if (this.getLegalEntityPartnerItem() != null)
				euh.registerLegalEntityPartnerValueProvider(be, this.getLegalEntityPartnerItem());
		}
		catch (IllegalStateException ex)
		{
			throw ex;
		}

		if (newSum != 0)
			beHandler.addEntry(this.getAccount(), profitCenterForBooking, LisaTimeUtil.toDate(yearMonth
					.getLastDay()), this.getTransactionType(), this.getLegalEntityPartnerItem(),
					-1 * newSum, additionalBookingData, currency);
	}

	/**
	 * With periods given, sums every entry's value for every period and ignores yearMonth;
	 * otherwise sums each entry's value for yearMonth. An empty periods array yields 0 rather than
	 * falling back to yearMonth. Example: periods P1 and P2 with entries worth 5 and 7 in each
	 * give 24. Long overflow wraps without error.
	 */
	private long computeTotalValue(Period[] periods, Month yearMonth)
	{
		long newSum = 0;
		if (periods != null)
		{
			for (Period period : periods)
				for (final ConsolidationUnitValueEntry entry : this.profitCenterEntries)
					newSum += entry.getValue(period);
		}
		else
		{
			for (final ConsolidationUnitValueEntry entry : this.profitCenterEntries)
				newSum += entry.getValue(yearMonth);
		}
		return newSum;
	}

	/**
	 * Delegates with null periods, so only yearMonth is totalled.
	 */
	public void updateLiabilitiesConsolidation(final SchukoWizardBookingHandler bookingHandler,
			Month yearMonth, AdditionalBookingData additionalBookingData,
			LegalConsolidationCancellationBE cancellationBE, LegalConsolidationWizardBE wizardBE)
	{
		updateLiabilitiesConsolidation(bookingHandler, yearMonth, additionalBookingData, cancellationBE,
				wizardBE, null);
	}

	public void updateLiabilitiesConsolidation(final SchukoWizardBookingHandler bookingHandler,
			Month yearMonth, AdditionalBookingData additionalBookingData,
			LegalConsolidationCancellationBE cancellationBE, LegalConsolidationWizardBE wizardBE,
			Period[] periods)
	{
		bookLiabilitiesForPeriods(bookingHandler, yearMonth, additionalBookingData, cancellationBE,
				wizardBE, periods);
	}

	/**
	 * Totals the values first, then books that amount against the cancellation event.
	 */
	private void bookLiabilitiesForPeriods(SchukoWizardBookingHandler bookingHandler, Month yearMonth,
			AdditionalBookingData additionalBookingData, LegalConsolidationCancellationBE cancellationBE,
			LegalConsolidationWizardBE wizardBE, Period[] periods)
	{
		long newSum = computeTotalValue(periods, yearMonth);
		bookLiabilitiesForAmount(bookingHandler, yearMonth, additionalBookingData, cancellationBE, wizardBE,
				newSum);
	}

	/**
	 * Unlike the profit-and-loss path, this registers the wizard's profit center without a null
	 * check and passes addEntry yearMonth itself rather than a date or a profit center. The amount
	 * booked is -newSum, and only when newSum is non-zero.
	 */
	private void bookLiabilitiesForAmount(SchukoWizardBookingHandler bookingHandler, Month yearMonth,
			AdditionalBookingData additionalBookingData, LegalConsolidationCancellationBE cancellationBE,
			LegalConsolidationWizardBE wizardBE, long newSum)
	{
		try
		{
			bookingHandler.registerProfitCenter(cancellationBE, wizardBE.getProfitCenterForBooking());
			bookingHandler.registerAccount(cancellationBE, this.getAccount());
			if (this.getLegalEntityPartnerItem() != null)
				bookingHandler.registerLegalEntityPartner(cancellationBE,
						this.getLegalEntityPartnerItem());
		}
		catch (IllegalStateException ex)
		{
			throw ex;
		}

		if (newSum != 0)
			bookingHandler.addEntry(this.getAccount(), this.getTransactionType(), this
					.getLegalEntityPartnerItem(), yearMonth, -1 * newSum, additionalBookingData);
	}

	/**
	 * Drops entries whose value map is empty, so three containers, one of them empty, yield two
	 * persistent entries.
	 */
	private List<ConsolidationUnitValueEntry> createEntries(
			List<ConsolidationUnitValueEntryContainer> entries)
	{
		List<ConsolidationUnitValueEntry> result = new ArrayList<ConsolidationUnitValueEntry>();
		for (ConsolidationUnitValueEntryContainer entryContainer : entries)
		{
			if (!entryContainer.getValueMap().isEmpty())
				result.add(new ConsolidationUnitValueEntry(entryContainer));
		}
		return result;
	}

	/**
	 * Keeps the order and count of the given entries, giving each the parent container and the
	 * periods.
	 */
	private List<ConsolidationUnitValueEntryContainer> createEntryContainers(
			List<ConsolidationUnitValueEntry> entries, ProfitCenterHolderEntryContainer parent,
			Period[] periods)
	{
		List<ConsolidationUnitValueEntryContainer> result = new ArrayList<ConsolidationUnitValueEntryContainer>(
				entries.size());
		for (ConsolidationUnitValueEntry entry : entries)
		{
			result.add(entry.createContainer(parent, periods));
		}
		return result;
	}

	/**
	 * True as soon as one legacy map value in any entry is not zero, where findFirst stops the
	 * scan. An empty list, or maps that hold only zeros, give false.
	 */
	boolean hasNonZeroValue()
	{
		return this.profitCenterEntries
				.stream()
				.flatMap(
						new Function<ConsolidationUnitValueEntry, Stream<Long>>()
						{
							public Stream<Long> apply(ConsolidationUnitValueEntry t)
							{
								try
								{
									return t.getLegacyValueMap().values().stream();
								}
								catch (IllegalStateException ex)
								{
									throw ex;
								}
							}
						}).filter(new Predicate<Long>()
				{
					public boolean test(Long value)
					{
						try
						{
							return !value.equals(0L);
						}
						catch (IllegalStateException ex)
						{
							throw ex;
						}
					}
				}).findFirst().isPresent();
	}

	/**
	 * Sets every value above zero to 0 through its map entry and leaves negative and zero values
	 * as they are. Example: {a: 5, b: -3} becomes {a: 0, b: -3}.
	 */
	void clearPositiveValues()
	{
		for (final ConsolidationUnitValueEntry entry : this.profitCenterEntries)
		{
			for (final Map.Entry<?, Long> valueEntry : entry.getLegacyValueMap().entrySet())
			{
				try
				{
					if (valueEntry.getValue() > 0)
						valueEntry.setValue(0L);
				}
				catch (IllegalStateException ex)
				{
					throw ex;
				}
			}
		}
	}

	/**
	 * Mirrors clearPositiveValues: values below zero become 0. Example: {a: 5, b: -3} becomes {a:
	 * 5, b: 0}.
	 */
	void clearNegativeValues()
	{
		for (final ConsolidationUnitValueEntry entry : this.profitCenterEntries)
		{
			for (final Map.Entry<?, Long> valueEntry : entry.getLegacyValueMap().entrySet())
			{
				try
				{
					if (valueEntry.getValue() < 0)
						valueEntry.setValue(0L);
				}
				catch (IllegalStateException ex)
				{
					throw ex;
				}
			}
		}
	}

	public ProfitCenterHolderEntry createCopy()
	{
		return new ProfitCenterHolderEntry(this);
	}

	/**
	 * Writes each value entry as a ConsolidationUnitEntry child under a ConsolidationUnitEntries
	 * element. The account, transaction type and partner become OID attributes, each only when
	 * non-null; restoreFromXML reads this shape back.
	 */
	@Override
	public LNElement getXMLElement(String name)
	{
		final Transaction transaction = Transaction.current();
		final LNElement entryElement = new LNElement(name);
		final LNElement partnerEntriesElem = new LNElement("ConsolidationUnitEntries");
		entryElement.addChild(partnerEntriesElem);
		for (final ConsolidationUnitValueEntry partnerEntry : this.profitCenterEntries)
		{
			final LNElement partnerEntryElem = partnerEntry.toXml("ConsolidationUnitEntry");
			partnerEntriesElem.addChild(partnerEntryElem);
		}
		if ((BookableAccount) this.readField(accountIndex, transaction) != null)
			entryElement.setAttribute("accountOID", XMLUtil.toString(((BookableAccount) this.readField(
					accountIndex, transaction)).getObjectID()));
		if ((TransactionType) this.readField(transactionTypeIndex, transaction) != null)
			entryElement.setAttribute("transactionTypeOID", XMLUtil.toString(((TransactionType) this
					.readField(transactionTypeIndex, transaction)).getObjectID()));
		if ((LegalEntityPartnerItem) this.readField(legalEntityPartnerItemIndex, transaction) != null)
			entryElement.setAttribute("legalEntityPartnerOID", XMLUtil
					.toString(((LegalEntityPartnerItem) this.readField(legalEntityPartnerItemIndex, transaction))
							.getObjectID()));
		return entryElement;
	}

	/**
	 * Accepts entries under both CompanyBenEntries/CompanyBenEntry and
	 * ConsolidationUnitEntries/ConsolidationUnitEntry, appending the former first; getXMLElement
	 * writes only the latter. A missing attribute leaves its field unset. The account is resolved
	 * through getIdentifiableLegacyImportObjectMapping, while the transaction type and partner go
	 * through getIdentifiableThrowRuntimeException with the element and the attribute name.
	 */
	private void restoreFromXML(final LNElement xmlElement, ConsolidationCircle consolidationCircle)
	{
		final Transaction transaction = Transaction.current();
		if (xmlElement.getChild("CompanyBenEntries") != null)
		{
			for (final LNElement entryElement : (List<LNElement>) xmlElement.getChild("CompanyBenEntries")
					.getChildren("CompanyBenEntry"))
				this.profitCenterEntries.add(new ConsolidationUnitValueEntry(entryElement,
						consolidationCircle));
		}

		if (xmlElement.getChild("ConsolidationUnitEntries") != null)
		{
			for (final LNElement entryElement : (List<LNElement>) xmlElement.getChild(
					"ConsolidationUnitEntries").getChildren("ConsolidationUnitEntry"))
				this.profitCenterEntries.add(new ConsolidationUnitValueEntry(entryElement,
						consolidationCircle));
		}

		if (XMLUtil.containsAttribute(xmlElement, "accountOID"))
		{
			final long oid = XMLUtil.getLong(xmlElement, "accountOID");
			this.writeField((BookableAccount) XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(oid),
					accountIndex, transaction);
		}
		if (XMLUtil.containsAttribute(xmlElement, "transactionTypeOID"))
			this.writeField((TransactionType) XMLRestoreContext
			.getIdentifiableThrowRuntimeException(xmlElement, "transactionTypeOID"), transactionTypeIndex,
					transaction);
		if (XMLUtil.containsAttribute(xmlElement, "legalEntityPartnerOID"))
			this.writeField((LegalEntityPartnerItem) XMLRestoreContext
			.getIdentifiableThrowRuntimeException(xmlElement, "legalEntityPartnerOID"),
					legalEntityPartnerItemIndex, transaction);
	}

	/**
	 * Writes the partner through the change manager without any check; passing null clears it.
	 */
	public void legacySetLegalEntityPartnerItem(
			com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem object)
	{
		final Transaction transaction = Transaction.current();
		this.writeField(object, legalEntityPartnerItemIndex, transaction);
	}

	/**
	 * Returns the raw field for an index in the order of the index constants; any index outside 0
	 * to 3 throws IllegalStateException.
	 */
	public Object _ln_getFieldValue(final int j)
	{
		switch (j)
		{
			case 0 :
				return this.account;
			case 1 :
				return this.transactionType;
			case 2 :
				return this.legalEntityPartnerItem;
			case 3 :
				return this.profitCenterEntries;
			default :
				throw new IllegalStateException("wrong index: " + j);
		}
	}

	/**
	 * Assigns raw fields in the same index order and casts value to the field's type, so a value
	 * of the wrong type throws ClassCastException.
	 */
	public void _ln_setFieldValue(final int j, final Object value)
	{
		switch (j)
		{
			case 0 :
				this.account = (BookableAccount) value;
				break;
			case 1 :
				this.transactionType = (TransactionType) value;
				break;
			case 2 :
				this.legalEntityPartnerItem = (LegalEntityPartnerItem) value;
				break;
			case 3 :
				this.profitCenterEntries = (PersistentList<ConsolidationUnitValueEntry>) value;
				break;
			default :
				throw new IllegalStateException("wrong index: " + j);
		}
	}

	@Override
	public int _ln_getFieldCount()
	{
		return 4;
	}

	public String _ln_getFieldName(final int j)
	{
		switch (j)
		{
			case 0 :
				return "account";
			case 1 :
				return "transactionType";
			case 2 :
				return "legalEntityPartnerItem";
			case 3 :
				return "profitCenterEntries";
			default :
				throw new IllegalStateException("wrong index: " + j);
		}
	}

	/**
	 * No field of this class is stored as swap data.
	 */
	public boolean _ln_isSwappedField(final int j)
	{
		switch (j)
		{
			case 0 :
				return false;
			case 1 :
				return false;
			case 2 :
				return false;
			case 3 :
				return false;
			default :
				throw new IllegalStateException("wrong index: " + j);
		}
	}

	/**
	 * Uses offset 0, the same numbering as the _ln_ switch methods, and takes the value from the
	 * transaction's change manager rather than the Java field.
	 */
	private Object readField(final int index, final Transaction transaction)
	{
		return this._ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
	}

	private void writeField(final Object value, final int index, final Transaction transaction)
	{
		this._ln_getChangeManager(transaction).setFieldValue(this, index + 0, value, transaction);
	}

	private Object readSwappedField(final int index, final Transaction transaction)
	{
		return transaction.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwappedField(final Object value, final int index, final Transaction transaction)
	{
		transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

	/**
	 * Only the superclass constructor runs here; unlike the other constructors, this one does not
	 * allocate profitCenterEntries.
	 */
	public ProfitCenterHolderEntry(final LogConstructorElement elementData)
	{
		super(elementData);
	}

	public ProfitCenterHolderEntry(final InstanceConstructorElement elementData)
	{
		super(elementData);
	}
}
