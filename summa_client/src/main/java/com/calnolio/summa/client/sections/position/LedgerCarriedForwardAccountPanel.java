/*
 * Form panel for choosing the carried-forward account of a ledger position and the transaction
 * type for the carried-forward entry. The account field, transaction type field and checkbox are
 * bound to keys of a PanelModel given in init, and createContainer reads those keys back. init
 * must run before activate, because activate builds the account field from the model's "parent
 * position". Each account or checkbox change reruns updateVisibility, which decides what is shown
 * and resets the transaction type selection.
 */
package com.calnolio.summa.client.sections.position;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeHandler;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionField;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionFieldConfig;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.ledger.GeneralLedgerCarriedForwardAccountContainer;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.LedgerPositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class LedgerCarriedForwardAccountPanel extends InnerFormPanel implements Usable, Usable.Callback {
	
	private LNLabel accountLabel = new LNLabel((Data) UIText.DE("Übertragskonto:"));
	private LNLabel transactionTypeLabel = new LNLabel((Data) UIText.DE("Bewegungsart:"));
	private AccountSelectionField accountField = new AccountSelectionField();
	private TransactionTypeSelectionField transactionTypeField = new TransactionTypeSelectionField();
	private PanelCheckBox usesOriginalTypeCheckBox = new PanelCheckBox((Data) UIText.DE("Bewegungsart der Buchung verwenden"));
	
	private boolean usable = true;
	
	private PanelModel panelModel;
	
	private ClarkAppFrameViewConfig viewConfig;
	
	public LedgerCarriedForwardAccountPanel() {
		buildLayout();
	}
	
	@Override
	public void setUsable(boolean usable) {
		this.usable = usable;
		// Passes this panel as both the target and the callback, so shouldSetUsable is consulted
		// for each child component.
		LNSwingUtilities.updateUsability(this, this, usable);
	}
	
	@Override
	public boolean isUsable() {
		return usable;
	}
	
	@Override
	public boolean shouldSetUsable(Usable component, boolean usable) {
		// A request to make either of these usable is turned into false while accountField has no
		// selection; every other component gets the requested value unchanged.
		if (component == transactionTypeField || component == usesOriginalTypeCheckBox) {
			boolean isSelected = accountField.getSelectedItem() != null;
			usable = usable && isSelected;
		}
		return usable;
	}
	
	public void init(PanelModel model, ClarkAppFrameViewConfig viewConfig) {
		this.panelModel = model;
		this.viewConfig = viewConfig;
		
		transactionTypeField.initSelectionField(TransactionTypeSelectionFieldConfig.BOOKABLE_TRANSACTION_TYPES, this.panelModel, "accountsGeneralLedgerCarriedForwardTransactionType");

		usesOriginalTypeCheckBox.setModelAndKey(this.panelModel, "accountsGeneralLedgerCarriedForwardUsesOriginalTransactionType");
		// Hides the transaction type field as soon as the checkbox is ticked and shows it when the
		// box is cleared, separately from the rules in updateVisibility.
		usesOriginalTypeCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				transactionTypeField.setVisible(e.getStateChange() == ItemEvent.DESELECTED);
			}
		});
	}
	
	GeneralLedgerCarriedForwardAccountContainer createContainer() {
		// The account and transaction type are read from the panel model, so they reflect what the
		// bound fields last wrote; the flag is read from the checkbox itself.
		return new GeneralLedgerCarriedForwardAccountContainer(
				(AccountTreeDataNode) panelModel.get("accountsGeneralLedgerCarriedForwardAccount"),
				(TransactionTypeTreeDataNode) panelModel.get("accountsGeneralLedgerCarriedForwardTransactionType"),
				usesOriginalTypeCheckBox.isSelected());
	}
	
	public void activate() {
		// The account field is set up first because updateVisibility, reached through
		// refreshTransactionType, reads both the model's account and the field's selection.
		activateAccountField(viewConfig);
		refreshTransactionType();
		usesOriginalTypeCheckBox.addActionListener(accountChangeListener);
		// Passing true keeps a transaction type already stored in the model instead of replacing
		// it with the fixed default.
		updateVisibility(true);
	}
	
	public void deactivate() {
		accountField.deactivate();
		accountField.removeActionListener(accountChangeListener);
		transactionTypeField.deactivate();
		usesOriginalTypeCheckBox.removeActionListener(accountChangeListener);
	}
	
	private void buildLayout() {
		VerticalFormFlowLayout dPLayout = VerticalFormFlowLayout.createEmbeddedDefault(this);
		
		InnerFormPanel accountPanel = new InnerFormPanel();
		FormLayout aP = FormLayout.createEmbeddedDefault(accountPanel);
		
		InnerFormPanel extensionPanel = new InnerFormPanel();
		FormLayout eP = FormLayout.createEmbeddedDefault(extensionPanel);
		eP.add(0, 0, usesOriginalTypeCheckBox, FormAlignment.HORIZONTAL_FILL);
		eP.add(0, 1, transactionTypeField, FormAlignment.HORIZONTAL_FILL);
		
		aP.add(0, 0, accountLabel, FormPanel.LABEL_WEST);
		aP.add(1, 0, accountField, FormPanel.WEST);
		aP.add(2, 0, new InnerFormPanel(), FormPanel.WEST);
		// The label is anchored northwest because the nested panel beside it holds two rows, the
		// checkbox above the transaction type field.
		aP.add(0, 1, transactionTypeLabel, FormPanel.NORTHWEST);
		aP.add(1, 1, extensionPanel, FormAlignment.HORIZONTAL_FILL);
		
		dPLayout.addRow(accountPanel);
		
	}
	
	private void refreshTransactionType() {
		transactionTypeField.activate();
		updateVisibility(true);
	}
	
	private void activateAccountField(ClarkAppFrameViewConfig viewConfig) {
		// The "parent position" entry must be a PositionTreeDataNode; its position model OID goes
		// through StatisticsUtil.getGeneralLedgerOIDIfSubLedger to configure which ledger's
		// accounts are offered.
		AccountSelectionFieldConfig fieldConfig = AccountSelectionFieldConfig.createLedger(StatisticsUtil.getGeneralLedgerOIDIfSubLedger(((PositionTreeDataNode) panelModel.get("parent position")).getPositionModelOID()));
		// The field writes its choice to the same key that createContainer and updateVisibility
		// read.
		accountField.initSelectionField(viewConfig, fieldConfig, AccountSelectionFieldValidatorFactory.createCurrencyBookableAccountsValidator(), panelModel, "accountsGeneralLedgerCarriedForwardAccount");
		accountField.activate();
		accountField.addActionListener(accountChangeListener);
	}

	private void updateVisibility(boolean block) {
		boolean accountMatchesLN = true;

		if (panelModel.get("accountsGeneralLedgerCarriedForwardAccount") != null) {
			// Compares the account's transaction category with the model's "transactionCategory",
			// or with the parent position's category when that key is empty; in that case the
			// parent must be a LedgerPositionTreeDataNode.
			accountMatchesLN = ((AccountTreeDataNode) panelModel.get("accountsGeneralLedgerCarriedForwardAccount")).getTransactionCategory().equals(
					panelModel.get("transactionCategory") != null ?
							(IdentifiableView) panelModel.get("transactionCategory") :
							((LedgerPositionTreeDataNode) panelModel.get("parent position")).getTransactionCategory());

			// Narrows the transaction type tree to the chosen account's category before a type is
			// selected in it.
			transactionTypeField.setRoot(((AccountTreeDataNode) panelModel.get("accountsGeneralLedgerCarriedForwardAccount")).getTransactionCategory());

			// without the stored transaction type, fall back to the fixed carry-forward type
			TransactionTypeTreeDataNode stored = (TransactionTypeTreeDataNode) panelModel.get("accountsGeneralLedgerCarriedForwardTransactionType");
			// Only activate passes true, which reselects a stored type; the listener passes false,
			// so any account or checkbox change selects type 1501 even when another type was
			// stored.
			long selectedItem = block && stored != null ? stored.getObjectID() : 1501L;
			TransactionTypeTreeDataNode tTTreeDataNode = TransactionTypeHandler.getInstance().getTransactionType(selectedItem);
			TreeSelectionFieldTreePath treeSelectionFieldTreePath = transactionTypeField.getTreeSelectionFieldModel().toTreePath(tTTreeDataNode);
			transactionTypeField.setSelectedItem(treeSelectionFieldTreePath);
			transactionTypeField.repaint();
		}

		boolean aFSelected = accountField.getSelectedItem() != null;

		// For example, with an account selected and matching categories, the checkbox is shown,
		// and ticking it hides the field below. With a category mismatch, the checkbox is hidden
		// and the field is shown whatever the checkbox holds.
		usesOriginalTypeCheckBox.setVisible(aFSelected && accountMatchesLN);
		usesOriginalTypeCheckBox.setUsable(usable);

		transactionTypeField.setVisible(aFSelected && (!accountMatchesLN || !usesOriginalTypeCheckBox.isSelected()));
		transactionTypeField.setUsable(usable);

		transactionTypeLabel.setVisible(aFSelected);

		// Packs the enclosing dialog so it resizes to the rows that were just shown or hidden.
		if (LNSwingUtilities.isInDialog(this)) {
			LNSwingUtilities.getXDialogAncestor(this).pack();
		}
	}

	/**
	 * Field initialisers run before the constructor body, so this listener exists when activate
	 * registers it, and deactivate removes the same instance.
	 */
	private ActionListener accountChangeListener = e -> updateVisibility(false);

}
