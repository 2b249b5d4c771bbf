package com.calnolio.summa.client.sections.journal.formbe;

import com.calnolio.lisa.application.viewconfig.History;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.beans.PropertyChangeFacade;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.time.PeriodModel;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.table.LNTableContext;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.lisa.widgets.table.LNTableUserInteractionEvent;
import com.calnolio.permission.SecurityManager;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.businessevent.formbe.FormContext;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.beans.PropertyChangeSupport;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The state a shown form depends on: financial area, time levels, transaction currency, digit
 * settings, edit mode and table selection. Tells its property listeners of every change under the
 * property's name.
 */
public abstract class FormViewContext implements FormContext {

	/** Hears changes of the form table's selection. */
	public interface SelectionListener extends EventListener {
		void selectionChanged(LNTableSelection selection);
	}

	/** Handles the user's actions on the form's cells. */
	public interface ActionController {
		UserActionList getUserActionList(LNTableContext tableContext, FormValueContext valueContext);

		boolean isSingleClickInteractable(int row, int column, FormValueContext valueContext);

		void userInteracted(LNTableUserInteractionEvent event, FormValueContext valueContext);
	}

	/** Key of the row label width in the stored view context data. */
	private static final String LABEL_WIDTH = "labelWidth";

	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	private final PropertyChangeFacade propertyChangeFacade = new PropertyChangeFacade(propertyChangeSupport);
	private final List<SelectionListener> selectionListeners = new CopyOnWriteArrayList<>();

	private Map<Object, Object> data = new HashMap<>();
	private DetailPanelContext<?> detailPanelContext;
	private TimeLevelTreeDataNode actualTimeLevel;
	private TimeLevelTreeDataNode timeLevel;
	private boolean editMode;
	@Nullable
	private LNTableSelection selection;
	@Nullable
	private ActionController actionController;
	@Nullable
	private FinancialAreaTreeDataNode financialArea;
	@Nullable
	private TransactionCurrencyTreeDataNode transactionCurrency;
	private byte digitType = ClarkAppFrameViewConfig.DIGIT_STANDARD;
	private int decimalDigits = ClarkAppFrameViewConfig.DECIMAL_DIGITS_SHOW;
	@Nullable
	private NameData<?> businessEventName;
	private boolean enabledParameters;

	/**
	 * Sets the context up for a form: its stored view data (kept and written back into the same
	 * map), the detail panel, the actual (data) and the shown time level, edit mode and selection.
	 */
	@SuppressWarnings("unchecked")
	public void init(@Nullable Map formViewContextData, @NotNull DetailPanelContext<?> detailPanelContext,
			@NotNull TimeLevelTreeDataNode actualTimeLevel, boolean editMode, @Nullable LNTableSelection selection,
			@NotNull TimeLevelTreeDataNode timeLevel) {
		this.data = formViewContextData == null ? new HashMap<>() : formViewContextData;
		this.detailPanelContext = detailPanelContext;
		this.actualTimeLevel = actualTimeLevel;
		this.timeLevel = timeLevel;
		this.editMode = editMode;
		this.selection = selection;
		initialize(data);
	}

	/** Reads the form specific settings from the stored view context data. */
	protected abstract void initialize(Map parameters);

	@NotNull
	public PropertyChangeFacade getPropertyChangeFacade() {
		return propertyChangeFacade;
	}

	protected void firePropertyChange(String propertyName, @Nullable Object oldValue, @Nullable Object newValue) {
		propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	public DetailPanelContext<?> getDetailPanelContext() {
		return detailPanelContext;
	}

	public TimeLevelTreeDataNode getActualTimeLevel() {
		return actualTimeLevel;
	}

	public TimeLevelTreeDataNode getTimeLevel() {
		return timeLevel;
	}

	public void setTimeLevel(@NotNull TimeLevelTreeDataNode timeLevel) {
		TimeLevelTreeDataNode old = this.timeLevel;
		this.timeLevel = timeLevel;
		firePropertyChange("timeLevel", old, timeLevel);
	}

	/** The month ranges of the time levels may have changed: reads the actual time level anew. */
	public void timeLevelMonthRangeChanged() {
		TimeLevelTreeDataNode old = actualTimeLevel;
		actualTimeLevel = DimensionAccess.getInstance().getActualTimeLevel();
		if (timeLevel != null) {
			TimeLevelTreeDataNode current = DimensionAccess.getInstance().getTimeLevel(timeLevel.getObjectID());
			if (current != null) {
				timeLevel = current;
			}
		}
		firePropertyChange("actualTimeLevel", old, actualTimeLevel);
		firePropertyChange("timeLevel", null, timeLevel);
	}

	public PeriodModel getPeriodModel() {
		return DimensionAccess.getInstance().getPeriodModel();
	}

	/** Passes a change of the period model on under the period model's property name. */
	public void periodModelChanged(String propertyName, @Nullable Object oldValue, @Nullable Object newValue) {
		firePropertyChange(propertyName, oldValue, newValue);
	}

	/** The navigation history of the client's view config. */
	public History getHistory() {
		return ((ClarkAppFrameViewConfig) detailPanelContext.getAppFrameViewConfig()).getHistory();
	}

	public void historyChanged() {
		firePropertyChange("history", null, null);
	}

	public void columnConfigChanged() {
		firePropertyChange("columnConfig", Boolean.FALSE, Boolean.TRUE);
	}

	public void refresh() {
		firePropertyChange("refresh", Boolean.FALSE, Boolean.TRUE);
	}

	@Nullable
	public FinancialAreaTreeDataNode getFinancialArea() {
		return financialArea;
	}

	public void setFinancialArea(@Nullable FinancialAreaTreeDataNode financialArea) {
		FinancialAreaTreeDataNode old = this.financialArea;
		this.financialArea = financialArea;
		firePropertyChange("financialArea", old, financialArea);
	}

	/** Profit centers can be chosen only where the financial area has some. */
	public boolean isProfitCenterEnabled() {
		return financialArea != null && financialArea.hasProfitCenters();
	}

	public boolean isEnabledParameters() {
		return enabledParameters;
	}

	public void setEnabledParameters(boolean enabledParameters) {
		boolean old = this.enabledParameters;
		this.enabledParameters = enabledParameters;
		firePropertyChange("enabledParameters", old, enabledParameters);
	}

	@Nullable
	public TransactionCurrencyTreeDataNode getTransactionCurrency() {
		return transactionCurrency;
	}

	public void setTransactionCurrency(@Nullable TransactionCurrencyTreeDataNode transactionCurrency) {
		TransactionCurrencyTreeDataNode old = this.transactionCurrency;
		this.transactionCurrency = transactionCurrency;
		firePropertyChange("transactionCurrency", old, transactionCurrency);
	}

	public void bookingTransactionCurrencyChanged(@Nullable Object oldCurrency, @Nullable Object newCurrency) {
		firePropertyChange("transactionCurrency", oldCurrency, newCurrency);
	}

	public void baseValuationLevelChanged(@Nullable Object oldValuationLevel, @Nullable Object newValuationLevel) {
		firePropertyChange("baseValuationLevel", oldValuationLevel, newValuationLevel);
	}

	public void bookingValuationLevelChanged(@Nullable Object oldValuationLevel, @Nullable Object newValuationLevel) {
		firePropertyChange("bookingValuationLevel", oldValuationLevel, newValuationLevel);
	}

	/** How values are shown: {@link ClarkAppFrameViewConfig#DIGIT_STANDARD}, thousands or millions. */
	public byte getDigitType() {
		return digitType;
	}

	public void setDigitType(byte digitType) {
		byte old = this.digitType;
		this.digitType = digitType;
		firePropertyChange("digitConfig", old, digitType);
	}

	/** The unit prefix of the digit type, e.g. "Tsd. " for thousands. */
	@NotNull
	public Data getDigitTypeUIText() {
		switch (digitType) {
			case ClarkAppFrameViewConfig.DIGIT_THOUSANDS:
				return UIText.DE("Tsd. ");
			case ClarkAppFrameViewConfig.DIGIT_MILLIONS:
				return UIText.DE("Mio. ");
			default:
				return UIText.DE("");
		}
	}

	/** The shown decimal digits, or {@link ClarkAppFrameViewConfig#DECIMAL_DIGITS_SHOW} for those of the values. */
	public int getDecimalDigits() {
		return decimalDigits;
	}

	public void setDecimalDigits(int decimalDigits) {
		int old = this.decimalDigits;
		this.decimalDigits = decimalDigits;
		firePropertyChange("digitConfig", old, decimalDigits);
	}

	/** The decimals of the transaction currency (2 without one). */
	public int getCurrencyDecimalDigits() {
		return transactionCurrency == null ? 2 : transactionCurrency.getDecimalDigits();
	}

	@Nullable
	public NameData<?> getBusinessEventName() {
		return businessEventName;
	}

	public void setBusinessEventName(@Nullable NameData<?> businessEventName) {
		NameData<?> old = this.businessEventName;
		this.businessEventName = businessEventName;
		firePropertyChange("businessEventName", old, businessEventName);
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		boolean oldDesignMode = isDesignMode();
		boolean old = this.editMode;
		this.editMode = editMode;
		firePropertyChange("isEditMode", old, editMode);
		firePropertyChange("isDesignMode", oldDesignMode, isDesignMode());
	}

	/** Whether the current user may change the structure of business events. */
	public boolean isDesignModePermitted() {
		return SecurityManager.current().hasPermission(SummaPermissions.BookingPermissions.CREATE_MODIFY_DELETE_B_ES);
	}

	/** The form's structure can be changed while it is edited by a user allowed to. */
	public boolean isDesignMode() {
		return editMode && isDesignModePermitted();
	}

	/** The stored view context data, which the form's container takes over when the form is saved. */
	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> getPropertiesMap() {
		return (Map) data;
	}

	public int getRowLabelWidth() {
		Object width = data.get(LABEL_WIDTH);
		return width instanceof Number ? ((Number) width).intValue() : -1;
	}

	public void setRowLabelWidth(int width) {
		int old = getRowLabelWidth();
		data.put(LABEL_WIDTH, width);
		firePropertyChange(LABEL_WIDTH, old, width);
	}

	/**
	 * Splits a period reaching from actual into planned months into its actual part and its part
	 * in the shown (planning) time level.
	 */
	public MonthRange[] getActualAndPlanningPart(Period period) {
		MonthRange planningRange = timeLevel.getTimeLevelMonthRange();
		MonthRange planning = (MonthRange) planningRange.getInterSection(period);
		if (planning == null) {
			throw new IllegalArgumentException("the period " + period + " has no planned months");
		}
		MonthRange[] result = new MonthRange[2];
		result[1] = planning;
		result[0] = PeriodFactory.createMonthRange(period.getFirstMonth(), planning.getFirstMonth().createMonth(-1));
		return result;
	}

	@Nullable
	public ActionController getActionController() {
		return actionController;
	}

	public void setActionController(@Nullable ActionController actionController) {
		this.actionController = actionController;
	}

	@Nullable
	public UserActionList getUserActionList(LNTableContext tableContext, FormValueContext valueContext) {
		return actionController == null ? null : actionController.getUserActionList(tableContext, valueContext);
	}

	public boolean isSingleClickInteractable(int row, int column, FormValueContext valueContext) {
		return actionController != null && actionController.isSingleClickInteractable(row, column, valueContext);
	}

	public void userInteracted(LNTableUserInteractionEvent event, FormValueContext valueContext) {
		if (actionController != null) {
			actionController.userInteracted(event, valueContext);
		}
	}

	@Nullable
	public LNTableSelection getSelection() {
		return selection;
	}

	public void selectionChanged(@Nullable LNTableSelection selection) {
		this.selection = selection;
		for (SelectionListener listener : selectionListeners) {
			listener.selectionChanged(selection);
		}
	}

	public void addSelectionListener(@NotNull SelectionListener listener) {
		selectionListeners.add(listener);
	}

	public void removeSelectionListener(@NotNull SelectionListener listener) {
		selectionListeners.remove(listener);
	}
}
