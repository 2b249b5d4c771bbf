/*
 * Resolves Excel value queries: it reads request settings, finds identifiables, turns name paths
 * into value holder containers and maps date ranges to periods. The constructor parses the
 * settings string once, and only the decimal separator is kept from it. Identifiable lookups go
 * through an ExcelIdentifiableCache that is built with this context as its callback, so the cache
 * calls loadIdentifiable when it needs an object. A name path is resolved token by token, trying
 * in turn an internal URL, an exact unique position, an exact unique account, a non-exact position
 * and finally an account name pattern.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.NameManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.NameNotUniqueException;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.IllegalPatternException;
import com.calnolio.lisa.util.LNPattern;
import com.calnolio.sarah.server.modelaccess.ObjectNotFoundException;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.model.SummaIdentifiableFinder;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.excel.reporting.items.ExcelReportingValueHolderContainer;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationFolder;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.PositionType;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.position.AbstractManagedNamePosition;
import com.calnolio.summa.database.model.position.Position;

import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;
import ln.base_util.IteratorUtil;
import ln.base_util.LNStringTokenizer;
import ln.base_util.StringUtil;
import ln.base_util.Util;

import calnolio.service.excel.ExcelException;

import org.jetbrains.annotations.NotNull;

/**
 * Kontext fuer Excel-Abfragen.
 */
public class EdgarContext implements ExcelIdentifiableCache.ExcelIdentifiableCacheCallback {

	/**
	 * Keys are lowercased before they are compared with this constant, so it must stay lowercase
	 * to match anything.
	 */
	private static final String DECIMAL_SEPARATOR_KEY = "decimalseparator";

	/** Dezimaltrennzeichen, das in Excel genutzt wird. */
	private String excelDecimalSeparator;
	/** Cache to speed up identifiable search. */
	private ExcelIdentifiableCache identifiableCache;

	/**
	 * The cache is created before readSettings runs. readSettings throws RuntimeException for an
	 * unknown format version or an unknown key, so such a request fails while the context is being
	 * built.
	 */
	EdgarContext(EdgarValueString theEdgarValueString, EdgarRequestFormat theVersion) {
		identifiableCache = new ExcelIdentifiableCache(this);
		readSettings(theEdgarValueString, theVersion);
	}

	/**
	 * Stays null when the request string had no decimalseparator entry.
	 */
	public String getExcelDecimalSeparator() {
		return excelDecimalSeparator;
	}

	/**
	 * Delegates to the identifiable cache, which was given this context as its callback and can
	 * therefore come back to loadIdentifiable.
	 */
	public <T extends Identifiable> T getIdentifiable(String nameOrUUID, Class<T> identifiableClass, String nameSpace)
			throws ObjectNotFoundException, NameNotUniqueException {
		return identifiableCache.getIdentifiable(nameOrUUID, identifiableClass, nameSpace);
	}

	@Override
	public <T extends Identifiable> T loadIdentifiable(String nameOrUUID, Class<T> identifiableClass, String nameSpace)
			throws NameNotUniqueException, ObjectNotFoundException {
		// Only the exact pair of the namespace "namespaceConsolidatableHierarchyTreeElement" and
		// the class FinancialValueHolder itself is routed to findValueHolder. A subclass of
		// FinancialValueHolder, or any other namespace, goes to the general finder.
		if (!(Util.equals(nameSpace, "namespaceConsolidatableHierarchyTreeElement") && identifiableClass.equals(FinancialValueHolder.class))) {
			return SummaIdentifiableFinder.getIdentifiable(nameOrUUID, identifiableClass, nameSpace);
		} else {
			// The unchecked cast holds because identifiableClass equals FinancialValueHolder.class
			// in this branch.
			return (T)findValueHolder(nameOrUUID);
		}
	}

	public Set<ExcelReportingValueHolderContainer> getValueHolders(String namePath, PositionType type, String namespace)
			throws ExcelException {
		// Rejected up front, before any tokenizing or namespace lookup is done.
		if (StringUtil.isEmpty(namePath)) {
			throw new ExcelException(UIText.DE("Keine Positions- oder Kontobezeichnung."));
		}

		String[] tokens = new LNStringTokenizer(namePath, "|").getTokens();

		// The namespaces are computed once and reused for every token. The results are unioned in
		// a HashSet, so a holder reached by two tokens counts once. The first token that fails
		// throws, and no partial set is returned.
		String[] positionNamespaces = type.getPositionNameSpaces(namespace);
		String[] accountNamespaces = type.getAccountNameSpaces(namespace);
		Set<ExcelReportingValueHolderContainer> result = new HashSet<>();
		for (String token : tokens) {
			if (token.length() > 0) { // skip empty tokens
				result.addAll(resolveValueHolders(token, type, namespace, positionNamespaces, accountNamespaces));
			}
		}
		return result;
	}

	/**
	 * Ermittelt die Periode zwischen Start- und End-Datum in der angegebenen Periodizitaet.
	 * @param start das Start-Datum
	 * @param end das End-Datum
	 * @param excelPeriodicity die Periodizitaet
	 * @param theValueHolder der Value Holder
	 * @return die ermittelte Periode
	 * @throws ExcelException falls die Periodizitaet fuer den Value Holder nicht verwendet werden kann
	 */
	public Period getPeriod(@NotNull Date start, @NotNull Date end, byte excelPeriodicity, FinancialValueHolder theValueHolder)
			throws ExcelException {

		// For an OrganisationElementReference the target's type decides the financial-year cases
		// below. A reference to a ProfitCenter therefore uses that profit center's financial year.
		FinancialValueHolder holder = theValueHolder instanceof OrganisationElementReference
									  ? ((OrganisationElementReference) theValueHolder).getTarget()
									  : theValueHolder;
		Period result;

		// Codes 1 to 5 use the calendar year. Codes 6 to 9 use a year that starts at the first
		// month of the profit center's financial area. Any other code throws
		// IllegalArgumentException rather than ExcelException.
		switch (excelPeriodicity) {
			case 1 : // month
				// Joins the month that contains start with the month that contains end. For 15 Jan
				// to 3 Mar, the January and March months are the two ends of the join.
				result = LisaTimeUtil.dateToLisaDay(start).toMonth().getJoin(LisaTimeUtil.dateToLisaDay(end).toMonth());
				break;
			case 2 : // quarter
				result = DeviantYear.calendarYear.getQuarterPeriodicity()
					.convertPeriodRange(LisaTimeUtil.dateToLisaDay(start), LisaTimeUtil.dateToLisaDay(end));
				break;
			case 3 : // trimester
				result = DeviantYear.calendarYear.getTrimesterPeriodicity()
					.convertPeriodRange(LisaTimeUtil.dateToLisaDay(start), LisaTimeUtil.dateToLisaDay(end));
				break;
			case 4 : // semester
				result = DeviantYear.calendarYear.getSemesterPeriodicity()
					.convertPeriodRange(LisaTimeUtil.dateToLisaDay(start), LisaTimeUtil.dateToLisaDay(end));
				break;
			case 5 : // year
				result = DeviantYear.calendarYear.getYearPeriodicity()
					.convertPeriodRange(LisaTimeUtil.dateToLisaDay(start), LisaTimeUtil.dateToLisaDay(end));
				break;
			case 6 : // quarter of the financial year
				// Quarters are counted from the financial area's first month instead of January.
				// This needs a ProfitCenter to reach getFinancialArea.
				if (holder instanceof ProfitCenter) {
					result = DeviantYear.getDeviantYear(((ProfitCenter)holder).getFinancialArea().getFirstMonthOfFinancialYear())
						.getQuarterPeriodicity()
						.convertPeriodRange(LisaTimeUtil.dateToLisaDay(start), LisaTimeUtil.dateToLisaDay(end));
				} else {
					// Holders that are not a ProfitCenter cannot supply a financial year, so this
					// case is refused with a user-facing message.
					throw new ExcelException(
							UIText.DE(
									"Die Periodizität 'Wirtschaftsquartal' kann nur bei der Anfrage von Werten für Gesellschaften, Spalten für Konsolidierungsbuchungen oder Kostenstellen verwendet werden!"));
				}
				break;
			case 7 : // trimester of the financial year
				if (holder instanceof ProfitCenter) {
					result = DeviantYear.getDeviantYear(((ProfitCenter)holder).getFinancialArea().getFirstMonthOfFinancialYear())
						.getTrimesterPeriodicity()
						.convertPeriodRange(LisaTimeUtil.dateToLisaDay(start), LisaTimeUtil.dateToLisaDay(end));
				} else {
					throw new ExcelException(
							UIText.DE(
									"Die Periodizität 'Wirtschaftstrimester' kann nur bei der Anfrage von Werten für Gesellschaften, Spalten für Konsolidierungsbuchungen oder Kostenstellen verwendet werden!"));
				}
				break;
			case 8 : // semester of the financial year
				if (holder instanceof ProfitCenter) {
					result = DeviantYear.getDeviantYear(((ProfitCenter)holder).getFinancialArea().getFirstMonthOfFinancialYear())
						.getSemesterPeriodicity()
						.convertPeriodRange(LisaTimeUtil.dateToLisaDay(start), LisaTimeUtil.dateToLisaDay(end));
				} else {
					throw new ExcelException(
							UIText.DE(
									"Die Periodizität 'Wirtschaftssemester' kann nur bei der Anfrage von Werten für Gesellschaften, Spalten für Konsolidierungsbuchungen oder Kostenstellen verwendet werden!"));
				}
				break;
			case 9 : // financial year
				if (holder instanceof ProfitCenter) {
					result = DeviantYear.getDeviantYear(((ProfitCenter)holder).getFinancialArea().getFirstMonthOfFinancialYear())
						.getYearPeriodicity()
						.convertPeriodRange(LisaTimeUtil.dateToLisaDay(start), LisaTimeUtil.dateToLisaDay(end));
				} else {
					throw new ExcelException(
							UIText.DE(
									"Die Periodizität 'Wirtschaftsjahr' kann nur bei der Anfrage von Werten für Gesellschaften, Spalten für Konsolidierungsbuchungen oder Kostenstellen verwendet werden!"));
				}
				break;

			default :
				throw new IllegalArgumentException("Unknown Periodicity: " + excelPeriodicity);

		}

		return result;
	}

	private void readSettings(EdgarValueString theEdgarValueString, EdgarRequestFormat theVersion) {
		switch (theVersion) {
			case V25 :
				// In format V25 the first value is not a setting and is discarded. Every value
				// after it must have the form key=value.
				theEdgarValueString.nextValue(); // skip the first value
				break;

			default :
				throw new RuntimeException("Unknown version = " + theVersion);
		}

		while (theEdgarValueString.hasMoreValues()) {
			String nextValue = theEdgarValueString.nextValue();
			// For a value without '=', indexOf returns -1 and substring(0, -1) throws
			// StringIndexOutOfBoundsException.
			int positionOfEqualsSign = nextValue.indexOf('=');
			// The split is at the first '=', so the value may itself contain '='. For example,
			// "DecimalSeparator=," gives the key "decimalseparator" and the value ",", and the
			// value keeps its case.
			String key = nextValue.substring(0, positionOfEqualsSign);
			String value = nextValue.substring(positionOfEqualsSign + 1);

			boolean ok = applySetting(key.toLowerCase(), value);

			if (!ok) {
				throw new RuntimeException("Unknown key/value-Pair = " + nextValue);
			}
		}
	}

	/**
	 * Returns false for any key other than the decimal separator, and the caller turns that into
	 * an error. If the key repeats, the last value wins.
	 */
	private boolean applySetting(String theKey, String theValue) {
		if (theKey.equals(DECIMAL_SEPARATOR_KEY)) {
			excelDecimalSeparator = theValue;
			return true;
		} else {
			return false;
		}
	}

	private FinancialValueHolder findValueHolder(String nameOrUUID) throws ObjectNotFoundException, NameNotUniqueException {

		// Uses the consolidation finder callback for this namespace rather than the default lookup
		// done by loadIdentifiable.
		FinancialValueHolder financialValueHolder = SummaIdentifiableFinder.getIdentifiable(nameOrUUID,
				FinancialValueHolder.class, "namespaceConsolidatableHierarchyTreeElement",
				new AccountValueAccessBridge.ConsolidationValueHolderFinderCallBack());

		// A folder is reported as ObjectNotFoundException, so callers treat it like a missing
		// object. The message says values cannot be queried for folders.
		if (financialValueHolder instanceof OrganisationFolder) {
			throw new ObjectNotFoundException(
					UIText.textDE("'%1' ist ein Ordner. Die Abfrage von Werten ist für Ordner nicht möglich.").param("%1", Text.safeValueOf(nameOrUUID)).build());
		} else {
			return financialValueHolder;
		}
	}

	private Set<ExcelReportingValueHolderContainer> resolveValueHolders(String namePath, PositionType positionType, String namespace,
			String[] thePositionNamespaces, String[] theAccountNamespaces) throws ExcelException {
		Identifiable value;
		// An internal URL names the object by ID and skips every name search below.
		if (namePath != null && InternalURL.startsWithCalnoLioProtocol(namePath)) {
			try {
				InternalURL url = InternalURL.tryParseInternalReference(namePath);
				long objectID = url.getObjectID();
				// An ID of 0 is treated as malformed. The MalformedURLException catch below turns
				// it into the "URL is invalid" ExcelException.
				if (objectID == 0) {
					throw new MalformedURLException();
				}
				IdentifiableManager identifiableManager = IdentifiableManager.current();
				value = identifiableManager.getIdentifiable(objectID);
				if (value instanceof FinancialPosition) {
					FinancialPosition position = (FinancialPosition)value;
					if (position.isFolder()) {
						throw new ExcelException(UIText.textDE("Die Position '%1' ist ein Ordner und enthält keine Werte.").param("%1", value.getNameData())
							.build());
					}
				}
				// A ReferencePosition also needs the URL's "ref" ID to be one of its value
				// holders. Otherwise the pair of IDs is rejected.
				if (value instanceof ValueHolder) {
					if (value instanceof ReferencePosition) {
						ReferencePosition referencePosition = (ReferencePosition)value;
						if (!referencePosition.containsValueHolder(url.getLong("ref"))) {
							throw new ExcelException(UIText.DE("Die Kombination der Objekt-IDs ist fehlerhaft!"));
						}
					}
					// Only this branch stores the original path string in the container; the
					// name-based branches use the constructors without it.
					return Collections.singleton(new ExcelReportingValueHolderContainer((ValueHolder)value, namePath));
				} else {
					throw new ExcelException(UIText.textDE("Das Objekt '%1' ist kein Konto/keine Position!").param("%1", value.getNameData()).build());
				}
			} catch (MalformedURLException e) {
				throw new ExcelException(UIText.textDE("Die URL '%1' ist ungültig!").param("%1", Text.safeValueOf(namePath)).build());
			} catch (IdentifiableNotFoundException | ObjectNotFoundException e) {
				// Not-found errors from the lookup are wrapped unchanged in an ExcelException.
				throw new ExcelException(e);
			}
		}
		// we search for a position: exact name
		@SuppressWarnings("rawtypes")
		Iterator managedPositions = NameManager.searchAll(namePath, AbstractManagedNamePosition.class, thePositionNamespaces, true);
		// An exact position match wins over any account of the same name. Two exact positions are
		// an error here, while two exact accounts fall through.
		if (managedPositions.hasNext()) { // we found a position
			Position position = (Position)managedPositions.next();
			if (managedPositions.hasNext()) { // oh no! more managedPositions with that name.
				throw new ExcelException(UIText.textDE("Position '%1' ist nicht eindeutig.").param("%1", Text.safeValueOf(namePath)).build());
			}
			if (position instanceof FinancialPosition) {
				if (((FinancialPosition)position).isFolder()) {
					throw new ExcelException(
							UIText.textDE("Die Position '%1' ist ein Ordner und enthält keine Werte.").param("%1", position.getNameData()).build());
				}
			}
			return holdersForPosition(positionType, namespace, position);
		}
		// Accounts are searched exactly only after no exact position was found.
		@SuppressWarnings("rawtypes")
		Iterator accounts = NameManager.searchAll(namePath, Account.class, theAccountNamespaces, true);
		if (accounts.hasNext()) { // we found an account
			Account account = (Account)accounts.next();
			// An ambiguous exact account name does not throw. It continues to the non-exact
			// position search and then to the pattern search.
			if (!accounts.hasNext()) {
				return holdersForAccount(positionType, namespace, account);
			}
			// more accounts with that name: continue with the non-exact searches
		}
		// no unique exact account found: try a non-exact position search
		managedPositions = NameManager.searchAll(namePath, AbstractManagedNamePosition.class, thePositionNamespaces, false);
		// A non-exact position search with the same rules: it must be unique and must not be a
		// folder.
		if (managedPositions.hasNext()) { // we found a position
			AbstractManagedNamePosition position = (AbstractManagedNamePosition)managedPositions.next();
			if (managedPositions.hasNext()) { // oh no! more managedPositions with that name.
				throw new ExcelException(UIText.textDE("Position '%1' ist nicht eindeutig.").param("%1", Text.safeValueOf(namePath)).build());
			}
			if (position instanceof FinancialPosition) {
				if (((FinancialPosition)position).isFolder()) {
					throw new ExcelException(
							UIText.textDE("Die Position '%1' ist ein Ordner und enthält keine Werte.").param("%1", position.getNameData()).build());
				}
			}
			return holdersForPosition(positionType, namespace, position);
		}
		// finally try to match accounts by the name pattern
		try {
			// This is the last attempt. Its three checked exceptions become ExcelExceptions with
			// the messages "invalid pattern", "account not unique" and "not found".
			return findAccountHolders(namePath, theAccountNamespaces);
		} catch (IllegalPatternException e) {
			throw new ExcelException(UIText.textDE("Das in '%1' enthaltene Pattern ist ungültig: %2").param("%1", Text.safeValueOf(namePath))
				.param("%2", LNException.getMessageDataFrom(e))
				.build());
		} catch (NameNotUniqueException e) {
			throw new ExcelException(UIText.textDE("Konto '%1' ist nicht eindeutig.").param("%1", Text.safeValueOf(namePath)).build());
		} catch (ObjectNotFoundException e) {
			throw new ExcelException(UIText.textDE("Position bzw. Konto '%1' nicht gefunden.").param("%1", Text.safeValueOf(namePath)).build());
		}
	}

	private Set<ExcelReportingValueHolderContainer> holdersForPosition(PositionType positionType, String namespace, Position position)
			throws ExcelException {
		// The position must belong to a model that the position type accepts for the namespace.
		// The cast relies on the position being a ValueHolder.
		if (positionType.isFinancialPositionValid(position.getPositionModel(), namespace)) {
			return Collections.singleton(new ExcelReportingValueHolderContainer((ValueHolder)position));
		} else {
			throw new ExcelException(
					UIText.textDE("Die Position '%1' ist nicht Teil des Arbeitsbereichs mit dem Kürzel '%2'!").param("%1", position.getNameData())
						.param("%2", Text.safeValueOf(namespace))
						.build());
		}
	}

	private Set<ExcelReportingValueHolderContainer> holdersForAccount(PositionType positionType, String namespace, Account account) throws ExcelException {
		// Checks the account in the same way as holdersForPosition checks a position, against the
		// account's own position model.
		if (positionType.isFinancialPositionValid(account.getPositionModel(), namespace)) {
			return Collections.singleton(new ExcelReportingValueHolderContainer(account));
		} else {
			throw new ExcelException(UIText.textDE("Das Konto '%1' gehört nicht zum Arbeitsbereich mit dem Kürzel '%2'!").param("%1", account.getNameData())
				.param("%2", Text.safeValueOf(namespace))
				.build());
		}
	}

	/**
	 * Erweiterte Kontensuche ueber ein Namens-Pattern.
	 * Gesucht werden Konten, deren Name (ohne Beachtung von Gross/Klein) auf das Pattern passt.
	 * Enthaelt das Pattern kein ~, werden exakt gleichnamige Konten bevorzugt und das Ergebnis muss eindeutig sein.
	 *
	 * @param accountPattern das Namens-Pattern der Konten
	 * @param accountNamespaces die Namensraeume der Konten
	 * @return Liste an ExcelReportingValueHolderContainer der gefundenen Konten
	 * @throws IllegalPatternException wenn Pattern ungueltig
	 * @throws NameNotUniqueException wenn ohne ~ mehr als ein Konto gefunden wird
	 * @throws ObjectNotFoundException wenn kein Objekt gefunden
	 */
	@SuppressWarnings("unchecked")
	private Set<ExcelReportingValueHolderContainer> findAccountHolders(String accountPattern, String[] accountNamespaces)
			throws IllegalPatternException, NameNotUniqueException, ObjectNotFoundException {

		// ohne ~ wird Namensgleichheit gefordert
		boolean equalSearch = accountPattern.indexOf('~') == -1;
		// The pattern is built from the lowercased text, and the names are lowercased before
		// matching, so matching ignores case.
		LNPattern lnpatternAccount = new LNPattern(accountPattern.toLowerCase());
		// Candidates come from a non-exact search on the pattern's starting string and are then
		// filtered against the full pattern.
		@SuppressWarnings("rawtypes")
		Iterator accountIter = NameManager.searchAll(lnpatternAccount.getStartingString(), Account.class, accountNamespaces, false);
		// Copied into a Set so that non-matching accounts can be removed through the iterator.
		Set<Account> accountSet = IteratorUtil.buildSet(accountIter);
		Iterator<Account> iteratorAccount = accountSet.iterator();
		while (iteratorAccount.hasNext()) {
			Account next = iteratorAccount.next();
			if (!lnpatternAccount.matches(next.getNameAsString().toLowerCase())) {
				iteratorAccount.remove();
			}
		}

		// exakt gleichnamige Konten (ohne Beachtung von Gross/Klein) bevorzugen
		if (equalSearch) {
			// Example: if the filtered set holds "Cash", "CASH" and "Cash desk" for the pattern
			// "cash", the equal-name set becomes {"Cash", "CASH"}. It replaces the filtered set,
			// and its size of 2 then throws NameNotUniqueException.
			Set<Account> newAccountSet = new HashSet<Account>();
			for (Account next : accountSet) {
				if (next.getNameAsString().equalsIgnoreCase(accountPattern)) {
					newAccountSet.add(next);
				}
			}

			// The set is replaced only by a non-empty, strictly smaller subset. If no name is
			// exactly equal, the whole filtered set is kept and must then contain one account.
			if (!newAccountSet.isEmpty() && newAccountSet.size() < accountSet.size()) {
				accountSet = newAccountSet;
			}

			// This uniqueness rule applies only without '~'. A pattern with '~' may return any
			// number of accounts.
			if (accountSet.size() > 1) {
				throw new NameNotUniqueException();
			}
		}

		// Reached when nothing matches the pattern. The caller reports it as "Position or account
		// not found".
		if (accountSet.isEmpty()) { // Wenn keiner gefunden
			throw new ObjectNotFoundException();
		}

		Set<ExcelReportingValueHolderContainer> holder = new HashSet<ExcelReportingValueHolderContainer>();
		for (Account next : accountSet) {
			holder.add(new ExcelReportingValueHolderContainer(next));
		}

		return holder;
	}

}
