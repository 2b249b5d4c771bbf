/*
 * Keeps the view settings of one client frame in a single string-keyed map, and the typed getters
 * read that map with a default. set methods go through setProperty, which skips equal values, lets
 * vetoable listeners refuse, then stores and notifies the change listeners; force methods store
 * and notify without the veto step. Values that can change in place are copied by createCopy,
 * storeToPersistent and loadFromPersistent, so copies share no such state. Dimension getters fall
 * back to values from DimensionAccess when nothing is stored. The first time level read registers
 * a listener on the time level model that replaces deleted levels, and kill removes it together
 * with the change listeners.
 */
package com.calnolio.summa.client.viewconfig;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.DialogBoundsConfig;
import com.calnolio.lisa.application.viewconfig.History;
import com.calnolio.lisa.application.viewconfig.TaskViewConfig;
import com.calnolio.lisa.application.viewconfig.TaxonomyConfigurationViewConfig;
import com.calnolio.lisa.application.viewconfig.ViewConfig;
import com.calnolio.lisa.beans.LNVetoableChangeSupport;
import com.calnolio.lisa.beans.PropertyChangeFacade;
import com.calnolio.lisa.beans.VetoableChangeFacade;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.util.print.ScalablePrintProperties;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.misc.splitup.AccountValueSplitUpDialogViewProperties;
import com.calnolio.summa.client.sections.journal.creditlineinterest.CreditLineInterestSummaryReportBuilder.SummaryReportOption;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewState;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.communication.datamodel.FinancialViewConfigDMG;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig.DimensionGridType;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfigNode;
import com.calnolio.summa.shared.datamodel.ValuationLevelTreeDataModel;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;
import com.calnolio.summa.shared.viewconfig.DigitAndPeriodViewConfig;
import com.calnolio.summa.shared.viewconfig.HideElementsConfiguration;

import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The client frame's view settings, kept in a map under the interface's keys. set* and
 * setProperty pass the vetoable listeners first; force* stores without asking them. Getters give
 * the stored value or a default.
 */
public class ClarkAppFrameViewConfigImpl implements ClarkAppFrameViewConfig {

	/**
	 * Keys of the settings defined in this class; the other keys used below are constants of the
	 * implemented interface.
	 */
	private static final String NAVIGATOR_DETAIL_DIVIDER_LOCATION = "navigatorDetailDividerLocation";
	private static final String NAVIGATOR_DIVIDER_LOCATION = "navigatorDividerLocation";
	private static final String NAVIGATOR_DETAIL_VISIBLE = "navigatorDetailVisible";
	private static final String NAVIGATOR_VISIBLE = "navigatorVisible";
	private static final String NAVIGATOR_FIXED = "navigatorFixed";
	/**
	 * Prefix keys: a section key, group name, topic ID or user ID is appended, giving one map
	 * entry per suffix.
	 */
	private static final String SECTION_PROPERTIES = "sectionProperties_";
	private static final String SCALABLE_PRINT_PROPERTIES = "scalablePrintProperties_";
	private static final String HELP_TOPIC_LANGUAGE_KEYS = "helpTopicSelectedLanguageKeys_";
	private static final String SELECTED_TASKS_OF_USERS_USER = "selectedTasksOfUsersUser_";
	private static final String TASK_VIEW_CONFIG = "taskViewConfig";
	private static final String DIALOG_BOUNDS_CONFIG = "dialogBoundsConfig";
	private static final String TAXONOMY_CONFIGURATION_VIEW_CONFIG = "taxonomyConfigurationViewConfig";

	/**
	 * The single store of every setting except the history; a missing key and a key stored with
	 * null both read back as the getter's default.
	 */
	private final Map<String, Object> properties = new HashMap<>();
	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	/**
	 * The config itself is the event source; the facades are handed out, so callers register their
	 * listeners through them.
	 */
	private final PropertyChangeFacade propertyChangeFacade = new PropertyChangeFacade(propertyChangeSupport);
	private final LNVetoableChangeSupport vetoableChangeSupport = new LNVetoableChangeSupport(this);
	private final VetoableChangeFacade vetoableChangeFacade = new VetoableChangeFacade(vetoableChangeSupport);
	/** Navigation of this frame only: neither stored nor copied. */
	private final History history = new History();

	/**
	 * Starts with an empty map, so every getter returns its default until something is set or
	 * loaded.
	 */
	public ClarkAppFrameViewConfigImpl() {
	}

	// ViewConfig

	@Override
	public Object getProperty(String property) {
		// Raw access with no default: null when nothing is stored under the key.
		return properties.get(property);
	}

	@Override
	public boolean setProperty(String property, Object value) {
		Object old = properties.get(property);
		// Catches a mutable value that was fetched, changed in place and set back. copyValue
		// returns a new object only for copyable types, so for a List, old == value while the copy
		// != value. Nulling old then makes the deepEquals check below fail, and listeners fire
		// with old null. For an Integer the copy is the same object, so equal values stop at the
		// next check.
		if (old == value && copyValue(value) != value) {
			// the same object, changed in place and set back: its old state is gone, the listeners are told
			old = null;
		}
		// deepEquals compares arrays element by element, so an equal path counts as unchanged;
		// true is returned because the value already stands.
		if (Objects.deepEquals(old, value)) {
			return true;
		}
		try {
			// A veto leaves both the map and the change listeners untouched and reports false to
			// the caller.
			vetoableChangeSupport.fireVetoableChange(property, old, value);
		} catch (PropertyVetoException e) {
			return false;
		}
		// Stored before the change event, so listeners that read this config during the event see
		// the new value.
		properties.put(property, value);
		propertyChangeSupport.firePropertyChange(property, old, value);
		return true;
	}

	/** Stores without asking the vetoable listeners; the change listeners are told. */
	private void force(String property, Object value) {
		// put returns the previous value. Unlike setProperty, a same object changed in place and
		// stored again is deep-equal to itself here and fires nothing.
		Object old = properties.put(property, value);
		if (!Objects.deepEquals(old, value)) {
			propertyChangeSupport.firePropertyChange(property, old, value);
		}
	}

	@Override
	public PropertyChangeFacade getPropertyChangeFacade() {
		return propertyChangeFacade;
	}

	@Override
	public VetoableChangeFacade getVetoableChangeFacade() {
		return vetoableChangeFacade;
	}

	@Override
	public ViewConfig createCopy() {
		// The copy has its own supports, with no listeners, its own history and no time level
		// listener; only the properties carry over.
		ClarkAppFrameViewConfigImpl copy = new ClarkAppFrameViewConfigImpl();
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			// Written straight into the copy's map rather than through setProperty, so neither
			// config fires an event.
			copy.properties.put(entry.getKey(), copyValue(entry.getValue()));
		}
		return copy;
	}

	@Override
	public Map<String, Object> storeToPersistent() {
		// A fresh map the caller may keep, with its values copied as in createCopy.
		Map<String, Object> result = new HashMap<>();
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			result.put(entry.getKey(), copyValue(entry.getValue()));
		}
		return result;
	}

	@Override
	public void loadFromPersistent(Map<String, Object> data) {
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			// Each entry goes through force, so there is no veto, but change listeners fire for
			// each key whose value differs. Keys absent from data keep their current values.
			force(entry.getKey(), copyValue(entry.getValue()));
		}
	}

	@Override
	public void kill() {
		// Set only once getTimeLevel has registered the listener, so there is otherwise nothing to
		// remove.
		if (followingTimeLevels) {
			DataModelAccess.removeDataModelListener(DimensionAccess.getInstance().getTimeLevelDataModel(), timeLevelsListener);
		}
		// getPropertyChangeListeners returns an array, so removing listeners inside this loop does
		// not disturb the iteration.
		for (PropertyChangeListener listener : propertyChangeSupport.getPropertyChangeListeners()) {
			propertyChangeSupport.removePropertyChangeListener(listener);
		}
	}

	/** Values that can change in place are copied, so a copy shares no state with this config. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object copyValue(Object value) {
		// Arrays and collections are copied shallowly: the new container holds the same element
		// objects.
		if (value instanceof TreeDataNode[]) {
			return ((TreeDataNode[]) value).clone();
		} else if (value instanceof Map) {
			return new HashMap((Map) value);
		} else if (value instanceof List) {
			return new ArrayList((List) value);
		} else if (value instanceof Set && !(value instanceof EnumSet)) {
			return new java.util.HashSet((Set) value);
		} else if (value instanceof EnumSet) {
			return ((EnumSet) value).clone();
		} else if (value instanceof TranslationViewConfig) {
			// Rebuilt from its persistent form, which yields a separate object.
			return new TranslationViewConfig(((TranslationViewConfig) value).toPersistent());
		} else if (value instanceof TaskViewConfig || value instanceof DialogBoundsConfig
				|| value instanceof TaxonomyConfigurationViewConfig || value instanceof ScalablePrintProperties) {
			// A serialization round trip gives a deep copy; a value of these types that is not
			// Serializable fails the cast.
			return serialCopy((Serializable) value);
		}
		// Anything else, such as boxed primitives, strings and tree nodes, is returned as the same
		// object.
		return value;
	}

	private static Object serialCopy(Serializable value) {
		try {
			// Writes the value to an in-memory byte array and reads it back, giving an object
			// graph with no references into the original.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(value);
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				return in.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			// I/O or class loading failures surface as an unchecked IllegalStateException naming
			// the value's class.
			throw new IllegalStateException("cannot copy " + value.getClass().getName(), e);
		}
	}

	// typed access

	@SuppressWarnings("unchecked")
	private <T> T get(String property, T defaultValue) {
		Object value = properties.get(property);
		// The cast is unchecked, so a stored value of another type shows up as a
		// ClassCastException where the caller uses it.
		return value == null ? defaultValue : (T) value;
	}

	/**
	 * The boxed default lets the generic get serve primitives; the stored Boolean, Integer or Byte
	 * is unboxed on return.
	 */
	private boolean getBoolean(String property, boolean defaultValue) {
		return get(property, defaultValue);
	}

	private int getInt(String property, int defaultValue) {
		return get(property, defaultValue);
	}

	private byte getByte(String property, byte defaultValue) {
		return get(property, defaultValue);
	}

	/** The stored value; a new default is stored first, so changes made to it in place are kept. */
	@SuppressWarnings("unchecked")
	private <T> T getOrCreate(String property, Supplier<T> defaultValue) {
		// computeIfAbsent stores the new default without any event. Later calls return that same
		// object, so edits to it stay in the map, unlike getters that pass a default to get.
		return (T) properties.computeIfAbsent(property, key -> defaultValue.get());
	}

	private static TreeDataNode last(TreeDataNode[] path) {
		// Null for a null or empty path.
		return path == null || path.length == 0 ? null : path[path.length - 1];
	}

	// AppFrameViewConfig

	@Override
	public int getNavigatorDetailDividerLocation() {
		// 400 until a location is stored; the setter boxes the int, so an equal int stored again
		// fires nothing.
		return getInt(NAVIGATOR_DETAIL_DIVIDER_LOCATION, 400);
	}

	@Override
	public void setNavigatorDetailDividerLocation(int value) {
		setProperty(NAVIGATOR_DETAIL_DIVIDER_LOCATION, value);
	}

	@Override
	public int getNavigatorDividerLocation() {
		return getInt(NAVIGATOR_DIVIDER_LOCATION, 250);
	}

	@Override
	public void setNavigatorDividerLocation(int value) {
		setProperty(NAVIGATOR_DIVIDER_LOCATION, value);
	}

	@Override
	public void setNavigatorDetailsVisibility(boolean value) {
		setProperty(NAVIGATOR_DETAIL_VISIBLE, value);
	}

	@Override
	public boolean isNavigatorDetailVisible() {
		return getBoolean(NAVIGATOR_DETAIL_VISIBLE, true);
	}

	@Override
	public void setNavigatorVisible(boolean value) {
		setProperty(NAVIGATOR_VISIBLE, value);
	}

	@Override
	public boolean isNavigatorVisible() {
		return getBoolean(NAVIGATOR_VISIBLE, true);
	}

	@Override
	public void setNavigatorFixed(boolean value) {
		setProperty(NAVIGATOR_FIXED, value);
	}

	@Override
	public boolean isNavigatorFixed() {
		return getBoolean(NAVIGATOR_FIXED, true);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setSectionProperties(String section, Map properties) {
		// A copy is stored, so the caller's later changes to its map do not reach the config; null
		// stores null, which reads back as no properties.
		setProperty(SECTION_PROPERTIES + section, properties == null ? null : new HashMap<String, Object>(properties));
	}

	/** Null when none are stored for the section. */
	@Override
	public Map<String, Object> getSectionProperties(String sectionKey) {
		// The stored map itself is returned, so changes made to it reach the stored value without
		// any event.
		return get(SECTION_PROPERTIES + sectionKey, null);
	}

	/** Null when none are stored for the group. */
	@Override
	public ScalablePrintProperties getScalablePrintProperties(String groupName) {
		return get(SCALABLE_PRINT_PROPERTIES + groupName, null);
	}

	@Override
	public void setScalablePrintProperties(String groupName, ScalablePrintProperties printProperties) {
		// Stored through the copy constructor, keeping the caller's object separate from the
		// stored one.
		setProperty(SCALABLE_PRINT_PROPERTIES + groupName, printProperties == null ? null : new ScalablePrintProperties(printProperties));
	}

	@Override
	public DialogBoundsConfig getDialogBoundConfig() {
		// Created and stored on the first call, so callers then edit the same bounds config in
		// place.
		return getOrCreate(DIALOG_BOUNDS_CONFIG, DialogBoundsConfig::new);
	}

	@Override
	public void setHelpTopicSelectedLanguageKeys(Long topicId, List<String> languages) {
		// Read before the store, so the extra event below can carry the previous selection.
		List<String> old = getHelpTopicSelectedLanguageKeys(topicId);
		// A veto returns before the extra event, so its listeners are not told of a refused
		// change.
		if (!setProperty(HELP_TOPIC_LANGUAGE_KEYS + topicId, languages == null ? null : new ArrayList<>(languages))) {
			return;
		}
		// the help topic panels listen for "selectedLanguageKeys"
		propertyChangeSupport.firePropertyChange("selectedLanguageKeys", old, languages);
	}

	/** Null when no selection is stored for the topic; a copy, which the caller may change. */
	@Override
	public List<String> getHelpTopicSelectedLanguageKeys(Long topicId) {
		List<String> languages = get(HELP_TOPIC_LANGUAGE_KEYS + topicId, null);
		// Copied on the way out, so the caller cannot change the stored list.
		return languages == null ? null : new ArrayList<>(languages);
	}

	// SarahAppFrameViewConfig

	@Override
	public TaskViewConfig getTaskViewConfig() {
		// Created and stored on first use; the setters below then change this one object in place.
		return getOrCreate(TASK_VIEW_CONFIG, TaskViewConfig::new);
	}

	/** The task view config changes in place; its listeners are told with the config as new value. */
	private void taskViewConfigChanged() {
		// Old value null forces PropertyChangeSupport to fire although the config object is
		// unchanged; the vetoable listeners are never asked.
		propertyChangeSupport.firePropertyChange(TASK_VIEW_CONFIG, null, getTaskViewConfig());
	}

	@Override
	public void setTaskViewConfigTaskStates(List<Byte> selectedTaskStates) {
		// The map entry stays the same object; only its content changes, so the event is fired by
		// hand.
		getTaskViewConfig().setTaskStates(selectedTaskStates);
		taskViewConfigChanged();
	}

	@Override
	public void setTaskViewConfigSortType(byte type) {
		getTaskViewConfig().setSortType(type);
		taskViewConfigChanged();
	}

	@Override
	public void setTaskViewConfigDisplayCurrentWeek(boolean display) {
		getTaskViewConfig().setDisplayCurrentWeek(display);
		taskViewConfigChanged();
	}

	@Override
	public void setTaskViewConfigColumnTypes(List<Byte> selectedColumnTypes) {
		getTaskViewConfig().setColumnTypes(selectedColumnTypes);
		taskViewConfigChanged();
	}

	@Override
	public void setTaskViewColumnWidth(byte columnType, int width) {
		getTaskViewConfig().setColumnWidth(columnType, width);
		taskViewConfigChanged();
	}

	@Override
	public Integer getTaskViewColumnWidth(byte columnType) {
		return getTaskViewConfig().getColumnWidth(columnType);
	}

	@Override
	public void setSelectedTasksOfUsersUser(long currentUserId, long selectedUserId) {
		// Keyed per current user's ID, so each user working with this config keeps a separate
		// choice.
		setProperty(SELECTED_TASKS_OF_USERS_USER + currentUserId, selectedUserId);
	}

	/** The user's own tasks until another user was chosen. */
	@Override
	public long getSelectedTasksOfUsersUser(long currentUserId) {
		// The default is currentUserId itself; the stored boxed long is unboxed on return.
		return get(SELECTED_TASKS_OF_USERS_USER + currentUserId, currentUserId);
	}

	@Override
	public TaxonomyConfigurationViewConfig getTaxonomyConfigurationViewConfig() {
		return getOrCreate(TAXONOMY_CONFIGURATION_VIEW_CONFIG, TaxonomyConfigurationViewConfig::new);
	}

	// ClarkAppFrameViewConfig: sub configurations

	/** Every block is shown until one is switched off. */
	@Override
	public byte getEnabledCreditBESummaryBlocks() {
		// (byte) 0xFF has all eight bits set.
		return getByte(CREDIT_SUMMARY_PANEL_ENABLED_BLOCKS, (byte) 0xFF);
	}

	@Override
	public void setEnabledCreditBESummaryBlocks(byte summaryBlockBitmask) {
		setProperty(CREDIT_SUMMARY_PANEL_ENABLED_BLOCKS, summaryBlockBitmask);
	}

	@Override
	public Set<SummaryReportOption> getEnabledCreditLineBESummaryReportBlocks() {
		Set<SummaryReportOption> stored = get(CREDITLINEINTEREST_SUMMARY_PANEL_ENABLED_BLOCKS, null);
		// EnumSet.copyOf returns a new set, so callers may change the result; with nothing stored
		// every option is on.
		return stored == null ? EnumSet.allOf(SummaryReportOption.class) : EnumSet.copyOf(stored);
	}

	@Override
	public void setEnabledCreditLineBESummaryReportBlocks(Set<SummaryReportOption> summaryBlocks) {
		// The empty case has its own branch because EnumSet.copyOf throws IllegalArgumentException
		// on an empty collection that is not an EnumSet. Storing an empty set instead of null
		// keeps "none enabled" apart from "nothing stored", which reads back as all options.
		setProperty(CREDITLINEINTEREST_SUMMARY_PANEL_ENABLED_BLOCKS,
				summaryBlocks == null ? null : summaryBlocks.isEmpty() ? EnumSet.noneOf(SummaryReportOption.class) : EnumSet.copyOf(summaryBlocks));
	}

	@Override
	public AssignmentTableViewConfig getAssignmentTableViewConfig() {
		// The default is a new object on each call and is never stored, so a caller that changes
		// it must pass it to the setter for the change to be kept.
		return get(ASSIGNMENT_TABLE_VIEW_CONFIG, new AssignmentTableViewConfig());
	}

	@Override
	public void setAssignmentTableViewConfig(AssignmentTableViewConfig configuration) {
		setProperty(ASSIGNMENT_TABLE_VIEW_CONFIG, configuration);
	}

	@Override
	public void setExternalBookingDialogConfig(ExternalBookingDialogConfig config) {
		setProperty(EXTERNAL_BOOKING_DIALOG_CONFIG, config);
	}

	@Override
	public ExternalBookingDialogConfig getExternalBookingDialogConfig() {
		// Same as above: a fresh, unstored default on each call until a config is set.
		return get(EXTERNAL_BOOKING_DIALOG_CONFIG, new ExternalBookingDialogConfig());
	}

	@Override
	public void setFormChartConfig(FinancialChartViewConfig config) {
		setProperty(FORM_BE_CHART_CONFIG, config);
	}

	@Override
	public FinancialChartViewConfig getFormChartConfig() {
		return get(FORM_BE_CHART_CONFIG, new FinancialChartViewConfig());
	}

	@Override
	public FinancialChartViewConfig getFinancialChartViewConfig() {
		// Form and financial charts use separate keys, so each keeps its own chart config.
		return get(FINANCIAL_CHART_CONFIG, new FinancialChartViewConfig());
	}

	@Override
	public void setFinancialChartViewConfig(FinancialChartViewConfig chartViewConfig) {
		setProperty(FINANCIAL_CHART_CONFIG, chartViewConfig);
	}

	@Override
	public byte getRetainedEarningsPositionViewType() {
		// The default is the interface's constant for all positions.
		return getByte(RETAINEDEARNINGS_POSITION_VIEW_TYPE, RETAINEDEARNINGS_POSITION_VIEW_TYPE_ALL);
	}

	@Override
	public void setRetainedEarningsPositionViewType(byte viewType) {
		setProperty(RETAINEDEARNINGS_POSITION_VIEW_TYPE, viewType);
	}

	@Override
	public boolean isInvertRates() {
		return getBoolean(INVERT_RATES, false);
	}

	@Override
	public void setInvertRates(boolean invertRates) {
		setProperty(INVERT_RATES, invertRates);
	}

	@Override
	public boolean isShowFiveDigitsForCurrencyRates() {
		return getBoolean(SHOW_FIVE_DIGITS_FOR_CURRENCY_RATES, false);
	}

	@Override
	public void setShowFiveDigitsForCurrencyRates(boolean showFiveDigitsForCurrencyRates) {
		setProperty(SHOW_FIVE_DIGITS_FOR_CURRENCY_RATES, showFiveDigitsForCurrencyRates);
	}

	@Override
	public boolean shouldShowComments() {
		return getBoolean(SHOW_COMMENTS, true);
	}

	@Override
	public void setShouldShowComments(boolean showShowComments) {
		setProperty(SHOW_COMMENTS, showShowComments);
	}

	@Override
	public void setDebitCreditView(boolean debitCreditView) {
		setProperty(SHOW_DEFAULT_BE_DEBIT_CREDIT, debitCreditView);
	}

	@Override
	public boolean isDebitCreditView() {
		return getBoolean(SHOW_DEFAULT_BE_DEBIT_CREDIT, false);
	}

	// dimension selections

	/**
	 * Whether the selected financial view config has a value column taking this dimension from the
	 * first (xxx1 keys) or the second (compare/xxx2 keys) selection row.
	 */
	@Override
	public boolean isDimensionPropertyEnabled(String property) {
		// Goes through getFinancialViewConfig, so the stored config or its fallback decides.
		IdentifiableView view = getFinancialViewConfig();
		// Null and any view that is not a FinancialViewConfigNode turn off every dimension.
		if (!(view instanceof FinancialViewConfigNode)) {
			return false;
		}
		FinancialViewConfig config = ((FinancialViewConfigNode) view).getConfig();
		// A null property throws NullPointerException in this string switch; keys not listed, such
		// as the journal keys, are never enabled.
		switch (property) {
			case MONTHRANGE1: return config.needsPeriodChooser(DimensionGridType.FIRST_GRID);
			case MONTHRANGE2: return config.needsPeriodChooser(DimensionGridType.SECOND_GRID);
			case VALUATIONLEVEL1: return config.needsValuationLevelField(DimensionGridType.FIRST_GRID);
			case VALUATIONLEVEL2: return config.needsValuationLevelField(DimensionGridType.SECOND_GRID);
			case TIMELEVEL1: return config.needsTimeLevelField(DimensionGridType.FIRST_GRID);
			case TIMELEVEL2: return config.needsTimeLevelField(DimensionGridType.SECOND_GRID);
			case CONSOLIDATABLE1: return config.needsConsolidatableSelectionField(DimensionGridType.FIRST_GRID);
			case CONSOLIDATABLE2: return config.needsConsolidatableSelectionField(DimensionGridType.SECOND_GRID);
			case DISPLAY_CURRENCY1: return config.needsDisplayCurrencySelectionField(DimensionGridType.FIRST_GRID);
			case DISPLAY_CURRENCY2: return config.needsDisplayCurrencySelectionField(DimensionGridType.SECOND_GRID);
			case TRANSACTION_CURRENCY1: return config.needsTransactionCurrencySelectionField(DimensionGridType.FIRST_GRID);
			case TRANSACTION_CURRENCY2: return config.needsTransactionCurrencySelectionField(DimensionGridType.SECOND_GRID);
			case LEGALENTITYPARTNER1: return config.needsLegalEntityPartnerField(DimensionGridType.FIRST_GRID);
			case LEGALENTITYPARTNER2: return config.needsLegalEntityPartnerField(DimensionGridType.SECOND_GRID);
			default: return false;
		}
	}

	/** The first selection if its row is in use, else the second if that one is, else the first. */
	private <T> T firstEnabled(String property1, T value1, String property2, Supplier<T> value2) {
		// Example: display currency 1 unused and display currency 2 used gives value2; row 1 in
		// use or both unused gives value1. value1 is always evaluated, while value2 is a Supplier,
		// so row 2's lookup runs only when it is chosen.
		if (!isDimensionPropertyEnabled(property1) && isDimensionPropertyEnabled(property2)) {
			return value2.get();
		}
		return value1;
	}

	@Override
	public DisplayCurrencyTreeDataNode getFirstEnabledDisplayCurrency() {
		return firstEnabled(DISPLAY_CURRENCY1, getDisplayCurrency1(), DISPLAY_CURRENCY2, this::getDisplayCurrency2);
	}

	@Override
	public TransactionCurrencyTreeDataNode getFirstEnabledTransactionCurrency() {
		return firstEnabled(TRANSACTION_CURRENCY1, getTransactionCurrency1(), TRANSACTION_CURRENCY2, this::getTransactionCurrency2);
	}

	@Override
	public IdentifiableView getFirstEnabledTimeLevel() {
		return firstEnabled(TIMELEVEL1, getTimeLevel1(), TIMELEVEL2, this::getTimeLevel2);
	}

	@Override
	public TreeDataNode getFirstEnabledConsolidatable() {
		return firstEnabled(CONSOLIDATABLE1, getConsolidatable1(), CONSOLIDATABLE2, this::getConsolidatable2);
	}

	@Override
	public IdentifiableView getFirstEnabledValuationLevel() {
		return firstEnabled(VALUATIONLEVEL1, getValuationLevel1(), VALUATIONLEVEL2, this::getValuationLevel2);
	}

	@Override
	public IdentifiableView getFirstEnabledLegalEntityPartner() {
		return firstEnabled(LEGALENTITYPARTNER1, getLegalEntityPartner1(), LEGALENTITYPARTNER2, this::getLegalEntityPartner2);
	}

	/** Without a choice the default display currency, which the value columns resolve per organisation element. */
	private DisplayCurrencyTreeDataNode getDisplayCurrency(String property) {
		DisplayCurrencyTreeDataNode stored = get(property, null);
		// The default currency is looked up on each call and never stored.
		return stored != null ? stored : (DisplayCurrencyTreeDataNode) DimensionAccess.getInstance().getCurrency2TreeDataModel()
				.getCurrencyElement(SummaKeys.Constants.Currency2.DEFAULT_DISPLAY_CURRENCY_OID);
	}

	@Override
	public DisplayCurrencyTreeDataNode getDisplayCurrency1() {
		return getDisplayCurrency(DISPLAY_CURRENCY1);
	}

	@Override
	public void setDisplayCurrency1(DisplayCurrencyTreeDataNode displayCurrency) {
		setProperty(DISPLAY_CURRENCY1, displayCurrency);
	}

	@Override
	public void forceDisplayCurrency1(DisplayCurrencyTreeDataNode displayCurrency) {
		force(DISPLAY_CURRENCY1, displayCurrency);
	}

	@Override
	public DisplayCurrencyTreeDataNode getDisplayCurrency2() {
		return getDisplayCurrency(DISPLAY_CURRENCY2);
	}

	@Override
	public void setDisplayCurrency2(DisplayCurrencyTreeDataNode displayCurrency) {
		setProperty(DISPLAY_CURRENCY2, displayCurrency);
	}

	@Override
	public void forceDisplayCurrency2(DisplayCurrencyTreeDataNode displayCurrency) {
		force(DISPLAY_CURRENCY2, displayCurrency);
	}

	@Override
	public TransactionCurrencyTreeDataNode getTransactionCurrency1() {
		// No default: null until a transaction currency is chosen.
		return get(TRANSACTION_CURRENCY1, null);
	}

	@Override
	public void setTransactionCurrency1(TransactionCurrencyTreeDataNode transactionCurrency) {
		setProperty(TRANSACTION_CURRENCY1, transactionCurrency);
	}

	@Override
	public void forceTransactionCurrency1(TransactionCurrencyTreeDataNode transactionCurrency) {
		force(TRANSACTION_CURRENCY1, transactionCurrency);
	}

	@Override
	public TransactionCurrencyTreeDataNode getTransactionCurrency2() {
		return get(TRANSACTION_CURRENCY2, null);
	}

	@Override
	public void setTransactionCurrency2(TransactionCurrencyTreeDataNode transactionCurrency) {
		setProperty(TRANSACTION_CURRENCY2, transactionCurrency);
	}

	@Override
	public void forceTransactionCurrency2(TransactionCurrencyTreeDataNode transactionCurrency) {
		force(TRANSACTION_CURRENCY2, transactionCurrency);
	}

	/**
	 * Time level selections start at the actual time level, which callers resolve without a null check; a level deleted
	 * meanwhile gives way to it too (as DimensionAccess.getTimeLevelMonthRange does), e.g. for Belege opened afterwards.
	 */
	private IdentifiableView getTimeLevel(String property) {
		// Registered on the first time level read rather than in the constructor; the flag keeps
		// it from being added twice.
		if (!followingTimeLevels) {
			followingTimeLevels = true;
			DataModelAccess.addDataModelListener(DimensionAccess.getInstance().getTimeLevelDataModel(), timeLevelsListener);
		}
		IdentifiableView stored = get(property, null);
		// A stored level whose object ID the dimension model no longer knows counts as unset, so
		// the actual time level is returned instead.
		return stored != null && DimensionAccess.getInstance().getTimeLevelOrFolder(stored.getObjectID()) != null ? stored
				: DimensionAccess.getInstance().getActualTimeLevel();
	}

	/**
	 * True once the listener is on the time level model; kill reads it to decide whether to remove
	 * the listener.
	 */
	private boolean followingTimeLevels;

	/** A chosen level deleted meanwhile is replaced by the actual level, and the property's listeners are told. */
	private final DataModelListener timeLevelsListener = event -> {
		// Only these four keys, and only when they hold a value, are checked on each model event.
		for (String property : new String[] {TIMELEVEL1, TIMELEVEL2, JOURNAL_TIMELEVEL, CURRENCY_TIMELEVEL}) {
			// getTimeLevel returns the stored object while its level exists, so the identity test
			// is true only after a fallback. Example: TIMELEVEL1 holds level X; X is deleted,
			// getTimeLevel returns the actual level A, and A != X.
			if (properties.get(property) != null && getTimeLevel(property) != properties.get(property)) {
				// force stores the replacement without a veto and tells the change listeners.
				force(property, getTimeLevel(property));
			}
		}
	};

	@Override
	public IdentifiableView getTimeLevel1() {
		return getTimeLevel(TIMELEVEL1);
	}

	@Override
	public void setTimeLevel1(IdentifiableView timeLevel) {
		setProperty(TIMELEVEL1, timeLevel);
	}

	@Override
	public void forceTimeLevel1(IdentifiableView timeLevel) {
		force(TIMELEVEL1, timeLevel);
	}

	@Override
	public IdentifiableView getTimeLevel2() {
		return getTimeLevel(TIMELEVEL2);
	}

	@Override
	public void setTimeLevel2(IdentifiableView timeLevel2) {
		setProperty(TIMELEVEL2, timeLevel2);
	}

	@Override
	public void forceTimeLevel2(IdentifiableView timeLevel2) {
		force(TIMELEVEL2, timeLevel2);
	}

	@Override
	public IdentifiableView getJournalTimeLevel() {
		return getTimeLevel(JOURNAL_TIMELEVEL);
	}

	@Override
	public void setJournalTimeLevel(IdentifiableView journalTimeLevel) {
		setProperty(JOURNAL_TIMELEVEL, journalTimeLevel);
	}

	@Override
	public void forceJournalTimeLevel(IdentifiableView journalTimeLevel) {
		force(JOURNAL_TIMELEVEL, journalTimeLevel);
	}

	@Override
	public IdentifiableView getCurrencyTimeLevel() {
		return getTimeLevel(CURRENCY_TIMELEVEL);
	}

	@Override
	public void setCurrencyTimeLevel(IdentifiableView currencyTimeLevel) {
		setProperty(CURRENCY_TIMELEVEL, currencyTimeLevel);
	}

	@Override
	public void forceCurrencyTimeLevel(IdentifiableView currencyTimeLevel) {
		force(CURRENCY_TIMELEVEL, currencyTimeLevel);
	}

	/** Without a choice the whole range of the row's time level. */
	private MonthRange getMonthRange(String property, IdentifiableView timeLevel) {
		MonthRange stored = get(property, null);
		// A stored range wins; without a range and with a null time level the result is null.
		return stored != null || timeLevel == null ? stored : DimensionAccess.getInstance().getTimeLevelMonthRange(timeLevel);
	}

	@Override
	public MonthRange getMonthRange1() {
		// getTimeLevel1 is evaluated even when a range is stored, so this call can register the
		// time level listener.
		return getMonthRange(MONTHRANGE1, getTimeLevel1());
	}

	@Override
	public void setMonthRange1(MonthRange monthRange) {
		setProperty(MONTHRANGE1, monthRange);
	}

	@Override
	public void forceMonthRange1(MonthRange monthRange) {
		force(MONTHRANGE1, monthRange);
	}

	@Override
	public MonthRange getMonthRange2() {
		return getMonthRange(MONTHRANGE2, getTimeLevel2());
	}

	@Override
	public void setMonthRange2(MonthRange monthRange2) {
		setProperty(MONTHRANGE2, monthRange2);
	}

	@Override
	public void forceMonthRange2(MonthRange monthRange2) {
		force(MONTHRANGE2, monthRange2);
	}

	/** Without a choice the first valuation level (or group) of the model, in tree order. */
	private IdentifiableView getValuationLevel(String property) {
		IdentifiableView stored = get(property, null);
		if (stored != null) {
			return stored;
		}
		// The default is rebuilt from the model on each call, with valuation level groups and
		// delta valuation levels included in the list.
		List<ValuationLevelTreeDataNode> levels = DimensionAccess.getInstance().getValuationLevelTreeDataModel()
				.createValuationLevelList(ValuationLevelTreeDataModel.Include.VALUATION_LEVEL_GROUPS, ValuationLevelTreeDataModel.Include.DELTA_VALUATION_LEVELS);
		// Null when the model yields no level.
		return levels.isEmpty() ? null : levels.get(0);
	}

	@Override
	public IdentifiableView getValuationLevel1() {
		return getValuationLevel(VALUATIONLEVEL1);
	}

	@Override
	public void setValuationLevel1(IdentifiableView valuationLevel) {
		setProperty(VALUATIONLEVEL1, valuationLevel);
	}

	@Override
	public void forceValuationLevel1(IdentifiableView valuationLevel) {
		force(VALUATIONLEVEL1, valuationLevel);
	}

	@Override
	public IdentifiableView getValuationLevel2() {
		return getValuationLevel(VALUATIONLEVEL2);
	}

	@Override
	public void setValuationLevel2(IdentifiableView valuationLevel2) {
		setProperty(VALUATIONLEVEL2, valuationLevel2);
	}

	@Override
	public void forceValuationLevel2(IdentifiableView valuationLevel2) {
		force(VALUATIONLEVEL2, valuationLevel2);
	}

	/** Without a choice the value query partner, which a stored view without a partner stands for. */
	private IdentifiableView getLegalEntityPartner(String property) {
		IdentifiableView stored = get(property, null);
		// The default is looked up on each call and never stored.
		return stored != null ? stored : DimensionAccess.getInstance().findQueryLegalEntityPartner();
	}

	@Override
	public IdentifiableView getLegalEntityPartner1() {
		return getLegalEntityPartner(LEGALENTITYPARTNER1);
	}

	@Override
	public void setLegalEntityPartner1(IdentifiableView legalEntityPartner) {
		setProperty(LEGALENTITYPARTNER1, legalEntityPartner);
	}

	@Override
	public void forceLegalEntityPartner1(IdentifiableView legalEntityPartner) {
		force(LEGALENTITYPARTNER1, legalEntityPartner);
	}

	@Override
	public IdentifiableView getLegalEntityPartner2() {
		return getLegalEntityPartner(LEGALENTITYPARTNER2);
	}

	@Override
	public void setLegalEntityPartner2(IdentifiableView legalEntityPartner2) {
		setProperty(LEGALENTITYPARTNER2, legalEntityPartner2);
	}

	@Override
	public void forceLegalEntityPartner2(IdentifiableView legalEntityPartner2) {
		force(LEGALENTITYPARTNER2, legalEntityPartner2);
	}

	/**
	 * An unset path is the first organisation element below the root, whose values the sections can
	 * show (without one the root, the same path the selection fields store for "no selection"); the
	 * journal's is the accounting area root.
	 */
	private TreeDataNode[] getPath(String property, boolean journal) {
		TreeDataNode[] stored = get(property, null);
		if (stored != null) {
			// A clone, so callers cannot rearrange the stored path; the nodes themselves are
			// shared.
			return stored.clone();
		}
		DimensionAccess access = DimensionAccess.getInstance();
		if (journal) {
			// Journal default: a one-element path holding the accounting area root.
			return new TreeDataNode[] {access.getAccountingAreaDataModel().getRoot()};
		}
		TreeDataNode root = access.getFilteredOrganisationElementDataModel().getRoot();
		// Example: a root with children [A, B] gives [root, A]; a root without children gives
		// [root].
		return root.getChildCount() > 0 ? new TreeDataNode[] {root, root.getChildren().get(0)} : new TreeDataNode[] {root};
	}

	private static TreeDataNode[] copy(TreeDataNode[] path) {
		// Paths are copied on the way in as well, so a caller changing its array afterwards leaves
		// the stored path alone; null passes through.
		return path == null ? null : path.clone();
	}

	@Override
	public TreeDataNode getConsolidatable1() {
		// With nothing stored this is the first organisation element below the root, or the root
		// itself.
		return last(getConsolidatablePath1());
	}

	@Override
	public TreeDataNode[] getConsolidatablePath1() {
		return getPath(CONSOLIDATABLE1, false);
	}

	@Override
	public void setConsolidatablePath1(TreeDataNode[] consolidatablePath) {
		setProperty(CONSOLIDATABLE1, copy(consolidatablePath));
	}

	@Override
	public void forceConsolidatablePath1(TreeDataNode[] consolidatablePath) {
		force(CONSOLIDATABLE1, copy(consolidatablePath));
	}

	@Override
	public TreeDataNode getConsolidatable2() {
		return last(getConsolidatablePath2());
	}

	@Override
	public TreeDataNode[] getConsolidatablePath2() {
		return getPath(CONSOLIDATABLE2, false);
	}

	@Override
	public void setConsolidatablePath2(TreeDataNode[] consolidatablePath2) {
		setProperty(CONSOLIDATABLE2, copy(consolidatablePath2));
	}

	@Override
	public void forceConsolidatablePath2(TreeDataNode[] consolidatablePath2) {
		force(CONSOLIDATABLE2, copy(consolidatablePath2));
	}

	@Override
	public TreeDataNode getJournalConsolidatable() {
		return last(getJournalConsolidatablePath());
	}

	@Override
	public TreeDataNode[] getJournalConsolidatablePath() {
		return getPath(JOURNAL_CONSOLIDATABLE, true);
	}

	@Override
	public void setJournalConsolidatablePath(TreeDataNode[] consolidatablePath) {
		setProperty(JOURNAL_CONSOLIDATABLE, copy(consolidatablePath));
	}

	@Override
	public void forceJournalConsolidatablePath(TreeDataNode[] consolidatablePath) {
		force(JOURNAL_CONSOLIDATABLE, copy(consolidatablePath));
	}

	@Override
	public TreeDataNode getAccountOverviewConsolidatable() {
		return last(getAccountOverviewConsolidatablePath());
	}

	@Override
	public void setAccountOverviewConsolidatablePath(TreeDataNode[] consolidatablePath) {
		setProperty(ACCOUNTOVERVIEW_CONSOLIDATABLE, copy(consolidatablePath));
	}

	@Override
	public TreeDataNode[] getAccountOverviewConsolidatablePath() {
		// Uses the organisation element default, not the journal's accounting area root.
		return getPath(ACCOUNTOVERVIEW_CONSOLIDATABLE, false);
	}

	@Override
	public void forceAccountOverviewConsolidatablePath(TreeDataNode[] consolidatablePath) {
		force(ACCOUNTOVERVIEW_CONSOLIDATABLE, copy(consolidatablePath));
	}

	@Override
	public boolean areConfiguredConsolidablesDifferent() {
		IdentifiableView view = getFinancialViewConfig();
		// False unless a FinancialViewConfigNode is selected; otherwise the config compares the
		// two rows' consolidatables, defaults included.
		return view instanceof FinancialViewConfigNode
				&& ((FinancialViewConfigNode) view).getConfig().containsDifferentConsolidatables(getConsolidatable1(), getConsolidatable2());
	}

	@Override
	public boolean areConfiguredValuationLevelsDifferent() {
		IdentifiableView view = getFinancialViewConfig();
		IdentifiableView level1 = getValuationLevel1();
		IdentifiableView level2 = getValuationLevel2();
		// A level that is not a ValuationLevelTreeDataNode, such as a group, is passed as null.
		return view instanceof FinancialViewConfigNode
				&& ((FinancialViewConfigNode) view).getConfig().containsDifferentValuationLevels(
						level1 instanceof ValuationLevelTreeDataNode ? (ValuationLevelTreeDataNode) level1 : null,
						level2 instanceof ValuationLevelTreeDataNode ? (ValuationLevelTreeDataNode) level2 : null);
	}

	@Override
	public ValuationLevelTreeDataNode getDefaultBookingValuationLevel() {
		// none chosen in a booking dialog yet: the model's default booking valuation level
		ValuationLevelTreeDataNode level = get(DEFAULT_BOOKING_VALUATIONLEVEL, null);
		return level != null ? level : com.calnolio.summa.client.serveraccess.DimensionAccess.getInstance().getValuationLevelTreeDataModel()
				.getDefaultBookingValuationLevel(com.calnolio.summa.client.serveraccess.DimensionAccess.readDefaultValuationLevelLockedForManualBookingsBooleanSupplier);
	}

	@Override
	public void setLastSelectedBookingValuationLevel(ValuationLevelTreeDataNode valuationLevel) {
		// Writes the key that getDefaultBookingValuationLevel reads, so the last selection becomes
		// the default.
		setProperty(DEFAULT_BOOKING_VALUATIONLEVEL, valuationLevel);
	}

	@Override
	public ValuationLevelTreeDataNode getLastSelectedBaseValuationLevel() {
		// No default: null until setDefaultBookingBaseValuationLevel has stored a level under this
		// key.
		return get(DEFAULT_BOOKING_BASE_VALUATIONLEVEL, null);
	}

	@Override
	public void setDefaultBookingBaseValuationLevel(ValuationLevelTreeDataNode valuationLevel) {
		setProperty(DEFAULT_BOOKING_BASE_VALUATIONLEVEL, valuationLevel);
	}

	@Override
	public void setLastSelectedMonthRange(MonthRange monthRange) {
		setProperty(DEFAULT_BOOKING_MONTHRANGE, monthRange);
	}

	@Override
	public MonthRange getLastSelectedMonthRange() {
		return get(DEFAULT_BOOKING_MONTHRANGE, null);
	}

	@Override
	public void setMultidimensionalSelectionMap(long formTemplateId, Map<String, Long> selectionMap) {
		// Keyed per form template ID; a copy is stored, and null stores null.
		setProperty(MULTI_JOURNAL + formTemplateId, selectionMap == null ? null : new HashMap<>(selectionMap));
	}

	/** Null when nothing is stored for the template. */
	@Override
	public Map<String, Long> getMultidimensionalSelectionMap(long formTemplateId) {
		Map<String, Long> stored = get(MULTI_JOURNAL + formTemplateId, null);
		// Copied on the way out, so the caller may change the map freely.
		return stored == null ? null : new HashMap<>(stored);
	}

	/**
	 * The stored config resolved to its current node in the view config model; without one (or
	 * when it is gone) the model's first view config.
	 */
	@Override
	public IdentifiableView getFinancialViewConfig() {
		IdentifiableView stored = get(FINANCIAL_VIEW_CONFIG, null);
		TreeDataModel model = DataModelAccess.get(FinancialViewConfigDMG.class);
		// The stored view is resolved by object ID on each call, so the caller gets the model's
		// node for that ID rather than the stored object.
		TreeDataNode node = stored == null ? null : model.getTreeDataNodeForOID(stored.getObjectID());
		if (node instanceof FinancialViewConfigNode) {
			return node;
		}
		TreeDataNode first = model.getTreeDataNode(candidate -> candidate instanceof FinancialViewConfigNode);
		// If no stored node resolves, the model's first FinancialViewConfigNode is used; failing
		// that the stored view, which may be null.
		return first != null ? first : stored;
	}

	@Override
	public void setFinancialViewConfig(IdentifiableView financialViewConfig) {
		setProperty(FINANCIAL_VIEW_CONFIG, financialViewConfig);
	}

	@Override
	public void forceFinancialViewConfig(IdentifiableView financialViewConfig) {
		force(FINANCIAL_VIEW_CONFIG, financialViewConfig);
	}

	@Override
	public Rectangle getFinancialViewConfigDialogBounds() {
		Rectangle stored = get(FVC_DIALOG_BOUNDS, null);
		// Rectangle is mutable, so it is copied in both directions; the default is x 100, y 100,
		// width 1000, height 700.
		return stored == null ? new Rectangle(100, 100, 1000, 700) : new Rectangle(stored);
	}

	@Override
	public void setFinancialViewConfigDialogBounds(Rectangle bounds) {
		setProperty(FVC_DIALOG_BOUNDS, bounds == null ? null : new Rectangle(bounds));
	}

	@Override
	public int getFinancialViewConfigColumnTabSplitpaneLocation() {
		return getInt(FVC_COLUMNTAB_SPLITPANE_LOC, 250);
	}

	@Override
	public void setFinancialViewConfigColumnTabSplitpaneLocation(int location) {
		setProperty(FVC_COLUMNTAB_SPLITPANE_LOC, location);
	}

	@Override
	public int getFinancialViewConfigDialogSplitpaneLocation() {
		return getInt(FVC_DIALOG_SPLITPANE_LOC, 250);
	}

	@Override
	public void setFinancialViewConfigDialogSplitpaneLocation(int location) {
		setProperty(FVC_DIALOG_SPLITPANE_LOC, location);
	}

	@Override
	public boolean isJournalPropertiesSynchronized() {
		return getBoolean(JOURNAL_SYNCHRONIZATION, false);
	}

	@Override
	public void setJournalPropertiesSynchronized(boolean synchronize) {
		setProperty(JOURNAL_SYNCHRONIZATION, synchronize);
	}

	// view options

	@Override
	public int getViewType() {
		// PERIOD_VIEW until another view type is stored.
		return getInt(VIEW_TYPE, PERIOD_VIEW);
	}

	@Override
	public void setViewType(int viewType) {
		setProperty(VIEW_TYPE, viewType);
	}

	/** 23 reads moving data; the financial toolbar switches between 23 and 25. */
	@Override
	public byte getLedgerGetType() {
		return getByte(LEDGER_GET_TYPE, (byte) 23);
	}

	@Override
	public void setLedgerGetType(byte ledgerGetType) {
		setProperty(LEDGER_GET_TYPE, ledgerGetType);
	}

	@Override
	public byte getAccountShowType() {
		return getByte(ACCOUNT_SHOW_TYPE, ALL_ACCOUNTS);
	}

	@Override
	public void setAccountShowType(byte accountShowType) {
		setProperty(ACCOUNT_SHOW_TYPE, accountShowType);
	}

	@Override
	public byte getAccountOverviewAccountShowType() {
		return getByte(ACCOUNTOVERVIEW_ACCOUNT_SHOW_TYPE, ALL_ACCOUNTS);
	}

	@Override
	public void setAccountOverviewAccountShowType(byte accountShowType) {
		setProperty(ACCOUNTOVERVIEW_ACCOUNT_SHOW_TYPE, accountShowType);
	}

	@Override
	public byte getJournalAccountShowType() {
		return getByte(JOURNAL_ACCOUNT_SHOW_TYPE, ALL_ACCOUNTS);
	}

	@Override
	public void setJournalAccountShowType(byte journalAccountShowType) {
		setProperty(JOURNAL_ACCOUNT_SHOW_TYPE, journalAccountShowType);
	}

	@Override
	public boolean getJournalCumulatedValues() {
		return getBoolean(JOURNAL_CUMULATED_VALUES, false);
	}

	@Override
	public void setJournalCumulatedValues(boolean journalCumulatedValues) {
		setProperty(JOURNAL_CUMULATED_VALUES, journalCumulatedValues);
	}

	/** The stored periodicity kept to those the period model offers (months when none is stored). */
	@Override
	public Periodicity getPeriodicity() {
		// Validation runs on each read; the stored value itself stays as it was set.
		return ClarkAppFrameViewConfigValidators.PeriodicityValidator.validate(DimensionAccess.getInstance().getPeriodModel(),
				get(PERIODICITY, Month.periodicity));
	}

	@Override
	public void setPeriodicity(Periodicity periodicity) {
		setProperty(PERIODICITY, periodicity);
	}

	@Override
	public byte getFormBEDigitType() {
		return getByte(FORM_BE_DIGIT_TYPE, DIGIT_STANDARD);
	}

	@Override
	public void setFormBEDigitType(byte formBEDigitType) {
		setProperty(FORM_BE_DIGIT_TYPE, formBEDigitType);
	}

	@Override
	public int getFormBEDecimalDigits() {
		return getInt(FORM_BE_DECIMAL_DIGITS, DECIMAL_DIGITS_SHOW);
	}

	@Override
	public void setFormBEDecimalDigits(int formBEDecimalDigits) {
		setProperty(FORM_BE_DECIMAL_DIGITS, formBEDecimalDigits);
	}

	@Override
	public HideElementsConfiguration getHideElementsConfiguration() {
		// A fresh, unstored default on each call, as with the other getters that pass a default to
		// get.
		return get(HIDE_ELEMENTS_CONFIGURATION, new HideElementsConfiguration());
	}

	@Override
	public void setHideElementsConfiguration(HideElementsConfiguration hideElementsConfiguration) {
		setProperty(HIDE_ELEMENTS_CONFIGURATION, hideElementsConfiguration);
	}

	@Override
	public TrafficLightConfiguration getTrafficLightConfiguration() {
		// createDefault is called on each read until a configuration is set.
		return get(TRAFFIC_LIGHT_CONFIGURATION, TrafficLightConfiguration.createDefault());
	}

	@Override
	public void setTrafficLightConfiguration(TrafficLightConfiguration comparatorConfiguration) {
		setProperty(TRAFFIC_LIGHT_CONFIGURATION, comparatorConfiguration);
	}

	@Override
	public DigitAndPeriodViewConfig getDigitAndPeriodViewConfig() {
		return get(DIGIT_AND_PERIOD_VIEW_CONFIG, DigitAndPeriodViewConfig.createDefault());
	}

	@Override
	public void setDigitAndPeriodViewConfig(DigitAndPeriodViewConfig digitAndPeriodViewConfig) {
		setProperty(DIGIT_AND_PERIOD_VIEW_CONFIG, digitAndPeriodViewConfig);
	}

	@Override
	public FinancialSectionColumnWidths getFinancialSectionColumnWidths() {
		return get(FINANCIAL_SECTION_COLUMN_WIDTHS, new FinancialSectionColumnWidths());
	}

	@Override
	public void setFinancialSectionColumnWidths(FinancialSectionColumnWidths financialSectionColumnWidths) {
		setProperty(FINANCIAL_SECTION_COLUMN_WIDTHS, financialSectionColumnWidths);
	}

	@Override
	public void setHistoricalRatesPanel(boolean showHistoricalRates) {
		setProperty(SHOW_HISTORICAL_RATES, showHistoricalRates);
	}

	@Override
	public boolean isShowHistoricalRates() {
		return getBoolean(SHOW_HISTORICAL_RATES, false);
	}

	@Override
	public PartnerAccountConsolidationBEColumnWidths getPartnerAccountConsolidationBEColumnWidths() {
		// A new default on each call until column widths are set.
		return get(PARTNER_ACCOUNT_CONSOLIDATION_BE_COLUMN_WIDTHS, new PartnerAccountConsolidationBEColumnWidths());
	}

	@Override
	public void setPartnerAccountConsolidationBEColumnWidths(PartnerAccountConsolidationBEColumnWidths columnWidths) {
		setProperty(PARTNER_ACCOUNT_CONSOLIDATION_BE_COLUMN_WIDTHS, columnWidths);
	}

	@Override
	public boolean getPartnerAccountConsolidationBEShowOnlyCombinationsWithValues() {
		return getBoolean(PARTNER_ACCOUNT_CONSOLIDATION_BE_SHOW_ONLY_COMBINATIONS_WITH_VALUES, false);
	}

	@Override
	public void setPartnerAccountConsolidationBEShowOnlyCombinationsWithValues(boolean findCombinationsWithValues) {
		setProperty(PARTNER_ACCOUNT_CONSOLIDATION_BE_SHOW_ONLY_COMBINATIONS_WITH_VALUES, findCombinationsWithValues);
	}

	/** -1 until set: the split pane gives its left part (e.g. Konsolidierung der Vorräte's Leistungsbeziehungen) its preferred width. */
	@Override
	public int getPartnerAccountConsolidationBEHorizontalDividerPosition() {
		return getInt(PARTNER_ACCOUNT_CONSOLIDATION_BE_HORIZONTAL_DIVIDER_POSITION, -1);
	}

	@Override
	public void setPartnerAccountConsolidationBEHorizontalDividerPosition(int dividerPosition) {
		setProperty(PARTNER_ACCOUNT_CONSOLIDATION_BE_HORIZONTAL_DIVIDER_POSITION, dividerPosition);
	}

	/** 0 until set: the tabs read zero or less as "use their own default". */
	@Override
	public int getPartnerAccountConsolidationBEVerticalDividerPosition() {
		return getInt(PARTNER_ACCOUNT_CONSOLIDATION_BE_VERTICAL_DIVIDER_POSITION, 0);
	}

	@Override
	public void setPartnerAccountConsolidationBEVerticalDividerPosition(int dividerPosition) {
		setProperty(PARTNER_ACCOUNT_CONSOLIDATION_BE_VERTICAL_DIVIDER_POSITION, dividerPosition);
	}

	@Override
	public int getStatisticModelAssignmentPositionColumnWidth() {
		// 200 until a width is stored.
		return getInt(STATISTIC_MODEL_ASSIGNMENT_POSITION_COLUMN_WIDTH, 200);
	}

	@Override
	public void setStatisticModelAssignmentPositionColumnWidth(int columnWidth) {
		setProperty(STATISTIC_MODEL_ASSIGNMENT_POSITION_COLUMN_WIDTH, columnWidth);
	}

	@Override
	public void setViewConfigColumnWidths(String viewConfigKey, BusinessEventColumnWidths viewConfigColumnWidths) {
		// The caller's key is used directly as the map key, with no prefix, so it must differ from
		// every other key of this config.
		setProperty(viewConfigKey, viewConfigColumnWidths);
	}

	@Override
	public BusinessEventColumnWidths getViewConfigColumnWidths(String viewConfigKey) {
		// A fresh, unstored default for any key with nothing stored.
		return get(viewConfigKey, new BusinessEventColumnWidths());
	}

	@Override
	public PeriodFormViewState getPeriodFormViewState() {
		// A new state on each call until one is set.
		return get(FORM_BE_PERIOD_STATE, new PeriodFormViewState());
	}

	/**
	 * True only when a changed state was accepted. Storing the state touches no difference column
	 * setting here, so the flag leaves nothing to prevent.
	 */
	@Override
	public boolean setPeriodFormViewState(PeriodFormViewState stateDiff, boolean preventRelativeDifferenceSideEffect) {
		// Objects.equals runs first, so an equal state returns false without reaching setProperty,
		// which would return true. Example: passing the same state twice gives false on the second
		// call. The flag parameter is never read.
		return !Objects.equals(stateDiff, getProperty(FORM_BE_PERIOD_STATE)) && setProperty(FORM_BE_PERIOD_STATE, stateDiff);
	}

	@Override
	public History getHistory() {
		// The same History on every call; createCopy gives the copy a new one.
		return history;
	}

	@Override
	public ClarkAppFrameViewConfig createBusinessEventCopy() {
		return new BusinessEventCopyClarkAppFrameViewConfigImpl(this);
	}

	@Override
	public boolean isShowRelativeDifferenceColumns() {
		return getBoolean(RELATIVE_DIFFERENCE_COLUMNS, false);
	}

	@Override
	public void setShowRelativeDifferenceColumns(boolean showRelativeDifferenceColumns) {
		setProperty(RELATIVE_DIFFERENCE_COLUMNS, showRelativeDifferenceColumns);
	}

	@Override
	public boolean isShowAbsoluteDifferenceColumns() {
		return getBoolean(ABSOLUTE_DIFFERENCE_COLUMNS, false);
	}

	@Override
	public void setShowAbsoluteDifferenceColumns(boolean showAbsoluteDifferenceColumns) {
		setProperty(ABSOLUTE_DIFFERENCE_COLUMNS, showAbsoluteDifferenceColumns);
	}

	@Override
	public boolean isShowQuarterSubTotalColumns() {
		return getBoolean(QUARTER_SUB_TOTAL_COLUMNS, false);
	}

	@Override
	public void setQuarterSubTotalColumns(boolean showQuarterSubColumns) {
		setProperty(QUARTER_SUB_TOTAL_COLUMNS, showQuarterSubColumns);
	}

	@Override
	public boolean isShowYearSubTotalColumns() {
		return getBoolean(YEAR_SUB_TOTAL_COLUMNS, false);
	}

	@Override
	public void setYearSubTotalColumns(boolean showYearSubTotalColumns) {
		setProperty(YEAR_SUB_TOTAL_COLUMNS, showYearSubTotalColumns);
	}

	@Override
	public void setAccountValueSplitupDialogViewProperties(AccountValueSplitUpDialogViewProperties viewProperties) {
		setProperty(ACCOUNT_VALUE_SPLIT_UP_DIALOG_VIEW_PROPERTIES, viewProperties);
	}

	@Override
	public AccountValueSplitUpDialogViewProperties getAccountValueSplitupDialogViewProperties() {
		return get(ACCOUNT_VALUE_SPLIT_UP_DIALOG_VIEW_PROPERTIES, new AccountValueSplitUpDialogViewProperties());
	}

	@Override
	public boolean isSearchAccounts() {
		return getBoolean(SEARCH_ACCOUNTS, true);
	}

	@Override
	public void setSearchAccounts(boolean searchAccounts) {
		setProperty(SEARCH_ACCOUNTS, searchAccounts);
	}

	@Override
	public boolean isSearchPositions() {
		return getBoolean(SEARCH_POSITIONS, true);
	}

	@Override
	public void setSearchPositions(boolean searchPositions) {
		setProperty(SEARCH_POSITIONS, searchPositions);
	}

	@Override
	public TranslationViewConfig getTranslationViewConfig() {
		// Created and stored on first read; copyValue copies it through its persistent form.
		return getOrCreate(TRANSLATION_VIEW_CONFIG, TranslationViewConfig::new);
	}

	@Override
	public void setTranslationViewConfig(TranslationViewConfig translationViewConfig) {
		// Stored as given, not copied; later changes to the caller's object change the stored
		// value.
		setProperty(TRANSLATION_VIEW_CONFIG, translationViewConfig);
	}

	@Override
	public void setAuditTrailPermissionTableFirstColumnWidth(int auditTrailPermissionTableFirstColumnWidth) {
		setProperty(AUDIT_TRAIL_PERMISSION_TABLE_FIRST_COLUMN_WIDTH, auditTrailPermissionTableFirstColumnWidth);
	}

	@Override
	public int getAuditTrailPermissionTableFirstColumnWidth() {
		// 200 until a width is stored.
		return getInt(AUDIT_TRAIL_PERMISSION_TABLE_FIRST_COLUMN_WIDTH, 200);
	}

	@Override
	public IdentifiableView getConsolidatedStatementJournalGroup() {
		// No default: null until a journal group is set.
		return get(CONSOLIDATED_STATEMENT_JOURNAL_GROUP, null);
	}

	@Override
	public void setConsolidatedStatementJournalGroup(IdentifiableView journalGroup) {
		setProperty(CONSOLIDATED_STATEMENT_JOURNAL_GROUP, journalGroup);
	}

	@Override
	public IdentifiableView getConsolidatedStatementJournalTimeLevel() {
		// No default: unlike the time levels above, this level is neither defaulted to the actual
		// time level nor replaced when deleted.
		return get(CONSOLIDATED_STATEMENT_JOURNAL_TIMELEVEL, null);
	}

	@Override
	public void setConsolidatedStatementJournalTimeLevel(IdentifiableView timeLevel) {
		setProperty(CONSOLIDATED_STATEMENT_JOURNAL_TIMELEVEL, timeLevel);
	}

	@Override
	public String getCertificatePath() {
		// Stored as given; null until a path is set.
		return get(CERTIFICATE_PATH, null);
	}

	@Override
	public void setCertificatePath(String certificatePath) {
		setProperty(CERTIFICATE_PATH, certificatePath);
	}

	@Override
	public boolean isShowEmployeeFormExplanations() {
		// Explanations are shown until switched off.
		return getBoolean(EMPLOYEE_FORM_SHOW_EXPLANATIONS, true);
	}

	@Override
	public void setShowEmployeeFormExplanations(boolean showEmployeeFormExplanations) {
		setProperty(EMPLOYEE_FORM_SHOW_EXPLANATIONS, showEmployeeFormExplanations);
	}
}
