/*
 * Contract for one block of a form. A block names its client and persistent classes, exposes the
 * parameter data of its rows, and on a time-level change reports through checkFor whether it
 * stayed the same, changed or became invalid. ParameterData holds the label and the four
 * references a row carries, and its setters report whether they changed anything.
 */
package com.calnolio.summa.shared.container.businessevent.formbe;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import java.io.Serializable;
import java.util.Set;

import ln.base_data.Data;
import ln.base_util.StringUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FormBlockData extends Serializable {
	/**
	 * Each setter returns false and leaves the field alone when Util.equals finds the new value
	 * equal to the current one. It returns true after writing, so callers can tell whether a row
	 * was touched.
	 */
	public class ParameterData implements Serializable {
		private String label;
		private IdentifiableView valueHolder;
		private IdentifiableView profitCenter;
		private IdentifiableView legalEntityPartner;
		private IdentifiableView transactionType;

		public String getLabel() {
			return label;
		}

		public boolean setLabel(String label) {
			if (Util.equals(this.label, label))
				return false;
			this.label = label;
			return true;
		}

		public IdentifiableView getValueHolder() {
			return valueHolder;
		}

		public boolean setValueHolder(IdentifiableView valueHolder) {
			if (Util.equals(this.valueHolder, valueHolder))
				return false;
			this.valueHolder = valueHolder;
			return true;
		}

		public IdentifiableView getProfitCenter() {
			return profitCenter;
		}

		public boolean setProfitCenter(IdentifiableView profitCenter) {
			if (Util.equals(this.profitCenter, profitCenter))
				return false;
			this.profitCenter = profitCenter;
			return true;
		}

		public IdentifiableView getTransactionType() {
			return transactionType;
		}

		public boolean setTransactionType(IdentifiableView transactionType) {
			if (Util.equals(this.transactionType, transactionType))
				return false;
			this.transactionType = transactionType;
			return true;
		}

		public IdentifiableView getLegalEntityPartner() {
			return legalEntityPartner;
		}

		public boolean setLegalEntityPartner(IdentifiableView legalEntityPartner) {
			if (Util.equals(this.legalEntityPartner, legalEntityPartner))
				return false;
			this.legalEntityPartner = legalEntityPartner;
			return true;
		}

		/**
		 * A row counts as empty only when StringUtil finds the label empty and all four references
		 * are null.
		 */
		public boolean isEmpty() {
			return StringUtil.isEmpty(label) && valueHolder == null && profitCenter == null && transactionType == null
					&& legalEntityPartner == null;
		}
	}

	/**
	 * The codes are ordered by severity so callers can merge results with Math.max. They match the
	 * values in FormData.
	 */
	public static final int INVALID = 3;
	public static final int CHANGED = 2;
	public static final int UNCHANGED = 1;

	String getFormBlockClassName();

	String getPersistentDataClassName();

	@NotNull
	Data getTypeName();

	String getDescription();

	public Set<ParameterData> getParameterDataFromRows();

	/**
	 * Writes the given view, or null to clear it, into the parameter data of every row. The change
	 * flags the setters return are dropped.
	 */
	public default void overwriteProfitCenter(@Nullable IdentifiableView profitCenterTreeDataNode) {
		for(ParameterData parameterData: getParameterDataFromRows()) {
			parameterData.setProfitCenter(profitCenterTreeDataNode);
		}
	}

	void removeEmptyRows();

	HelpID getFormHelpIDForAccountingAreaTreeDataNode(FinancialAreaTreeDataNode accountingAreaTreeDataNode);

	int checkFor(FormValueContext formValueContext, MonthRange previousTimeLevelRange, MonthRange newTimeLevelRange,
			boolean removeUnspecifiedProfitCenters, boolean clearAllValues);
}
