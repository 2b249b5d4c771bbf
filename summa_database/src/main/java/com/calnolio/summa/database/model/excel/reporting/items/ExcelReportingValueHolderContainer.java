/*
 * Resolves which value holder a spreadsheet formula queries and derives the transaction-type
 * filter and get type for that query. A sourceIID using the CalnoLio protocol with a positive ref
 * parameter swaps the given ReferencePosition for the referenced child and keeps the reference as
 * parent. getTransactionTypes returns the parent's referenced types, the marker -9999 for all
 * movements, or the single requested type after checking it. calculateGetType relies on
 * getTransactionTypes and getAccountType, in which the parent's account type wins.
 * validateTransactionType checks a single type against the reference's list or against the
 * holder's transaction category, which findTransactionCategory looks up.
 */
package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.sarah.server.modelaccess.ObjectNotFoundException;
import com.calnolio.summa.database.model.businessevent.transactiontype.QueryTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategoryCapable;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.statistic.StatisticModel;
import com.calnolio.summa.database.model.statistic.StatisticPosition;
import com.calnolio.summa.database.model.yeartodate.YearToDateValue;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.net.MalformedURLException;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.base_util.ArrayUtil;

import calnolio.service.excel.ExcelException;

import org.jetbrains.annotations.Nullable;

public class ExcelReportingValueHolderContainer {

	/**
	 * When a parent exists, this is the referenced child loaded by OID, not the holder passed in.
	 */
	private final ValueHolder valueHolder;

	@Nullable
	private final ReferencePosition parentReferencePosition;

	public ExcelReportingValueHolderContainer(final ValueHolder valueHolder) {
		this.valueHolder = valueHolder;
		this.parentReferencePosition = null;
	}

	/**
	 * Only a CalnoLio protocol sourceIID with a positive "ref" parameter selects the referenced
	 * holder. In that case valueHolder must be a ReferencePosition and the queried holder becomes
	 * the object with OID ref. Any other sourceIID keeps valueHolder as it is, with no parent.
	 */
	public ExcelReportingValueHolderContainer(final ValueHolder valueHolder, final String sourceIID) throws MalformedURLException, ObjectNotFoundException {
		// A sourceIID without the CalnoLio protocol yields 0, so the plain branch below runs.
		final long refPosID = InternalURL.startsWithCalnoLioProtocol(sourceIID) ? InternalURL.tryParseInternalReference(sourceIID).getLong("ref") : 0;
		if (refPosID > 0) {
			try {
				// The cast sits inside the try so that a holder which is not a ReferencePosition
				// is reported as ObjectNotFoundException.
				this.parentReferencePosition = (ReferencePosition) valueHolder;

				// the referenced object must belong to the reference position
				if (!this.parentReferencePosition.containsValueHolder(refPosID)) {
					throw new MalformedURLException(DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Die Kombination der Objekt-IDs ist fehlerhaft!")));
				}
			} catch (final ClassCastException ex) {
				throw new ObjectNotFoundException(UIText.textDE("Das Object '%1' ist keine Referenz!").param("%1", Text.safeValueOf(valueHolder.toString())).build());
			}

			try {
				// The referenced object must be a ValueHolder; an unknown OID or another type ends
				// in ObjectNotFoundException.
				this.valueHolder = (ValueHolder) IdentifiableManager.current().getIdentifiable(refPosID);
			} catch (final IdentifiableNotFoundException ex) {
				throw new ObjectNotFoundException(ex);
			} catch (final ClassCastException ex) {
				throw new ObjectNotFoundException(UIText.textDE("Das Objekt mit der ObjectID %1 ist kein Konto/keine Position!").param("%1", Text.safeValueOf(valueHolder.toString())).build());
			}
		} else {
			this.parentReferencePosition = null;
			this.valueHolder = valueHolder;
		}
	}

	public ValueHolder getValueHolder() {
		return this.valueHolder;
	}

	@Nullable
	public ReferencePosition getParentReferencePosition() {
		return this.parentReferencePosition;
	}

	public AccountType getAccountType() {
		// the account type of the reference (parent) has the priority over the child position account type
		return (this.parentReferencePosition != null) ? this.parentReferencePosition.getAccountType() : this.valueHolder.getAccountType();
	}

	public long[] getTransactionTypes(@Nullable final TransactionType transactionType) throws ExcelException {
		// A null type or the type with OID 1511 means all movements rather than a single one.
		final boolean isTotal = (transactionType == null) || (transactionType.getObjectID() == 1511L);
		if (isTotal) {
			// all movements
			if (parentReferencePosition != null) {
				// With a parent, all movements means exactly the types the reference lists, which
				// may itself be the -9999 marker.
				return this.parentReferencePosition.getReferencedTransactionTypes();
			}

			// no reference: marker value for all movements
			return new long[] { -9999L };
		} else {
			// single movement (query)
			validateTransactionType(valueHolder, parentReferencePosition, transactionType);
			return new long[] { transactionType.getObjectID() };
		}
	}

	/**
	 * Determines the get type used to query the value.
	 */
	public byte calculateGetType(@Nullable final TransactionType transactionType, @Nullable final YearToDateValue yearToDateValue) throws ExcelException {
		// A year-to-date request overrides everything else and always gives 23.
		if ((yearToDateValue != null) && yearToDateValue.isYearToDate()) {
			return 23;
		}

		if (transactionType == null) {
			return resolveGetType(null);
		} else if (transactionType instanceof QueryTransactionType) {
			// A query type whose value type names a get type uses it directly; otherwise the get
			// type is resolved from the filter, as for a null type.
			final Byte valueType = ((QueryTransactionType) transactionType).getValueType().getGetTypeOrNull();
			return (valueType != null) ? valueType : resolveGetType(transactionType);
		} else {
			// Plain (non-query) transaction types always use 23.
			return 23;
		}
	}

	private byte resolveGetType(@Nullable final TransactionType transactionType) throws ExcelException {
		boolean fallback2Default = false;

		// For a query type this may validate (a no-op for query types) and return a single-element
		// array.
		final long[] transactionTypes = getTransactionTypes(transactionType);
		// Only the all-movements marker, alone in the array, leads to the account-type check; a
		// reference listing concrete types never does.
		if (transactionTypes.length == 1 && transactionTypes[0] == -9999L) {
			final AccountType accountType = getAccountType();

			fallback2Default = true;
			// Example: a null type, no parent, and an account type whose value type is 2 give 25;
			// value type 1 or no account type gives 23.
			if (accountType != null && accountType.getValueType() != 1) {
				return 25;
			}
		}

		// Every path that does not return 25 above ends here with 23.
		return (byte) (fallback2Default ? 23 : 23);
	}

	private static void validateTransactionType(final ValueHolder valueHolder, @Nullable final ReferencePosition referencePosition, final TransactionType transactionType)
			throws ExcelException {
		// Query types pass without a category or reference check.
		if (transactionType.isQueryTransactionType()) {
			// only simple transaction types will be checked!
			return;
		}

		// Without a reference, the type must belong to the transaction category of the queried
		// holder.
		if (referencePosition == null) {
			final TransactionCategory category = findTransactionCategory(valueHolder, transactionType);
			if (!category.containsTransactionType(transactionType)) {
				throw new ExcelException(
						UITextBlock.textDE("Die Position bzw. das Konto '%1' gehört der Bewegungsartenkategorie '%2' an, es wurden aber Werte für die Bewegungsart '%3' angefragt, die nicht zur Kategorie '%2' gehört!")
								.param("%1", valueHolder.getNameData()).param("%2", category.getNameData()).param("%3", transactionType.getNameData()).build());
			}
		} else {
			final long[] refTransactionTypes = referencePosition.getReferencedTransactionTypes();
			// When the reference lists the marker, the check falls back to the holder's own
			// category by recursing with no reference.
			if (ArrayUtil.contains(refTransactionTypes, -9999L)) {
				// the reference covers all movements: validate against the value holder's category
				validateTransactionType(valueHolder, null, transactionType);
			} else if (!ArrayUtil.contains(refTransactionTypes, transactionType.getObjectID())) {
				throw new ExcelException(
						UITextBlock.textDE("Die Bewegungsart '%1' ist der referenzierten Position bzw. dem referenzierten Konto '%2' nicht zugeordnet!").param("%1", transactionType.getNameData())
								.param("%2", valueHolder.getNameData()).build());
			}
		}
	}

	private static TransactionCategory findTransactionCategory(final ValueHolder valueHolder, final TransactionType transactionType) throws ExcelException {
		// Statistic positions are checked first, so they take their category from their position
		// model even if they also implement TransactionCategoryCapable.
		if (valueHolder instanceof StatisticPosition) {
			final StatisticPosition statisticPosition = (StatisticPosition) valueHolder;
			final StatisticModel positionModel = statisticPosition.getPositionModel();
			// A position without a model has no place in the hierarchy and cannot be checked.
			if (positionModel == null) {
				throw new ExcelException(UIText.textDE("Die Position '%1' wurde in der Hierarchie nicht gefunden!").param("%1", valueHolder.getNameData()).build());
			}

			// Only a model configured by transaction category supplies a category OID; any other
			// model type ends in the exception below.
			if (positionModel.getPersistentAssignmentStateConfig().getType() == PositionModelType.TransactionCategory) {
				final long transactionCategoryOID = positionModel.getPersistentAssignmentStateConfig().getTransactionCategoryOID();
				// A failed lookup of the category OID surfaces as a runtime exception instead of
				// ExcelException.
				return IdentifiableManager.current().getIdentifiableThrowRuntimeException(transactionCategoryOID);
			}

			throw new ExcelException(
					UITextBlock.textDE("Die Position '%1' gehört keiner Bewegungsartenkategorie an, es wurden aber Werte für die Bewegungsart '%2' angefragt!")
							.param("%1", valueHolder.getNameData()).param("%2", transactionType.getNameData()).build());
		} else if (valueHolder instanceof TransactionCategoryCapable) {
			// Holders that carry their own category return it directly.
			return ((TransactionCategoryCapable) valueHolder).getTransactionCategory();
		}

		// Any other holder has no category, so asking it for a single transaction type is
		// rejected.
		throw new ExcelException(
				UITextBlock.textDE("Die Position bzw. das Konto '%1' gehört keiner Bewegungsartenkategorie an, es wurden aber Werte für die Bewegungsart '%2' angefragt!")
						.param("%1", valueHolder.getNameData()).param("%2", transactionType.getNameData()).build());
	}
}
