/*
 * Reads the selected dimension objects once and flattens them into plain OIDs, the get type and
 * the period, so the selection can travel as a serializable value. The constructor casts each
 * dimension entry to the node type it expects and keeps only its object ID. The transaction-type
 * selection is resolved separately, because it may be all types, several types or one. Every field
 * is final and is exposed only through getters.
 */
package com.calnolio.summa.shared;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.shared.datamodel.DimObject;
import com.calnolio.summa.shared.datamodel.DimObjects;
import com.calnolio.summa.shared.datamodel.GetTypeDimObject;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.datamodel.PeriodDimObject;
import com.calnolio.summa.shared.datamodel.TransactionTypeDimObject;

import java.io.Serializable;

/** a wrapper for some dimension-oids */
public final class DimensionOIDsWrapper implements Serializable {

	public DimensionOIDsWrapper(final DimObjects dimObjects, final TreeDataNode referencedValueHolderNode) {

		// Null when no referenced value holder node is given; otherwise the node's object ID,
		// boxed.
		referencedValueHolderOID = (referencedValueHolderNode == null ? null : Long.valueOf(referencedValueHolderNode.getObjectID()));

		final DimObject transactionTypeDimObject = dimObjects.getObject(SummaKeys.Constants.Dimension.TransactionTypes);
		// getType has to be assigned before resolveTransactionTypeOIDs runs, since that method
		// reads the field to decide the all-types case.
		getType = ((GetTypeDimObject) dimObjects.getObject(SummaKeys.Constants.Dimension.GetTypes)).getGetType();
		transactionTypeOIDs = resolveTransactionTypeOIDs(transactionTypeDimObject);
		// Each of these casts throws a ClassCastException if the dimension holds anything other
		// than an IdentifiableViewDimNode.
		valuationLevelOID = ((IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.ValuationLevels)).getIdentifiableView().getObjectID();
		displayCurrencyOID = ((IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.DisplayCurrencies)).getIdentifiableView().getObjectID();
		transactionCurrencyOID = ((IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.TransactionCurrencies)).getIdentifiableView().getObjectID();
		timeLevelOID = ((IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.TimeLevels)).getIdentifiableView().getObjectID();
		consolidatableOID = ((IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.Consolidatables)).getIdentifiableView().getObjectID();
		legalEntityPartnerOID = ((IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.LegalEntityPartner)).getIdentifiableView().getObjectID();
		valueHolderOID = ((IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.ValueHolders)).getIdentifiableView().getObjectID();
		
		final PeriodDimObject periodDimObject = (PeriodDimObject) dimObjects.getObject(SummaKeys.Constants.Dimension.Periods);
		period = periodDimObject.getPeriod();
	}
	
	/** @return the OIDs of all selected transaction types */
	public long[] getTransactionTypeOIDs() {
		// The stored array itself is returned, so a caller changing its entries changes this
		// wrapper's state too.
		return transactionTypeOIDs;
	}
	 
	public byte getGetType() {
		return getType;
	}

	public Period getPeriod() {
		return period;
	}

	public Long getReferencedValueHolderOID() {
		return referencedValueHolderOID;
	}

	public long getTransactionCurrencyOID() {
		return transactionCurrencyOID;
	}
	
	public long getDisplayCurrencyOID() {
		return displayCurrencyOID;
	}
	
	public long getValuationLevelOID() {
		return valuationLevelOID;
	}
	
	public long getTimeLevelOID() {
		return timeLevelOID;
	}
	
	public long getConsolidatableOID() {
		return consolidatableOID;
	}

	public long getLegalEntityPartnerOID() {
		return legalEntityPartnerOID;
	}

	public long getValueHolderOID() {
		return valueHolderOID;
	}

	/**
	 * Either throws or yields at least one OID: the all-types marker maps to a single fixed OID
	 * chosen by get type, a Multiple yields its own array, and anything else is treated as a
	 * single selected node.
	 */
	private long[] resolveTransactionTypeOIDs(final DimObject transactionTypeDimObject) {
		
		// the user could select all types, multiple elements or a single element
		final long[] transactionTypeOIDs;

		// Identity comparison, so only the shared allTypes instance takes this branch; get type 23
		// yields {1513}, 25 yields {1514}, and any other get type throws.
		if(transactionTypeDimObject == TransactionTypeDimObject.allTypes) {
			if(getType == 23) {
				transactionTypeOIDs = new long[] { 1513L };
			} else if(getType == 25) {
				transactionTypeOIDs = new long[] { 1514L };
			} else {
				throw new IllegalStateException("shn: unexpected Gettype " + getType);
			}
		} else if(transactionTypeDimObject instanceof TransactionTypeDimObject.Multiple) {
			final TransactionTypeDimObject.Multiple multi = (TransactionTypeDimObject.Multiple) transactionTypeDimObject;
			// An empty multiple selection is rejected rather than producing an empty array.
			if(multi.getTransactionTypeOIDs().length > 0) {
				transactionTypeOIDs = multi.getTransactionTypeOIDs();
			} else {
				throw new IllegalStateException("shn: no transaction type given");
			}
		} else {
			// Any object other than allTypes or a Multiple must be an IdentifiableViewDimNode, or
			// the cast fails.
			transactionTypeOIDs = new long[1];
			transactionTypeOIDs[0] = ((IdentifiableViewDimNode) transactionTypeDimObject).getIdentifiableView().getObjectID();
		}

		return transactionTypeOIDs;
	}

	/**
	 * Boxed so it can be null when the wrapper was built without a referenced value holder node.
	 */
	private final Long referencedValueHolderOID;
	
	// other, "normal" dimension objects 
	private final long transactionCurrencyOID;
	private final long displayCurrencyOID;
	private final long valuationLevelOID;
	private final long timeLevelOID;
	private final long consolidatableOID;
	private final Period period;
	private final long legalEntityPartnerOID;	
	private final long valueHolderOID;

	private final long[] transactionTypeOIDs;
	private final byte getType;
}
