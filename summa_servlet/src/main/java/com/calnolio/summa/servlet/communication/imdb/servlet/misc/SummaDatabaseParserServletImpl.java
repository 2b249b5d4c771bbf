/*
 * Builds BusinessEvent snapshots of booked account values for one financial value holder,
 * currency, time level and valuation level, and answers preview queries on dashboard nodes. Both
 * read methods resolve their inputs by OID or unique name and then reuse one MutableValueKey. Its
 * fields are overwritten for each account, legal entity partner and transaction type before each
 * value lookup through AccountValueAccessBridge. Nonzero values become entries through
 * createEntry. The saldo read also sums start values per transaction group in a map and emits them
 * afterwards as extra start entries. The key is shared mutable state, so every setter that
 * precedes a lookup must run before that lookup.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.NameManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.server.modelaccess.NameNotUniqueException;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.sarah.server.modelaccess.ObjectNotFoundException;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.accountvalue.database.ValueSourceGroup;
import com.calnolio.summa.database.model.SummaIdentifiableFinder;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.dashboard.DashboardNode;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.communication.servlet.imdb.SummaDatabaseParserServlet;
import com.calnolio.summa.shared.container.SuSaDocument.BusinessEvent;
import com.calnolio.summa.shared.container.SuSaDocument.BusinessEvent.Entry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.num.Int32;
import ln.base_data.other.UUID;
import ln.base_data.text.Text;
import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.NotNull;

public class SummaDatabaseParserServletImpl extends AbstractIMDBServlet implements SummaDatabaseParserServlet
{
	/**
	 * Produces a single event in two passes over each partner. The first adds one entry per
	 * non-query transaction type whose period value is nonzero, and the second adds that partner's
	 * group start entries. Unknown OIDs surface as runtime exceptions, while unknown or ambiguous
	 * names throw IllegalUserActionException.
	 */
	@NotNull
	@Override
	public BusinessEvent readSaldoBusinessEvent(long timeLevelOID, @NotNull String financialValueHolderName, @NotNull String transactionCurrencyName, long valuationLevelOID, @NotNull Period monthInterval, int firstMonthOfYear)
	{
		// time level
		TimeLevel timeLevel = IdentifiableManager.current().getIdentifiableThrowRuntimeException(timeLevelOID);
		ValuationLevel valuationLevel = IdentifiableManager.current().getIdentifiableThrowRuntimeException(valuationLevelOID);

		// The currency is resolved before the key is built because the key needs both the currency
		// and its display currency.
		TransactionCurrency transactionCurrency = findUserDefinedCurrency(transactionCurrencyName);
		FinancialValueHolder valueHolder = findFinancialValueHolder(financialValueHolderName);

		// initialize simple value key and business event
		MutableValueKey valueKey = new MutableValueKey();
		// Excluding the ALL_AS_DEFAULT_VALUE_STORABLE sources holds for the whole read; only
		// getCarryForwardValue changes it, and it restores the setting before returning.
		valueKey.setTransactionCurrency(transactionCurrency)
		        .setDisplayCurrency(transactionCurrency.getDisplayCurrency())
		        .setValuationLevel(valuationLevel)
		        .setTimeLevel(timeLevel)
		        .setFinancialValueHolder(valueHolder)
		        .setExcludeValueSources(ValueSourceGroup.ALL_AS_DEFAULT_VALUE_STORABLE);

		// The date is the last day of the whole interval, so every entry of this read shares one
		// event and one date.
		BusinessEvent businessEvent = new BusinessEvent(timeLevel.createIdentifiableView(), valuationLevel.createIdentifiableView().getName(), LisaTimeUtil.toDate(monthInterval.getLastDay()));

		// iterate through accounts
		Iterator<Account> allAccountsIterator = AccountUtil.getAllAccounts();
		while (allAccountsIterator.hasNext())
		{
			Account account = allAccountsIterator.next();

			// only include bookable accounts
			if (!(account instanceof BookableAccount)) continue;
			// From here on every lookup reads this account, and the partner and transaction type
			// set below complete the key.
			valueKey.setValueHolder(account);

			// use only legal entity partners with a booking
			Iterator<LegalEntityPartnerItem> bookedLEP2Iterator = getBookedLegalEntityPartners2(account, timeLevel, valueHolder);
			if (!bookedLEP2Iterator.hasNext()) continue;

			while (bookedLEP2Iterator.hasNext())
			{
				LegalEntityPartnerItem legalEntityPartner = bookedLEP2Iterator.next();
				// The start map created next is new for each partner, so start values never add up
				// across partners. For example, two types of one group with start values 100 and
				// 50 for this partner yield one start entry of 150.
				valueKey.setLegalEntityPartner(legalEntityPartner);

				// this holds the different starts of the transaction groups. We need one start entry for each transaction group, not only one at all.
				Map<TransactionGroup, Long> transactionGroupStart = new HashMap<>();

				// iterate through transaction types
				Iterator<TransactionType> bookedTransactionTypeIterator = account.getTransactionCategory().getTransactionTypesAsIterator();
				while (bookedTransactionTypeIterator.hasNext())
				{
					TransactionType transactionType = bookedTransactionTypeIterator.next();

					// do not use query transaction types
					if (transactionType.isQueryTransactionType()) continue;

					// The key takes only the type's object ID, so the type itself is passed on
					// separately to choose the value branch and to fill the entry.
					valueKey.setTransactionType(transactionType.getObjectID());
					// Only non-default types add to transactionGroupStart, which is why the map
					// can stay empty and no start entry is then emitted for this partner.
					addPeriodEntries(valueKey, account, monthInterval, firstMonthOfYear, transactionType, businessEvent, transactionGroupStart);
				}

				// add the start entry only for this time level and if not saldo only (checked by trnsactionGroupStart possess an entry)
				addStartEntries(transactionGroupStart, account, valueHolder, transactionCurrency, legalEntityPartner, businessEvent);
			}
		}

		return businessEvent;
	}

	/**
	 * Returns one event per month of monthInterval, in month order, each dated that month's last
	 * day. Entries for month i always land in event i.
	 */
	@NotNull
	@Override
	public BusinessEvent[] readMovementBusinessEvents(long timeLevelOID, @NotNull String financialValueHolderName, @NotNull String transactionCurrencyName, long valuationLevelOID, @NotNull Period monthInterval)
	{
		TimeLevel timeLevel = IdentifiableManager.current().getIdentifiableThrowRuntimeException(timeLevelOID);
		ValuationLevel valuationLevel = IdentifiableManager.current().getIdentifiableThrowRuntimeException(valuationLevelOID);
		TransactionCurrency transactionCurrency = findUserDefinedCurrency(transactionCurrencyName);
		FinancialValueHolder valueHolder = findFinancialValueHolder(financialValueHolderName);
		
		// monthInterval must really be a MonthRange, otherwise this cast throws
		// ClassCastException.
		Month[] months = ((MonthRange) monthInterval).toArray();
		BusinessEvent businessEvents[] = new BusinessEvent[months.length];

		// initialize simple value key and business event
		MutableValueKey valueKey = new MutableValueKey();
		valueKey.setTimeLevel(timeLevel)
		        .setFinancialValueHolder(valueHolder)
		        .setValuationLevel(valuationLevel)
		        .setTransactionCurrency(transactionCurrency)
		        .setDisplayCurrency(transactionCurrency.getDisplayCurrency())
		        .setExcludeValueSources(ValueSourceGroup.ALL_AS_DEFAULT_VALUE_STORABLE); // none is specified here, so we take all which can be used as default (no IMPORT restructuring)

		// All events are created up front, so a month without any nonzero value still has an
		// event, just without entries.
		for (int i = 0; i < months.length; i++)
		{
			businessEvents[i] = new BusinessEvent(timeLevel.createIdentifiableView(), valuationLevel.createIdentifiableView().getName(), LisaTimeUtil.toDate(months[i].getLastDay()));
		}

		// iterate through accounts
		Iterator<Account> allAccountsIterator = AccountUtil.getAllAccounts();
		while (allAccountsIterator.hasNext())
		{
			Account account = allAccountsIterator.next();

			// only include bookable accounts
			if (!(account instanceof BookableAccount)) continue;
			valueKey.setValueHolder(account);

			// use only legal entity partners with a booking
			Iterator<LegalEntityPartnerItem> bookedLEP2Iterator = getBookedLegalEntityPartners2(account, timeLevel, valueHolder);
			if (!bookedLEP2Iterator.hasNext()) continue;

			// collect the transaction types of the account's transaction category
			Set<TransactionType> bookedTransactionTypes = IteratorUtil.buildSet(account.getTransactionCategory().getTransactionTypesAsIterator());

			// The transaction types were gathered into a set once per account because the
			// category's iterator can be walked only once, while this loop walks them again for
			// each partner.
			while (bookedLEP2Iterator.hasNext())
			{
				LegalEntityPartner legalEntityPartner = bookedLEP2Iterator.next();
				valueKey.setLegalEntityPartner(legalEntityPartner);

				// iterate through transaction types
				for (TransactionType transactionType : bookedTransactionTypes)
				{
					// do not use query transaction types
					if (transactionType.isQueryTransactionType()) continue;

					valueKey.setTransactionType(transactionType.getObjectID());

					// Value type 3 gets one addPeriodEntries call per month with a null type and a
					// null map, so each month takes the branch reading selector 25 and never
					// touches the start map. Other accounts read all months from a single
					// ValueArray in addMonthEntries.
					if (account.getAccountType().getValueType() == 3)
					{
						// separate entries for the individual months
						for (int i = 0; i < months.length; i++)
						{
							Month month = months[i];
							// The first month of the financial year is only used by the
							// start-value branch, which a null type never reaches. It falls back
							// to 1 when the holder is not a FinancialArea.
							int firstMonthOfYear = (valueHolder instanceof FinancialArea) ? ((FinancialArea)valueHolder).getFirstMonthOfFinancialYear() : 1;
							addPeriodEntries(valueKey, account, month, firstMonthOfYear, null, businessEvents[i], null);
						}
					}
					else
					{
						// TODO: fill all at once??
						addMonthEntries(valueKey, months, account, transactionType, businessEvents);
					}
				}
			}
		}
		return businessEvents;
	}

	/**
	 * A consolidatable holder reports booked partners for the given account and time level. Any
	 * other holder falls back to the value storage, which is asked by account alone.
	 */
	private Iterator<LegalEntityPartnerItem> getBookedLegalEntityPartners2(Account account, TimeLevel timeLevel, FinancialValueHolder valueHolder)
	{
		if (valueHolder instanceof FinancialConsolidatable)
		{
			return ((FinancialConsolidatable) valueHolder).getBookedLegalEntityPartners(account, timeLevel).iterator();
		}
		return LNValueStorage.current().getBookedLegalEntityPartner(account).iterator();
	}


	/**
	 * Reads the values for the current key once and picks one value for the period by account
	 * value type and transaction type. It then adds the carry-forward delta for carried-forward
	 * ledger accounts and appends an entry when the result is nonzero. A non-default type also
	 * adds its start value into transactionGroupStart, so the map must be non-null whenever such a
	 * type is passed.
	 */
	private void addPeriodEntries(MutableValueKey valueKey, Account account, Period period, int firstMonthOfYear, TransactionType transactionType, BusinessEvent businessEvent, Map<TransactionGroup, Long> transactionGroupStart)
	{
		// calculate value for period. For transaction types in simulation and plan simulation we calculate only the end value. 
		ValueArray valueArray = AccountValueAccessBridge.getValue(valueKey);
		long value;

		// There are three branches. Value type 1 reads selector 23 whatever the type is, a null or
		// default type reads selector 25, and any other type is split into a start value and a
		// movement.
		if (account.getAccountType().getValueType() == 1)
		{
			value = valueArray.getValue(period, (byte) 23);
		}
		else if (transactionType == null || transactionType.isDefaultTransactionType())
		{
			value = valueArray.getValue(period, (byte) 25);
		}
		else
		{
			// Get the yearly start of month period. 
			Period startValueMonthPeriod = period.getFirstYear(DeviantYear.getDeviantYear(firstMonthOfYear));
			// calculate the transaction type value for the end of the month when the period starts.
			Long startValue = valueArray.getValue(startValueMonthPeriod.createPeriod(-1).getLastMonth(), (byte) 25);

			// add the new value to the final map, which combines the different transaction types.
			TransactionGroup group = transactionType.getTransactionGroup();
			// A group not yet in the map counts as 0, so the first type of a group stores its own
			// start value and later types add to it. For example, starts of 40 and -10 leave the
			// group at 30.
			Long previousValue = transactionGroupStart.get(group);
			if (previousValue == null) previousValue = 0L;

			transactionGroupStart.put(group, previousValue + startValue);

			// add the original period start till end value
			final Period planSimulationPeriod = PeriodFactory.createMonthRange(startValueMonthPeriod.getFirstMonth(), period.getLastMonth());
			// This value runs from the first month of startValueMonthPeriod to the period's last
			// month, so the movement is booked here while the start value goes into the group's
			// start entry.
			value = valueArray.getValue(planSimulationPeriod, (byte) 23);
		}

		if (((BookableAccount) account).isGeneralLedgerCarriedForwardAccount())
		{
			// The carry-forward delta is added on top of whichever branch produced the value.
			value += getCarryForwardValue(valueKey, period);
		}

		// create a booking. Entries not containing a booking belong to transaction group start. The have to be skipped.
		if (value != 0)
		{
			// The key holds a LegalEntityPartner, but entries need a LegalEntityPartnerItem. With
			// assertions off, the cast below still rejects other kinds with a ClassCastException.
			final LegalEntityPartner leg = valueKey.getLegalEntityPartner();
			assert leg instanceof LegalEntityPartnerItem : "snh: trying to use LegalEntityGroup " + leg + " to create bookings!";

			final Entry entry = createEntry(account, transactionType, valueKey.getFinancialValueHolder(), valueKey.getTransactionCurrency(), (LegalEntityPartnerItem) leg, value);
			businessEvent.addEntry(entry);
		}
	}

	/**
	 * Temporarily changes the shared key so that it excludes nothing and reads only the
	 * CARRY_FORWARD_ACCOUNT_TYPE_DELTA source, then reads selector 21 for the period. Afterwards
	 * it restores both the exclude group and the source group, so later lookups on the same key
	 * see the caller's settings. Each saved value is read before its own override.
	 */
	private long getCarryForwardValue(final MutableValueKey valueKey, final Period period)
	{
		ValueSourceGroup excludeValueSourceGroupTemp = valueKey.getValueSourceGroupToExclude();
		valueKey.setExcludeValueSources(ValueSourceGroup.EMPTY);
		ValueSourceGroup valueSourceGroupTemp = valueKey.getValueSourceGroup();
		valueKey.setValueSourceGroup(ValueSourceGroup.getGroupFromValueSource(ValueSource.CARRY_FORWARD_ACCOUNT_TYPE_DELTA));
		final long result = AccountValueAccessBridge.getValue(valueKey).getValue(period, (byte) 21);
		valueKey.setExcludeValueSources(excludeValueSourceGroupTemp);
		valueKey.setValueSourceGroup(valueSourceGroupTemp);
		return result;
	}

	/**
	 * Emits one entry per collected group with no transaction type object, then sets the type to
	 * the group's string form plus ".start". A group printing as G yields "G.start". A zero sum
	 * still gets an entry, and an empty map adds nothing.
	 */
	private void addStartEntries(Map<TransactionGroup, Long> transactionGroupStart, Account account, FinancialValueHolder valueHolder, TransactionCurrency transactionCurrency, LegalEntityPartnerItem legalEntityPartner, BusinessEvent businessEvent)
	{
		for (Map.Entry<TransactionGroup, Long> entry : transactionGroupStart.entrySet())
		{
			final Entry startEntry = createEntry(account, null, valueHolder, transactionCurrency, legalEntityPartner, entry.getValue());
			startEntry.setTransactionType(entry.getKey() + ".start"); // TODO: get rid of ".start"
			businessEvent.addEntry(startEntry);
		}
	}

	/**
	 * Makes one value lookup for the current key and reads selector 23 per month. Each nonzero
	 * value goes to the event at the same index, and months with zero get no entry.
	 */
	private void addMonthEntries(MutableValueKey valueKey, Month[] months, Account account, TransactionType transactionType, BusinessEvent[] businessEvents)
	{
		// calculate values
		ValueArray valueArray = AccountValueAccessBridge.getValue(valueKey);

		for (int i = 0; i < months.length; i++)
		{
			long value = valueArray.getValue(months[i], (byte) 23);
			if (value == 0) continue;

			Entry entry = createEntry(account, transactionType, valueKey.getFinancialValueHolder(), valueKey.getTransactionCurrency(), (LegalEntityPartnerItem)valueKey.getLegalEntityPartner(), value);

			businessEvents[i].addEntry(entry);
		}
	}

	@NotNull
	private TransactionCurrency findUserDefinedCurrency(String transactionCurrencyName)
	{
		TransactionCurrency transactionCurrency;
		try
		{
			transactionCurrency = (TransactionCurrency) NameManager.search(transactionCurrencyName, TransactionCurrency.class, new String[] { "namespaceTransactionCurrency" }, true);
			if (transactionCurrency == null)
			{
				throw new IllegalUserActionException(UIText.textDE("Es konnte keine W\u00e4hrung mit dem Namen '%1' gefunden werden!").param("%1", Text.safeValueOf(transactionCurrencyName)).build());
			}
			else if (!transactionCurrency.isUserDefinedTransactionCurrency())
			{
				throw new IllegalUserActionException(UIText.DE("Bitte geben Sie eine benutzerdefinierte Transaktionsw\u00e4hrung an!"));
			}
		}
		catch (NameNotUniqueException e)
		{
			throw new IllegalUserActionException(UIText.textDE("Es gibt mehrere W\u00e4hrungen mit dem Namen '%1'!").param("%1", Text.safeValueOf(transactionCurrencyName)).build());
		}
		return transactionCurrency;
	}

	/**
	 * Looks the holder up by name in the consolidatable hierarchy namespace through the bridge's
	 * finder callback. Both not found and not unique become IllegalUserActionException with the
	 * name in the message.
	 */
	private FinancialValueHolder findFinancialValueHolder(String financialValueHolderName)
	{
		FinancialValueHolder valueHolder = null;

		try
		{
			valueHolder = SummaIdentifiableFinder.getIdentifiable(financialValueHolderName, FinancialValueHolder.class, new String[] { "namespaceConsolidatableHierarchyTreeElement" }, new AccountValueAccessBridge.ConsolidationValueHolderFinderCallBack());
		}
		catch (ObjectNotFoundException e)
		{
			throw new IllegalUserActionException(UIText.textDE("Es konnte kein Organisationselement mit dem Namen '%1' gefunden werden!").param("%1", Text.safeValueOf(financialValueHolderName)).build());
		}
		catch (NameNotUniqueException e)
		{
			throw new IllegalUserActionException(UIText.textDE("Es gibt mehrere Organisationselemente mit dem Namen '%1'!").param("%1", Text.safeValueOf(financialValueHolderName)).build());
		}
		return valueHolder;
	}

	/**
	 * Identifies the account by OID when it is bookable, otherwise by name. Currency-difference
	 * types are stored by name and other non-default types by OID, while default or null types
	 * leave the type unset, which lets addStartEntries set its own string afterwards. The long
	 * value becomes a double through AccountUtil using the account type and the currency's decimal
	 * digits.
	 */
	private Entry createEntry(Account account, TransactionType transactionType, FinancialValueHolder valueHolder,
	            TransactionCurrency transactionCurrency, LegalEntityPartnerItem legalEntityPartner,
                long value)
	{
		Entry entry = new Entry();

        if(account instanceof BookableAccount)
        {
            entry.setAccountOID(account.getObjectID());
        }
        else
        {
            entry.setAccountName(account.getNameAsString());
        }
		
	    if(transactionType != null)
	    {
	        if(transactionType.isCurrencyDifference())
            {
                entry.setTransactionType(transactionType.getNameAsString());
            }
            else if (!transactionType.isDefaultTransactionType())
            {
                entry.setTransactionTypeOID(transactionType.getObjectID());
            }
	    }

		if(legalEntityPartner != null)
		{
            entry.setLegalEntityPartnerOID(legalEntityPartner.getObjectID());
		}
		entry.setProfitCenterName(valueHolder.getNameAsString());
		entry.setDoubleValue(AccountUtil.toDoubleValue(value, account.getAccountType(), transactionCurrency.getDecimalDigits()));
		
		return entry;
	}

    /**
     * Both preview reads cast the found object to DashboardNode, so moduleOid must name a
     * dashboard node, and a missing object becomes ServerAccessException.
     */
    @Override
    public boolean readIsPreviewDatabaseCreated(long moduleOid, @NotNull UUID moduleSelectedRevisionUUID) throws ServerAccessException
    {
        try
        {
            return ((DashboardNode) IdentifiableManager.current().getIdentifiable(moduleOid)).isPreviewDatabaseCreated(moduleSelectedRevisionUUID);
        }
        catch (IdentifiableNotFoundException e)
        {
            throw new ServerAccessException(e);
        }
    }

    @Override
    public Int32 readPreviewModuleID(long moduleOid, @NotNull UUID moduleSelectedRevisionUUID) throws ServerAccessException
    {
        try
        {
            return ((DashboardNode) IdentifiableManager.current().getIdentifiable(moduleOid)).getPreviewModuleID(moduleSelectedRevisionUUID);
        }
        catch (IdentifiableNotFoundException e)
        {
            throw new ServerAccessException(e);
        }
    }
}
