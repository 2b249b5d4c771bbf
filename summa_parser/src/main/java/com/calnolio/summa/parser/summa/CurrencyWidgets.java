/*
 * Holds the column settings form of the customizable Excel parser and copies it to and from a
 * SEPContext. loadFrom fills every widget from the context, and saveTo writes all of them back,
 * including those that are currently unusable. isInputValid checks only the columns that the
 * current choices need. The nine check boxes that switch other inputs on or off notify
 * itemStateChanged, which recomputes usability through updateUsability, as do the ends of
 * buildLayout and loadFrom.
 */
package com.calnolio.summa.parser.summa;

import com.calnolio.lisa.util.NaturalFormattedNumber;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.field.NaturalFormattedNumberField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

/**
 * The column settings of the customizable Excel parser: where the account, amounts, profit center
 * and the optional partner, transaction type and account type are read from, and how account and
 * profit center keys are normalised.
 */
class CurrencyWidgets extends FormPanel implements ItemListener {

	private final ConfigFields.ColumnField accountColumn;
	private final ConfigFields.ColumnField accountNameColumn;
	/**
	 * All check boxes start unselected; loadFrom later sets their stored state.
	 */
	private final LNCheckBox accountKeyAsName = new LNCheckBox(UIText.DE("Kontonummer ist zugleich Bezeichnung"), false);
	private final LNCheckBox accountKeyNumeric = new LNCheckBox(UIText.DE("Leerzeichen aus der Kontonummer entfernen"), false);
	private final LNCheckBox accountKeyPadded = new LNCheckBox(UIText.DE("Kontonummer mit führenden Nullen auffüllen auf Länge"), false);
	/**
	 * Target length for zero padding; usable only while padding is selected.
	 */
	private final NaturalFormattedNumberField accountKeyLength = lengthField();

	private final ConfigFields.ColumnField debitColumn;
	private final LNCheckBox negateDebit = new LNCheckBox(UIText.DE("Vorzeichen umkehren"), false);
	/**
	 * With a single amount, the debit column holds the balance, and the credit column and its sign
	 * option are not used.
	 */
	private final LNCheckBox singleValue = new LNCheckBox(UIText.DE("Nur ein Betrag (Saldo)"), false);
	private final ConfigFields.ColumnField creditColumn;
	private final LNCheckBox negateCredit = new LNCheckBox(UIText.DE("Vorzeichen umkehren"), false);

	/**
	 * Controls whether the profit center column, its name column and its key options are usable
	 * and checked.
	 */
	private final LNCheckBox profitCentersEnabled = new LNCheckBox(UIText.DE("Kostenstellen einlesen"), false);
	private final ConfigFields.ColumnField profitCenterColumn;
	private final ConfigFields.ColumnField profitCenterNameColumn;
	private final LNCheckBox profitCenterKeyAsName = new LNCheckBox(UIText.DE("Kostenstellennummer ist zugleich Bezeichnung"), false);
	private final LNCheckBox profitCenterKeyNumeric = new LNCheckBox(UIText.DE("Leerzeichen aus der Kostenstellennummer entfernen"), false);
	private final LNCheckBox profitCenterKeyPadded = new LNCheckBox(UIText.DE("Kostenstellennummer mit führenden Nullen auffüllen auf Länge"), false);
	private final NaturalFormattedNumberField profitCenterKeyLength = lengthField();

	/**
	 * Each optional column is usable and checked only while its own check box is selected.
	 */
	private final LNCheckBox legalEntityPartnerEnabled = new LNCheckBox(UIText.DE("Partner-Gesellschaft einlesen"), false);
	private final ConfigFields.ColumnField legalEntityPartnerColumn;
	private final LNCheckBox transactionTypeEnabled = new LNCheckBox(UIText.DE("Bewegungsart einlesen"), false);
	private final ConfigFields.ColumnField transactionTypeColumn;
	private final LNCheckBox accountTypeEnabled = new LNCheckBox(UIText.DE("Kontoart einlesen"), false);
	private final ConfigFields.ColumnField accountTypeColumn;

	CurrencyWidgets(SEPTabbedConfigPanel owner) {
		super(true);
		accountColumn = new ConfigFields.ColumnField(owner, UIName.DE("Kontonummer"));
		accountNameColumn = new ConfigFields.ColumnField(owner, UIName.DE("Kontobezeichnung"));
		debitColumn = new ConfigFields.ColumnField(owner, UIName.DE("Soll"));
		creditColumn = new ConfigFields.ColumnField(owner, UIName.DE("Haben"));
		profitCenterColumn = new ConfigFields.ColumnField(owner, UIName.DE("Kostenstellennummer"));
		profitCenterNameColumn = new ConfigFields.ColumnField(owner, UIName.DE("Kostenstellenbezeichnung"));
		legalEntityPartnerColumn = new ConfigFields.ColumnField(owner, UIName.DE("Partner-Gesellschaft"));
		transactionTypeColumn = new ConfigFields.ColumnField(owner, UIName.DE("Bewegungsart"));
		accountTypeColumn = new ConfigFields.ColumnField(owner, UIName.DE("Kontoart"));
		// The column fields need the owner panel, so they are created here before the layout. The
		// layout comes last, once every field exists, and it ends with the first usability pass.
		buildLayout();
	}

	private static NaturalFormattedNumberField lengthField() {
		// Starts at 0 and accepts values from 0 to 100.
		return new NaturalFormattedNumberField(new NaturalFormattedNumber(0L, false), 0.0, 100.0);
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// Toggling any listened check box recomputes the usability of every dependent widget, not
		// only those of the toggled box.
		updateUsability();
	}

	/** Only the columns in use must be given. */
	boolean isInputValid() {
		// Checks run in form order and stop at the first failure. Only one message is shown, and
		// the focus lands on the first missing column, because ColumnField.isInputValid shows the
		// message and moves the focus itself.
		if (!accountColumn.isInputValid()) {
			return false;
		}
		// The name column is required only when the account key is not also the name.
		if (!accountKeyAsName.isSelected() && !accountNameColumn.isInputValid()) {
			return false;
		}
		if (!debitColumn.isInputValid()) {
			return false;
		}
		// The credit column is required only when two amounts are read.
		if (!singleValue.isSelected() && !creditColumn.isInputValid()) {
			return false;
		}
		// The profit center columns are checked only when profit centers are read. Their name
		// column follows the same key-as-name rule as accounts.
		if (profitCentersEnabled.isSelected()) {
			if (!profitCenterColumn.isInputValid()) {
				return false;
			}
			if (!profitCenterKeyAsName.isSelected() && !profitCenterNameColumn.isInputValid()) {
				return false;
			}
		}
		if (legalEntityPartnerEnabled.isSelected() && !legalEntityPartnerColumn.isInputValid()) {
			return false;
		}
		if (transactionTypeEnabled.isSelected() && !transactionTypeColumn.isInputValid()) {
			return false;
		}
		// The last check forms the return value: true when account types are off or their column
		// is given.
		return !accountTypeEnabled.isSelected() || accountTypeColumn.isInputValid();
	}

	/**
	 * Writes every setting whether usable or not. A column field that is empty or holds no column
	 * letters is written as null through getColumn.
	 */
	void saveTo(SEPContext context) {
		context.setAccountColumn(accountColumn.getColumn());
		context.setAccountNameColumn(accountNameColumn.getColumn());
		context.setAccountKeyAsName(accountKeyAsName.isSelected());
		context.setAccountKeyNumeric(accountKeyNumeric.isSelected());
		context.setAccountKeyPadded(accountKeyPadded.isSelected());
		// An empty length field is written as 0.
		context.setAccountKeyLength(lengthOf(accountKeyLength));
		context.setDebitColumn(debitColumn.getColumn());
		context.setNegateDebit(negateDebit.isSelected());
		context.setSingleValue(singleValue.isSelected());
		context.setCreditColumn(creditColumn.getColumn());
		context.setNegateCredit(negateCredit.isSelected());
		context.setProfitCentersEnabled(profitCentersEnabled.isSelected());
		context.setProfitCenterColumn(profitCenterColumn.getColumn());
		context.setProfitCenterNameColumn(profitCenterNameColumn.getColumn());
		context.setProfitCenterKeyAsName(profitCenterKeyAsName.isSelected());
		context.setProfitCenterKeyNumeric(profitCenterKeyNumeric.isSelected());
		context.setProfitCenterKeyPadded(profitCenterKeyPadded.isSelected());
		context.setProfitCenterKeyLength(lengthOf(profitCenterKeyLength));
		context.setLegalEntityPartnerEnabled(legalEntityPartnerEnabled.isSelected());
		context.setLegalEntityPartnerColumn(legalEntityPartnerColumn.getColumn());
		context.setTransactionTypeEnabled(transactionTypeEnabled.isSelected());
		context.setTransactionTypeColumn(transactionTypeColumn.getColumn());
		context.setAccountTypeEnabled(accountTypeEnabled.isSelected());
		context.setAccountTypeColumn(accountTypeColumn.getColumn());
	}

	void loadFrom(SEPContext context) {
		accountColumn.setColumn(context.getAccountColumn());
		accountNameColumn.setColumn(context.getAccountNameColumn());
		accountKeyAsName.setSelected(context.isAccountKeyAsName());
		accountKeyNumeric.setSelected(context.isAccountKeyNumeric());
		accountKeyPadded.setSelected(context.isAccountKeyPadded());
		accountKeyLength.setFormattedNumber(new NaturalFormattedNumber(context.getAccountKeyLength(), false));
		debitColumn.setColumn(context.getDebitColumn());
		negateDebit.setSelected(context.isNegateDebit());
		singleValue.setSelected(context.isSingleValue());
		creditColumn.setColumn(context.getCreditColumn());
		negateCredit.setSelected(context.isNegateCredit());
		profitCentersEnabled.setSelected(context.isProfitCentersEnabled());
		profitCenterColumn.setColumn(context.getProfitCenterColumn());
		profitCenterNameColumn.setColumn(context.getProfitCenterNameColumn());
		profitCenterKeyAsName.setSelected(context.isProfitCenterKeyAsName());
		profitCenterKeyNumeric.setSelected(context.isProfitCenterKeyNumeric());
		profitCenterKeyPadded.setSelected(context.isProfitCenterKeyPadded());
		profitCenterKeyLength.setFormattedNumber(new NaturalFormattedNumber(context.getProfitCenterKeyLength(), false));
		legalEntityPartnerEnabled.setSelected(context.isLegalEntityPartnerEnabled());
		legalEntityPartnerColumn.setColumn(context.getLegalEntityPartnerColumn());
		transactionTypeEnabled.setSelected(context.isTransactionTypeEnabled());
		transactionTypeColumn.setColumn(context.getTransactionTypeColumn());
		accountTypeEnabled.setSelected(context.isAccountTypeEnabled());
		accountTypeColumn.setColumn(context.getAccountTypeColumn());
		// Runs after all values are set, so the usable states follow the loaded selections as a
		// whole.
		updateUsability();
	}

	private static int lengthOf(NaturalFormattedNumberField field) {
		// A null formatted number, as in a cleared field, gives 0.
		return field.getFormattedNumber() == null ? 0 : field.getFormattedNumber().intValue();
	}

	private void updateUsability() {
		// The account key stripping box and the debit sign option are never switched here and stay
		// usable; only the dependent inputs below change.
		accountNameColumn.setUsable(!accountKeyAsName.isSelected());
		accountKeyLength.setUsable(accountKeyPadded.isSelected());
		creditColumn.setUsable(!singleValue.isSelected());
		negateCredit.setUsable(!singleValue.isSelected());
		boolean profitCenters = profitCentersEnabled.isSelected();
		profitCenterColumn.setUsable(profitCenters);
		// The name column needs profit centers on and key-as-name off. With profit centers off it
		// is unusable, whatever key-as-name holds.
		profitCenterNameColumn.setUsable(profitCenters && !profitCenterKeyAsName.isSelected());
		profitCenterKeyAsName.setUsable(profitCenters);
		profitCenterKeyNumeric.setUsable(profitCenters);
		profitCenterKeyPadded.setUsable(profitCenters);
		// The padding length needs both profit centers and padding selected.
		profitCenterKeyLength.setUsable(profitCenters && profitCenterKeyPadded.isSelected());
		legalEntityPartnerColumn.setUsable(legalEntityPartnerEnabled.isSelected());
		transactionTypeColumn.setUsable(transactionTypeEnabled.isSelected());
		accountTypeColumn.setUsable(accountTypeEnabled.isSelected());
	}

	private void buildLayout() {
		// Each group is a titled sub form panel laid out on a grid of column and row. The
		// four-argument add spans a widget, so (0, 2, 2, 1) covers columns 0 and 1 of row 2.
		FormPanel accountPanel = new FormPanel(UIText.DE("Konto:"), false);
		accountPanel.setFormPanelType(FormPanel.FormPanelType.SUB_FORM_PANEL);
		FormLayout layout = accountPanel.getFormLayout();
		layout.add(0, 0, new LNLabel(UIText.DE("Spalte Kontonummer")), FormAlignment.LABEL_WEST);
		layout.add(1, 0, accountColumn);
		layout.add(0, 1, new LNLabel(UIText.DE("Spalte Kontobezeichnung")), FormAlignment.LABEL_WEST);
		layout.add(1, 1, accountNameColumn);
		layout.add(0, 2, 2, 1, accountKeyAsName);
		layout.add(0, 3, 2, 1, accountKeyNumeric);
		// The padding check box and its length share a row, with the box in column 0 and the
		// length in column 1.
		layout.add(0, 4, accountKeyPadded);
		layout.add(1, 4, accountKeyLength);

		FormPanel amountPanel = new FormPanel(UIText.DE("Beträge:"), false);
		amountPanel.setFormPanelType(FormPanel.FormPanelType.SUB_FORM_PANEL);
		layout = amountPanel.getFormLayout();
		layout.add(0, 0, new LNLabel(UIText.DE("Spalte Soll")), FormAlignment.LABEL_WEST);
		layout.add(1, 0, debitColumn);
		layout.add(2, 0, negateDebit);
		// The single-value box spans all three columns between the debit and credit rows, above
		// the credit column it disables.
		layout.add(0, 1, 3, 1, singleValue);
		layout.add(0, 2, new LNLabel(UIText.DE("Spalte Haben")), FormAlignment.LABEL_WEST);
		layout.add(1, 2, creditColumn);
		layout.add(2, 2, negateCredit);

		FormPanel profitCenterPanel = new FormPanel(UIText.DE("Kostenstellen:"), false);
		profitCenterPanel.setFormPanelType(FormPanel.FormPanelType.SUB_FORM_PANEL);
		layout = profitCenterPanel.getFormLayout();
		layout.add(0, 0, 2, 1, profitCentersEnabled);
		layout.add(0, 1, new LNLabel(UIText.DE("Spalte Kostenstellennummer")), FormAlignment.LABEL_WEST);
		layout.add(1, 1, profitCenterColumn);
		layout.add(0, 2, new LNLabel(UIText.DE("Spalte Kostenstellenbezeichnung")), FormAlignment.LABEL_WEST);
		layout.add(1, 2, profitCenterNameColumn);
		layout.add(0, 3, 2, 1, profitCenterKeyAsName);
		layout.add(0, 4, 2, 1, profitCenterKeyNumeric);
		layout.add(0, 5, profitCenterKeyPadded);
		layout.add(1, 5, profitCenterKeyLength);

		FormPanel optionalPanel = new FormPanel(UIText.DE("Weitere Spalten:"), false);
		optionalPanel.setFormPanelType(FormPanel.FormPanelType.SUB_FORM_PANEL);
		layout = optionalPanel.getFormLayout();
		layout.add(0, 0, legalEntityPartnerEnabled);
		layout.add(1, 0, legalEntityPartnerColumn);
		layout.add(0, 1, transactionTypeEnabled);
		layout.add(1, 1, transactionTypeColumn);
		layout.add(0, 2, accountTypeEnabled);
		layout.add(1, 2, accountTypeColumn);

		// Only boxes that change another widget's usability get a listener. The key stripping and
		// sign boxes affect nothing else and are left out.
		for (LNCheckBox box : new LNCheckBox[] { accountKeyAsName, accountKeyPadded, singleValue, profitCentersEnabled,
				profitCenterKeyAsName, profitCenterKeyPadded, legalEntityPartnerEnabled, transactionTypeEnabled, accountTypeEnabled }) {
			box.addItemListener(this);
		}

		// The four groups stack with gaps in an inner panel, which fills the form inside a scroll
		// pane.
		InnerFormPanel panel = new InnerFormPanel();
		VerticalFormFlowLayout rows = VerticalFormFlowLayout.createEmbeddedGapBetweenRows(panel);
		rows.addRow(accountPanel);
		rows.addRow(amountPanel);
		rows.addRow(profitCenterPanel);
		rows.addRow(optionalPanel);
		VerticalFormFlowLayout outer = VerticalFormFlowLayout.createDefault(this);
		outer.addFillableRow(LNScrollPane.createForInnerFormPanel(panel));
		// First pass with all boxes unselected: the account name and credit columns are usable,
		// while the padding lengths, the profit center inputs and the optional columns are not.
		updateUsability();
	}
}
