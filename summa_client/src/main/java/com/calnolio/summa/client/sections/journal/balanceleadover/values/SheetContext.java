package com.calnolio.summa.client.sections.journal.balanceleadover.values;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.automaticbooking.PartialPaymentItemContainer;
import com.calnolio.summa.shared.container.automaticbooking.PaymentRuleContainer;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.BalanceLeadOverRuleDataHolder;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.BookingRuleRowContainer;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.RuleValueCalculatorHelper;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the values sheet shows: one row per legal entity partner item, a plan start value column
 * and per visible month a manual column (values entered by the user) or a rule column (the
 * payments of the payment rule, negative), and a rest column. The rest of a month is the plan
 * start value plus the cumulated delta (with the delta correction) plus the rule values minus the
 * manual values up to and including that month.
 */
final class SheetContext implements BalanceLeadOverRuleDataHolder
{
	static final String PLAN_START_VALUES = "planStartValues";
	static final String MANUAL_VALUES = "manualValues";
	static final String MANUAL_ENABLED = "LeadOverManualEnabled";
	static final String RULE_ENABLED = "LeadOverRuleEnabled";
	static final String PAYMENT_RULE = "PaymentRule";
	static final String DELTA_ENABLED = "LeadOverDeltaEnabled";
	static final String BOOKING_RULES = "BookingRuleList";

	/** A kind of sheet column; the label row 1 holds the instance, compared by identity. */
	final class ColumnType
	{
		private final Data<?> label;
		private final BooleanSupplier shown;

		private ColumnType(Data<?> label, BooleanSupplier shown)
		{
			this.label = label;
			this.shown = shown;
		}

		/**
		 * @param month the month the column would stand for, or null to ask for the kind in general
		 * @return whether such a column is shown
		 */
		boolean showColumn(@Nullable Month month)
		{
			return this.shown.getAsBoolean() && (month == null || getVisibleMonths().contains(month));
		}

		@Override
		public String toString()
		{
			return String.valueOf(this.label);
		}
	}

	private final DPSectionModel sectionModel;
	private final SheetController sheetController;
	private final DetailPanelContext detailPanelContext;

	private final ColumnType startValueColumnType = new ColumnType(UIText.DE("Startwert"), () -> true);
	private final ColumnType manualColumnType = new ColumnType(UIText.DE("Manuell"), this::isManualEnabled);
	private final ColumnType ruleColumnType = new ColumnType(UIText.DE("Regel"), this::isRuleEnabled);
	private final ColumnType restColumnType = new ColumnType(UIText.DE("Rest"), () -> true);

	/** Months the user added beyond those holding manual values; counted from the first month. */
	private int additionalVisibleMonths;

	SheetContext(DPSectionModel sectionModel, SheetController sheetController, DetailPanelContext detailPanelContext)
	{
		this.sectionModel = sectionModel;
		this.sheetController = sheetController;
		this.detailPanelContext = detailPanelContext;
	}

	DPSectionModel getSectionModel()
	{
		return this.sectionModel;
	}

	ClarkAppFrameViewConfig getViewConfig()
	{
		return (ClarkAppFrameViewConfig) this.detailPanelContext.getAppFrameViewConfig();
	}

	ColumnType getStartValueColumnType()
	{
		return this.startValueColumnType;
	}

	ColumnType getManualColumnType()
	{
		return this.manualColumnType;
	}

	ColumnType getRuleColumnType()
	{
		return this.ruleColumnType;
	}

	ColumnType getRestColumnType()
	{
		return this.restColumnType;
	}

	/** The toolbar (eliminate, add column) only serves the manual correction. */
	boolean showToolbar()
	{
		return isManualEnabled();
	}

	private boolean isManualEnabled()
	{
		return Boolean.TRUE.equals(this.sectionModel.get(MANUAL_ENABLED));
	}

	private boolean isRuleEnabled()
	{
		return Boolean.TRUE.equals(this.sectionModel.get(RULE_ENABLED));
	}

	int getDecimalDigits()
	{
		TransactionCurrencyTreeDataNode currency = this.sectionModel.get("transactionCurrency");
		return currency == null ? 0 : currency.getDecimalDigits();
	}

	/**
	 * The months values are booked in: the time level's usable months (a planning time level's
	 * opening month before them holds its start values only).
	 */
	@Override
	@Nullable
	public MonthRange getTimeLevelUsableMonthRange()
	{
		BusinessEventDataContainer container = this.sectionModel.get("container");
		if (container == null || container.getTimeLevel() == null)
		{
			return null;
		}
		// Reloaded by object ID, like the section model does, so the range is the current one.
		TimeLevelTreeDataNode timeLevel = DimensionAccess.getInstance().getTimeLevel(container.getTimeLevel().getObjectID());
		return timeLevel == null ? null : timeLevel.getTimeLevelMonthRange();
	}

	/** The deviant year of the lead-over's financial area. */
	@Override
	public DeviantYear getDeviantYear()
	{
		BusinessEventDataContainer container = this.sectionModel.get("container");
		return DeviantYear.getDeviantYear(container.getFinancialAreaIdentifiable().getFirstMonthOfFinancialYear());
	}

	/** The delta of the partner item summed over the booking rule rows; 0 without the delta correction. */
	@Override
	public long getCumulatedDeltaValue(LegalEntityPartnerItemTreeDataNode item)
	{
		List<BookingRuleRowContainer> rows = this.sectionModel.get(BOOKING_RULES);
		long delta = 0L;
		if (Boolean.TRUE.equals(this.sectionModel.get(DELTA_ENABLED)) && rows != null)
		{
			for (BookingRuleRowContainer row : rows)
			{
				delta += row.getValueDataContainer().getCumulatedValue(item);
			}
		}
		return delta;
	}

	@Override
	public List<PartialPaymentItemContainer> getRulePaymentItemList()
	{
		PaymentRuleContainer rule = this.sectionModel.get(PAYMENT_RULE);
		return rule == null ? Collections.emptyList() : rule.getPaymentItemList();
	}

	/** The rule's payments of the partner item by month (negative); none without the rule. */
	@NotNull
	private Map<Month, Long> getRuleValues(LegalEntityPartnerItemTreeDataNode item)
	{
		if (!isRuleEnabled() || getTimeLevelUsableMonthRange() == null)
		{
			return Collections.emptyMap();
		}
		return RuleValueCalculatorHelper.calculateRuleMonthValueMap(this, item);
	}

	/**
	 * The visible months run from the time level's first month to the last month holding a manual
	 * or a rule value, plus the months added by the user, never past the time level's last month.
	 */
	@NotNull
	List<Month> getVisibleMonths()
	{
		MonthRange range = getTimeLevelUsableMonthRange();
		List<Month> result = new ArrayList<>();
		if (range == null)
		{
			return result;
		}
		int lastIndex = 0;
		List<Map<Month, Long>> valueMaps = new ArrayList<>(getManualValues().values());
		for (LegalEntityPartnerItemTreeDataNode item : getPlanStartValues().keySet())
		{
			valueMaps.add(getRuleValues(item));
		}
		for (Map<Month, Long> values : valueMaps)
		{
			for (Month month : values.keySet())
			{
				if (range.contains(month))
				{
					lastIndex = Math.max(lastIndex, range.indexOf(month));
				}
			}
		}
		lastIndex = Math.min(lastIndex + this.additionalVisibleMonths, range.getMonthCount() - 1);
		for (int i = 0; i <= lastIndex; i++)
		{
			result.add(range.getMonthAt(i));
		}
		return result;
	}

	@Nullable
	private Month getNextInvisibleMonth()
	{
		MonthRange range = getTimeLevelUsableMonthRange();
		int visibleCount = getVisibleMonths().size();
		return (range == null || visibleCount >= range.getMonthCount()) ? null : range.getMonthAt(visibleCount);
	}

	boolean isAddVisibleColumnButtonUsable()
	{
		return getNextInvisibleMonth() != null;
	}

	@NotNull
	Data generateAddVisibleColumnButtonText()
	{
		Month next = getNextInvisibleMonth();
		if (next == null)
		{
			return UIText.DE("Alle Monate werden angezeigt");
		}
		return UIText.textDE("Spalte für %1 hinzufügen").param("%1", Text.valueOf(next.getName())).build();
	}

	void incrementVisibleMonthRange()
	{
		if (isAddVisibleColumnButtonUsable())
		{
			this.additionalVisibleMonths++;
			this.sheetController.update();
		}
	}

	@NotNull
	private Map<LegalEntityPartnerItemTreeDataNode, Long> getPlanStartValues()
	{
		Map<LegalEntityPartnerItemTreeDataNode, Long> values = this.sectionModel.get(PLAN_START_VALUES);
		return values == null ? Collections.emptyMap() : values;
	}

	@NotNull
	private Map<LegalEntityPartnerItemTreeDataNode, Map<Month, Long>> getManualValues()
	{
		Map<LegalEntityPartnerItemTreeDataNode, Map<Month, Long>> values = this.sectionModel.get(MANUAL_VALUES);
		return values == null ? Collections.emptyMap() : values;
	}

	/** All partner items with a start or a manual value, sorted by name, then by object ID. */
	@NotNull
	List<LegalEntityPartnerItemTreeDataNode> getSortedLegalEntityPartnerItems()
	{
		Set<LegalEntityPartnerItemTreeDataNode> items = new LinkedHashSet<>(getPlanStartValues().keySet());
		items.addAll(getManualValues().keySet());
		List<LegalEntityPartnerItemTreeDataNode> result = new ArrayList<>(items);
		result.sort(Comparator.comparing((LegalEntityPartnerItemTreeDataNode item) -> String.valueOf(item.getNameData()))
			.thenComparingLong(LegalEntityPartnerItemTreeDataNode::getObjectID));
		return result;
	}

	boolean hasTableContent()
	{
		return !getSortedLegalEntityPartnerItems().isEmpty() && !getVisibleMonths().isEmpty();
	}

	@Override
	public long getStartValue(LegalEntityPartnerItemTreeDataNode item)
	{
		Long value = getPlanStartValues().get(item);
		return value == null ? 0L : value.longValue();
	}

	long getManualValue(LegalEntityPartnerItemTreeDataNode item, Month month)
	{
		Map<Month, Long> values = getManualValues().get(item);
		Long value = values == null ? null : values.get(month);
		return value == null ? 0L : value.longValue();
	}

	long getRuleValue(LegalEntityPartnerItemTreeDataNode item, Month month)
	{
		Long value = getRuleValues(item).get(month);
		return value == null ? 0L : value.longValue();
	}

	/**
	 * Start value and cumulated delta, plus the rule values and minus the manual values of all
	 * months up to and including the month.
	 */
	long getRestValue(LegalEntityPartnerItemTreeDataNode item, Month month)
	{
		long rest = getStartValue(item) + getCumulatedDeltaValue(item);
		for (Map.Entry<Month, Long> entry : getRuleValues(item).entrySet())
		{
			if (!entry.getKey().after(month))
			{
				rest += entry.getValue().longValue();
			}
		}
		Map<Month, Long> values = getManualValues().get(item);
		if (values != null)
		{
			for (Map.Entry<Month, Long> entry : values.entrySet())
			{
				if (!entry.getKey().after(month) && entry.getValue() != null)
				{
					rest -= entry.getValue().longValue();
				}
			}
		}
		return rest;
	}

	/** Writes a manual value into a copy of the model's map, so the model fires a change. */
	void setManualValue(LegalEntityPartnerItemTreeDataNode item, Month month, long value)
	{
		Map<LegalEntityPartnerItemTreeDataNode, Map<Month, Long>> copy = copyManualValues();
		copy.computeIfAbsent(item, key -> new HashMap<>()).put(month, Long.valueOf(value));
		storeManualValues(copy);
	}

	/**
	 * Adds the rest of the month to the manual value of that month for each given item, so that
	 * the rest of the month becomes zero.
	 */
	void eleminateDifferences(Month month, Set<LegalEntityPartnerItemTreeDataNode> items)
	{
		Map<LegalEntityPartnerItemTreeDataNode, Map<Month, Long>> copy = copyManualValues();
		boolean changed = false;
		for (LegalEntityPartnerItemTreeDataNode item : items)
		{
			long rest = getRestValue(item, month);
			if (rest != 0L)
			{
				Map<Month, Long> values = copy.computeIfAbsent(item, key -> new HashMap<>());
				values.put(month, Long.valueOf(getManualValue(item, month) + rest));
				changed = true;
			}
		}
		if (changed)
		{
			storeManualValues(copy);
		}
	}

	private Map<LegalEntityPartnerItemTreeDataNode, Map<Month, Long>> copyManualValues()
	{
		Map<LegalEntityPartnerItemTreeDataNode, Map<Month, Long>> copy = new HashMap<>();
		for (Map.Entry<LegalEntityPartnerItemTreeDataNode, Map<Month, Long>> entry : getManualValues().entrySet())
		{
			copy.put(entry.getKey(), new HashMap<>(entry.getValue()));
		}
		return copy;
	}

	private void storeManualValues(Map<LegalEntityPartnerItemTreeDataNode, Map<Month, Long>> values)
	{
		this.sectionModel.set(MANUAL_VALUES, values);
		this.sectionModel.propHasChanged().set(true);
	}
}
