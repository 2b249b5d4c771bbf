/*
 * Edits the constraint of one Excel-reporting placeholder held in a shared placeholder map. The
 * editor switches between a choosable form (caption, data-level range, periodicity and period
 * count) and a fixed form (one default value or a fixed period range). The host calls bind to get
 * the map and the section model, then setSelectedPlaceHolder to pick the key. Radios, combo
 * models, text fields and selection models report edits through two listeners. Each edit replaces
 * the key's constraint in the map with a new constraint object and sets the section's changed
 * flag. The placeholder key's byte type decides which controls are visible and which constraint
 * kind is built.
 */
package com.calnolio.summa.client.sections.excel.reporting;

import static ln.base_data.i18n.UIText.DE;
import static ln.base_data.i18n.UIText.GLOBAL;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.selection.AbstractSelectionModel;
import com.calnolio.lisa.selection.SelectionModel;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.time.PeriodModel;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.periodrangechooser.DefaultPeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooser;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserConfig;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModelState;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionFieldConfig;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.DisplayCurrencySelectionField;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.TransactionCurrencySelectionField;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.LegalEntityPartnerSelectionField;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionField;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionFieldConfig;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderConstraint;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderKey;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;
import com.calnolio.summa.shared.datamodel.ValuationLevelTreeDataModel;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.tree.TreePath;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.base_util.ArrayUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * The constraint detail panel displays the constraint details of the one
 * currently selected placeholder.
 * 
 */
public class ConstraintDetailPanel extends FormPanel {
	/**
	 * Top-level editor. It shares the panel's only cell with noSelectionPanel, and
	 * setSelectedPlaceHolder keeps exactly one of the two visible.
	 */
	private InnerFormPanel constraintPanel = new InnerFormPanel();

	// description panel
	private InnerFormPanel descriptionPanel = new InnerFormPanel();

	// default value panel
	private InnerFormPanel defaultValuePanel = new InnerFormPanel();

	// panel alternative, if nothing is selected
	private InnerFormPanel noSelectionPanel = new InnerFormPanel();

	// panel for choosing which data levels can be selected
	private InnerFormPanel displayRangePanel = new InnerFormPanel();
	/**
	 * Shown only for time-level keys (type 1). Selecting either radio rewrites the key's
	 * constraint as a Special of type 20 (all levels) or 21 (plan levels), keeping the caption.
	 */
	private LNRadioButton allLevelsRadio = new LNRadioButton(DE("alle Datenebenen"));
	private LNRadioButton planLevelsRadio = new LNRadioButton(DE("nur Plan-Datenebenen"));

	/**
	 * Filled with the time-level list in initData. Its "selectionChanged" event stores the chosen
	 * level as a fixed constraint via setIdentifiableConstraint.
	 */
	private DefaultLNComboBoxModel timeLevelModel = new DefaultLNComboBoxModel();
	private ListSelectionField timeLevelField = new ListSelectionField(timeLevelModel);
	/**
	 * This and the following selection fields all sit in the same cell of defaultValuePanel;
	 * updateFixedControls shows only the one matching the key type.
	 */
	private ValuationLevelSelectionField valuationField = new ValuationLevelSelectionField();
	private LegalEntityPartnerSelectionField partnerField = new LegalEntityPartnerSelectionField(
			LegalEntityPartnerSelectionField.Config.LEGAL_ENTITY_PARTNER_OR_QUERY_OR_DEFAULT_OR_GROUP);
	private TransactionCurrencySelectionField transactionCurrencyField = TransactionCurrencySelectionField
			.createWithDefaultTransactionCurrencyAndAllTransactionCurrenciesPlaceHolder(true, true);
	private DisplayCurrencySelectionField displayCurrencyField = DisplayCurrencySelectionField
			.createWithDefaultDisplayCurrency(true);
	private OrganisationElementSelectionField organisationField = new OrganisationElementSelectionField();
	/**
	 * Period model shared by the range model and the chooser below; initData and
	 * findActivatedPeriodicity fetch it from DimensionAccess again.
	 */
	private PeriodModel periodModel = DimensionAccess.getInstance().getPeriodModel();
	/**
	 * Uses the inner PeriodRangeModel, so for type 8 keys any state pushed into it is clamped to a
	 * single period before the chooser sees it.
	 */
	private PeriodRangeChooserModel periodRangeModel = new PeriodRangeModel(periodModel);
	private PeriodRangeChooser periodRangeChooser = new PeriodRangeChooser(periodModel, periodRangeModel,
			PeriodRangeChooserConfig.CONFIG_RIGHT_BUTTON_TYPE_TODAY);

	// panel for periodicity and period count
	private InnerFormPanel periodPanel = new InnerFormPanel();
	/**
	 * These two captions and captionLabel get a common preferred width in buildLayout, so their
	 * fields line up.
	 */
	private LNLabel periodicityLabel = LNLabel.createCaption(DE("Periodizit\u00E4t:"));
	private LNLabel periodCountLabel = LNLabel.createCaption(DE("Anzahl Perioden:"));

	/**
	 * Holds one PeriodicityItem per distinct activated periodicity across all deviant years, built
	 * in initData.
	 */
	private DefaultLNComboBoxModel periodicityModel = new DefaultLNComboBoxModel();
	private ListSelectionField periodicityField = new ListSelectionField(periodicityModel);
	private PeriodCountPanel periodCountPanel = new PeriodCountPanel();
	/**
	 * Explanatory text shown only for type 8 keys, together with the period-count row.
	 */
	private MultiLineLabel helpText = new MultiLineLabel();

	/**
	 * The two radios form one ButtonGroup. Their SELECTED events convert the current constraint
	 * between the choosable and the fixed form.
	 */
	private LNRadioButton chooseableRadio = new LNRadioButton(DE("Wert kann gew\u00E4hlt werden"));
	private LNRadioButton fixedRadio = new LNRadioButton(DE("Wert ist fest vorgegeben"));
	private LNLabel captionLabel = LNLabel.createCaption(DE("Beschriftung:"));
	private StringField captionField = new StringField();

	// the map of placeholders
	private ExcelReportingPlaceholderMap placeholderMap;

	/**
	 * Every edit handler sets this model's propHasChanged flag after writing to the map, so bind
	 * must run before any edit can happen.
	 */
	private DPSectionModel sectionModel;

	// the key currently shown / edited
	private ExcelReportingPlaceholderKey selectedKey;

	// selection models of the fields in the "default values" panel
	private final SelectionModel organisationSelectionModel = new ValueSelectionModel();
	/**
	 * Each of these models is handed to its field in initData. Because ValueSelectionModel writes
	 * each changed selection into the map, these models are how fixed identifiable values get
	 * stored.
	 */
	private final SelectionModel valuationSelectionModel = new ValueSelectionModel();
	private final SelectionModel partnerSelectionModel = new ValueSelectionModel();
	private final SelectionModel displayCurrencySelectionModel = new ValueSelectionModel();
	private final SelectionModel transactionCurrencySelectionModel = new ValueSelectionModel();

	/**
	 * Creates a new constraint panel.
	 */
	public ConstraintDetailPanel() {
		super(true);
		// initData runs before buildLayout, which attaches the listeners last. Filling the models
		// therefore fires no handler while selectedKey and sectionModel are still null.
		initData();
		buildLayout();
		// With no key, construction ends showing only the "please choose a placeholder" panel.
		setSelectedPlaceHolder(null);
	}

	/**
	 * Sets the placeholder map used by the detail panel.
	 * 
	 * @param map - the placeholder map
	 */
	public void setPlaceholderMap(ExcelReportingPlaceholderMap map) {
		// Replaces the map taken in bind; later edits write into whichever map was set last.
		this.placeholderMap = map;
	}

	/**
	 * Sets the placeholder that is currently shown / edited in the detail panel.
	 * 
	 * @param key - the key of the placeholder
	 */
	public void setSelectedPlaceHolder(ExcelReportingPlaceholderKey key) {
		// The key is stored before the radios are set below, because setting a radio fires
		// radioListener, and its handlers read selectedKey.
		selectedKey = key;
		if (key == null) {
			// With no key, only the title and the panel visibility change; the hidden editor
			// controls keep their previous values.
			setTitle(DE("Keine Details verf\u00FCgbar."));
			noSelectionPanel.setVisible(true);
			constraintPanel.setVisible(false);
			return;
		}

		setTitle(UIText.textDE("Details zum Platzhalter '%1'").param("%1", Text.valueOf(key.toString())).build());
		noSelectionPanel.setVisible(false);
		constraintPanel.setVisible(true);

		// A map must have been set through bind or setPlaceholderMap before a non-null key
		// arrives. If the key has no constraint, the editor becomes visible but keeps the previous
		// placeholder's values.
		ExcelReportingPlaceholderConstraint constraint = placeholderMap.getConstraint(key);
		if (constraint == null) {
			return;
		}

		// The two flags are complements: a constraint counts as fixed exactly when it is a
		// FixedIdentifiableView or a FixedPeriod.
		boolean chooseable = !(constraint instanceof ExcelReportingPlaceholderConstraint.FixedIdentifiableView)
				&& !(constraint instanceof ExcelReportingPlaceholderConstraint.FixedPeriod);
		boolean fixed = (constraint instanceof ExcelReportingPlaceholderConstraint.FixedIdentifiableView)
				|| (constraint instanceof ExcelReportingPlaceholderConstraint.FixedPeriod);
		// If this changes a radio's state, radioListener runs onChooseableSelected or
		// onFixedSelected. Since the stored constraint already matches the radio, those only
		// refresh controls, and the call below refreshes them when no event fires.
		chooseableRadio.setSelected(chooseable);
		fixedRadio.setSelected(fixed);

		// special care with FixedIdentifiableView or FixedPeriod
		if (fixed)
			updateFixedControls(constraint);
		else
			updateControls(constraint);
	}

	/**
	 * Binds the section model to the detail panel and retrieves the data objects used by the panel.
	 * 
	 * @param sectionModel - the section model
	 */
	void bind(DPSectionModel sectionModel) {
		this.sectionModel = sectionModel;
		// The map is read from the section model under this string key; the cast fails if another
		// type is stored there.
		this.placeholderMap = (ExcelReportingPlaceholderMap) sectionModel.get("KEY_EXCEL_REPORTING_PLACEHOLDER_MAP");
	}

	/**
	 * activate and deactivate forward to the same six selection widgets and are meant to be called
	 * as a pair.
	 */
	void activate() {
		organisationField.activate();
		valuationField.activate();
		partnerField.activate();
		transactionCurrencyField.activate();
		displayCurrencyField.activate();
		periodRangeChooser.activate();
	}

	void deactivate() {
		organisationField.deactivate();
		valuationField.deactivate();
		partnerField.deactivate();
		transactionCurrencyField.deactivate();
		displayCurrencyField.deactivate();
		periodRangeChooser.deactivate();
	}

	// generates the layout for the detail panels in the constraint panel
	private void buildLayout() {
		// make sure the 3 labels all have the same width
		int labelWidth = Math.max(captionLabel.getPreferredSize().width, Math.max(
				periodicityLabel.getPreferredSize().width, periodCountLabel.getPreferredSize().width));
		// Uses the widest of the three caption widths with captionLabel's height; for example,
		// widths 80, 95 and 110 give all three labels a width of 110.
		Dimension prefSize = new Dimension(labelWidth, captionLabel.getPreferredSize().height);
		captionLabel.setPreferredSize(prefSize);
		periodicityLabel.setPreferredSize(prefSize);
		periodCountLabel.setPreferredSize(prefSize);

		// panel with radio buttons for "all data levels" / "only plan data levels"
		ButtonGroup displayRangeGroup = new ButtonGroup();
		displayRangeGroup.add(allLevelsRadio);
		displayRangeGroup.add(planLevelsRadio);
		// All levels is the initial choice. Listeners are attached only at the end of this method,
		// so this and the other initial selections here fire no handler.
		allLevelsRadio.setSelected(true);

		FormLayout layout = FormLayout.createEmbeddedDefault(displayRangePanel);
		// Choice between all data levels and plan data levels, shown only for time-level keys.
		layout.add(0, 0, LNLabel.createCaption(DE("Folgende Werte k\u00f6nnen gew\u00e4hlt werden:")), FormLayout.LABEL_WEST);
		layout.add(1, 0, allLevelsRadio, FormLayout.HORIZONTAL_FILL);
		layout.add(1, 1, planLevelsRadio, FormLayout.HORIZONTAL_FILL);
		layout.setVerticalGapBefore(planLevelsRadio, FormGap.MINOR_GAP);

		// The help text explains that a period count lets the report user choose a span instead of
		// a start period; it is shown only for type 8 keys.
		helpText.setText(UITextBlock.DE("Diese Angabe dient der verbesserten Benutzerf\u00fchrung bei der Erzeugung des Berichts.\n"
				+ "\n"
				+ "Sie k\u00f6nnen hier die Anzahl der Perioden angeben, die der Bericht umfasst. Bei der Erzeugung des Berichts muss der Anwender dann nicht die Startperiode des Berichts ausw\u00e4hlen, sondern kann den Zeitraum des Berichts festlegen."));
		helpText.setOpaque(false);
		helpText.setFakePreferredSize(true, false);

		// panel with combo box for periodicity, field + label for period count
		layout = FormLayout.createEmbeddedDefault(periodPanel);

		layout.add(0, 0, periodicityLabel);
		layout.add(1, 0, periodicityField);
		layout.add(0, 1, periodCountLabel);
		layout.add(1, 1, periodCountPanel);
		// The help text spans both columns in the third row, under the periodicity and count rows.
		layout.add(0, 2, 2, 1, helpText, FormLayout.HORIZONTAL_FILL);
		// Column 1 holds the input fields, so it takes extra width and is the one allowed to
		// shrink when space is short.
		layout.addColumnToFillIfSpaceAvailable(1);
		layout.setColumnToCrunchIfNecessary(1, 10);

		// panel with caption
		layout = FormLayout.createEmbeddedDefault(descriptionPanel);
		layout.add(0, 0, captionLabel, FormLayout.LABEL_WEST);
		layout.add(1, 0, captionField, FormLayout.HORIZONTAL_FILL);
		// displayRangePanel and periodPanel share the row under the caption. updateControls shows
		// the first only for type 1 and the second only for types 5 and 8, so at most one occupies
		// the cell.
		layout.add(0, 1, 2, 1, displayRangePanel, FormLayout.BOTH_FILL);
		layout.add(0, 1, 2, 1, periodPanel, FormLayout.BOTH_FILL);
		layout.addColumnToFillIfSpaceAvailable(1);
		layout.addRowToFillIfSpaceAvailable(1);
		layout.setColumnToCrunchIfNecessary(1, 10);
		layout.setRowToCrunchIfNecessary(1, 10);

		// panel for choosing the default value
		layout = FormLayout.createEmbeddedDefault(defaultValuePanel);

		// Every default-value field occupies cell (1,0) next to this caption; updateFixedControls
		// makes only the one matching the key type visible.
		layout.add(0, 0, LNLabel.createCaption(DE("Vorgabewert:")));
		layout.add(1, 0, timeLevelField);
		layout.add(1, 0, valuationField);
		layout.add(1, 0, partnerField);
		layout.add(1, 0, displayCurrencyField);
		layout.add(1, 0, transactionCurrencyField);
		layout.add(1, 0, organisationField);
		layout.add(1, 0, periodRangeChooser);

		// create the top-level panel with both radio buttons, description and default value panel
		ButtonGroup fieldSpecificationGroup = new ButtonGroup();
		fieldSpecificationGroup.add(chooseableRadio);
		fieldSpecificationGroup.add(fixedRadio);
		// The choosable form is the initial state; the real state is set per key by
		// setSelectedPlaceHolder.
		chooseableRadio.setSelected(true);

		layout = FormLayout.createEmbeddedDefault(constraintPanel);
		layout.add(0, 0, chooseableRadio);
		layout.add(0, 1, fixedRadio);
		// descriptionPanel (choosable form) and defaultValuePanel (fixed form) share the third
		// row; updateControls and updateFixedControls toggle which one is visible.
		layout.add(0, 2, descriptionPanel, FormPanel.BOTH_FILL);
		layout.add(0, 2, defaultValuePanel, FormPanel.BOTH_FILL);

		layout.addColumnToFillIfSpaceAvailable(0);
		layout.setVerticalGapBefore(1, FormGap.MINOR_GAP);
		// A larger block gap separates the two radios from the editor area below them.
		layout.setVerticalGapBefore(2, FormGap.BLOCK_GAP);
		layout.addRowToFillIfSpaceAvailable(2);
		layout.setColumnToCrunchIfNecessary(0, 10);
		layout.setRowToCrunchIfNecessary(2, 10);

		// create the leftover panels
		layout = FormLayout.createEmbeddedDefault(noSelectionPanel);
		// Centered hint shown instead of the editor while no placeholder is selected.
		layout.add(0, 0, new LNLabel(DE("Bitte w\u00e4hlen Sie einen Platzhalter.")), FormLayout.CENTER);
		layout.addColumnToFillIfSpaceAvailable(0);
		layout.addRowToFillIfSpaceAvailable(0);
		layout.setColumnToCrunchIfNecessary(0, 10);

		// assemble the final panel
		add(0, 0, constraintPanel, FormPanel.BOTH_FILL);
		// Added to the same cell as constraintPanel; setSelectedPlaceHolder switches visibility
		// between the two.
		add(0, 0, noSelectionPanel, FormPanel.BOTH_FILL);
		addColToFillIfSpaceAvailable(0);
		addRowToFillIfSpaceAvailable(0);
		setColToCrunchIfNecessary(0, 10);
		setRowToCrunchIfNecessary(0, 10);

		// make sure events are handled
		chooseableRadio.addItemListener(radioListener);
		// All four radios share one listener. It dispatches on the event source and reacts only to
		// SELECTED, so the deselection event of the other radio in a group is ignored.
		fixedRadio.addItemListener(radioListener);
		allLevelsRadio.addItemListener(radioListener);
		planLevelsRadio.addItemListener(radioListener);

		captionField.addPropertyChangeListener(propertyListener);
		// Events from the caption field, the three models and the count field all go to
		// propertyListener, which dispatches on source and property name.
		timeLevelModel.getPropertyChangeFacade().addPropertyChangeListener(propertyListener);
		periodRangeModel.getPropertyChangeFacade().addPropertyChangeListener(propertyListener);
		periodicityModel.getPropertyChangeFacade().addPropertyChangeListener(propertyListener);
		periodCountPanel.countField.addPropertyChangeListener(propertyListener);
	}

	// fill the models of the combo boxes
	private void initData() {
		PeriodModel model = DimensionAccess.getInstance().getPeriodModel();

		// periodicities
		DeviantYear[] years = model.getDeviantYears();
		// Items are deduplicated with PeriodicityItem.equals, which treats all monthly
		// periodicities as equal. For example, two deviant years each with monthly and yearly
		// activated yield one monthly item and two yearly items.
		List periodicities = new ArrayList();
		for (int i = 0; i < years.length; i++) {
			Periodicity[] timeRanks = model.getActivatedPeriodicities(years[i]);
			for (int j = 0; j < timeRanks.length; j++) {
				PeriodicityItem rankItem = new PeriodicityItem(timeRanks[j]);
				if (!periodicities.contains(rankItem)) {
					periodicities.add(rankItem);
				}
			}
		}
		periodicityModel.setItemList(periodicities);
		// The unit label depends on the selected periodicity, so it is refreshed after the list is
		// set.
		periodCountPanel.updateUnitLabel();

		// time levels
		timeLevelModel.setItemList(DimensionAccess.getInstance().getTimeLevelList(false));

		// valuation levels and legal entity partners
		valuationField.initSelectionField(ValuationLevelSelectionFieldConfig.VALUATION_LEVEL_AND_GROUPS,
				valuationSelectionModel);
		// Each field is bound to its own ValueSelectionModel, so a user choice ends up in
		// setIdentifiableConstraint.
		partnerField.initSelectionField(partnerSelectionModel);

		// currencies
		displayCurrencyField.initSelectionField(displayCurrencySelectionModel);
		transactionCurrencyField.initSelectionField(transactionCurrencySelectionModel);

		// organisation elements
		organisationField.initSelectionField(OrganisationElementSelectionFieldConfig.ALL_BUT_FOLDER_FILTERED,
				organisationSelectionModel, true);

		// periods
		MonthRange maxMonthRange = DimensionAccess.getInstance().getActualTimeLevelMonthRange();
		// Starts from the actual time level's month range and joins the range of every time level,
		// giving the widest span any time level covers.
		Iterator it = DimensionAccess.getInstance().getTimeLevelIterator(false);
		while (it.hasNext()) {
			TimeLevelTreeDataNode timeLevelNode = (TimeLevelTreeDataNode) it.next();
			maxMonthRange = maxMonthRange.join(timeLevelNode.getTimeLevelMonthRange());
		}
		// The initial selection is the first calendar year within that span, and the state keeps
		// the model's current periodicity.
		MonthRange selectedMonthRange = maxMonthRange.getFirstYear(DeviantYear.calendarYear).toMonthRange();
		PeriodRangeChooserModelState state = new PeriodRangeChooserModelState(maxMonthRange, selectedMonthRange,
				periodRangeModel.getPeriodicity());
		periodRangeModel.setPeriodRangeChooserState(state);
	}

	// called when "value can be chosen" is selected; turns a fixed constraint into a choosable one
	private void onChooseableSelected() {
		// Reached only through a radio event; a missing key here is treated as a programming
		// error.
		if (selectedKey == null) {
			throw new IllegalStateException("No key set!");
		}

		ExcelReportingPlaceholderConstraint constraint = placeholderMap.getConstraint(selectedKey);
		// Only a fixed constraint is converted. An already choosable one is left as is and only
		// the controls are refreshed below.
		if ((constraint instanceof ExcelReportingPlaceholderConstraint.FixedIdentifiableView)
				|| (constraint instanceof ExcelReportingPlaceholderConstraint.FixedPeriod)) {
			// Each identifiable key type gets a Special constraint with its own type code and the
			// key's text as initial caption; unknown types throw.
			switch (selectedKey.getType()) {
			case 4: { // organisation element
				placeholderMap.setConstraint(selectedKey, new ExcelReportingPlaceholderConstraint.Special(
						(byte) 10, selectedKey.toString()));
				sectionModel.propHasChanged().set(true);
				break;
			}
			case 2: { // valuation level
				placeholderMap.setConstraint(selectedKey, new ExcelReportingPlaceholderConstraint.Special(
						(byte) 30, selectedKey.toString()));
				sectionModel.propHasChanged().set(true);
				break;
			}
			case 17: { // transaction currency
				placeholderMap.setConstraint(selectedKey, new ExcelReportingPlaceholderConstraint.Special(
						(byte) 60, selectedKey.toString()));
				sectionModel.propHasChanged().set(true);
				break;
			}
			case 12: { // display currency
				placeholderMap.setConstraint(selectedKey, new ExcelReportingPlaceholderConstraint.Special(
						(byte) 50, selectedKey.toString()));
				sectionModel.propHasChanged().set(true);
				break;
			}
			case 16: { // legal entity partner
				placeholderMap.setConstraint(selectedKey, new ExcelReportingPlaceholderConstraint.Special(
						(byte) 40, selectedKey.toString()));
				sectionModel.propHasChanged().set(true);
				break;
			}
			// Period keys get a ChoosablePeriod with the periodicity currently selected in the
			// combo. Type 8 starts with a count of 1 and type 5 with 0.
			case 5:
			case 8: { // periods
				Periodicity periodicity = ((PeriodicityItem) periodicityModel.getSelectedItem()).getPeriodicity();
				int periodCount = selectedKey.getType() == 8 ? 1 : 0;
				ExcelReportingPlaceholderConstraint newConstraint = ExcelReportingPlaceholderConstraint
						.createChoosablePeriodConstraint(selectedKey.toString(), periodicity, periodCount);
				placeholderMap.setConstraint(selectedKey, newConstraint);
				sectionModel.propHasChanged().set(true);
				break;
			}
			case 1: { // time level
				placeholderMap.setConstraint(selectedKey, new ExcelReportingPlaceholderConstraint.Special(
						(byte) 20, selectedKey.toString()));
				sectionModel.propHasChanged().set(true);
				break;
			}
			default: {
				throw new IllegalStateException("Unknown key type!");
			}
			}
		}
		// The constraint is read back from the map, so the controls show exactly what was stored.
		updateControls(placeholderMap.getConstraint(selectedKey));
	}

	// called when "value is fixed" is selected; turns a choosable constraint into a fixed one
	private void onFixedSelected() {
		if (selectedKey == null) {
			throw new IllegalStateException("No key set!");
		}

		ExcelReportingPlaceholderConstraint constraint = placeholderMap.getConstraint(selectedKey);
		// Only a choosable constraint is converted; an already fixed one is kept unchanged.
		if (!(constraint instanceof ExcelReportingPlaceholderConstraint.FixedIdentifiableView)
				&& !(constraint instanceof ExcelReportingPlaceholderConstraint.FixedPeriod)) {
			// period placeholders get a fixed period range
			if (selectedKey.getType() == 8 || selectedKey.getType() == 5) {
				// The fixed period takes the range and periodicity currently held by the chooser's
				// model, which is whatever the chooser last showed, not a fresh default.
				ExcelReportingPlaceholderConstraint newConstraint = ExcelReportingPlaceholderConstraint
						.createFixedPeriodConstraint(periodRangeChooser.getPeriodRangeChooserModel()
								.getSelectedMonthRange(), periodRangeChooser.getPeriodRangeChooserModel()
								.getPeriodicity());

				placeholderMap.setConstraint(selectedKey, newConstraint);
				sectionModel.propHasChanged().set(true);
			} else {
				// other placeholders get the default view of their type
				ExcelReportingPlaceholderConstraint newConstraint = ExcelReportingPlaceholderConstraint
						.createFixedIdentifiableView(defaultViewForType(selectedKey.getType()));
				// Non-period keys start with the value from defaultViewForType, which is null when
				// no object of that kind exists.
				placeholderMap.setConstraint(selectedKey, newConstraint);
				sectionModel.propHasChanged().set(true);
			}
		}

		// updateFixedControls then resolves the stored value against current data and displays it.
		updateFixedControls(placeholderMap.getConstraint(selectedKey));
	}

	// returns a default view for the given placeholder type
	private IdentifiableView defaultViewForType(byte type) {
		// For each identifiable key type, returns the first available object of that kind from
		// DimensionAccess or CurrencyClientUtil, or null if there is none. Time levels and
		// partners come from dedicated lookup methods, and unknown types throw.
		switch (type) {
		case 1: {
			return DimensionAccess.getInstance().getTimeLevelDataModel().getAnAvailableTimeLevel();
		}
		case 2: {
			// The list includes valuation-level groups and delta valuation levels; its first entry
			// is the default.
			List valuationLevels = DimensionAccess.getInstance().getValuationLevelTreeDataModel()
					.createValuationLevelList(
							new ValuationLevelTreeDataModel.Include[] {
									ValuationLevelTreeDataModel.Include.VALUATION_LEVEL_GROUPS,
									ValuationLevelTreeDataModel.Include.DELTA_VALUATION_LEVELS });
			if (valuationLevels.isEmpty()) {
				return null;
			} else {
				return (IdentifiableView) valuationLevels.get(0);
			}
		}
		case 4: {
			// The first element of the consolidatable hierarchy is the default organisation
			// element.
			Iterator orgIt = DimensionAccess.getInstance().getFilteredOrganisationElementDataModel()
					.getConsolidatableHierarchyIterator();
			return orgIt.hasNext() ? (IdentifiableView) orgIt.next() : null;
		}
		case 16: {
			return DimensionAccess.getInstance().findQueryLegalEntityPartner();
		}
		case 12: {
			Iterator currencyIt = CurrencyClientUtil.getDisplayCurrencyIterator(false);
			return currencyIt.hasNext() ? (IdentifiableView) currencyIt.next() : null;
		}
		case 17: {
			Iterator trcurIt = CurrencyClientUtil.getTransactionCurrencyIterator(false, false);
			return trcurIt.hasNext() ? (IdentifiableView) trcurIt.next() : null;
		}
		default:
			throw new RuntimeException("Unknown key type: " + type);
		}
	}

	// updates the controls with the keys settings
	private void updateControls(ExcelReportingPlaceholderConstraint constraint) {
		// Fills the choosable-form controls from a Special or ChoosablePeriod constraint. Any
		// other constraint only clears the caption.
		if (constraint instanceof ExcelReportingPlaceholderConstraint.Special) {
			ExcelReportingPlaceholderConstraint.Special special = (ExcelReportingPlaceholderConstraint.Special) constraint;
			captionField.setText(special.getDescription());
			allLevelsRadio.setSelected(special.getType() == 20);
			planLevelsRadio.setSelected(special.getType() == 21);
		} else if (constraint instanceof ExcelReportingPlaceholderConstraint.ChoosablePeriod) {
			ExcelReportingPlaceholderConstraint.ChoosablePeriod periodConst = (ExcelReportingPlaceholderConstraint.ChoosablePeriod) constraint;
			// The stored periodicity may no longer be activated, so findActivatedPeriodicity
			// substitutes one. PeriodicityItem.equals lets the new wrapper match the list entry.
			periodicityField.getOriginalModel().setSelectedItem(
					new PeriodicityItem(findActivatedPeriodicity(periodConst.getPeriodicity())));
			periodCountPanel.setCount(periodConst.getPeriodCount());
			captionField.setText(periodConst.getDescription());
		} else {
			captionField.setText("");
		}
		
		// Visibility by key type: data-level radios only for type 1, the periodicity row for types
		// 5 and 8, and the count row and help text only for type 8.
		displayRangePanel.setVisible(selectedKey.getType() == 1);

		periodPanel.setVisible(selectedKey.getType() == 8
				|| selectedKey.getType() == 5);
		periodCountLabel.setVisible(selectedKey.getType() == 8);
		periodCountPanel.setVisible(selectedKey.getType() == 8);
		helpText.setVisible(selectedKey.getType() == 8);

		// Choosable form: the caption editor is shown and the default-value editor is hidden.
		defaultValuePanel.setVisible(false);
		descriptionPanel.setVisible(true);
	}

	// updates the default value controls after the selection was set to "value is fixed"
	private void updateFixedControls(ExcelReportingPlaceholderConstraint constraint) {
		// The constraint is cast without a check, so it must be the fixed kind matching the key
		// type: FixedPeriod for types 5 and 8, FixedIdentifiableView otherwise.
		defaultValuePanel.setVisible(true);
		descriptionPanel.setVisible(false);

		// Exactly one default-value editor is visible: the one whose key type matches.
		timeLevelField.setVisible(selectedKey.getType() == 1);
		valuationField.setVisible(selectedKey.getType() == 2);
		partnerField.setVisible(selectedKey.getType() == 16);
		displayCurrencyField.setVisible(selectedKey.getType() == 12);
		transactionCurrencyField.setVisible(selectedKey.getType() == 17);
		organisationField.setVisible(selectedKey.getType() == 4);
		periodRangeChooser.setVisible(selectedKey.getType() == 8
				|| selectedKey.getType() == 5);

		if (selectedKey.getType() == 8
				|| selectedKey.getType() == 5) {
			ExcelReportingPlaceholderConstraint.FixedPeriod periodConstraint = (ExcelReportingPlaceholderConstraint.FixedPeriod) constraint;
			MonthRange maxMonthRange = periodRangeModel.getMaxMonthRange();

			// restrict the chooser to the placeholder's periodicity; type 8 also to a single period
			PeriodRangeChooserConfig config = null;
			// Type 5 only restricts the periodicity; type 8 also restricts the chooser to a count
			// of one period.
			if (selectedKey.getType() == 5) {
				config = PeriodRangeChooserConfig.createPeriodicityRestriction(periodConstraint.getPeriodicity(),
						(byte) 1);
			} else {
				config = PeriodRangeChooserConfig.createPeriodCountRestriction(1, periodConstraint.getPeriodicity(),
						(byte) 1);
			}

			// The config is applied before the new state, and the stored range and periodicity are
			// validated against it before they reach the model.
			periodRangeChooser.setConfig(config);
			// validate the stored period range according to the configuration
			PeriodRangeChooserModelState state = new PeriodRangeChooserModelState(maxMonthRange, config.validateMonthRange(periodConstraint
					.getMonthRange()), config.validatePeriodicity(periodConstraint.getPeriodicity()));

			// This goes through PeriodRangeModel, which also clamps type 8 ranges to a single
			// period.
			periodRangeModel.setPeriodRangeChooserState(state);

			return;
		}

		IdentifiableView identifiableView = ((ExcelReportingPlaceholderConstraint.FixedIdentifiableView) constraint)
				.getIdentifiableView();
		// For identifiable types, the stored view is looked up again by object ID, so the field
		// shows the live object. If the object no longer exists, the type's default is shown
		// instead.
		if (selectedKey.getType() == 1) {
			identifiableView = DimensionAccess.getInstance().getTimeLevel(identifiableView.getObjectID());
			if (identifiableView == null) {
				identifiableView = defaultViewForType((byte) 1);
			}
			timeLevelField.getOriginalModel().setSelectedItem(identifiableView);
		} else if (selectedKey.getType() == 2) {
			identifiableView = DimensionAccess.getInstance().getValuationLevelTreeDataModel()
					.getValuationLevelOrFolder(identifiableView.getObjectID());
			if (identifiableView == null) {
				identifiableView = defaultViewForType((byte) 2);
			}
			valuationField.setValuationLevel(identifiableView);
		} else if (selectedKey.getType() == 16) {
			identifiableView = DimensionAccess.getInstance().findLegalEntityPartner(identifiableView.getObjectID());
			if (identifiableView == null) {
				identifiableView = defaultViewForType((byte) 16);
			}
			partnerField.setSelectedLegalEntityPartner(identifiableView);
		} else if (selectedKey.getType() == 12) {
			// Currency lookups signal an unknown ID with IllegalArgumentException rather than
			// null, so catching it triggers the fallback.
			try {
				identifiableView = CurrencyClientUtil.findDisplayCurrency(identifiableView.getObjectID());
			} catch (IllegalArgumentException e) {
				identifiableView = defaultViewForType((byte) 12);
			}
			displayCurrencyField.setSelectedCurrency((DisplayCurrencyTreeDataNode) identifiableView);
		} else if (selectedKey.getType() == 17) {
			try {
				identifiableView = CurrencyClientUtil.findTransactionCurrency(identifiableView.getObjectID());
			} catch (IllegalArgumentException e) {
				identifiableView = defaultViewForType((byte) 17);
			}
			transactionCurrencyField.setSelectedCurrency((TransactionCurrencyTreeDataNode) identifiableView);
		} else if (selectedKey.getType() == 4) {
			identifiableView = DimensionAccess.getInstance().getFilteredOrganisationElementDataModel()
					.getTreeDataNodeForOID(identifiableView.getObjectID());
			if (identifiableView == null) {
				identifiableView = defaultViewForType((byte) 4);
			}
			// Organisation elements are set through the selection model rather than the field. Its
			// setSelection also writes the resolved node into the map when it differs from the
			// current selection.
			organisationSelectionModel.setSelection(identifiableView);
		}
	}

	// updating the key when the identifiable object to display is changed
	private void setIdentifiableConstraint(Object object) {
		// Does nothing without a key. Otherwise it stores the value as a FixedIdentifiableView, so
		// the value must be an IdentifiableView or the cast fails.
		if (selectedKey == null) {
			return;
		}

		ExcelReportingPlaceholderConstraint constraint = ExcelReportingPlaceholderConstraint
				.createFixedIdentifiableView((IdentifiableView) object);
		placeholderMap.setConstraint(selectedKey, constraint);
		sectionModel.propHasChanged().set(true);
	}

	// updating the key when the FROM / TO period is changed
	private void onPeriodRangeChanged() {
		// Rebuilds the FixedPeriod constraint from the range model's current selection and
		// periodicity on every reported state change.
		ExcelReportingPlaceholderConstraint newConstraint = ExcelReportingPlaceholderConstraint
				.createFixedPeriodConstraint(periodRangeModel.getSelectedMonthRange(), periodRangeModel
						.getPeriodicity());
		placeholderMap.setConstraint(selectedKey, newConstraint);
		sectionModel.propHasChanged().set(true);
	}

	// updating the key when periodicity is changed
	private void onPeriodicityChanged() {
		// Assumes the stored constraint is a ChoosablePeriod; the periodicity combo is visible
		// only for period keys in the choosable form. Caption and count are kept, and only the
		// periodicity is replaced.
		ExcelReportingPlaceholderConstraint.ChoosablePeriod constraint = (ExcelReportingPlaceholderConstraint.ChoosablePeriod) placeholderMap
				.getConstraint(selectedKey);
		Periodicity periodicity = ((PeriodicityItem) periodicityModel.getSelectedItem()).getPeriodicity();
		ExcelReportingPlaceholderConstraint newConstraint = ExcelReportingPlaceholderConstraint
				.createChoosablePeriodConstraint(constraint.getDescription(), periodicity, constraint
						.getPeriodCount());
		placeholderMap.setConstraint(selectedKey, newConstraint);
		sectionModel.propHasChanged().set(true);

		// The unit wording follows the periodicity type; for example, switching from monthly to
		// quarterly with a count of 3 changes "Monate" to "Quartale".
		periodCountPanel.updateUnitLabel();
	}

	// updating the key, when the text description changes
	private void onDescriptionChanged() {
		// Only Special and ChoosablePeriod constraints carry a caption. For any other constraint
		// kind the typed text is not stored.
		String description = captionField.getText();
		ExcelReportingPlaceholderConstraint constraint = placeholderMap.getConstraint(selectedKey);
		if (constraint instanceof ExcelReportingPlaceholderConstraint.Special) {
			ExcelReportingPlaceholderConstraint.Special newConstraint = new ExcelReportingPlaceholderConstraint.Special(
					((ExcelReportingPlaceholderConstraint.Special) constraint).getType(), description);
			placeholderMap.setConstraint(selectedKey, newConstraint);
			sectionModel.propHasChanged().set(true);
		} else if (constraint instanceof ExcelReportingPlaceholderConstraint.ChoosablePeriod) {
			ExcelReportingPlaceholderConstraint.ChoosablePeriod periodConst = (ExcelReportingPlaceholderConstraint.ChoosablePeriod) constraint;

			ExcelReportingPlaceholderConstraint newConstraint = ExcelReportingPlaceholderConstraint
					.createChoosablePeriodConstraint(description, periodConst.getPeriodicity(), periodConst
							.getPeriodCount());

			placeholderMap.setConstraint(selectedKey, newConstraint);
			sectionModel.propHasChanged().set(true);
		}
	}

	// updating the key when period counter is changed
	private void onPeriodCountChanged() {
		// Combines the stored caption, the combo's current periodicity and the field's count. The
		// label is refreshed afterwards for singular or plural; a count going from 1 to 2 turns
		// "Jahr" into "Jahre".
		ExcelReportingPlaceholderConstraint.ChoosablePeriod constraint = (ExcelReportingPlaceholderConstraint.ChoosablePeriod) placeholderMap
				.getConstraint(selectedKey);
		Periodicity periodicity = ((PeriodicityItem) periodicityModel.getSelectedItem()).getPeriodicity();
		int periodCount = periodCountPanel.getCount();
		ExcelReportingPlaceholderConstraint newConstraint = ExcelReportingPlaceholderConstraint
				.createChoosablePeriodConstraint(constraint.getDescription(), periodicity, periodCount);
		placeholderMap.setConstraint(selectedKey, newConstraint);
		sectionModel.propHasChanged().set(true);

		periodCountPanel.updateUnitLabel();
	}

	// returns the given periodicity if it is activated, otherwise an activated periodicity
	// of the same type, otherwise the first activated periodicity
	private Periodicity findActivatedPeriodicity(Periodicity periodicity) {
		// Example: a stored quarterly periodicity whose deviant year no longer activates quarters
		// falls back to the first activated quarterly periodicity of any year. If no year has
		// quarters, the first activated periodicity of the stored year is used.
		PeriodModel model = DimensionAccess.getInstance().getPeriodModel();
		Periodicity[] activatedRanks = model.getActivatedPeriodicities(periodicity.getDeviantYear());
		if (ArrayUtil.contains(activatedRanks, periodicity)) {
			return periodicity;
		} else {
			Periodicity otherPeriodicity = findPeriodicityOfType(periodicity.getType());
			if (otherPeriodicity != null) {
				return otherPeriodicity;
			} else {
				if (activatedRanks.length != 0) {
					return activatedRanks[0];
				} else {
					// Last resort: the first activated periodicity of the first deviant year. This
					// relies on the period model having at least one deviant year with an
					// activated periodicity.
					return model.getActivatedPeriodicities(model.getDeviantYears()[0])[0];
				}
			}
		}
	}

	// returns the first available periodicity of a given type
	private Periodicity findPeriodicityOfType(byte type) {
		// Years are scanned in model order and periodicities in activation order, so the first
		// match of the type wins.
		DeviantYear[] years = DimensionAccess.getInstance().getPeriodModel().getDeviantYears();
		for (int i = 0; i < years.length; i++) {
			DeviantYear year = years[i];
			Periodicity[] timeRanks = DimensionAccess.getInstance().getPeriodModel().getActivatedPeriodicities(year);
			for (int j = 0; j < timeRanks.length; j++) {
				Periodicity periodicity = timeRanks[j];
				if (periodicity.getType() == type) {
					return periodicity;
				}
			}
		}
		return null;
	}

	/**
	 * Combo-box wrapper that gives each periodicity a display text. Its equality merges monthly
	 * periodicities across deviant years, so the periodicity list has a single monthly entry.
	 */
	private static class PeriodicityItem {
		private Periodicity periodicity;

		private PeriodicityItem(Periodicity periodicity) {
			this.periodicity = periodicity;
		}

		private Periodicity getPeriodicity() {
			return periodicity;
		}

		public String toString() {
			// Non-monthly labels get the deviant year's mnemonic plus a space as prefix, which
			// tells apart the same periodicity type in different deviant years.
			String prefix = DimensionAccess.getInstance().getPeriodModel().getDeviantYearMnemonic(
					periodicity.getDeviantYear())
					+ " ";

			switch (periodicity.getType()) {
			case 1:
				return prefix + DisplayDataFormatContextManager.toDisplayString(DE("t\u00E4glich"));
			case 2:
				// monthly periodicities are shown without the deviant year
				return DisplayDataFormatContextManager.toDisplayString(DE("monatlich"));
			case 3:
				return prefix + DisplayDataFormatContextManager.toDisplayString(DE("quartalsweise"));
			case 4:
				return prefix + DisplayDataFormatContextManager.toDisplayString(DE("trimestral"));
			case 5:
				return prefix + DisplayDataFormatContextManager.toDisplayString(DE("semestral"));
			case 6:
				return prefix + DisplayDataFormatContextManager.toDisplayString(DE("j\u00E4hrlich"));
			default:
				return "Unknown period type";
			}
		}

		/**
		 * Two items are considered equal if their periodicities are equal.
		 * Monthly periodicities are considered equal regardless of their deviant year.
		 */
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null || getClass() != obj.getClass()) return false;

			final PeriodicityItem item = (PeriodicityItem) obj;

			if (periodicity == null && item.periodicity != null) return false;
			if (periodicity != null && item.periodicity == null) return false;
			if (periodicity == null) return true;

			// Any two monthly items are equal regardless of deviant year; all other types defer to
			// Periodicity.equals.
			if (periodicity.getType() == 2) {
				return item.periodicity.getType() == 2;
			} else {
				return periodicity.equals(item.periodicity);
			}
		}

		public int hashCode() {
			return periodicity != null ? periodicity.hashCode() : 0;
		}
	}

	// models and events for radio button selection
	private ItemListener radioListener = new ItemListener() {
		// Dispatches on which radio became selected: the two form radios convert the constraint,
		// and the two data-level radios write a Special of type 20 or 21.
		public void itemStateChanged(ItemEvent e) {
			if (e.getSource() == chooseableRadio && e.getStateChange() == ItemEvent.SELECTED) {
				onChooseableSelected();
			} else if (e.getSource() == fixedRadio && e.getStateChange() == ItemEvent.SELECTED) {
				onFixedSelected();
			} else if (e.getSource() == allLevelsRadio && e.getStateChange() == ItemEvent.SELECTED) {
				ExcelReportingPlaceholderConstraint constraint = placeholderMap.getConstraint(selectedKey);
				// The caption is kept from an existing Special; otherwise the key's text becomes
				// the caption.
				String description = (constraint instanceof ExcelReportingPlaceholderConstraint.Special)
					? ((ExcelReportingPlaceholderConstraint.Special)constraint).getDescription() : selectedKey.toString();
				placeholderMap.setConstraint(selectedKey, new ExcelReportingPlaceholderConstraint.Special((byte) 20, description));
				sectionModel.propHasChanged().set(true);
			} else if (e.getSource() == planLevelsRadio && e.getStateChange() == ItemEvent.SELECTED) {
				ExcelReportingPlaceholderConstraint constraint = placeholderMap.getConstraint(selectedKey);
				String description = (constraint instanceof ExcelReportingPlaceholderConstraint.Special)
					? ((ExcelReportingPlaceholderConstraint.Special)constraint).getDescription() : selectedKey.toString();
				placeholderMap.setConstraint(selectedKey, new ExcelReportingPlaceholderConstraint.Special((byte) 21, description));
				sectionModel.propHasChanged().set(true);
			}
		}
	};

	/**
	 * Holds one selected value for a selection field. Setting a different value writes it to the
	 * map as a fixed constraint before listeners are notified. Equal values return early, so they
	 * produce no map write, change flag or event.
	 */
	private class ValueSelectionModel extends AbstractSelectionModel {
		private Object selection;

		public Object getSelection() {
			return selection;
		}

		public void setSelection(Object value) {
			if (Util.equals(selection, value)) {
				return;
			}

			Object oldValue = selection;
			selection = value;
			setIdentifiableConstraint(value);
			fireSelectionModelEvent(this, oldValue, value);
		}

		/**
		 * Receives TreePath values and stores their last element; a null new value is ignored.
		 */
		public void selectionChanged(Object source, Object oldValue, Object newValue) {
			if (newValue != null) {
				setIdentifiableConstraint(((TreePath) newValue).getLastPathComponent());
			}
		}
	}

	private PropertyChangeListener propertyListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			// Each event is matched on both source and property name; other property changes from
			// these sources are ignored.
			if (evt.getSource() == captionField && evt.getPropertyName().equals("value")) {
				onDescriptionChanged();
			} else if (evt.getSource() == timeLevelModel
					&& evt.getPropertyName().equals("selectionChanged")) {
				setIdentifiableConstraint(evt.getNewValue());
			} else if (evt.getSource() == periodRangeModel && evt.getPropertyName().equals("periodRangeChooserModelStateChanged")) {
				onPeriodRangeChanged();
			} else if (evt.getSource() == periodicityModel && evt.getPropertyName().equals("selectionChanged")) {
				onPeriodicityChanged();
			} else if (evt.getSource() == periodCountPanel.countField && evt.getPropertyName().equals("value")) {
				onPeriodCountChanged();
			}
		}
	};

	/**
	 * Chooser model that keeps type 8 placeholders to a single period, whoever sets the state.
	 */
	private class PeriodRangeModel extends DefaultPeriodRangeChooserModel {

		public PeriodRangeModel(PeriodModel periodModel) {
			super(periodModel);
		}

		public void setPeriodRangeChooserState(PeriodRangeChooserModelState state) {			
			// for placeholders of type 8 the selected range is limited to a single period
			if(selectedKey != null && selectedKey.getType() == 8
					&& state.getPeriodicity().getMonthCount()  < state.getSelectedMonthRange().getMonthCount() ) {
				// Example: for type 8 with a quarterly periodicity (3 months) and a 12-month
				// selection, 3 < 12, so the range is replaced by one period from the first
				// selected month. A selection no longer than one period passes unchanged.
				state = new PeriodRangeChooserModelState(state.getMaxMonthRange(), clampMonthRange(state),
						state.getPeriodicity());
			} 
			super.setPeriodRangeChooserState(state);
		}
		
		/**
		 * Returns a month range of a single period of the state's periodicity, starting with the
		 * first selected month.
		 * @param state the period range state
		 * @return the clamped month range
		 */
		private MonthRange clampMonthRange(PeriodRangeChooserModelState state) {
			// The end is derived from the first month with the periodicity's month count minus
			// one, for example 2 for a three-month periodicity, per this method's contract of one
			// period.
			Month firstMonth = state.getSelectedMonthRange().getFirstMonth();
			// keep the first month and limit the range to a single period
			return PeriodFactory.createMonthRange(firstMonth,
					firstMonth.createPeriod(state.getPeriodicity().getMonthCount() - 1));
		}
	}

	/**
	 * Count field plus unit label. The label text depends on both the periodicity combo's
	 * selection and the current count.
	 */
	private class PeriodCountPanel extends InnerFormPanel {
		/**
		 * The count is limited to the range 1 to 5000 and starts at 1 with no decimals.
		 */
		private FormattedNumberField countField = new FormattedNumberField(
				FormattedNumberField.WIDTH_SMALL_NUMBER_FIELD, new FormattedNumber(1L, 0, false), 1.0, 5000.0);
		private LNLabel unitLabel = new LNLabel();

		private PeriodCountPanel() {
			buildLayout();
		}

		private void buildLayout() {
			HorizontalFormFlowLayout layout = HorizontalFormFlowLayout.createEmbeddedDefault(this);
			layout.addColumn(countField);
			layout.addColumn(unitLabel);
		}

		private void updateUnitLabel() {
			// Reads the periodicity combo directly, so that model must have a selected item
			// whenever the label is refreshed.
			PeriodicityItem selectedPeriodicityItem = (PeriodicityItem) periodicityModel.getSelectedItem();
			unitLabel.setText(getUnitText(selectedPeriodicityItem.getPeriodicity().getType()));
		}

		@NotNull
		private UIText getUnitText(byte periodType) {
			// Counts above 1 use the plural; trimester and semester use the same word for both.
			boolean multiPeriods = getCount() > 1;
			switch (periodType) {
			case 1:
				return multiPeriods ? DE("Tage") : DE("Tag");
			case 2:
				return multiPeriods ? DE("Monate") : DE("Monat");
			case 3:
				return multiPeriods ? DE("Quartale") : DE("Quartal");
			case 4:
				return DE("Trimester");
			case 5:
				return DE("Semester");
			case 6:
				return multiPeriods ? DE("Jahre") : DE("Jahr");
			default:
				return GLOBAL("Unknown period type");
			}
		}

		private int getCount() {
			return countField.getFormattedNumber().intValue();
		}

		private void setCount(int count) {
			FormattedNumber fn = countField.getFormattedNumber();
			// Keeps the field's current decimals and show-zero setting and replaces only the
			// value.
			countField.setFormattedNumber(new FormattedNumber(count, fn.getDecimals(),
					fn.isShowZero()));
		}
	}
}
