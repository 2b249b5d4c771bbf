/*
 * Backs the detail-panel section that shows and edits one account's properties, keeping every
 * value in the model's key/value store. loadData reads a map from PropertiesPanelServlet for the
 * current explorer node and copies all of its entries into the model. It then derives panel fields
 * from that map, such as the account type split into value, unit and decimals, the saldo-switch
 * flag and a default display value type. doCommitChanges validates those fields, and saveAccount
 * packs them into containers and sends them to AccountServlet under the section lock. When the
 * server answers with certain error codes, saveAccount asks the user and retries with adjusted
 * options.
 */
package com.calnolio.summa.client.sections.position.properties;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelController;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.applicationframe.section.detailpanel.WritePermissionController;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletRequestAbortController;
import com.calnolio.sarah.client.sections.AbstractLockDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.sections.position.UnitAndValueTypeAccountPanel;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PropertiesPanelServlet;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.ValuePercentageConfigurationContainer;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.container.accountupdate.AccountSaldoSwitchContainer;
import com.calnolio.summa.shared.container.accountupdate.DataTypeContainer;
import com.calnolio.summa.shared.container.accountupdate.GeneralAccountInformationContainer;
import com.calnolio.summa.shared.container.saldoswitch.SaldoSwitchBookingInformationContainer;
import com.calnolio.summa.shared.ledger.GeneralLedgerCarriedForwardAccountContainer;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionAccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionModelType;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_util.Util;
import ln.ui_x.optionpane.Answer;

public class AccountPropertiesDPSectionModel extends AbstractLockDPSectionModel {

	/**
	 * Key under which applyPanelData stores a one-element array holding the object ID of the
	 * account's position model.
	 */
	public static final String RELATED_LEDGER_OIDS = "relatedLedgerOIDs";

	/**
	 * Package-private key for the account's object ID, written by loadData from the explorer node.
	 */
	final static String accountOIDStringKey = "accountOIDString";
	/**
	 * Key for a copy of isDisclosureAccountEditable taken at load time, kept beside the live value
	 * under its own key.
	 */
	final static String cachedIsDisclosureAccountEditableKey = "cachedIsDisclosureAccountEditable";
	/**
	 * Key for the account name as it was loaded, before any edits.
	 */
	private final static String cachedNameKey = "cachedName";

	/**
	 * Set by loadData, and every other method dereferences it, so loadData must run before any of
	 * them.
	 */
	private AccountTreeDataNode accountNode = null;
	/**
	 * Starts with all transaction types null and per-partner switching off; applyPanelData
	 * overwrites each field with the loaded values.
	 */
	private final SaldoSwitchBookingInformationContainer saldoSwitchBookingInformation = new SaldoSwitchBookingInformationContainer(
			null, null, null, null, null, false);
	/**
	 * Category as loaded, used to detect a user change and to restore the value when the user
	 * declines the change dialog.
	 */
	private IdentifiableView originalTransactionCategory;

	/** @see DPSectionModel#loadData() */
	@SuppressWarnings("unchecked")
	@Override
	public void loadData() throws LoadDataException {

		// Assumes the section is only shown for account nodes; any other node type fails this
		// cast.
		accountNode = (AccountTreeDataNode) context.getCurrentExplorerNode();

		// On a server failure the error is shown to the user and wrapped in LoadDataException, so
		// none of the model setup below runs.
		Map<String, Object> panelData = null;
		try {
			PropertiesPanelServlet access = ServletAccess.get(PropertiesPanelServlet.class);
			panelData = access.readPanelData(accountNode.getObjectID());
		} catch (ServerAccessException remoteException) {
			ServerAccessUIUtil.showErrorMessage(context, remoteException);
			throw new LoadDataException(remoteException);
		}

		// accountProperties
		for (Map.Entry<String, Object> entry : panelData.entrySet()) {
			set(entry.getKey(), entry.getValue());
		}

		// Read from the model only after the copy loop, so it holds the server's value rather than
		// any edit.
		originalTransactionCategory = (IdentifiableView) get("transactionCategory");

		// saldo switch
		set("saldoSwitchActivated", false);

		// account info
		set(accountOIDStringKey, accountNode.getObjectID());
		set("accountTypeString", panelData.get("accountTypeString"));
		// Besides storing the type, this fills valueType, unitType, decimals and
		// valueSaldoperiodicUpdate, which buildAccountType later reassembles.
		setAccountType((AccountType) panelData.get("accountType"));
		set("debitCreditType", panelData.get("debitCreditType"));
		set(cachedNameKey, get("name"));

		// Position saldo-switch accounts are always switched on and get their two positions. Other
		// accounts count as switched on exactly when an opposite parent position was loaded.
		if ((Boolean) get("isPositionSaldoSwitchAccount")) {
			set("saldoSwitchActivated", true);
			set("firstPosition", panelData.get("firstPosition"));
			set("secondPosition", panelData.get("secondPosition"));
		} else {
			set("saldoSwitchActivated", ((IdentifiableView) panelData.get("opposite_parent_position")) != null);

		}

		// Must follow the lines above, because applyPanelData reads saldoSwitchActivated and
		// debitCreditType from the model.
		applyPanelData(panelData);

		// other values
		set("isDisclosure", panelData.get("isDisclosure"));
		set("accountTypeEditable", panelData.get("accountTypeEditable"));
		set("isNameAndColorsEditable", panelData.get("isNameAndColorsEditable"));
		set("isDisclosureAccountEditable", panelData.get("isDisclosureAccountEditable"));
		set(cachedIsDisclosureAccountEditableKey, panelData.get("isDisclosureAccountEditable"));
		set("isCreateFoldersAllowed", panelData.get("isCreateFoldersAllowed"));
		set("positionModelOID", ((PositionTreeDataNode) panelData.get("parent position")).getPositionModelOID());

		// The container is kept whole for saving, and is also spread into individual model fields
		// for the panel.
		ValuePercentageConfigurationContainer valuePercentageContainer = (ValuePercentageConfigurationContainer) panelData
				.get("KEY_valuePercentageContainer");
		set("KEY_valuePercentageContainer", valuePercentageContainer);
		PropertiesDPSectionUtils.translateValueContainerToDPSectionModel(valuePercentageContainer, this);

		set("isDefaultRetainedEarningsAccount", Boolean.FALSE);
		set("retainedEarningsTransactionType", null);

		set("attributeValueMap", new HashMap<>((Map<String, Object>) panelData.get("attributeValueMap")));

		set("accountsGeneralLedgerCarriedForwardAccount", panelData.get("accountsGeneralLedgerCarriedForwardAccount"));
		set("accountsGeneralLedgerCarriedForwardTransactionType",
				panelData.get("accountsGeneralLedgerCarriedForwardTransactionType"));
		set("accountsGeneralLedgerCarriedForwardUsesOriginalTransactionType",
				panelData.get("accountsGeneralLedgerCarriedForwardUsesOriginalTransactionType"));

		// Clears the change flag so the values set during loading are not treated as user edits.
		propHasChanged().set(false);
	}

	/**
	 * A WritePermissionController on the detail panel decides alone. Otherwise the section is
	 * read-only only when a position model OID is known and the section-modify permission for it
	 * is missing.
	 */
	@Override
	public DPSectionModel.DPSectionMode getDPSectionMode() {

		DetailPanelController controller = getContext().getDetailPanel().getDetailPanelController();
		if (controller instanceof WritePermissionController) {
			if (((WritePermissionController) controller).hasWritePermission()) {
				return DPSectionModel.DPSectionMode.WRITE_ACCESS;
			} else {
				return DPSectionModel.DPSectionMode.READ_ACCESS;
			}
		}

		// Example: with positionModelOID null the check short-circuits to false, so the section is
		// writable.
		boolean noPermission = get("positionModelOID") != null
				&& !com.calnolio.permission.SecurityManager
						.current()
						.hasPermission(
								SummaPermissions.HierarchyPermissions
										.createSectionModifyPermission(((Long) get("positionModelOID")).longValue()));
		return noPermission ? DPSectionModel.DPSectionMode.READ_ACCESS : DPSectionModel.DPSectionMode.WRITE_ACCESS;
	}

	/**
	 * Only the account itself is locked; saveAccount passes the lock from getLock to the servlet.
	 */
	@Override
	protected Set<Long> getOIDsToLock() {
		return Collections.singleton(Long.valueOf(accountNode.getObjectID()));
	}

	/**
	 * Validation runs before any server call; saving starts with default options, which
	 * saveAccount may adjust on retries.
	 */
	@Override
	protected boolean doCommitChanges() {

		if (!validateAccountSettings()) {
			return false;
		}
		if (!saveAccount(ParentPositionChangeProperties.getDefault())) {
			return false;
		}
		return true;
	}

	/**
	 * True only when the delegate class string matches exactly and the node is flagged as a
	 * currency-difference account.
	 */
	boolean isCurrencyDifferenceBookableAccount() {
		if (!"com.calnolio.summa.database.model.account.BookableAccount".equals(accountNode.getDelegateClass())) {
			return false;
		}
		if (!accountNode.isCurrencyDifferenceAccount()) {
			return false;
		}
		return true;
	}

	boolean isPositionAccount() {
		return accountNode instanceof PositionAccountTreeDataNode;
	}

	/**
	 * Util.equals against TRUE means both false and null read as not choosable.
	 */
	private boolean isTransactionCategoryChoosable() {
		return Util.equals(Boolean.TRUE, get("transactionCategoryChoosable"));
	}

	/**
	 * Compares the category captured at load with the one currently in the model.
	 */
	private boolean isTransactionCategoryChanged() {
		final IdentifiableView origTC = originalTransactionCategory;
		final IdentifiableView newTC = (IdentifiableView) get("transactionCategory");
		return !Util.equals(origTC, newTC);
	}

	/**
	 * CANCEL returns false and aborts the save. NO puts the original category back and lets the
	 * save go on. YES keeps the new category, and any other answer throws.
	 */
	private boolean confirmTransactionCategoryChange() {
		UITextBlock message = UITextBlock.textDE("Sie haben die Bewegungsartenkategorie des Kontos '%1' geändert."
				+ " Daher wird bei sämtlichen Buchungen auf diesem Konto die Bewegungsart auf die Standardbewegungsart gesetzt.\n"
				+ "In der Konfiguration sämtlicher Formeln, die auf das betroffene Konto zugreifen, werden alle Einschränkungen auf Bewegungsarten und Bewegungsartengruppen zurückgesetzt.\n"
				+ "Möchten Sie die Bewegungsartenkategorie wirklich ändern?").param("%1", accountNode.toData())
				.build();
		Answer result = LNOptionPane.showYesNoCancelDialog(context.getUiContainer().getXWindow(),
				UIText.DE("Bewegungsartenkategorie ändern"), message);
		if (result == Answer.CANCEL) {
			return false;
		} else if (result == Answer.NO) {
			set("transactionCategory", originalTransactionCategory);
		} else if (result == Answer.YES) {
			// we can forget originalTransactionCategory now
		} else
			throw new IllegalArgumentException("Unknown Type: " + result);

		return true;
	}

	/**
	 * Returns true without a dialog when the category can't be chosen, hasn't changed, or the
	 * options already allow adopting it; otherwise the user decides.
	 */
	private boolean canAdoptTransactionCategory(ParentPositionChangeProperties options) {
		if (!isTransactionCategoryChoosable())
			return true;

		if (!isTransactionCategoryChanged())
			return true;

		boolean handleTransactionCategoryOrComments = options.isAdoptTransactionCategoryOrRemoveComments();
		if (!handleTransactionCategoryOrComments) {
			handleTransactionCategoryOrComments = confirmTransactionCategoryChange();
		}
		return handleTransactionCategoryOrComments;
	}

	/**
	 * Asks StatisticsUtil for the type of the account's position model and compares it with
	 * Sub_Ledger.
	 */
	private boolean isSubLedgerPositionModel() {
		return StatisticsUtil.getPositionModelType(accountNode.getPositionModelOID()) == PositionModelType.Sub_Ledger;
	}

	/**
	 * Checks value-percentage settings and the category change, then builds the containers and
	 * runs the update in an abortable wait dialog. A recognized server error code leads to a
	 * yes/no question and, on yes, a recursive call with options derived from the current ones, so
	 * the earlier checks run again.
	 */
	private boolean saveAccount(ParentPositionChangeProperties options) {
		if (!PropertiesDPSectionUtils.canValuePercentageSettingsBeHandled(this, context)) {
			return false;
		}
		if (!canAdoptTransactionCategory(options)) {
			return false;
		}

		try {
			final IdentifiableView oppositePosition = (IdentifiableView) get("opposite_parent_position");
			final boolean hasSaldoSwitch = (Boolean) get("saldoSwitchActivated");
			// Example: switch active, isPositionSaldoSwitchAccount null or false, and no opposite
			// position gives an error and false, before anything is sent.
			if (hasSaldoSwitch
					&& (get("isPositionSaldoSwitchAccount") == null || !((Boolean) get("isPositionSaldoSwitchAccount")))
					&& oppositePosition == null) {
				LNOptionPane.showErrorMessage(context.getXWindow(), UIText.DE("Saldowechsel aktivieren"),
						UIText.DE("Bitte geben Sie eine Position für den Saldowechsel an!"));
				return false;
			}

			final GeneralAccountInformationContainer generalAccountInformation = new GeneralAccountInformationContainer(
					(NameData) get("name"), (Byte) get("color"), (Boolean) get("isNameAndColorsEditable"));

			// Reassembles the account type from the edited value type, unit type and decimals.
			final DataTypeContainer dataTypeContainer = new DataTypeContainer(buildAccountType(),
					(DebitCreditType) get("debitCreditType"));

			GeneralLedgerCarriedForwardAccountContainer generalLedgerCarriedForwardAccountContainer = new GeneralLedgerCarriedForwardAccountContainer(
					(AccountTreeDataNode) get("accountsGeneralLedgerCarriedForwardAccount"),
					(TransactionTypeTreeDataNode) get("accountsGeneralLedgerCarriedForwardTransactionType"),
					(Boolean) get("accountsGeneralLedgerCarriedForwardUsesOriginalTransactionType"));

			final IdentifiableView transactionCategory = (IdentifiableView) get("transactionCategory");
			final Boolean isDisclosure = (Boolean) get("isDisclosure");

			final SaldoSwitchBookingInformationContainer saldoSwitchContainer = new SaldoSwitchBookingInformationContainer(
					(IdentifiableView) get("activeDebitTransactionType"),
					(IdentifiableView) get("activeCreditTransactionType"),
					(IdentifiableView) get("passiveDebitTransactionType"),
					(IdentifiableView) get("passiveCreditTransactionType"), (DebitCreditType) get("displayValueType"),
					(Boolean) get("saldoSwitchPerLegalEntityPartner"));

			// Null is read as false here, while the check above also tolerates a missing value.
			final boolean isPositionSaldoSwitchAccount = get("isPositionSaldoSwitchAccount") != null && (Boolean) get("isPositionSaldoSwitchAccount");
			AccountTreeDataNode saldoSwitchActivationAccount = (AccountTreeDataNode) get("saldoSwitchActivationAccount");
			// Without an activation account, a null OID is sent.
			final AccountSaldoSwitchContainer accountSaldoSwitchContainer = new AccountSaldoSwitchContainer(
					oppositePosition, saldoSwitchActivationAccount != null ? saldoSwitchActivationAccount.getObjectID() : null,
							saldoSwitchContainer, hasSaldoSwitch, isPositionSaldoSwitchAccount);

			final ValuePercentageConfigurationContainer valuePercentageContainer = (ValuePercentageConfigurationContainer) get("KEY_valuePercentageContainer");

			final Map attributeValueMap = (Map) get("attributeValueMap");
			// The same abort controller goes to the servlet access and to the wait dialog, so
			// aborting in the dialog can cancel the request.
			final ServletRequestAbortController servletAbortController = new ServletRequestAbortController(getContext());
			// Runs inside the wait dialog; the request is made with the section lock.
			final ServerAccessRunnable runnable = () -> {
				AccountServlet servlet = ServletAccess.get(AccountServlet.class, getLock(), true,
						servletAbortController);
				servlet.updateAccount(accountNode.getObjectID(), generalAccountInformation, dataTypeContainer,
						generalLedgerCarriedForwardAccountContainer, transactionCategory, isDisclosure,
						accountSaldoSwitchContainer, valuePercentageContainer, attributeValueMap, options);
			};

			// Text.NIL is passed as the dialog text.
			ServerAccessUIUtil.executeAbortableServerAccessDisplayingPleaseWaitDialog(context, Text.NIL, runnable,
					servletAbortController);

		} catch (final ServerAccessException e) {

			final UIText title = UIText.DE("Eigenschaften");
			// Each known code shows the server's message as a yes/no question. No returns false.
			// Yes retries with one more option set, for example KEY_DifferingAccountTypes leads to
			// options.adoptAccountType(). Unknown codes show the error and return false.
			if (Util.equals(e.getErrorCode(), "KEY_DifferingAccountTypes:")) {
				// Account types that differs a lot
				final boolean result = LNOptionPane.showYesNoDialog(context.getUiContainer(), title,
						LNException.getMessageDataFrom(e));
				return result && saveAccount(options.adoptAccountType());

			} else if (Util.equals(e.getErrorCode(), "KEY_ParentPositionChangeError")) {
				// Parents do not support current account properties options
				final boolean result = LNOptionPane.showYesNoDialog(context.getUiContainer(), title,
						LNException.getMessageDataFrom(e));
				return result && saveAccount(options.adoptTransactionCategory());

			} else if (Util.equals(e.getErrorCode(), "KEY_InvertViewValues")) {
				// confirm invert the view values, if the option is set and debit/credit type
				// changes
				final boolean result = LNOptionPane.showYesNoDialog(context.getUiContainer(), title,
						LNException.getMessageDataFrom(e));
				return result && saveAccount(options.invertViewValues());

			} else if (Util.equals(e.getErrorCode(), "NameAlreadyInUse")) {
				// confirm namespace name changes while creating the subtree namespaces
				final boolean result = LNOptionPane.showYesNoDialog(context.getUiContainer(), title,
						LNException.getMessageDataFrom(e));
				return result && saveAccount(options.forceNamespaceChange());
			}
			ServerAccessUIUtil.showErrorMessage(context, e);
			return false;
		}
		// Reached only when the server call finished without throwing.
		return true;
	}

	/**
	 * Two rules: an active saldo switch needs a position, and a sub-ledger account with a currency
	 * unit needs a carried-forward account.
	 */
	private boolean validateAccountSettings() {

		if ((Boolean) get("saldoSwitchActivated")) {
			final AccountTreeDataNode saldoSwitchAccount = (AccountTreeDataNode) get("saldoSwitchActivationAccount");
			// Fails only when the isPositionSaldoSwitchAccount key is absent from the map, the
			// activation account is this account, and no opposite position is set. A map key
			// present with the value null passes this test.
			if (!getMap().containsKey("isPositionSaldoSwitchAccount")
					&& saldoSwitchAccount.getObjectID() == accountNode.getObjectID()
					&& get("opposite_parent_position") == null) {
				LNOptionPane.showErrorMessage(context.getXWindow(), UIText.DE("Saldowechsel aktivieren"),
						UIText.DE("Bitte wählen Sie eine Position für den Saldowechsel oder deaktivieren Sie den Saldowechsel!"));
				return false;
			}
		}

		// Example: sub-ledger model with unit CURRENCY and no carried-forward account shows an
		// error and blocks the save; any other unit type skips the check.
		if (isSubLedgerPositionModel() && Util.equals(get("unitType"), UnitAndValueTypeAccountPanel.UnitType.CURRENCY)) {
			if (get("accountsGeneralLedgerCarriedForwardAccount") == null) {
				LNOptionPane.showErrorMessage(context.getXWindow(), UIText.DE("Eigenschaften des Kontos"),
						UIText.DE("Bitte geben Sie ein Übertragskonto an!"));
				return false;
			}
		}

		return true;
	}

	/**
	 * Splits the account type into the separate panel values; the decimals are wrapped in a
	 * FormattedNumber for editing.
	 */
	private void setAccountType(AccountType accountType) {

		set("accountType", accountType);
		// value type 2 marks a saldo-periodic account
		boolean valueSaldoperiodicUpdate = accountType.getValueType() == 2;

		set("valueSaldoperiodicUpdate", valueSaldoperiodicUpdate);

		// set panel values
		set("valueType", UnitAndValueTypeAccountPanel.ValueType.fromAccountToValueType(accountType));
		set("unitType", UnitAndValueTypeAccountPanel.UnitType.fromAccountToUnitType(accountType));
		set("decimals", new FormattedNumber(accountType.getDecimals(2), 0, true));
	}

	/**
	 * Inverse of setAccountType. Example: valueType 3 with valueSaldoperiodicUpdate true is sent
	 * as 2, and unit type 11 sends decimals -1 whatever the field holds.
	 */
	private AccountType buildAccountType() {
		byte valueType = ((UnitAndValueTypeAccountPanel.ValueType) get("valueType")).getValue();
		Boolean valueSaldoperiodicUpdate = (Boolean) get("valueSaldoperiodicUpdate");
		// valueSaldoperiodicUpdate is unboxed, so it must have been set by setAccountType.
		if (valueSaldoperiodicUpdate && valueType == 3) {
			valueType = 2;
		}
		byte unitType = ((UnitAndValueTypeAccountPanel.UnitType) get("unitType")).getValue();
		// unit type 11 has no decimals
		int decimals = unitType == 11 ? -1 : ((FormattedNumber) get("decimals"))
				.intValue();
		return DefaultAccountType.createAccountType(valueType, unitType, decimals);
	}

	/**
	 * Applies the loaded panel data to the model. To be used as part of the
	 * initialization
	 *
	 * @param panelData
	 *            The loaded panel data from which to pick values.
	 */
	@SuppressWarnings("deprecation")
	private void applyPanelData(Map<String, Object> panelData) {
		set(RELATED_LEDGER_OIDS, new long[] { StatisticsUtil.getPositionModel(accountNode.getPositionModelOID()).getObjectID() });

		set("opposite_parent_position", panelData.get("opposite_parent_position"));
		// Each loaded transaction type goes into the model and into saldoSwitchBookingInformation:
		// active types go to the debit-account setters and passive types to the credit-account
		// setters.
		final IdentifiableView activeDebitTransactionType = (IdentifiableView) panelData.get("activeDebitTransactionType");
		set("activeDebitTransactionType", activeDebitTransactionType);
		saldoSwitchBookingInformation.setDebitTransactionTypeForDebitAccount(activeDebitTransactionType);

		final IdentifiableView activeCreditTransactionType = (IdentifiableView) panelData.get("activeCreditTransactionType");
		set("activeCreditTransactionType", activeCreditTransactionType);
		saldoSwitchBookingInformation.setCreditTransactionTypeForDebitAccount(activeCreditTransactionType);

		// Unboxed straight away, so the panel data must contain this flag.
		final boolean saldoSwitchPerLegalEntityPartner = (Boolean) panelData.get("saldoSwitchPerLegalEntityPartner");
		set("saldoSwitchPerLegalEntityPartner", saldoSwitchPerLegalEntityPartner);
		saldoSwitchBookingInformation.setSaldoSwitchPerPartnerActivated(saldoSwitchPerLegalEntityPartner);

		final IdentifiableView passiveDebitTransactionType = (IdentifiableView) panelData.get("passiveDebitTransactionType");
		set("passiveDebitTransactionType", panelData.get("passiveDebitTransactionType"));
		saldoSwitchBookingInformation.setDebitTransactionTypeForCreditAccount(passiveDebitTransactionType);

		final IdentifiableView passiveCreditTransactionType = (IdentifiableView) panelData.get("passiveCreditTransactionType");
		set("passiveCreditTransactionType", panelData.get("passiveCreditTransactionType"));
		saldoSwitchBookingInformation.setCreditTransactionTypeForCreditAccount(passiveCreditTransactionType);

		// Relies on loadData having set saldoSwitchActivated before this method is called.
		final Boolean hasSaldoSwitch = (Boolean) get("saldoSwitchActivated");
		// With the switch on, the activation account and display type come straight from the
		// server. With it off, a missing display type falls back to the account's debit/credit
		// type.
		if (hasSaldoSwitch) {
			set("saldoSwitchActivationAccount", panelData.get("saldoSwitchActivationAccount"));
			final DebitCreditType displayValueType = (DebitCreditType) panelData.get("displayValueType");
			set("displayValueType", displayValueType);
			saldoSwitchBookingInformation.setActivationAccountValueType(displayValueType);
		} else {
			DebitCreditType displayValueType = (DebitCreditType) panelData.get("displayValueType");
			final DebitCreditType debitCreditType = (DebitCreditType) get("debitCreditType");
			if (displayValueType == null) {
				// Example: display type null and debitCreditType CREDIT gives CREDIT. Any other
				// constant throws IllegalStateException, and a null debitCreditType makes the
				// switch throw NullPointerException.
				switch (debitCreditType) {
				case CREDIT:
					displayValueType = DebitCreditType.CREDIT;
					break;
				case DEBIT:
					displayValueType = DebitCreditType.DEBIT;
					break;
				default:
					throw new IllegalStateException("unexpected debitCreditType " + debitCreditType);
				}
			}

			set("displayValueType", displayValueType);
			saldoSwitchBookingInformation.setActivationAccountValueType(displayValueType);
		}
	}

	/**
	 * Activation and deactivation need no extra work, because all state is set up in loadData.
	 */
	@Override
	public void activate() {
	}

	@Override
	public void deactivate() {
	}
}
