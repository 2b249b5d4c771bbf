/*
 * Loads, edits and saves the properties of a ledger or statistic position on top of the folder
 * properties model. loadData lets the superclass load first, then reads a panel map from the
 * properties servlet and turns it into the keys the tabs edit: ledger flag, saldo switch sides and
 * transaction types, account type parts and value percentage settings. On save, createPosition or
 * updatePosition rebuild containers from those keys and call the financial position servlet,
 * calling again with a forced namespace change while the user accepts a name conflict. afterSave
 * then stores the chosen settings as the user's last used ones, which loadData reads back for the
 * next new position.
 */
package com.calnolio.summa.client.sections.position.properties;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.ClarkUserViewConfig;
import com.calnolio.summa.client.sections.position.PositionUserActions;
import com.calnolio.summa.client.sections.position.UnitAndValueTypeAccountPanel;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PropertiesPanelServlet;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.PositionSaldoSwitchContainer;
import com.calnolio.summa.shared.container.ValuePercentageConfigurationContainer;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.container.accountupdate.DataTypeContainer;
import com.calnolio.summa.shared.container.positionupdate.GeneralPositionInformationContainer;
import com.calnolio.summa.shared.container.saldoswitch.SaldoSwitchBookingInformationContainer;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The model of the properties of a position (ledger or statistic): the folder values plus data
 * type, saldo switch, value percentages and whether values are shown while expanded. A new
 * position is announced to the callback.
 */
public class PositionPropertiesDPSectionModel extends FolderPropertiesDPSectionModel {

	/**
	 * Delegate class name compared in loadData to set the ledger flag and in createPosition to
	 * pick the ledger create call.
	 */
	private static final String LEDGER_POSITION = "com.calnolio.summa.database.model.financial.ledger.LedgerPosition";

	/**
	 * Told about each successfully created position; while null, creation only returns true.
	 */
	@Nullable
	private PositionUserActions.CreateAndSelectCallback callback;
	/**
	 * The parent position as read by loadData; updatePosition sends a parent only when the edited
	 * one differs from this by Objects.equals.
	 */
	@Nullable
	private Object loadedParent;

	void setCallback(@Nullable PositionUserActions.CreateAndSelectCallback callback) {
		this.callback = callback;
	}

	/** Adds the values of the position (or, when creating, the defaults below the parent) to the folder values. */
	@Override
	public void loadData() throws LoadDataException {
		// Runs first so the position data below can override the folder values; when creating, the
		// folder's name, symbol and row format are kept instead.
		super.loadData();
		Map<String, Object> panelData;
		try {
			PropertiesPanelServlet servlet = ServletAccess.get(PropertiesPanelServlet.class);
			// A new position has no node yet, so its defaults are read by the parent's object ID.
			panelData = isCreating() ? servlet.readNewPositionData(parent.getObjectID()) : servlet.readPanelData(node.getObjectID());
		} catch (ServerAccessException e) {
			// The message is shown before rethrowing, so the caller only gets the wrapped
			// exception.
			ServerAccessUIUtil.showErrorMessage(context, e);
			throw new LoadDataException(e);
		}
		for (Map.Entry<String, Object> entry : panelData.entrySet()) {
			// The attributeValueMap entry is never copied here; when creating, the folder keys are
			// skipped too so the superclass defaults stay.
			if (!"attributeValueMap".equals(entry.getKey()) && !(isCreating() && isFolderKey(entry.getKey()))) {
				set(entry.getKey(), entry.getValue());
			}
		}
		// The tabs read whether the position is a ledger's and whether its saldo switch is on; a new position has none.
		boolean ledgerPosition = LEDGER_POSITION.equals((isCreating() ? parent : node).getDelegateClass());
		set("isLEdgerPosition", ledgerPosition);
		set("relatedLedgerOIDs", new long[] {(Long) get("positionModelOID")});
		// With no container the switch counts as off and none of the side or transaction type keys
		// are set.
		PositionSaldoSwitchContainer saldoSwitch = (PositionSaldoSwitchContainer) get("positionSaldoSwitchContainer");
		set("saldoSwitchActivated", saldoSwitch != null && saldoSwitch.isSaldoSwitchActivated());
		if (saldoSwitch != null) {
			putSaldoSwitchKeys(saldoSwitch);
		}
		// The data type tab shows and edits the account type by its parts; a new position below a folder takes the last used one.
		AccountType accountType = (AccountType) get("accountType");
		// Only a new position falls back to the last used type; an existing one without account
		// type gets none of the data type keys.
		if (accountType == null && isCreating()) {
			accountType = lastUsedAccountType();
		}
		// The decimals go in as a FormattedNumber; createDataType reads them back with intValue.
		if (accountType != null) {
			set("valueSaldoperiodicUpdate", accountType.getValueType() == 2);
			set("valueType", UnitAndValueTypeAccountPanel.ValueType.fromAccountToValueType(accountType));
			set("unitType", UnitAndValueTypeAccountPanel.UnitType.fromAccountToUnitType(accountType));
			set("decimals", new FormattedNumber(accountType.getDecimals(2), 0, true));
		}
		// A null container is treated as not calculated by the utility, so the tab always gets its
		// keys.
		PropertiesDPSectionUtils.translateValueContainerToDPSectionModel((ValuePercentageConfigurationContainer) get(PropertiesDPSectionUtils.CONTAINER_KEY), this);
		// Only a new position gets the type label and the show expanded setting from the user's
		// last choice.
		if (isCreating()) {
			set("key_type", UIText.DE("Position"));
			ClarkUserViewConfig userViewConfig = (ClarkUserViewConfig) UIController.getInstance().getUserViewConfig();
			set(SummaKeys.DPSectionParams.PropertiesDPSection.SHOW_EXPANDED_VALUES, userViewConfig.getLastUsedPositionShowExpandedValues());
		}
		// Read after all the sets above, so it holds the parent as the server delivered it.
		loadedParent = get("parent position");
		// A new position counts as changed from the start; an existing one counts as unchanged
		// despite the sets above.
		propHasChanged().set(isCreating());
	}

	/** The name, symbol and format of a new position come from the folder defaults and the last used ones. */
	private static boolean isFolderKey(String key) {
		return "name".equals(key) || "symbol".equals(key) || "rowFormatID".equals(key);
	}

	@NotNull
	@Override
	protected Data getDialogTitle() {
		// Also the title of the name conflict question in handleNameConflict.
		return UIText.DE("Position erstellen");
	}

	@Override
	String getLastUsedFormatKey() {
		return "lastUsedPositionFormat";
	}

	@Override
	String getLastUsedSymbolKey() {
		return "lastUsedPositionSymbol";
	}

	@Override
	protected Map<String, Object> readPanelData(IdentifiableView parent) throws LoadDataException {
		Map<String, Object> panelMap = super.readPanelData(parent);
		// Whatever symbol the superclass read is replaced by this bullet.
		panelMap.put("symbol", Symbol.BULLET_BLUE_16);
		return panelMap;
	}

	@Override
	void afterSave() {
		ClarkUserViewConfig userViewConfig = (ClarkUserViewConfig) UIController.getInstance().getUserViewConfig();
		// Only a Boolean is remembered; a missing or other value leaves the last used setting as
		// it was.
		Object show = get(SummaKeys.DPSectionParams.PropertiesDPSection.SHOW_EXPANDED_VALUES);
		if (show instanceof Boolean) {
			userViewConfig.setLastUsedPositionShowExpandedValues((Boolean) show);
		}
		// Only a created position updates the last used data type, and only when unit, value type
		// and side are all set.
		DataTypeContainer dataType = isCreating() ? createDataType() : null;
		if (dataType != null) {
			userViewConfig.setLastUsedPositionAccountType(dataType.getAccountType());
			userViewConfig.setLastUsedPositionDebitCreditType(dataType.getDebitCreditType());
		}
	}

	/**
	 * The account and debit/credit type last used for a position where it is valid in the position model, else a currency
	 * saldo with carry-over on the debit side (as a general ledger's fixed type).
	 */
	@NotNull
	private AccountType lastUsedAccountType() {
		ClarkUserViewConfig userViewConfig = (ClarkUserViewConfig) UIController.getInstance().getUserViewConfig();
		long positionModelOID = (Long) get("positionModelOID");
		AccountType lastUsed = userViewConfig.getLastUsedPositionAccountType();
		// A stored type is dropped when it is not valid for this position model's type and general
		// ledger kind.
		if (lastUsed == null || !lastUsed.isValidForPositionModel(StatisticsUtil.getPositionModelType(positionModelOID),
				StatisticsUtil.isGeneralLedgerButNotStatisticBook(positionModelOID))) {
			lastUsed = DefaultAccountType.createCurrencyAccountType((byte) 2);
		}
		// Sets the debit or credit side as a side effect; with none stored the side is debit.
		DebitCreditType debitCreditType = userViewConfig.getLastUsedPositionDebitCreditType();
		set("debitCreditType", debitCreditType == null ? DebitCreditType.DEBIT : debitCreditType);
		return lastUsed;
	}

	@Override
	protected boolean createPosition(ParentPositionChangeProperties changeProps) {
		// Built before the call is chosen, so both lambdas capture the same containers.
		GeneralPositionInformationContainer general = createGeneralInformation();
		DataTypeContainer dataType = createDataType();
		Map<String, Object> attributes = createAttributes();
		ServerAccessCall<IdentifiableView> creator;
		// Only parents of the statistic or ledger position class can take a new position; any
		// other parent throws.
		if ("com.calnolio.summa.database.model.statistic.StatisticPosition".equals(parent.getDelegateClass())) {
			creator = () -> ServletAccess.get(FinancialPositionServlet.class, getLock(), true).createStatisticPosition(parent.getObjectID(), general, dataType,
					attributes, changeProps);
		} else if (LEDGER_POSITION.equals(parent.getDelegateClass())) {
			creator = () -> ServletAccess.get(FinancialPositionServlet.class, getLock(), true).createLedgerPosition(parent.getObjectID(), general, dataType,
					attributes, changeProps);
		} else {
			throw new IllegalStateException("no position can be created below " + parent.getDelegateClass());
		}
		try {
			IdentifiableView created = creator.call();
			if (callback != null) {
				callback.accountOrPositionOrCalculatedPositionCreated(created);
			}
			return true;
		} catch (ServerAccessException e) {
			// Calls itself again with a forced namespace change while the user answers yes to a
			// name conflict; a no or any other error ends with false.
			return handleNameConflict(e) && createPosition(changeProps.forceNamespaceChange());
		}
	}

	@Override
	protected boolean updatePosition(ParentPositionChangeProperties changeProps, @NotNull IdentifiableView node) {
		// Compared with loadedParent so an unchanged parent is sent as null.
		Object newParent = get("parent position");
		try {
			// The value percentage container is read under the key the utility's
			// canValuePercentageSettingsBeHandled writes.
			ServletAccess.get(FinancialPositionServlet.class, getLock(), true).updatePosition(node.getObjectID(), createGeneralInformation(),
					createDataType(), Objects.equals(newParent, loadedParent) ? null : (IdentifiableView) newParent,
					createSaldoSwitch(),
					(ValuePercentageConfigurationContainer) get("KEY_valuePercentageContainer"), createAttributes(), changeProps);
			return true;
		} catch (ServerAccessException e) {
			return handleNameConflict(e) && updatePosition(changeProps.forceNamespaceChange(), node);
		}
	}

	/**
	 * @return whether the user wants to repeat the call despite a name in use; other errors are shown
	 */
	private boolean handleNameConflict(ServerAccessException e) {
		// Only this error code leads to the yes/no question, whose answer decides whether the call
		// is repeated.
		if (Util.equals(e.getErrorCode(), "NameAlreadyInUse")) {
			return LNOptionPane.showYesNoDialog(context.getUiContainer(), getDialogTitle(), LNException.getMessageDataFrom(e));
		}
		ServerAccessUIUtil.showErrorMessage(context, e);
		return false;
	}

	private GeneralPositionInformationContainer createGeneralInformation() {
		return new GeneralPositionInformationContainer((NameData) get("name"), (Symbol) get("symbol"), (Integer) get("rowFormatID"));
	}

	/** The account type the data type tab shows (saldo with carry-over is value type 2), with the debit or credit side. */
	@Nullable
	private DataTypeContainer createDataType() {
		UnitAndValueTypeAccountPanel.UnitType unitType = (UnitAndValueTypeAccountPanel.UnitType) get("unitType");
		UnitAndValueTypeAccountPanel.ValueType valueType = (UnitAndValueTypeAccountPanel.ValueType) get("valueType");
		DebitCreditType debitCreditType = (DebitCreditType) get("debitCreditType");
		// Null when unit, value type or side is missing; afterSave then keeps the last used data
		// type.
		if (unitType == null || valueType == null || debitCreditType == null) {
			return null;
		}
		// SALDO with the periodic update flag set gives code 2; SALDO without it, or any other
		// value type, gives the value type's own code.
		byte valueTypeCode = Boolean.TRUE.equals(get("valueSaldoperiodicUpdate")) && valueType == UnitAndValueTypeAccountPanel.ValueType.SALDO ? 2
				: valueType.getValue();
		// A currency always gets -1, whatever the decimals field holds.
		int decimals = unitType == UnitAndValueTypeAccountPanel.UnitType.CURRENCY ? -1 : ((FormattedNumber) get("decimals")).intValue();
		return new DataTypeContainer(DefaultAccountType.createAccountType(valueTypeCode, unitType.getValue(), decimals), debitCreditType);
	}

	/**
	 * The saldo switch tab shows the position's switch from its own side: the display type is the side the position
	 * stands on, the opposite position the other side.
	 */
	private void putSaldoSwitchKeys(@NotNull PositionSaldoSwitchContainer saldoSwitch) {
		// The position is on the debit side only when the debit position has its object ID; a null
		// or other debit position puts it on the credit side.
		boolean debit = saldoSwitch.getDebitPosition() != null && saldoSwitch.getDebitPosition().getObjectID() == node.getObjectID();
		set("displayValueType", debit ? DebitCreditType.DEBIT : DebitCreditType.CREDIT);
		set("opposite_parent_position", debit ? saldoSwitch.getCreditPosition() : saldoSwitch.getDebitPosition());
		// The debit account's transaction types fill the active keys, the credit account's the
		// passive keys.
		SaldoSwitchBookingInformationContainer booking = saldoSwitch.getSaldoSwitchBookingInformationContainer();
		set("activeDebitTransactionType", booking.getDebitTransactionTypeForDebitAccount());
		set("activeCreditTransactionType", booking.getCreditTransactionTypeForDebitAccount());
		set("passiveDebitTransactionType", booking.getDebitTransactionTypeForCreditAccount());
		set("passiveCreditTransactionType", booking.getCreditTransactionTypeForCreditAccount());
		set("saldoSwitchPerLegalEntityPartner", booking.isSaldoSwitchPerPartnerActivated());
	}

	/** The loaded saldo switch with what the tab sets: whether it is on, the two sides and their transaction types. */
	@Nullable
	private PositionSaldoSwitchContainer createSaldoSwitch() {
		// Without a loaded container no saldo switch is sent, whatever the tab shows.
		PositionSaldoSwitchContainer loaded = (PositionSaldoSwitchContainer) get("positionSaldoSwitchContainer");
		if (loaded == null) {
			return null;
		}
		// Chooses this position's own side the same way putSaldoSwitchKeys did.
		PositionTreeDataNode self = loaded.getDebitPosition() != null && loaded.getDebitPosition().getObjectID() == node.getObjectID()
				? loaded.getDebitPosition() : loaded.getCreditPosition();
		PositionTreeDataNode opposite = (PositionTreeDataNode) get("opposite_parent_position");
		// Anything but CREDIT, including null, counts as debit.
		DebitCreditType displayValueType = get("displayValueType") == DebitCreditType.CREDIT ? DebitCreditType.CREDIT : DebitCreditType.DEBIT;
		// The edits go onto the result of createClone, not onto the loaded container.
		PositionSaldoSwitchContainer saldoSwitch = loaded.createClone();
		// With debit shown this position becomes the debit side and the opposite one the credit
		// side; with credit the two swap.
		saldoSwitch.setDebitPosition(displayValueType == DebitCreditType.DEBIT ? self : opposite);
		saldoSwitch.setCreditPosition(displayValueType == DebitCreditType.DEBIT ? opposite : self);
		saldoSwitch.setSaldoSwitchActivated(Boolean.TRUE.equals(get("saldoSwitchActivated")));
		saldoSwitch.setSaldoSwitchBookingInformationContainer(new SaldoSwitchBookingInformationContainer((IdentifiableView) get("activeDebitTransactionType"),
				(IdentifiableView) get("activeCreditTransactionType"), (IdentifiableView) get("passiveDebitTransactionType"),
				(IdentifiableView) get("passiveCreditTransactionType"), displayValueType, Boolean.TRUE.equals(get("saldoSwitchPerLegalEntityPartner"))));
		return saldoSwitch;
	}

	/** The dynamic attributes, whether values are shown while the position is expanded and the transaction category of the Bewegungsarten tab. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> createAttributes() {
		// The entries of attributeValueMap come first, so the two keys below override entries of
		// the same name.
		Map<String, Object> attributes = new HashMap<>();
		Object values = get("attributeValueMap");
		if (values instanceof Map) {
			attributes.putAll((Map<String, Object>) values);
		}
		Object show = get(SummaKeys.DPSectionParams.PropertiesDPSection.SHOW_EXPANDED_VALUES);
		// A null value is left out, so an entry of the same name from the attribute map stays.
		if (show != null) {
			attributes.put(SummaKeys.DPSectionParams.PropertiesDPSection.SHOW_EXPANDED_VALUES, show);
		}
		Object category = get(SummaKeys.DPSectionParams.PropertiesDPSection.TRANSACTION_CATEGORY);
		if (category != null) {
			attributes.put(SummaKeys.DPSectionParams.PropertiesDPSection.TRANSACTION_CATEGORY, category);
		}
		return attributes;
	}
}
