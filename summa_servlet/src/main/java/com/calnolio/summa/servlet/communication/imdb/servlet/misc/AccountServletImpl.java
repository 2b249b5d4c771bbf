/*
 * Creates bookable accounts for a client and changes the properties of an existing one in the
 * in-memory model. Every object ID passes through lookup, which turns a missing object or one of
 * the wrong class into a ServerAccessException, so a bad ID ends the call at the point where it is
 * met. New accounts come from AccountServletUtil, either as general ledger accounts tied to a
 * carried forward account or as plain bookable accounts. updateAccount applies each non-null part
 * in a fixed order and passes the carried forward and saldo switch parts to two private helpers.
 * readInvalidAccountMappings only checks paths and changes nothing.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.account.saldoswitch.SaldoSwitchBookingInformation;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountServlet;
import com.calnolio.summa.shared.container.AssignmentTableContainer;
import com.calnolio.summa.shared.container.NewAccountInfo;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.ValuePercentageConfigurationContainer;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.accountupdate.AccountSaldoSwitchContainer;
import com.calnolio.summa.shared.container.accountupdate.DataTypeContainer;
import com.calnolio.summa.shared.container.accountupdate.GeneralAccountInformationContainer;
import com.calnolio.summa.shared.ledger.GeneralLedgerCarriedForwardAccountContainer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates bookable accounts (also from assignment tables) and edits the properties of an account.
 */
public class AccountServletImpl extends AbstractIMDBServlet implements AccountServlet {

	/**
	 * One account per assignment, named after its source, under the financial position. Without
	 * withDoubleReferenced, assignments that already have a target keep it and get no new account.
	 */
	@Override
	public Map<AssignmentTableContainer.Assignment, IdentifiableView> createBookableAccounts(long parentOID,
			@NotNull Map<AssignmentTableContainer.Assignment, IdentifiableView> sourceTree, @NotNull NewAccountInfo accountInfo,
			boolean withDoubleReferenced) throws ServerAccessException {
		// Read once for all entries: when it names an account, every created account becomes a
		// general ledger account tied to it, and otherwise each one is a plain bookable account.
		GeneralLedgerCarriedForwardAccountContainer carriedForward = accountInfo.getGeneralLedgerCarriedForwardAccountContainer();
		// without a type of its own the new accounts take the one of their position
		AccountType accountType = accountInfo.getAccountType() != null
				? accountInfo.getAccountType() : lookup(parentOID, FinancialPosition.class).getAccountType();
		// The caller's map is filled in place and returned: each handled entry's value is replaced
		// by the new view, so skipped entries keep the value the caller gave them.
		for (Map.Entry<AssignmentTableContainer.Assignment, IdentifiableView> entry : sourceTree.entrySet()) {
			AssignmentTableContainer.Assignment assignment = entry.getKey();
			// Example: with withDoubleReferenced false, an assignment whose target is set is
			// skipped; with true, the same assignment gets another account.
			if (!withDoubleReferenced && assignment.getTarget() != null) {
				continue;
			}
			IdentifiableView view;
			if (carriedForward != null && carriedForward.getAccount() != null) {
				// The transaction type may be null, and the use-original flag counts only if it is
				// Boolean.TRUE, so a null flag passes false.
				view = AccountServletUtil.createGeneralLedgerAccountView(accountType, parentOID, assignment.getSourceName(),
						carriedForward.getAccount().getObjectID(),
						carriedForward.getTransactionType() == null ? null : carriedForward.getTransactionType().getObjectID(),
						Boolean.TRUE.equals(carriedForward.usesOriginalTransactionType()));
			} else {
				view = AccountServletUtil.createBookableAccount(accountType, parentOID, assignment.getSourceName());
			}
			// The debit/credit type is written only when the info says not to inherit and supplies
			// one; otherwise the account keeps whatever creation set.
			if (!accountInfo.areAccountInfosInherited() && accountInfo.getDebitCreditType() != null) {
				// The helpers return only a view, so the new account is looked up again by its ID
				// to change it.
				lookup(view.getObjectID(), BookableAccount.class).setDebitCreditType(accountInfo.getDebitCreditType());
			}
			entry.setValue(view);
		}
		return sourceTree;
	}

	@Override
	public IdentifiableView createBookableAccount(@NotNull AccountType accountType, long parentOID, String name) throws ServerAccessException {
		return AccountServletUtil.createBookableAccount(accountType, parentOID, name);
	}

	/**
	 * As the properties panel sends them: parent is the view of the account's transaction category
	 * and parentChanged the disclosure flag. A part passed as null stays as it is.
	 */
	@Override
	public void updateAccount(long accountOID, GeneralAccountInformationContainer generalInformation, DataTypeContainer dataType,
			GeneralLedgerCarriedForwardAccountContainer carriedForwardAccount, IdentifiableView parent, boolean parentChanged,
			AccountSaldoSwitchContainer saldoSwitch, ValuePercentageConfigurationContainer valuePercentageConfiguration,
			Map<String, Object> parameters, ParentPositionChangeProperties parentPositionChangeProperties) throws ServerAccessException {
		// Looked up before anything else, so an unknown or non-bookable ID fails before any
		// property is touched.
		BookableAccount account = lookup(accountOID, BookableAccount.class);
		// Without change properties the defaults decide whether a type change inverts view values
		// and adopts the type, and whether a category change adopts or removes comments.
		ParentPositionChangeProperties properties = parentPositionChangeProperties != null
				? parentPositionChangeProperties : ParentPositionChangeProperties.getDefault();

		// The name is written only when it differs from the current name data, but the color is
		// written every time the part is editable.
		if (generalInformation != null && generalInformation.isNameAndColorEditable()) {
			if (!generalInformation.getAccountName().equals(account.getNameData())) {
				account.setName(generalInformation.getAccountName(), true);
			}
			account.setColor(generalInformation.getColor());
		}
		if (dataType != null) {
			// Only a real type change is passed on; the third argument is the negation of
			// isAdoptAccountType.
			if (!dataType.getAccountType().equals(account.getAccountType())) {
				account.changeAccountType(dataType.getAccountType(), properties.isDoInvertViewValues(), !properties.isAdoptAccountType());
			}
			if (dataType.getDebitCreditType() != account.getDebitCreditType()) {
				account.setDebitCreditType(dataType.getDebitCreditType());
			}
		}
		if (parent != null) {
			// The parent view must name a transaction category; any other object ends the call
			// with the not-found exception after the earlier parts may already have been applied.
			TransactionCategory category = lookup(parent.getObjectID(), TransactionCategory.class);
			if (!category.equals(account.getTransactionCategory())) {
				account.setTransactionCategory(category, properties.isAdoptTransactionCategoryOrRemoveComments(), false);
			}
		}
		// Example: false while hasACurrencyDifferenceAccount returns true calls
		// setDisclosureAccount(false); equal values make no call.
		if (parentChanged != account.hasACurrencyDifferenceAccount()) {
			// only a change: the model refuses even an unchanged flag on an account that can't have one
			account.setDisclosureAccount(parentChanged);
		}
		if (carriedForwardAccount != null) {
			applyCarriedForward(account, carriedForwardAccount);
		}
		// A container marked as a position saldo switch account is left out entirely, so only
		// account-level switches are applied here.
		if (saldoSwitch != null && !saldoSwitch.isPositionSaldoSwitchAccount()) {
			applySaldoSwitch(account, saldoSwitch);
		}
		if (valuePercentageConfiguration != null) {
			account.setValuePercentageConfiguration(valuePercentageConfiguration);
		}
		if (parameters != null && !parameters.isEmpty()) {
			// A null or empty map leaves the attribute values alone.
			SummaRoot.current().getAttributeValueModel().updateAttributeValues(account, parameters);
		}
	}

	/**
	 * Creator containers create an account (a sub-ledger one with its carried forward account),
	 * name updaters rename their object; each key gets the view of the object made or renamed.
	 */
	@Override
	@NotNull
	public Map<NameData, IdentifiableView> updateAccountAssignmentContainer(@NotNull Map<NameData, AccountAssignmentContainer> creatorContainers)
			throws ServerAccessException {
		// Keeps the answer in the iteration order of the caller's map.
		Map<NameData, IdentifiableView> result = new LinkedHashMap<>();
		for (Map.Entry<NameData, AccountAssignmentContainer> entry : creatorContainers.entrySet()) {
			AccountAssignmentContainer container = entry.getValue();
			// Tested before the plain creator type, so a container that matches both gets a
			// general ledger account.
			if (container instanceof BookableAccountInSubLedgerCreatorContainer) {
				BookableAccountInSubLedgerCreatorContainer c = (BookableAccountInSubLedgerCreatorContainer) container;
				result.put(entry.getKey(), AccountServletUtil.createGeneralLedgerAccountView(c.getAccountType(), c.getParentOID(), c.getName(),
						c.getGeneralLedgerCarriedForwardAccountOID(), c.getTransactionTypeOID(), c.getUsesOriginalTransactionType()));
			} else if (container instanceof BookableAccountCreatorContainer) {
				BookableAccountCreatorContainer c = (BookableAccountCreatorContainer) container;
				result.put(entry.getKey(), AccountServletUtil.createBookableAccount(c.getAccountType(), c.getParentOID(), c.getName()));
			} else if (container instanceof IdentifiableNameUpdaterContainer) {
				IdentifiableNameUpdaterContainer c = (IdentifiableNameUpdaterContainer) container;
				DefaultIdentifiable identifiable = lookup(c.getObjectID(), DefaultIdentifiable.class);
				identifiable.setName(c.getSourceName());
				result.put(entry.getKey(), identifiable.createIdentifiableView());
			}
		}
		// Containers that match none of the three types get no key in the result.
		return result;
	}

	/** The mappings whose target path names no bookable account here. */
	@Override
	@NotNull
	public Map<URIPath, URIPath> readInvalidAccountMappings(@NotNull Map<URIPath, URIPath> accountMappings) {
		Map<URIPath, URIPath> invalid = new HashMap<>();
		for (Map.Entry<URIPath, URIPath> entry : accountMappings.entrySet()) {
			// Example: a mapping whose target resolves to nothing, to another class, or to a
			// rejected path lands in the result with its key unchanged.
			if (!isBookableAccount(entry.getValue())) {
				invalid.put(entry.getKey(), entry.getValue());
			}
		}
		return invalid;
	}

	/**
	 * A path that the lookup rejects with IllegalArgumentException or ClassCastException counts as
	 * not bookable instead of failing the whole check.
	 */
	private static boolean isBookableAccount(@Nullable URIPath path) {
		try {
			return IdentifiableUtil.getNullableIdentifiable(BookableAccount.class, path) != null;
		} catch (IllegalArgumentException | ClassCastException e) {
			return false;
		}
	}

	private static void applyCarriedForward(@NotNull BookableAccount account, @NotNull GeneralLedgerCarriedForwardAccountContainer container)
			throws ServerAccessException {
		// A null account in the container means no carried forward account, so an existing one is
		// cleared through the same setter.
		BookableAccount carriedForward = container.getAccount() == null ? null
				: lookup(container.getAccount().getObjectID(), BookableAccount.class);
		// Identity comparison: the setter, which also registers, runs only when the looked-up
		// object differs from the current one.
		if (carriedForward != account.getGeneralLedgerCarriedForwardAccount()) {
			account.setGeneralLedgerCarriedForwardAccountAndRegister(carriedForward);
		}
		// The transaction type and the use-original flag are written only when given, so a null
		// leaves the current value.
		if (container.getTransactionType() != null) {
			account.setGeneralLedgerCarriedForwardAccountTransactionType(
					lookup(container.getTransactionType().getObjectID(), TransactionType.class));
		}
		if (container.usesOriginalTransactionType() != null) {
			account.usesOriginalTransactionTypeForGeneralLedgerCarriedForward(container.usesOriginalTransactionType());
		}
	}

	/** Switches the account's saldo switch on, changes it or switches it off, as the container says. */
	private static void applySaldoSwitch(@NotNull BookableAccount account, @NotNull AccountSaldoSwitchContainer container)
			throws ServerAccessException {
		LedgerSaldoSwitchHandler handler = LedgerSaldoSwitchHandler.getInstance();
		boolean active = handler.isAccountSaldoSwitchAccount(account);
		// Activated and already active modifies, activated and inactive enables, deactivated and
		// active disables, and deactivated and inactive does nothing.
		if (container.isSaldoSwichActivated()) {
			SaldoSwitchBookingInformation information = new SaldoSwitchBookingInformation(container.getSaldoSwitchBookingInformationContainer());
			if (active) {
				// the other account of the pair moves to the position chosen for it
				if (container.getOppositeParent() != null) {
					handler.getOppositeSaldoSwitchAccount(account).setParentPosition(lookup(container.getOppositeParent().getObjectID(),
							FinancialPosition.class), ParentPositionChangeProperties.getDefault());
				}
				handler.modifyAccountSaldoSwitch(account, information);
			} else {
				// Enabling needs a position for the opposite account; without one the call fails
				// before the handler is used.
				if (container.getOppositeParent() == null) {
					throw new ServerAccessException(UIText.textDE("Bitte geben Sie eine Position f\u00fcr den Saldowechsel an!").build());
				}
				handler.enableAccountSaldoSwitch(account, lookup(container.getOppositeParent().getObjectID(), FinancialPosition.class), information);
			}
		} else if (active) {
			handler.disableAccountSaldoSwitch(account);
		}
	}

	@Nullable
	private static Identifiable find(long oid) {
		// An empty optional becomes null, which lookup rejects because isInstance is false for
		// null.
		return IdentifiableManager.current().<Identifiable>getIdentifiableOptional(oid).orElse(null);
	}

	@NotNull
	private static <T> T lookup(long oid, @NotNull Class<T> type) throws ServerAccessException {
		Identifiable identifiable = find(oid);
		// A missing object and an object of another class both fail here with the same message,
		// which carries the oid.
		if (!type.isInstance(identifiable)) {
			throw new ServerAccessException(UIText.textDE("Das Element %1 wurde nicht gefunden.")
					.param("%1", (Data) Text.valueOf(String.valueOf(oid))).build());
		}
		return type.cast(identifiable);
	}
}
