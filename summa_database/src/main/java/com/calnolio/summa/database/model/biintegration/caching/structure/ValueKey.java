/*
 * Collects the dimension members of one queried value into nullable fields, first from
 * slice-element containers through the list constructor, then from LNOLAP elements through
 * addValue, while mergeFrom fills whatever is still null from another key. Most getters turn a
 * missing field into an IllegalStateException. The partner getter falls back to a fixed OID
 * instead. The type and transaction-type getters derive a result from the account element or
 * account type when nothing was set. typeCode is set together with transactionTypeOIDs, and its
 * presence decides whether getGetType derives a type at all.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.database.model.biintegration.caching.structure.element.LNOLAPElement;
import com.calnolio.summa.database.model.biintegration.caching.structure.element.LNOLAPEmptyElement;
import com.calnolio.summa.database.model.biintegration.caching.structure.element.LNOLAPPeriodElement;
import com.calnolio.summa.database.model.biintegration.caching.structure.element.LNOLAPReferencedValueHolderElement;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.shared.biintegration.IdentifiableSliceElementContainer;
import com.calnolio.summa.shared.biintegration.PeriodSliceElementContainer;
import com.calnolio.summa.shared.biintegration.SliceElementContainer;

import java.util.List;

/**
 * value key, built from the dimension elements of a queried value
 *
 */
public class ValueKey {

	private Long accountOID;
	/**
	 * Set only by addValue or mergeFrom; the list constructor leaves it null, so
	 * reference-position data is used only once an LNOLAP account element has been added.
	 */
	private LNOLAPElement accountElement;
	private Long consolidatableOID;
	private Long valuationLevelOID ;
	private Long timeLevelOID;
	private Period period;	// This can only be a period Element, so stored as the related Period Object
	private Long displayCurrencyOID ;
	/**
	 * Holds a single OID when filled from a transaction-type dimension; null lets
	 * getTransactionTypeOIDs fall back to the reference position or a placeholder.
	 */
	private long[] transactionTypeOIDs;
	private Long yearToDateOID ;
	private Long legalEntityPartnerOID;
	/**
	 * Set to 23 together with transactionTypeOIDs; while null, getGetType derives the type from
	 * the account instead.
	 */
	private Byte typeCode;

	/**
	 * The new key gets its own copy of the transaction-type array, while period and accountElement
	 * refer to the same objects as in the original.
	 */
	public static ValueKey createCopy(ValueKey original) {
		return new ValueKey(original.accountOID, original.accountElement,
				original.consolidatableOID, original.valuationLevelOID, original.timeLevelOID, original.period,
				original.displayCurrencyOID, original.transactionTypeOIDs, original.yearToDateOID,
				original.legalEntityPartnerOID, original.typeCode);
	}

	private ValueKey(Long accountOID, LNOLAPElement accountElement, Long consolidatableOID, Long valuationLevelOID,
			Long timeLevelOID, Period period, Long displayCurrencyOID, long[] transactionTypeOID, Long yearToDateOID, Long legalEntityPartnerOID, Byte typeCode) {
		this.accountOID = accountOID;
		this.accountElement = accountElement;
		this.consolidatableOID = consolidatableOID;
		this.valuationLevelOID = valuationLevelOID;
		this.timeLevelOID = timeLevelOID;
		this.period = period;
		this.displayCurrencyOID = displayCurrencyOID;
		// A null array stays null rather than becoming empty, preserving the "no transaction type"
		// state that getTransactionTypeOIDs and mergeFrom test for.
		if (transactionTypeOID != null) {
			this.transactionTypeOIDs = new long[transactionTypeOID.length];;
			System.arraycopy(transactionTypeOID, 0, this.transactionTypeOIDs, 0, transactionTypeOID.length);
		}
		this.yearToDateOID = yearToDateOID;
		this.legalEntityPartnerOID = legalEntityPartnerOID;
		this.typeCode = typeCode;
	}

	/**
	 * Later containers of the same dimension overwrite earlier ones, and dimension types not
	 * listed are ignored; every container except PERIOD is cast to the identifiable variant, so a
	 * mismatched container throws ClassCastException.
	 */
	public ValueKey(List<SliceElementContainer> sliceElementContainers) {
		for (SliceElementContainer container : sliceElementContainers) {
			switch (container.getDimensionType()) {
				case ACCOUNT:
					// Deal with LNOLAP Accounts inside addValue()
					accountOID = ((IdentifiableSliceElementContainer) container).getValue().getObjectID();
					// With the element cleared, getGetType falls back to the account's own account
					// type unless an element is supplied later.
					accountElement = null;
					break;
				case CONSOLIDATIONUNIT:
					consolidatableOID = ((IdentifiableSliceElementContainer) container).getValue().getObjectID();
					break;
				case DATALEVEL:
					timeLevelOID = ((IdentifiableSliceElementContainer) container).getValue().getObjectID();
					break;
				case ADJUSTMENTLEVEL:
					valuationLevelOID = ((IdentifiableSliceElementContainer) container).getValue().getObjectID();
					break;
				case DISPLAYCURRENCY:
					IdentifiableView view = ((IdentifiableSliceElementContainer) container).getValue();
					// The OID is resolved only to check its type; anything other than a
					// DisplayCurrency throws IllegalStateException before the field is set.
					Identifiable identifiable = IdentifiableManager.current().getIdentifiableThrowRuntimeException(view.getObjectID());
					if (!(identifiable instanceof DisplayCurrency)) throw new IllegalStateException("snh");
					displayCurrencyOID = view.getObjectID();
					break;
				case YEARTODATE:
					yearToDateOID = ((IdentifiableSliceElementContainer) container).getValue().getObjectID();
					break;
				case TRANSACTIONTYPE:
					// A transaction-type slice narrows the key to exactly one OID and fixes the
					// type code, so getGetType no longer inspects the account.
					transactionTypeOIDs = new long[] {((IdentifiableSliceElementContainer) container).getValue().getObjectID()};
					typeCode = (byte) 23;
					break;
				case PERIOD:
					period = ((PeriodSliceElementContainer)container).getValue();
					break;
				case LEGALENTITYPARTNER:
					legalEntityPartnerOID = ((IdentifiableSliceElementContainer) container).getValue().getObjectID() ;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Each call overwrites the field for its dimension, so the last element added wins; a null
	 * element changes nothing.
	 */
	public void addValue(LNOLAPElement dimensionValue) {
		if (dimensionValue == null) return;
		switch (dimensionValue.getElementType()) {
			case ACCOUNT:
				accountOID = dimensionValue.getObjectID();
				accountElement = dimensionValue;
				break;
			case CONSOLIDATIONUNIT:
				consolidatableOID = dimensionValue.getObjectID();
				break;
			case DATALEVEL:
				timeLevelOID = dimensionValue.getObjectID();
				break;
			case ADJUSTMENTLEVEL:
				valuationLevelOID= dimensionValue.getObjectID();
				break;
			case DISPLAYCURRENCY:
				displayCurrencyOID = dimensionValue.getObjectID();
				break;
			case YEARTODATE:
				yearToDateOID = dimensionValue.getObjectID();
				break;
			case TRANSACTIONTYPE:
				transactionTypeOIDs = new long[] {dimensionValue.getObjectID()};
				typeCode = (byte) 23;
				break;
			case PERIOD:
				// An empty period element clears the period instead of keeping the earlier one,
				// which lets mergeFrom later take the other key's period.
				if (dimensionValue instanceof LNOLAPEmptyElement) this.period = null;
				else this.period = ((LNOLAPPeriodElement) dimensionValue).getPeriodForValueKey();
				break;
			case LEGALENTITYPARTNER:
				legalEntityPartnerOID = dimensionValue.getObjectID();
				break;
			default:
				break;
		}
	}

	/**
	 * Example: a key that never received an ACCOUNT container or element throws here rather than
	 * returning 0.
	 */
	public long getAccountOID() {
		if (accountOID == null) throw new IllegalStateException("invalid query!");
		return accountOID;
	}

	public long getConsolidatableOID() {
		if (consolidatableOID == null) throw new IllegalStateException("invalid query!");
		return consolidatableOID;
	}

	public long getValuationLevelOID() {
		if (valuationLevelOID == null) throw new IllegalStateException("invalid query!");
		return valuationLevelOID;
	}

	public long getTimeLevelOID() {
		if (timeLevelOID == null) throw new IllegalStateException("invalid query!");
		return timeLevelOID;
	}

	public long getDisplayCurrencyOID() {
		if (displayCurrencyOID == null) throw new IllegalStateException("invalid query!");
		return displayCurrencyOID;
	}

	public long getYearToDateOID() {
		if (yearToDateOID == null) throw new IllegalStateException("invalid query!");
		return yearToDateOID;
	}

	/**
	 * Unlike the other OID getters, a missing partner never throws.
	 */
	public long getLegalEntityPartnerOID() {
		// fallback partner OID when none was set
		if (legalEntityPartnerOID == null) return 4203L;
		return legalEntityPartnerOID;
	}

	/**
	 * Returns typeCode when set; otherwise starts at 25 and switches to 23 for a positive account
	 * OID whose referenced element has account value type 1 or individual transaction types, or,
	 * with no such element, whose account type has value type 1; a null or non-positive account
	 * OID returns 25 without a lookup.
	 */
	public byte getGetType() {
		if (typeCode == null) {
			byte projectActionType = 25;
			if ((accountOID != null) && (accountOID > 0)) {
				// The cast requires the account to be a ValueHolder, and the lookup also runs when
				// the referenced-element branch decides the result.
				ValueHolder identifiable = (ValueHolder) IdentifiableManager.current().getIdentifiableThrowRuntimeException(accountOID);
				if (accountElement instanceof LNOLAPReferencedValueHolderElement) {
					LNOLAPReferencedValueHolderElement refVHElement = (LNOLAPReferencedValueHolderElement)accountElement;
					ReferencePosition refPosition = refVHElement.getReferencePosition();
					if (refVHElement.getAccountValueType() == 1 || refPosition.isIndividualTTs()) {
						projectActionType = 23;
					}
				} else if (identifiable.getAccountType() != null) {
					if (identifiable.getAccountType().getValueType() == 1) projectActionType = 23;
				} else throw new IllegalStateException("snh: accounttype null but not emptyvaluearray");
			}
			return projectActionType;
		}
		return typeCode;
	}

	/**
	 * Precedence is the stored array, then the referenced transaction types of a referenced
	 * account element, then a one-element array holding -9999; the stored array is returned
	 * itself, not a copy.
	 */
	public long[] getTransactionTypeOIDs() {
		if ((transactionTypeOIDs == null) && (accountElement instanceof LNOLAPReferencedValueHolderElement)) {
			LNOLAPReferencedValueHolderElement refVhElement = (LNOLAPReferencedValueHolderElement) accountElement;
			ReferencePosition refPosition = refVhElement.getReferencePosition();
			return refPosition.getReferencedTransactionTypes();
		} else if (transactionTypeOIDs == null) {
			return new long[] {-9999l};
		} else {
			return transactionTypeOIDs;
		}
	}

	public LNOLAPElement getAccountElement() {
		return accountElement;
	}

	public Period getPeriod() {
		return period;
	}

	public void setPeriod(Period period) {
		this.period = period;
	}

	/**
	 * Fills only fields that are still null, so values already in this key win. With no account
	 * OID, both OID and element come from other; with an OID but no element, only the element is
	 * taken, and the assert checks other's OID does not differ when assertions are enabled.
	 */
	void mergeFrom(ValueKey other) {
		if (accountOID == null) {
			accountOID = other.accountOID;
			accountElement = other.accountElement;
		} else if (accountElement == null) {
			assert (other.accountOID == null || accountOID.equals(other.accountOID));
			accountElement = other.accountElement;
		}

		if (consolidatableOID == null) consolidatableOID = other.consolidatableOID;
		if (valuationLevelOID == null) valuationLevelOID = other.valuationLevelOID;
		if (timeLevelOID == null) timeLevelOID = other.timeLevelOID;
		if (period == null) period = other.period;
		if (displayCurrencyOID == null) displayCurrencyOID = other.displayCurrencyOID;
		// The type code is copied only together with the array, keeping the two in step.
		if (transactionTypeOIDs == null) {
			transactionTypeOIDs = other.transactionTypeOIDs;
			typeCode = other.typeCode;
		}
		if (yearToDateOID == null) yearToDateOID = other.yearToDateOID;
		if (legalEntityPartnerOID == null) legalEntityPartnerOID = other.legalEntityPartnerOID;
	}
}
