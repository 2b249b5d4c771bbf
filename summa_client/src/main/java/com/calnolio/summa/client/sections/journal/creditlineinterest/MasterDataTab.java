/*
 * Builds the master data tab of the credit line interest section. It binds radio buttons, a check
 * box, a list editor of accounts or positions and a time-dependent interest rate pane to keys of
 * the shared DPSectionModel. initDPSection wires everything to the model and must run before
 * activate, which uses sectionModel and detailContext; initUI lays the widgets out. A change of
 * the bank periodicity shows or hides the accrual rows here, and a change of either periodicity
 * re-fires ACCRUAL_ACCOUNT so BookingDataTab's account editor can update its accrual row.
 */
package com.calnolio.summa.client.sections.journal.creditlineinterest;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelRadioButtonModel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.SimplePanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.client.widgets.timedependenttabbedpane.TimeDependentTabbedPane;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.CreditLineInterestOptions;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

class MasterDataTab extends DPSectionTab {

	/**
	 * Used only as a property name to fire, never as a stored value; BookingDataTab registers it
	 * with its account editor model.
	 */
	public static final String ACCRUAL_ACCOUNT = "accrualAccount";

	private final LNLabel interestCreditLabel;
	private final LNLabel profitLossLabel;

	private final LNRadioButton saldoBeginRadio;
	private final LNRadioButton saldoEndRadio;
	private final LNRadioButton saldoAverageRadio;

	private final LNRadioButton bankMonthlyRadio;
	private final LNRadioButton bankQuarterlyRadio;
	private final LNRadioButton bankYearlyRadio;

	private final LNRadioButton deltaMonthlyRadio;
	private final PanelCheckBox graduatedCheckBox;
	private final LNRadioButton deltaBankMonthRadio;
	private final LNLabel interestLabel;
	private final TimeDependentTabbedPane timeDependentTabs;
	private final AccountSelectionField accountSelectionField;

	private final PanelRadioButtonModel saldoBeginModel;
	private final PanelRadioButtonModel saldoEndModel;
	private final PanelRadioButtonModel saldoAverageModel;

	private final PanelRadioButtonModel bankMonthlyModel;
	private final PanelRadioButtonModel bankQuarterlyModel;
	private final PanelRadioButtonModel bankYearlyModel;

	private final PanelRadioButtonModel deltaMonthlyModel;
	private final PanelRadioButtonModel deltaBankMonthModel;
	/**
	 * Both fields stay null until initDPSection, so activate and the listener depend on it having
	 * run.
	 */
	private DetailPanelContext detailContext;
	private DPSectionModel sectionModel;
	private final ListEditor positionsEditor = new ListEditor();
	/**
	 * One listener serves several registrations, and the name check lets only the two periodicity
	 * properties through. Only the bank periodicity toggles rows here, but both re-fire
	 * ACCRUAL_ACCOUNT, because the accrual row in BookingDataTab depends on both values.
	 */
	private PropertyChangeListener periodicityListener = new PropertyChangeListener() {

		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName().equals("bankInterestBookingPeriod")
					|| evt.getPropertyName().equals("deltaInterestBookingPeriod")) {
				if (evt.getPropertyName().equals("bankInterestBookingPeriod"))
					setAccrualRowsVisible(isBankPeriodicityNotMonthly());
				sectionModel.firePropertyChange(MasterDataTab.ACCRUAL_ACCOUNT);
			}
		}
	};

	/**
	 * Hides the caption and the delta radios of the second accrual row; the bank radios stay
	 * visible.
	 */
	private void setAccrualRowsVisible(boolean isVisible) {
		profitLossLabel.setVisible(isVisible);
		deltaBankMonthRadio.setVisible(isVisible);
		deltaMonthlyRadio.setVisible(isVisible);
		deltaMonthlyRadio.setVisible(isVisible);
	}

	MasterDataTab() {
		// The constructor only creates widgets and radio models; all binding to the section model
		// waits for initDPSection.
		super((Data) UIName.DE("Stammdaten"));
		interestCreditLabel = LNLabel.createCaption((Data) UIText.DE("Zinsgutschrift:"));
		profitLossLabel = LNLabel.createCaption((Data) UIText.DE("Ausweis in der GuV:"));
		saldoBeginRadio = new LNRadioButton((Data) UIText.DE("Saldo zum Monatsanfang"));
		saldoEndRadio = new LNRadioButton((Data) UIText.DE("Saldo zum Monatsende"));
		saldoAverageRadio = new LNRadioButton((Data) UIText.DE("Durchschnittssaldo des Monats"));
		bankMonthlyRadio = new LNRadioButton((Data) UIText.DE("in jedem Monat"));
		bankQuarterlyRadio = new LNRadioButton((Data) UIText.DE("in jedem letzten Monat des Kalenderquartals"));
		bankYearlyRadio = new LNRadioButton((Data) UIText.DE("in jedem letzten Monat des Kalenderjahres"));

		deltaMonthlyRadio = new LNRadioButton((Data) UIText.DE("Zinsaufwand/-ertrag in jedem Monat ausweisen"));
		graduatedCheckBox = new PanelCheckBox((Data) UIText.DE("Zinsen je Wertebereich berechnen"));
		deltaBankMonthRadio = new LNRadioButton(
				(Data) UIText.DE("Zinsaufwand/-ertrag nur im Monat der Zinsgutschrift ausweisen"));
		interestLabel = LNLabel.createMenuLabel((Data) UIText.DE("Zinsen:"), true);
		timeDependentTabs = new TimeDependentTabbedPane();
		accountSelectionField = new AccountSelectionField();
		saldoBeginModel = new PanelRadioButtonModel();
		saldoEndModel = new PanelRadioButtonModel();
		saldoAverageModel = new PanelRadioButtonModel();
		bankMonthlyModel = new PanelRadioButtonModel();
		bankQuarterlyModel = new PanelRadioButtonModel();
		bankYearlyModel = new PanelRadioButtonModel();
		deltaMonthlyModel = new PanelRadioButtonModel();
		deltaBankMonthModel = new PanelRadioButtonModel();
	}

	public void initDPSection(DPSection dpSection) {
		sectionModel = dpSection.getDPSectionModel();
		// The cast requires a CreditLineInterestBEDPSection; any other section type throws
		// ClassCastException.
		detailContext = ((CreditLineInterestBEDPSection) dpSection).getContext();
		// The rates pane edits the container under "monthRangeConfiguration", which
		// InterestRateTabbedModel also reads by that fixed key.
		InterestRateTabbedModel interestTabbedModel = new InterestRateTabbedModel(sectionModel,
				"monthRangeConfiguration", detailContext);
		timeDependentTabs.setModelAndContext(interestTabbedModel, detailContext);
		initSaldoTypeRadios();
		initBankPeriodRadios();
		initDeltaPeriodRadios();
		graduatedCheckBox.setModelAndKey(sectionModel, "calculateGraduatedInterests");

		// The listeners only react to later changes, so the initial visibility and the accrual
		// signal for BookingDataTab are applied here by hand.
		setAccrualRowsVisible(isBankPeriodicityNotMonthly());
		sectionModel.firePropertyChange(MasterDataTab.ACCRUAL_ACCOUNT);

		initPositionsEditor();
	}

	public void initUI() {
		FormLayout contentPanelLayout = getContentPanelLayout();
		InnerFormPanel contentPanel = new InnerFormPanel();
		contentPanelLayout.add(0, 0, LNLabel.createMenuLabel((Data) UIText.DE("Berechnungsgrundlage:"), true));
		// Row 0 is the heading, row 1 the positions editor with the balance radios, and row 2 the
		// rates and accrual settings.
		contentPanelLayout.add(0, 1, createSaldoPanel(), FormAlignment.NORTHWEST);
		contentPanelLayout.add(0, 2, contentPanel, FormAlignment.BOTH_FILL);
		contentPanelLayout.setVerticalGapBefore(contentPanel, FormGap.GAP_BETWEEN_ROWS);
		contentPanelLayout.setRowToCrunchIfNecessary(1, 100);
		contentPanelLayout.addColumnToFillIfSpaceAvailable(0);

		FormLayout layout = FormLayout.createEmbeddedDefault(contentPanel);
		layout.add(0, 0, interestLabel);
		layout.add(0, 1, timeDependentTabs);
		layout.add(0, 2, graduatedCheckBox);
		layout.add(0, 3, createAccrualPanel());
		layout.setVerticalGapBefore(graduatedCheckBox, FormGap.MINOR_GAP);
		layout.setRowToCrunchIfNecessary(1, 100);
	}

	@Override
	public boolean shouldSetUsable(Usable usable, boolean requestedUsable) {
		return super.shouldSetUsable(usable, requestedUsable);
	}

	public void activate() {
		// Registered on each activation and removed again in deactivate, so the registrations stay
		// balanced across tab switches.
		sectionModel.getPropertyChangeFacade().addPropertyChangeListener(
				"monthRangeConfiguration", periodicityListener);
		// Reads "financialArea" on every activation, so the selection field follows a financial
		// area changed since the last visit.
		initAccountSelection();
	}

	public void deactivate() {
		sectionModel.getPropertyChangeFacade().removePropertyChangeListener(
				"monthRangeConfiguration", periodicityListener);
	}

	private void initPositionsEditor() {
		// Works on a clone of the factory format before giving it a cell editor.
		LNCellFormat cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		// The cell editor is the field that initAccountSelection configures, so the column edits
		// accounts of the current financial area's general ledger.
		cellFormat.setCellEditor(accountSelectionField);

		// Each row of the list is bound to the "baseValueHolders" value of the section model.
		positionsEditor.setModel(new SimplePanelModelListEditorModel(sectionModel, "baseValueHolders",
				(Data) UIText.DE("Konto/Position"), cellFormat, new LNTableCellType("creditLineInterestBE")));
	}

	private void initAccountSelection() {

		accountSelectionField.initSelectionField(
				(ClarkAppFrameViewConfig) detailContext.getAppFrameViewConfig(),
				AccountSelectionFieldConfig.createGeneralWithSubLedgers(((FinancialAreaTreeDataNode) sectionModel
						.get("financialArea")).getGeneralLedgerOID(),
						detailContext),
				AccountSelectionFieldValidatorFactory
						.createCurrencyAccountsAndPositionsWithoutSumFormulaRefFolderValidator());
	}

	/**
	 * A null periodicity compares unequal to MONTHLY and counts as not monthly.
	 */
	private boolean isBankPeriodicityNotMonthly() {
		return ((CreditLineInterestOptions.BankBookingPeriodicity) sectionModel
				.get("bankInterestBookingPeriod")) != CreditLineInterestOptions.BankBookingPeriodicity.MONTHLY;
	}

	private void initSaldoTypeRadios() {
		saldoBeginRadio.setModel(saldoBeginModel);
		saldoEndRadio.setModel(saldoEndModel);
		saldoAverageRadio.setModel(saldoAverageModel);
		// Each radio model writes its own SaldoType value to "saldoType", and the ButtonGroup
		// below keeps at most one of the three selected.
		saldoBeginModel.setModelAndKey(sectionModel, "saldoType",
				CreditLineInterestOptions.SaldoType.MONTH_BEGIN);
		saldoEndModel.setModelAndKey(sectionModel, "saldoType",
				CreditLineInterestOptions.SaldoType.MONTH_END);
		saldoAverageModel.setModelAndKey(sectionModel, "saldoType",
				CreditLineInterestOptions.SaldoType.MONTH_AVERAGE);

		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(saldoBeginRadio);
		buttonGroup.add(saldoEndRadio);
		buttonGroup.add(saldoAverageRadio);
	}

	private void initBankPeriodRadios() {
		bankMonthlyRadio.setModel(bankMonthlyModel);
		bankQuarterlyRadio.setModel(bankQuarterlyModel);
		bankYearlyRadio.setModel(bankYearlyModel);
		bankMonthlyModel.setModelAndKey(sectionModel, "bankInterestBookingPeriod",
				CreditLineInterestOptions.BankBookingPeriodicity.MONTHLY);
		bankQuarterlyModel.setModelAndKey(sectionModel, "bankInterestBookingPeriod",
				CreditLineInterestOptions.BankBookingPeriodicity.QUARTERLY);
		bankYearlyModel.setModelAndKey(sectionModel, "bankInterestBookingPeriod",
				CreditLineInterestOptions.BankBookingPeriodicity.YEARLY);

		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(bankMonthlyRadio);
		buttonGroup.add(bankQuarterlyRadio);
		buttonGroup.add(bankYearlyRadio);
		// Registered once here, not in activate, so changes are seen while the tab is inactive
		// too.
		sectionModel.getPropertyChangeFacade().addPropertyChangeListener(
				"bankInterestBookingPeriod", periodicityListener);
	}

	private void initDeltaPeriodRadios() {
		deltaMonthlyRadio.setModel(deltaMonthlyModel);
		deltaBankMonthRadio.setModel(deltaBankMonthModel);
		deltaMonthlyModel.setModelAndKey(sectionModel, "deltaInterestBookingPeriod",
				CreditLineInterestOptions.DeltaBookingPeriodicity.MONTHLY);
		deltaBankMonthModel.setModelAndKey(sectionModel, "deltaInterestBookingPeriod",
				CreditLineInterestOptions.DeltaBookingPeriodicity.EACH_BANK_BOOKING_MONTH);

		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(deltaMonthlyRadio);
		buttonGroup.add(deltaBankMonthRadio);
		// The delta listener is likewise registered once, and its events re-fire ACCRUAL_ACCOUNT
		// without toggling rows.
		sectionModel.getPropertyChangeFacade().addPropertyChangeListener(
				"deltaInterestBookingPeriod", periodicityListener);
	}

	/**
	 * Places the positions editor on the left and the three balance radios in the next column,
	 * both aligned to the top left.
	 */
	private JComponent createSaldoPanel() {
		InnerFormPanel panel = new InnerFormPanel();
		FormLayout saldoRadioGroupLayout = FormLayout.createEmbeddedDefault(panel);

		saldoRadioGroupLayout.add(0, 0, saldoBeginRadio);
		saldoRadioGroupLayout.add(0, 1, saldoEndRadio);
		saldoRadioGroupLayout.add(0, 2, saldoAverageRadio);
		saldoRadioGroupLayout.setVerticalGapBefore(saldoEndRadio, FormGap.MINOR_GAP);
		saldoRadioGroupLayout.setVerticalGapBefore(saldoAverageRadio, FormGap.MINOR_GAP);

		InnerFormPanel columnPanel = new InnerFormPanel();
		FormLayout columnPanelLayout = FormLayout.createEmbeddedDefault(columnPanel);
		columnPanelLayout.add(0, 0, positionsEditor, FormAlignment.NORTHWEST);
		columnPanelLayout.add(1, 0, panel, FormAlignment.NORTHWEST);
		columnPanelLayout.setHorizontalGapBefore(panel, FormGap.GAP_BETWEEN_COLUMNS);
		return columnPanel;
	}

	private JComponent createAccrualPanel() {
		InnerFormPanel panel = new InnerFormPanel();
		FormLayout layout = FormLayout.createEmbeddedDefault(panel);
		layoutAccrualRows(layout);
		return panel;
	}

	private void layoutAccrualRows(FormLayout panelLayout) {
		// The minimum height is taken from the profit-and-loss caption so the two label rows line
		// up.
		interestCreditLabel.setMinimumSize(new Dimension(97, profitLossLabel.getPreferredSize().height));
		InnerFormPanel monthInnerFormPanel = new InnerFormPanel();
		FormLayout monthlyInnerFormPanelLayout = FormLayout.createEmbeddedDefault(monthInnerFormPanel);
		monthlyInnerFormPanelLayout.add(0, 0, bankMonthlyRadio);
		monthlyInnerFormPanelLayout.add(0, 1, bankQuarterlyRadio);
		monthlyInnerFormPanelLayout.add(0, 2, bankYearlyRadio);
		monthlyInnerFormPanelLayout.setVerticalGapBefore(bankQuarterlyRadio, FormGap.MINOR_GAP);
		monthlyInnerFormPanelLayout.setVerticalGapBefore(bankYearlyRadio, FormGap.MINOR_GAP);
		// Row 0 holds the bank crediting periodicity, which stays visible in every state.
		panelLayout.add(0, 0, interestCreditLabel, LABEL_WEST);
		panelLayout.add(1, 0, monthInnerFormPanel, FormAlignment.WEST);
		InnerFormPanel deltaInnerFormPanel = new InnerFormPanel();
		FormLayout deltaInnerFormPanelLayout = FormLayout.createEmbeddedDefault(deltaInnerFormPanel);
		deltaInnerFormPanelLayout.add(0, 0, deltaMonthlyRadio);
		deltaInnerFormPanelLayout.add(0, 1, deltaBankMonthRadio);
		deltaInnerFormPanelLayout.setVerticalGapBefore(deltaBankMonthRadio, FormGap.MINOR_GAP);
		// Row 1 holds the components that setAccrualRowsVisible hides when the bank periodicity is
		// monthly.
		panelLayout.add(0, 1, profitLossLabel, LABEL_WEST);
		panelLayout.add(1, 1, deltaInnerFormPanel);
	}
}
