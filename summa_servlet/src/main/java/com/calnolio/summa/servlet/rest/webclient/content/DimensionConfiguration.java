package com.calnolio.summa.servlet.rest.webclient.content;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Day;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.sarah.servlet.rest.webclient.security.WebClientSession;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElementFacade;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util.AccountAndPositionFacade;
import com.calnolio.summa.servlet.rest.webclient.WebReportUtil;
import com.calnolio.summa.servlet.rest.webclient.container.DimensionNode;
import com.calnolio.summa.servlet.rest.webclient.container.Dimensions;
import com.calnolio.summa.servlet.rest.webclient.container.PeriodType;
import com.calnolio.summa.servlet.rest.webclient.container.WebReportDimension;
import com.calnolio.summa.servlet.rest.webclient.dimension.DimensionsProperty;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig.DimensionGridType;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves the dimension elements of a web report's value columns. A dimension without a grid takes the element
 * (or month interval) fixed in the view config; a dimension on the first or second grid takes the master or
 * compare selection stored in the session. Whatever is unset or no longer resolves falls back to the model default.
 */
public final class DimensionConfiguration {

	@NotNull
	private final FinancialViewConfig viewConfig;
	@Nullable
	private final Dimensions masterDimensions;
	@Nullable
	private final Dimensions compareDimensions;

	public DimensionConfiguration(@NotNull FinancialViewConfig viewConfig, @Nullable Dimensions masterDimensions,
	                              @Nullable Dimensions compareDimensions) {
		this.viewConfig = viewConfig;
		this.masterDimensions = masterDimensions;
		this.compareDimensions = compareDimensions;
	}

	/**
	 * The master and compare selections the session holds for the report of the given view config.
	 */
	@NotNull
	public static DimensionConfiguration loadFromSession(@NotNull WebClientSession session, @NotNull DisplayMode displayMode,
	                                                     long viewConfigId, @NotNull FinancialViewConfig viewConfig) {
		DimensionsProperty property = DimensionsProperty.getSessionDimensionsProperty(session);
		return new DimensionConfiguration(viewConfig, property.getMasterDimensions(viewConfigId),
				property.getCompareDimensions(viewConfigId));
	}

	/**
	 * @throws IllegalArgumentException if the view config has no value column
	 */
	@NotNull
	public static ValueFinancialViewColumnConfig getFirstValueColumnConfiguration(@NotNull FinancialViewConfig viewConfig) {
		for (AbstractFinancialViewColumnConfig columnConfig : viewConfig.getColumnConfigs()) {
			if (columnConfig instanceof ValueFinancialViewColumnConfig) {
				return (ValueFinancialViewColumnConfig) columnConfig;
			}
		}
		throw new IllegalArgumentException("The view configuration has no value column.");
	}

	/**
	 * A day as the ISO date (yyyy-MM-dd) the dimension start and end dates are exchanged in.
	 */
	@NotNull
	public static String convertDay(@NotNull Day day) {
		return day.toLocalDate().toString();
	}

	@Nullable
	private static Day parseDay(@Nullable String date) {
		if (date == null || date.isEmpty()) {
			return null;
		}
		try {
			LocalDate localDate = LocalDate.parse(date);
			return new Day(localDate.getYear(), localDate.getMonthValue(), localDate.getDayOfMonth());
		} catch (DateTimeParseException __) {
			return null;
		}
	}

	@NotNull
	public TimeLevel getDataLevel(@NotNull ValueFinancialViewColumnConfig columnConfig) {
		return resolve(columnConfig, WebReportDimension.datalevel, TimeLevel.class,
				() -> SummaRoot.current().getTimeLevelModel().getActualTimeLevel());
	}

	@NotNull
	public ValuationLevel getAdjustmentLevel(@NotNull ValueFinancialViewColumnConfig columnConfig) {
		return resolve(columnConfig, WebReportDimension.adjustmentlevel, ValuationLevel.class,
				() -> SummaRoot.current().getValuationLevelModel().getDefaultValuationLevel());
	}

	@NotNull
	public LegalEntityPartner getPartner(@NotNull ValueFinancialViewColumnConfig columnConfig) {
		return resolve(columnConfig, WebReportDimension.partner, LegalEntityPartner.class,
				() -> SummaRoot.current().getLegalEntityPartnerFacade().getDefaultLegalEntityPartner());
	}

	/**
	 * Unset, the first organisation element below the root, whose values a report can show (without one the
	 * root), as in the client's sections.
	 */
	@NotNull
	@SuppressWarnings("unchecked")
	public ConsolidatableElement<?> getOrganizationElement(@NotNull ValueFinancialViewColumnConfig columnConfig) {
		return resolve(columnConfig, WebReportDimension.reportingunit, ConsolidatableElement.class, () -> {
			OrganisationElementFacade elements = SummaRoot.current().getOrganisationElementFacade();
			return elements.getSortableChildren().isEmpty() ? elements.getRoot() : elements.getSortableChildren().get(0);
		});
	}

	@NotNull
	public DisplayCurrency getDisplayCurrency(@NotNull ValueFinancialViewColumnConfig columnConfig) {
		return resolve(columnConfig, WebReportDimension.displayCurrency, DisplayCurrency.class,
				() -> SummaRoot.current().getCurrencyFacade().getDefaultDisplayCurrency());
	}

	@NotNull
	public TransactionCurrency getTransactionCurrency(@NotNull ValueFinancialViewColumnConfig columnConfig) {
		return resolve(columnConfig, WebReportDimension.transactionCurrency, TransactionCurrency.class,
				() -> SummaRoot.current().getCurrencyFacade().getDefaultTransactionCurrency());
	}

	/**
	 * The months of the period dimension: the fixed month interval, the selected date range of the grid, or else
	 * the months of the column's data level.
	 */
	@NotNull
	public Period getPeriod(@NotNull ValueFinancialViewColumnConfig columnConfig) {
		ValueFinancialViewColumnConfig.DimensionConfig config = columnConfig.getPeriodDimensionConfig();
		if (config.getDimensionGridType() == DimensionGridType.NO_GRID) {
			if (!config.getDimensionMonthInterval().isNIL()) {
				return LisaTimeLegacyUtil.dataMonthIntervalToLisaMonthRange(config.getDimensionMonthInterval());
			}
		} else {
			Dimensions dimensions = getGridDimensions(config.getDimensionGridType());
			if (dimensions != null) {
				Day start = parseDay(dimensions.startdate);
				Day end = parseDay(dimensions.enddate);
				if (start != null && end != null && !end.before(start)) {
					return new MonthRange(start.toMonth(), end.toMonth());
				}
			}
		}
		return getDataLevel(columnConfig).getMonthRange();
	}

	/**
	 * 1 (January) to 12: the fiscal year of the fixed periodicity or of the grid selection, else the calendar year.
	 */
	public int getFirstMonthOfFiscalYear(@NotNull ValueFinancialViewColumnConfig columnConfig) {
		ValueFinancialViewColumnConfig.DimensionConfig config = columnConfig.getPeriodDimensionConfig();
		if (config.getDimensionGridType() == DimensionGridType.NO_GRID) {
			Periodicity periodicity = config.getPeriodicity();
			if (periodicity != null && periodicity.getDeviantYear() != null) {
				return periodicity.getDeviantYear().getFirstMonth();
			}
		} else {
			Dimensions dimensions = getGridDimensions(config.getDimensionGridType());
			if (dimensions != null && dimensions.firstMonthOfFiscalYear >= 1 && dimensions.firstMonthOfFiscalYear <= 12) {
				return dimensions.firstMonthOfFiscalYear;
			}
		}
		return 1;
	}

	/**
	 * The period type of the column: the grid selection or the fixed periodicity, month if neither is set or the
	 * type is not valid for the fiscal year.
	 */
	@NotNull
	public PeriodType getPeriodType(@NotNull ValueFinancialViewColumnConfig columnConfig, int firstMonthOfFiscalYear) {
		ValueFinancialViewColumnConfig.DimensionConfig config = columnConfig.getPeriodDimensionConfig();
		PeriodType type = null;
		if (config.getDimensionGridType() == DimensionGridType.NO_GRID) {
			if (config.getPeriodicity() != null) {
				type = PeriodType.mappedFrom(config.getPeriodicity());
			}
		} else {
			Dimensions dimensions = getGridDimensions(config.getDimensionGridType());
			if (dimensions != null) {
				type = dimensions.periodType;
			}
		}
		if (type == null || !getPeriodTypeListFromDeviantYearConfig(firstMonthOfFiscalYear).contains(type)) {
			return PeriodType.month;
		}
		return type;
	}

	/**
	 * The period types of a fiscal year starting with the given month, from fine to coarse. Every fiscal year
	 * divides into months, quarters, trimesters, semesters and the year.
	 * @throws IllegalArgumentException if the month is not 1 to 12
	 */
	@NotNull
	public List<PeriodType> getPeriodTypeListFromDeviantYearConfig(int firstMonthOfFiscalYear) {
		// validates the month; every fiscal year has all periodicities
		com.calnolio.lisa.time.DeviantYear.getDeviantYear(firstMonthOfFiscalYear);
		return List.of(PeriodType.values());
	}

	/**
	 * The object IDs of the financial areas the value columns' organization elements draw their values from.
	 */
	@NotNull
	public Collection<Long> getDisplayedFinancialAreaOids() {
		Set<Long> oids = new HashSet<>();
		for (AbstractFinancialViewColumnConfig columnConfig : viewConfig.getColumnConfigs()) {
			if (columnConfig instanceof ValueFinancialViewColumnConfig) {
				ConsolidatableElement<?> element = getOrganizationElement((ValueFinancialViewColumnConfig) columnConfig);
				if (element instanceof FinancialValueHolder) {
					for (FinancialArea area : SummaRoot.current().getOrganisationElementFacade()
							.getRelevantFinancialAreas((FinancialValueHolder) element)) {
						oids.add(area.getObjectID());
					}
				}
			}
		}
		return oids;
	}

	/**
	 * Users without the permission to view accounts without bookings see booked accounts only.
	 */
	public boolean isShowBookedAccountsOnly() {
		return !AccountAndPositionFacade.hasViewNotBookedAccountsPermission();
	}

	/**
	 * The dimension values of the first grid as shown to the client.
	 */
	@NotNull
	public Dimensions createMasterDimensions() {
		return createDimensions(DimensionGridType.FIRST_GRID);
	}

	/**
	 * The dimension values of the second grid as shown to the client.
	 */
	@NotNull
	public Dimensions createCompareDimensions() {
		return createDimensions(DimensionGridType.SECOND_GRID);
	}

	@NotNull
	private Dimensions createDimensions(@NotNull DimensionGridType gridType) {
		ValueFinancialViewColumnConfig columnConfig = getGridColumnConfig(gridType);
		int firstMonth = getFirstMonthOfFiscalYear(columnConfig);
		Period period = getPeriod(columnConfig);
		return new Dimensions(
				toNode(getDataLevel(columnConfig)),
				toNode(getAdjustmentLevel(columnConfig)),
				toNode(getOrganizationElement(columnConfig)),
				toNode(getPartner(columnConfig)),
				toNode(getDisplayCurrency(columnConfig)),
				toNode(getTransactionCurrency(columnConfig)),
				convertDay(period.getFirstDay()),
				convertDay(period.getLastDay()),
				getPeriodType(columnConfig, firstMonth),
				firstMonth);
	}

	/**
	 * The first value column with a dimension on the given grid, else the first value column.
	 */
	@NotNull
	private ValueFinancialViewColumnConfig getGridColumnConfig(@NotNull DimensionGridType gridType) {
		for (AbstractFinancialViewColumnConfig columnConfig : viewConfig.getColumnConfigs()) {
			if (columnConfig instanceof ValueFinancialViewColumnConfig
					&& ((ValueFinancialViewColumnConfig) columnConfig).getGridTypes().contains(gridType)) {
				return (ValueFinancialViewColumnConfig) columnConfig;
			}
		}
		return getFirstValueColumnConfiguration(viewConfig);
	}

	@NotNull
	private static DimensionNode toNode(@NotNull Identifiable element) {
		return new DimensionNode(element.getObjectID(), WebReportUtil.getName(element));
	}

	@Nullable
	private Dimensions getGridDimensions(@NotNull DimensionGridType gridType) {
		switch (gridType) {
		case FIRST_GRID:
			return masterDimensions;
		case SECOND_GRID:
			return compareDimensions;
		default:
			return null;
		}
	}

	@Nullable
	private static DimensionNode getNode(@NotNull Dimensions dimensions, @NotNull WebReportDimension dimension) {
		switch (dimension) {
		case datalevel:
			return dimensions.datalevel;
		case adjustmentlevel:
			return dimensions.adjustmentlevel;
		case reportingunit:
			return dimensions.reportingunit;
		case partner:
			return dimensions.partner;
		case displayCurrency:
			return dimensions.displayCurrency;
		case transactionCurrency:
			return dimensions.transactionCurrency;
		default:
			return null;
		}
	}

	@NotNull
	private <T> T resolve(@NotNull ValueFinancialViewColumnConfig columnConfig, @NotNull WebReportDimension dimension,
	                      @NotNull Class<? super T> type, @NotNull Supplier<? extends T> defaultValue) {
		ValueFinancialViewColumnConfig.DimensionConfig config = dimension.getDimensionConfig(columnConfig);
		long objectId = 0;
		if (config.getDimensionGridType() == DimensionGridType.NO_GRID) {
			IdentifiableView view = config.getDimensionIdentifiableView();
			if (view != null) {
				objectId = view.getObjectID();
			}
		} else {
			Dimensions dimensions = getGridDimensions(config.getDimensionGridType());
			DimensionNode node = dimensions == null ? null : getNode(dimensions, dimension);
			if (node != null) {
				objectId = node.id;
			}
		}
		if (objectId != 0) {
			Identifiable element = IdentifiableManager.current().<Identifiable>getIdentifiableOptional(objectId).orElse(null);
			if (type.isInstance(element)) {
				@SuppressWarnings("unchecked")
				T result = (T) element;
				return result;
			}
		}
		return defaultValue.get();
	}
}
