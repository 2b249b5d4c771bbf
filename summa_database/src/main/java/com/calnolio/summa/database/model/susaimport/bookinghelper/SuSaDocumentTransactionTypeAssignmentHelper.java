package com.calnolio.summa.database.model.susaimport.bookinghelper;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.susaimport.AssignmentTable;
import com.calnolio.summa.shared.container.SuSaDocument;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Decides which transaction type or group an imported entry is booked with. One instance serves
 * one document, and the initial-consolidation flag is fixed for it at construction.
 */
final class SuSaDocumentTransactionTypeAssignmentHelper {

	private final AssignmentTable assignmentTable;

	private final boolean initialConsolidation;

	SuSaDocumentTransactionTypeAssignmentHelper(@NotNull AssignmentTable assignmentTable, boolean initialConsolidation) {
		this.assignmentTable = assignmentTable;
		this.initialConsolidation = initialConsolidation;
	}

	/**
	 * The checks run in order: initial consolidation wins even when the entry carries a valid key.
	 * The default type is used only when the key is absent or fails validation. Accounts outside
	 * general and sub ledgers get null.
	 */
	@Nullable
	public Identifiable calculateTransactionTypeAssignment(@NotNull Account account, @NotNull SuSaDocument.BusinessEvent.Entry importEntry) {
		// Get related position model type
		final PositionModelType positionModelType = account.getPositionModel().getPositionModelType();

		// Only general and sub ledgers require related transaction type assignments => calculate this assignment only in this case
		if (positionModelType != PositionModelType.Sub_Ledger
				&& positionModelType != PositionModelType.General_Ledger) {
			return null;
		}

		// For an initial consolidation import, use the initial consolidation transaction type of a transaction group
		if (initialConsolidation) {
			return resolveConsolidationType(account, importEntry);
		}

		// In ideal case, the `Einspielschlüssel` type is pre-defined in the import file
		if (importEntry.getTransactionType() != null && importEntry.getTransactionType().validate()) {
			return resolveByEntry(account, importEntry);
		}

		// Otherwise fall back to the default transaction type
		return SummaRoot.current().getTransactionTypeModel().getDefaultTransactionType();
	}

	/**
	 * The table may yield a type or a group for the key. Anything that is not a TransactionType is
	 * cast as a group. Either one must belong to the account's transaction category, or the import
	 * stops with a user-facing error.
	 */
	private Identifiable resolveByEntry(Account account, SuSaDocument.BusinessEvent.Entry importEntry) {
		final Identifiable typeOrGroup = assignmentTable.getTransactionType(importEntry.getTransactionType());

		if (typeOrGroup instanceof TransactionType) {
			final TransactionType type = (TransactionType) typeOrGroup;

			return requireTypeInCategory(type, account);
		} else {
			final TransactionGroup group = (TransactionGroup) typeOrGroup;

			return requireGroupInCategory(group, account);
		}
	}

	private Identifiable requireGroupInCategory(TransactionGroup group, Account account) {
		if (!account.getTransactionCategory().containsTransactionGroup(group)) {
			throw new IllegalUserActionException(
					UIText.textDE("Für das Konto '%1' können keine Buchungen in der Bewegungsartengruppe '%2' angelegt werden, da es der Bewegungsartenkategorie '%3' zugeordnet ist und die Bewegungsartengruppe '%2' nicht zu dieser Kategorie gehört!")
							.param("%1", account.getName())
							.param("%2", group.getName())
							.param("%3", account.getTransactionCategory().getName())
							.build());
		}
		return group;
	}

	private Identifiable requireTypeInCategory(TransactionType type, Account account) {
		// The transaction type must belong to the account's transaction category
		if (!account.getTransactionCategory().containsTransactionType(type)) {
			throw new IllegalUserActionException(
					UIText.textDE("Für das Konto '%1' können keine Buchungen in der Bewegungsart '%2' angelegt werden, da es der Bewegungsartenkategorie '%3' zugeordnet ist und die Bewegungsart '%2' nicht zu dieser Kategorie gehört!")
							.param("%1", account.getName())
							.param("%2", type.getName())
							.param("%3", account.getTransactionCategory().getName())
							.build());
		}
		return type;
	}

	/**
	 * Maps the {@link TransactionGroup} assigned to the entry within the {@link Account}'s category (or the
	 * category's default group) to its {@link TransactionGroup#getInitialConsolidationTransactionType()}.
	 *
	 * @param account     The {@link Account}
	 * @param importEntry The imported {@link SuSaDocument.BusinessEvent.Entry}
	 * @return {@link TransactionType} suitable for initial consolidation
	 */
	private Identifiable resolveConsolidationType(Account account, SuSaDocument.BusinessEvent.Entry importEntry) {
		// First try to lookup the assigned transaction group within the account's category
		// for the given `Einspielschlüssel`
		TransactionGroup group = null;

		// Unlike the regular path, the key is not validated here. A result outside the account's
		// category does not fail; it falls back to the default group.
		if (importEntry.getTransactionType() != null) {
			final Identifiable transactionTypeA = assignmentTable.getTransactionType(importEntry.getTransactionType());

			group = findGroupFor(transactionTypeA, account.getTransactionCategory());
		}
		// Fallback to default group
		if (group == null) {
			group = account.getTransactionCategory().getDefaultTransactionGroup();
		}

		// The result is always the group's consolidation type, even when the key named a specific
		// type of that group.
		return group.getInitialConsolidationTransactionType();
	}

	/**
	 * Tries to map provided {@link Identifiable} to a {@link TransactionGroup} of the given {@link TransactionCategory}
	 */
	@Nullable
	private TransactionGroup findGroupFor(Identifiable transactionTypeA, TransactionCategory category) {
		// A type maps to the first group of the category that contains it, in the category's
		// iteration order. A type in the category but in none of its groups yields null, as do
		// null and any other Identifiable.
		if (transactionTypeA instanceof TransactionType) {
			final TransactionType type = (TransactionType) transactionTypeA;

			if (category.containsTransactionType(type)) {
				for (TransactionGroup candidate : category.getTransactionGroups()) {
					if (candidate.containsTransactionType(type)) {
						return candidate;
					}
				}
			}
		} else if (transactionTypeA instanceof TransactionGroup) {
			final TransactionGroup group = (TransactionGroup) transactionTypeA;

			if (category.containsTransactionGroup(group)) {
				return group;
			}
		}
		return null;
	}
}
