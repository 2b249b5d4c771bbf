package com.calnolio.summa.client.sections.journal.formbe.periodform.rows;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.sections.journal.formbe.editors.ConsolidationEditor;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.editors.ValueEditor;
import com.calnolio.summa.client.sections.journal.formbe.gui.PeriodFormTooltipContext;
import com.calnolio.summa.client.sections.journal.formbe.gui.TooltipContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.EndPeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodFormCalculator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.SumPeriodAggregator;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import ln.base_util.Util;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the rows of period form blocks: the common parameters (label, account, profit center,
 * transaction type, legal entity partner), tooltips per period, the period aggregator chosen by
 * the row's value holder, and a cache of the computed month values.
 */
public abstract class AbstractPeriodFormBlockRow implements PeriodFormBlockRow {

	public static final String LABEL = "label";
	public static final String ACCOUNT = "account";
	public static final String PROFIT_CENTER = "profitCenter";
	public static final String TRANSACTION_TYPE = "transactionType";
	public static final String LEGAL_ENTITY_PARTNER = "legalEntityPartner";

	@Nullable
	private final AbstractPeriodFormBlockData.TooltipData tooltipData;
	/** Computed values by month and year mode; emptied by clearCache. */
	private final Map<Month, FormValue[]> valueCache = new HashMap<>();
	@Nullable
	private PeriodAggregator aggregator;
	@Nullable
	private IdentifiableView aggregatorEntity;

	/** A row without tooltips. */
	protected AbstractPeriodFormBlockRow() {
		this(null);
	}

	/** A row keeping its tooltips in the given row data (none if null). */
	protected AbstractPeriodFormBlockRow(@Nullable AbstractPeriodFormBlockData.TooltipData tooltipData) {
		this.tooltipData = tooltipData;
	}

	/** Computes the value of the month; cached by getValue until clearCache. */
	protected abstract FormValue doGetValue(FormValueContext context, Month month, boolean yearMode);

	@Override
	public FormValue getValue(FormValueContext context, Month month, boolean yearMode) {
		FormValue[] cached = valueCache.computeIfAbsent(month, m -> new FormValue[2]);
		int index = yearMode ? 1 : 0;
		if (cached[index] == null) {
			cached[index] = doGetValue(context, month, yearMode);
		}
		return cached[index];
	}

	@Override
	public void clearCache() {
		valueCache.clear();
	}

	/**
	 * The aggregator over the months of a period: the sum for values updated per period (and rows without value
	 * holder), whose months show their movements, the end value otherwise, as the sum row has it.
	 */
	protected PeriodAggregator doGetPeriodAggregator(@Nullable IdentifiableView periodEntity) {
		return PeriodFormCalculator.isPeriodicUpdate(periodEntity) ? new SumPeriodAggregator(this) : new EndPeriodAggregator(this);
	}

	/** Month values of entry rows are edited as amounts; year columns are computed. */
	@Override
	@Nullable
	public Editor getPeriodColumnEditor(boolean yearMode) {
		return yearMode ? null : new ValueEditor(false);
	}

	/** The aggregator for the given value holder, made anew when the value holder changed. */
	protected PeriodAggregator helperGetAggregator(@Nullable IdentifiableView periodEntity) {
		if (aggregator == null || !Util.equals(aggregatorEntity, periodEntity)) {
			aggregator = doGetPeriodAggregator(periodEntity);
			aggregatorEntity = periodEntity;
		}
		return aggregator;
	}

	/** The common parameters' editors; null for any other parameter. */
	@Override
	@Nullable
	public Editor getParameterEditor(String parameterName) {
		if (Util.equals(parameterName, LABEL)) {
			return Editor.STRING_EDITOR;
		} else if (Util.equals(parameterName, PROFIT_CENTER)) {
			return ConsolidationEditor.UNIT_EDITOR;
		} else if (Util.equals(parameterName, TRANSACTION_TYPE)) {
			return Editor.TRANSACTIONTYPE_EDITOR;
		} else if (Util.equals(parameterName, LEGAL_ENTITY_PARTNER)) {
			return Editor.LEGALENTITYPARTNER_ONLY_EDITOR;
		}
		return null;
	}

	/** Reads a common parameter from the row's parameter data; null for any other. */
	@Nullable
	protected Object helperGetParameter(String parameterName, FormBlockData.ParameterData data, FormValueContext context) {
		if (Util.equals(parameterName, LABEL)) {
			return data.getLabel();
		} else if (Util.equals(parameterName, ACCOUNT)) {
			return data.getValueHolder();
		} else if (Util.equals(parameterName, PROFIT_CENTER)) {
			return data.getProfitCenter();
		} else if (Util.equals(parameterName, TRANSACTION_TYPE)) {
			return data.getTransactionType();
		} else if (Util.equals(parameterName, LEGAL_ENTITY_PARTNER)) {
			return data.getLegalEntityPartner();
		}
		return null;
	}

	/**
	 * Stores a common parameter into the row's parameter data, the value given by the function
	 * (e.g. a permitted default for an unset profit center). Returns whether it changed; clears the
	 * cached values then.
	 */
	protected boolean helperSetParameter(String parameterName, FormBlockData.ParameterData data,
			BiFunction<String, FormValueContext, Object> valueFunction, FormValueContext context) {
		Object value = valueFunction.apply(parameterName, context);
		boolean changed;
		if (Util.equals(parameterName, LABEL)) {
			changed = data.setLabel(value == null ? null : value.toString());
		} else if (Util.equals(parameterName, ACCOUNT)) {
			changed = data.setValueHolder((IdentifiableView) value);
		} else if (Util.equals(parameterName, PROFIT_CENTER)) {
			changed = data.setProfitCenter((IdentifiableView) value);
		} else if (Util.equals(parameterName, TRANSACTION_TYPE)) {
			changed = data.setTransactionType((IdentifiableView) value);
		} else if (Util.equals(parameterName, LEGAL_ENTITY_PARTNER)) {
			changed = data.setLegalEntityPartner((IdentifiableView) value);
		} else {
			return false;
		}
		if (changed) {
			clearCache();
		}
		return changed;
	}

	@Override
	public LNTableCellType getCellType() {
		return LNTableCellType.DOUBLE_CELL_TYPE;
	}

	@Override
	public LNTableCellType getCellType(String parameterName) {
		Editor editor = getParameterEditor(parameterName);
		return editor == null ? LNTableCellType.STRING_CELL_TYPE : editor.getCellType();
	}

	@Override
	public boolean isChartRow() {
		return true;
	}

	@Override
	@Nullable
	public String getTooltip(TooltipContext tooltipContext) {
		if (tooltipData == null || !(tooltipContext instanceof PeriodFormTooltipContext)) {
			return null;
		}
		return tooltipData.getTooltip(((PeriodFormTooltipContext) tooltipContext).getPeriod());
	}

	@Override
	public boolean setTooltip(TooltipContext tooltipContext, String tooltip) {
		if (tooltipData == null || !(tooltipContext instanceof PeriodFormTooltipContext)) {
			return false;
		}
		return tooltipData.setTooltip(((PeriodFormTooltipContext) tooltipContext).getPeriod(), tooltip);
	}

	@Override
	public boolean isTooltipEnabled() {
		return tooltipData != null;
	}
}
