/*
 * Builds a detail-panel tab where a ledger account's saldo switch is switched on and configured
 * against a counter position, or where a read-only note links to where it was set up.
 * initDPSection binds the widgets to model keys and registers one property listener, which re-runs
 * visibility, account-selection or transaction-type updates as those keys change. activate and
 * deactivate switch the selection fields on and off, and activate also refreshes visibility,
 * transaction types and the note. Whether the editable form or the note is shown depends on
 * whether the model's activation account equals the node currently selected in the explorer.
 */
package com.calnolio.summa.client.sections.position.properties.accountAndPositionSaldoSwitchForLedger;

import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.EmbeddedHTMLEditor;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.doc.DefaultMediaDocumentSourceHyperlinkHandler;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.partner.LegalEntityPartnerUtil;
import com.calnolio.summa.client.sections.position.properties.ValueHolderPropertyDPSectionTab;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionFieldConfig;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.LedgerPositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.util.EnumSet;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_util.Util;

/**
 * Detail panel tab for the saldo switch of an account in the ledger context.
 */
public final class AccountSaldoSwitchDPSectionTabInLedgerContext extends ValueHolderPropertyDPSectionTab {
	private final LNLabel positionLabel = LNLabel.createCaption(UIText.DE("Position für Saldowechsel:"));
	private final LNLabel accountLabel = LNLabel.createCaption(UIText.DE("Anzeige des Kontos:"));
	private final PanelCheckBox saldoSwitchCheckBox = new PanelCheckBox(UIText.DE("Saldowechsel aktivieren"));
	/**
	 * Shares grid cell (0,0) with saldoSwitchCheckBox; updateVisibility shows exactly one of the
	 * two, depending on whether the explorer node is a delta-currency account.
	 */
	private final LNLabel deltaCurrencyWarningLabel = LNLabel.createCaption(Text.valueOf("Die Einrichtung eines Saldowechsels ist auf einem Delta-Währungskonto nicht möglich!"));
	private final PanelCheckBox perPartnerCheckBox = new PanelCheckBox(UIText.DE("Saldowechsel je Partner"));
	
	private final TransactionTypePanel transactionTypePanel = new TransactionTypePanel();
	private final AccountSelectionField accountSelectionField = new AccountSelectionField();
	/**
	 * Holds the read-only HTML view of the saldo switch note; it sits in the same cell as
	 * accountPanel and only one of them is visible at a time.
	 */
	private final InnerFormPanel editorPanel = new InnerFormPanel();
	private final InnerFormPanel accountPanel = new InnerFormPanel();
	/**
	 * Offers only DEBIT and CREDIT, bound to the model key "displayValueType", which decides which
	 * side the counter position is booked on in updateTransactionTypes.
	 */
	private final PanelComboBoxModel displayValueTypeModel = new PanelComboBoxModel();
	private final SelectionField displayValueTypeField = new ListSelectionField(displayValueTypeModel);
	/**
	 * Filled by updateSaldoSwitchDocument and rendered by the embedded editor created in
	 * initDPSection.
	 */
	private final SimpleMediaDocumentSource mediaDocumentSource = new SimpleMediaDocumentSource();
	
	/**
	 * Also registered for "transactionCategory" and "accountType", which match none of the
	 * branches below and so have no effect here.
	 */
	private final PropertyChangeListener propertyChangeListener = event -> {
		final String propertyName = event.getPropertyName();
		if (Util.equals(propertyName, "saldoSwitchActivated")) {
			// When the switch is turned on, the current explorer node becomes the activation
			// account, so updateVisibility finds them equal and shows the editable account panel
			// instead of the note.
			if ((Boolean) event.getNewValue() == true) {
				getModel().set("saldoSwitchActivationAccount", getContext().getCurrentExplorerNode());
			}
			updateVisibility();
		} else if (Util.equals(propertyName, "saldoSwitchActivationAccount")) {
			updateVisibility();
		} else if (Util.equals(propertyName, "positionModelOID")) {
			initAccountSelection();
		} else if (Util.equals(propertyName, "opposite_parent_position") || Util.equals(propertyName, "displayValueType")) {
			updateTransactionTypes();
		}
	};
	
	
	public AccountSaldoSwitchDPSectionTabInLedgerContext() {
		super(UIText.DE("Saldowechsel"));
	}
	
	
	/**
	 * Keeps the transaction type panel disabled while no counter position is chosen, whatever the
	 * caller asked; other widgets pass through unchanged.
	 */
	@Override
	public boolean shouldSetUsable(final Usable usable, final boolean should_set_usable) {
		if (Util.equals(usable, this.transactionTypePanel)) {
			return should_set_usable && this.getModel().get("opposite_parent_position") != null;
		}
		return should_set_usable;
	}
	
	
	@Override
	public void uiScaleContextChanged(final UIScaleContext ui_scale_context) {
		super.uiScaleContextChanged(ui_scale_context);
		
		// Gives the checkbox the same minimum height as the account selection field, recalculated
		// after each scale change.
		this.saldoSwitchCheckBox.setMinimumHeightLike(this.accountSelectionField);
	}
	
	
	protected void initUI() {
		// Both panels go into the same cell; updateVisibility hides one of them.
		this.add(0, 0, this.editorPanel);
		this.add(0, 0, this.accountPanel);
		
		final FormLayout layout = FormLayout.createEmbeddedDefault(this.accountPanel);
		layout.add(0, 0, 2, 1, this.saldoSwitchCheckBox);
		layout.add(0, 0, 2, 1, this.deltaCurrencyWarningLabel);
		layout.add(0, 1, this.accountLabel, LABEL_WEST);
		layout.add(1, 1, this.displayValueTypeField);
		layout.add(0, 2, this.positionLabel, LABEL_WEST);
		layout.add(1, 2, this.accountSelectionField);
		layout.add(0, 3, 2, 1, this.transactionTypePanel, BOTH_FILL);
		// The per-partner checkbox is laid out only when the partner dimension is enabled, though
		// updateVisibility still toggles its visibility either way.
		if (LegalEntityPartnerUtil.isPartnerDimensionEnabled())
		{
			layout.add(0, 4, 2, 1, this.perPartnerCheckBox);
		}
	}
	
	
	@Override
	protected void initDPSection(final DPSection dp_section) {
		// The superclass is initialised first because everything below reads getContext() and
		// getModel().
		super.initDPSection(dp_section);
		
		final EmbeddedHTMLEditor htmlEditor = new EmbeddedHTMLEditor(this.getContext(), this.mediaDocumentSource, new ReadOnlyHTMLEditorConfig());
		
		this.mediaDocumentSource.setHyperlinkHandler(new DefaultMediaDocumentSourceHyperlinkHandler());
		
		this.editorPanel.add(htmlEditor);
		
		this.initAccountSelection();
		// Binds the four transaction type fields to their model keys, limited to bookable
		// transaction types.
		this.transactionTypePanel.initSelectionFields(TransactionTypeSelectionFieldConfig.BOOKABLE_TRANSACTION_TYPES,
				this.getModel(), "activeDebitTransactionType", "activeCreditTransactionType", "passiveDebitTransactionType", "passiveCreditTransactionType");
		
		// EnumSet iterates in enum declaration order, so the list order follows DebitCreditType
		// rather than the order in this call.
		this.displayValueTypeModel.setItemList(EnumSet.of(DebitCreditType.DEBIT, DebitCreditType.CREDIT).toArray());
		this.displayValueTypeModel.setModelAndKey(this.getModel(), "displayValueType");
		this.displayValueTypeField.setRenderer(new DefaultListCellRenderer() {
			
			@Override
			public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index, final boolean is_selected, final boolean is_lead_selection) {
				final Component component = super.getListCellRendererComponent(list, value, index, is_selected, is_lead_selection);
				// Only while the field is activated is the item's text replaced by its display
				// value type string; otherwise the default renderer text is kept.
				if (AccountSaldoSwitchDPSectionTabInLedgerContext.this.displayValueTypeField.isActivated()) {
					((JLabel) component).setText(((DebitCreditType) value).getDisplayValueTypeString());
				}
				return component;
			}
			
		});
		
		this.saldoSwitchCheckBox.setModelAndKey(this.getModel(), "saldoSwitchActivated");
		this.perPartnerCheckBox.setModelAndKey(this.getModel(), "saldoSwitchPerLegalEntityPartner");

		// One shared listener dispatches on the property name, so each key registered here needs a
		// matching branch to have any effect.
		this.getModel().getPropertyChangeFacade().addPropertyChangeListener("transactionCategory", this.propertyChangeListener);
		this.getModel().getPropertyChangeFacade().addPropertyChangeListener("accountType", this.propertyChangeListener);
		this.getModel().getPropertyChangeFacade().addPropertyChangeListener("saldoSwitchActivated", this.propertyChangeListener);
		this.getModel().getPropertyChangeFacade().addPropertyChangeListener("saldoSwitchActivationAccount", this.propertyChangeListener);
		this.getModel().getPropertyChangeFacade().addPropertyChangeListener("positionModelOID", this.propertyChangeListener);
		this.getModel().getPropertyChangeFacade().addPropertyChangeListener("opposite_parent_position", this.propertyChangeListener);
		this.getModel().getPropertyChangeFacade().addPropertyChangeListener("displayValueType", this.propertyChangeListener);
	}
	
	
	/**
	 * Must run after initDPSection, which binds the fields to the model.
	 */
	protected void activate() {
		this.accountSelectionField.activate();
		this.transactionTypePanel.activateSides();
		this.displayValueTypeField.activate();
		
		this.updateVisibility();
		
		// The transaction types and the note are only refreshed while the switch is on; when it is
		// off they keep their last state.
		if (this.isSaldoSwitchActivated()) {
			this.updateTransactionTypes();
			this.updateSaldoSwitchDocument();
		}
	}
	
	
	protected void deactivate() {
		this.accountSelectionField.deactivate();
		this.transactionTypePanel.deactivateSides();
		this.displayValueTypeField.deactivate();
	}
	
	
	private boolean isSaldoSwitchActivated() {
		// Unboxes the model value directly, so the key must hold a Boolean.
		return (Boolean) this.getModel().get("saldoSwitchActivated");
	}
	
	
	private void initAccountSelection() {
		// The account choices are restricted to the model's related ledgers; the field writes the
		// chosen node to "opposite_parent_position". This is re-run whenever "positionModelOID"
		// changes.
		final AccountSelectionFieldConfig ledger_position_field_config = AccountSelectionFieldConfig.create((long[]) this.getModel().get("relatedLedgerOIDs"), false, false);
		this.accountSelectionField.initSelectionField((ClarkAppFrameViewConfig) this.getContext().getAppFrameViewConfig(), ledger_position_field_config,
				AccountSelectionFieldValidatorFactory.createBookablePositionsValidator(),
				this.getModel(), "opposite_parent_position");
	}
	
	
	private void updateTransactionTypes() {
		// Re-applying the current usable state makes shouldSetUsable re-check whether a counter
		// position is set.
		this.setUsable(this.isUsable());
		
		final DebitCreditType display_value_type = (DebitCreditType) this.getModel().get("displayValueType");
		// Any value other than DEBIT, null included, counts as the credit side.
		final boolean is_active = display_value_type == DebitCreditType.DEBIT;
		
		// With DEBIT the counter position is the debit side and the parent position the credit
		// side; with CREDIT they swap. For example, with parent P, counter O and CREDIT, debit is
		// P and credit is O.
		final LedgerPositionTreeDataNode debit_position = is_active
				? (LedgerPositionTreeDataNode) this.getModel().get("opposite_parent_position")
				: (LedgerPositionTreeDataNode) this.getModel().get("parent position");
		final LedgerPositionTreeDataNode credit_position = is_active
				? (LedgerPositionTreeDataNode) this.getModel().get("parent position")
				: (LedgerPositionTreeDataNode) this.getModel().get("opposite_parent_position");
		// Without both positions no roots can be set, so all four transaction types fall back to
		// the single default type and the roots are left as they were.
		if (debit_position == null || credit_position == null) {
			// reset
			final TransactionTypeTreeDataNode transaction_type = DimensionAccess.getInstance().getDefaultTransactionType();
			this.getModel().set("activeDebitTransactionType", transaction_type);
			this.getModel().set("activeCreditTransactionType", transaction_type);
			this.getModel().set("passiveDebitTransactionType", transaction_type);
			this.getModel().set("passiveCreditTransactionType", transaction_type);
			return;
		}
		
		// The tree roots of the transaction type selections come from each position's transaction
		// category.
		this.transactionTypePanel.setDebitRoot(debit_position.getTransactionCategory());
		this.transactionTypePanel.setCreditRoot(credit_position.getTransactionCategory());
	}
	
	
	private void updateSaldoSwitchDocument() {
		// The note is rebuilt only while the switch is on; otherwise the previous document stays
		// in the source.
		if ((Boolean) this.getModel().get("saldoSwitchActivated")) {
			final MediaDocument media_document = new MediaDocument();
			
			// An activation account takes precedence; the position phrase is used only when none
			// is recorded.
			final ParagraphBlock paragraph_block = this.hasSaldoSwitchAccount()
					? this.createAccountPhrase().createParagraphBlock()
					: this.createPositionPhrase().createParagraphBlock();
			media_document.addBlock(paragraph_block);
			
			this.mediaDocumentSource.setMediaDocument(media_document);
		}
	}

	
	private PhraseTokenizer createPositionPhrase() {
		// Assumes the model holds "firstPosition", "secondPosition" and "parent position"; a
		// missing one makes the calls below fail.
		final PositionTreeDataNode first_position = (PositionTreeDataNode) this.getModel().get("firstPosition");
		final PositionTreeDataNode second_position = (PositionTreeDataNode) this.getModel().get("secondPosition");
		final PositionTreeDataNode parent_position = (PositionTreeDataNode) this.getModel().get("parent position");
		
		final NameData first_position_name = ModelLocaleManager.getInstance().translate(first_position.getObjectID(), first_position.getNameData(), UILocaleManager.getTranslationService());
		final NameData second_position_name = ModelLocaleManager.getInstance().translate(second_position.getObjectID(), second_position.getNameData(), UILocaleManager.getTranslationService());
		
		final UIText formula;
		// The parent position always comes first in the sentence. For example, with first A,
		// second B and parent B, the text names B and then A.
		if (parent_position.getObjectID() == second_position.getObjectID()) {
			formula = UIText.textDE("Der Saldowechsel wurde zwischen den Positionen '<hyperlink>%1</hyperlink>' und '<hyperlink>%2</hyperlink>' aktiviert.")
					.param("%1", second_position_name)
					.param("%2", first_position_name).build();
		} else if (parent_position.getObjectID() == first_position.getObjectID()) {
			formula = UIText.textDE("Der Saldowechsel wurde zwischen den Positionen '<hyperlink>%1</hyperlink>' und '<hyperlink>%2</hyperlink>' aktiviert.")
					.param("%1", first_position_name)
					.param("%2", second_position_name).build();
		} else {
			// Throws when the parent matches neither position by object ID, so no note is produced
			// in that case.
			throw new IllegalStateException("snh: the parent must be equal either to the debit position or to the credit position");
		}
		
		// The links follow the same parent-first order as the text, but they use the untranslated
		// names, while the text parameters use the translated ones.
		final HyperlinkContent first_link_content = new HyperlinkContent(
				first_position.getObjectID() == parent_position.getObjectID()
				? first_position.getNameData()
				: second_position.getNameData(),
				first_position.getObjectID() == parent_position.getObjectID()
				? InternalURL.create(first_position.getObjectID()).toString()
				: InternalURL.create(second_position.getObjectID()).toString());
		final HyperlinkContent second_link_content = new HyperlinkContent(
				first_position.getObjectID() == parent_position.getObjectID()
				? second_position.getNameData()
				: first_position.getNameData(),
				first_position.getObjectID() == parent_position.getObjectID()
				? InternalURL.create(second_position.getObjectID()).toString()
				: InternalURL.create(first_position.getObjectID()).toString());
		
		return new PhraseTokenizer(formula, new HyperlinkContent[] {first_link_content, second_link_content});
	}
	
	
	private PhraseTokenizer createAccountPhrase() {
		// Reads the activation account set when the switch was turned on; the caller checks first
		// that it is non-null.
		final AccountTreeDataNode account = (AccountTreeDataNode) this.getModel().get("saldoSwitchActivationAccount");
		
		final NameData account_name = ModelLocaleManager.getInstance().translate(account.getObjectID(), account.getNameData(), UILocaleManager.getTranslationService());
		
		final UIText formula = UIText.textDE("Der Saldowechsel wurde auf dem Konto '<hyperlink>%1</hyperlink>' aktiviert.")
				.param("%1", account_name).build();
		
		// A single link to the account, with its untranslated name passed both as the link content
		// and as the third argument.
		final HyperlinkContent link_content = new HyperlinkContent(
				account.getNameData(),
				InternalURL.create(account.getObjectID()).toString(),
				account.getNameData());
		
		return new PhraseTokenizer(formula, new HyperlinkContent[] {link_content});
	}
	
	
	/**
	 * Decides in updateSaldoSwitchDocument whether the note names an account or a pair of
	 * positions.
	 */
	private boolean hasSaldoSwitchAccount() {
		return this.getModel().get("saldoSwitchActivationAccount") != null;
	}
	
	
	private void updateVisibility() {
		final boolean activated = this.isSaldoSwitchActivated();
		final Object current_explorer_node = getContext().getCurrentExplorerNode();
		// An account with a currency-difference master account counts as a delta-currency account;
		// for it the switch checkbox is replaced by the warning label.
		final boolean is_delta_currency_account = current_explorer_node instanceof AccountTreeDataNode && ((AccountTreeDataNode) current_explorer_node).getCurrencyDifferenceMasterAccount() != null;
		
		this.saldoSwitchCheckBox.setVisible(!is_delta_currency_account);
		this.deltaCurrencyWarningLabel.setVisible(is_delta_currency_account);
		
		this.transactionTypePanel.setVisible(activated);
		this.perPartnerCheckBox.setVisible(activated);
		this.positionLabel.setVisible(activated);
		this.accountLabel.setVisible(activated);
		this.displayValueTypeField.setVisible(activated);
		this.accountSelectionField.setVisible(activated);
		
		if (activated) {
			// Equality with the current explorer node decides between editing (the account panel)
			// and the read-only note (the editor panel), so viewing the switch from the other
			// account shows only the note.
			final boolean saldo_switch_account = Util.equals(this.getModel().get("saldoSwitchActivationAccount"), current_explorer_node);
			this.accountPanel.setVisible(saldo_switch_account);
			this.editorPanel.setVisible(!saldo_switch_account);
		} else {
			// When the switch is off, the account panel stays visible because it holds the
			// checkbox that turns it on.
			this.editorPanel.setVisible(false);
			this.accountPanel.setVisible(true);
		}
		
		// Lays the tab out again after the visibility changes.
		this.pack();
	}
	
}
