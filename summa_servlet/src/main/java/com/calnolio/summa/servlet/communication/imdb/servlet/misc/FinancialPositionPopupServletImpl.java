/*
 * Serves a popup on financial positions and accounts. It describes how a new account under a
 * position should be set up, merges accounts, lists a position's sortable children as views, and
 * copies or moves elements under a new parent. Each method looks up OIDs through
 * IdentifiableManager, casts them to the expected model type and hands the work to model methods.
 * When getIdentifiable throws IdentifiableNotFoundException, it is rethrown as a
 * ServerAccessException. The paste logic is a static method, so it can be called without a servlet
 * instance, and the overriding overload only unpacks its parameter object into it.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.ValueHolderSymbolFactory;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.PositionModelUtil;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionPopupServlet;
import com.calnolio.summa.shared.container.NewAccountInfo;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.delayedexecution.MergeParameter;
import com.calnolio.summa.shared.delayedexecution.PastePositionsOrAccountsParameter;
import com.calnolio.summa.shared.ledger.GeneralLedgerCarriedForwardAccountContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FinancialPositionPopupServletImpl extends AbstractIMDBServlet implements FinancialPositionPopupServlet {

	/**
	 * Returns null when the OID names a position that is not a FinancialPosition.
	 */
	@Override
	public @Nullable NewAccountInfo readNewAccountInfoForPosition(long positionOID) throws ServerAccessException {
		try {
			Position position = (Position) IdentifiableManager.current().getIdentifiable(positionOID);

			if (!(position instanceof FinancialPosition)) {
				return null;
			}
			FinancialPosition financialPosition = (FinancialPosition) position;

			// A carry-forward container is built only when the position's model is a SubLedger;
			// otherwise null is passed on in both branches below.
			GeneralLedgerCarriedForwardAccountContainer carryForwardContainer =
					financialPosition.getPositionModel() instanceof SubLedger ?
							((SubLedger) financialPosition.getPositionModel()).createDefaultLedgerCarriedForwardContainer() :
							null;
			// For a folder, the info uses a fixed symbol, the flag true and the position model's
			// default debit/credit side. The currency account type gets argument 2 for a general
			// ledger that is not a statistic book and 1 in every other case.
			if (financialPosition.isFolder()) {
				AccountType accountType = PositionModelUtil.isGeneralLedgerButNotStatisticBook(financialPosition.getPositionModel()) ?
						DefaultAccountType.createCurrencyAccountType((byte) 2) :
						DefaultAccountType.createCurrencyAccountType((byte) 1);
				DebitCreditType defaultDC = PositionModelUtil.getDefaultDebitCreditType(financialPosition);
				return new NewAccountInfo(Symbol.ACCOUNT_DIFF_16, true, accountType, defaultDC, carryForwardContainer);
			}
			// For a non-folder, the symbol, account type and debit/credit side come from the
			// position itself. The six-argument constructor is used with a trailing true.
			Symbol symbol = ValueHolderSymbolFactory.createSymbol(financialPosition);
			AccountType accountType = financialPosition.getAccountType();
			DebitCreditType defaultDC = financialPosition.getDebitCreditType();
			return new NewAccountInfo(symbol, false, accountType, defaultDC, carryForwardContainer, true);
		} catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
	}

	/**
	 * The target and then each element are looked up in array order. If any OID is missing, the
	 * lookup throws before mergeAccounts is called, so no merge happens. The kill-others flag is
	 * passed through unchanged.
	 */
	@Override
	public void executeWritingMergeAccounts(@NotNull MergeParameter mergeParameter) throws ServerAccessException {
		try {
			Account target = (Account) IdentifiableManager.current().getIdentifiable(mergeParameter.getTargetOID());
			long[] elementsToMergeOIDs = mergeParameter.getElementsToMergeOIDs();
			Account[] elementsToMerge = new Account[elementsToMergeOIDs.length];
			for (int i = 0; i < elementsToMergeOIDs.length; i++) {
				elementsToMerge[i] = (Account) IdentifiableManager.current().getIdentifiable(elementsToMergeOIDs[i]);
			}
			AccountUtil.mergeAccounts(target, elementsToMerge, mergeParameter.isKillOthers());
		} catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
	}

	/**
	 * Always returns a two-entry array of view lists. A FinancialPosition supplies its own
	 * sortable lists. Any other position gives its children followed by null, and the null becomes
	 * an empty list.
	 */
	@Override
	public @NotNull List[] readSortableChildrenList(long financialPositionOID) throws ServerAccessException {
		try {
			Position position = (Position) IdentifiableManager.current().getIdentifiable(financialPositionOID);

			List[] childrenLists;
			if (position instanceof FinancialPosition) {
				childrenLists = ((FinancialPosition) position).getSortableChildrenLists();
			} else {
				childrenLists = new List[2];
				childrenLists[0] = position.getChildren();
				childrenLists[1] = null;
			}
			return new List[]{
					toIdentifiableViews(childrenLists[0]),
					toIdentifiableViews(childrenLists[1])};

		} catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
	}

	/**
	 * Unpacks the parameter object into the static overload.
	 */
	@Override
	public void executeWritingPaste(PastePositionsOrAccountsParameter parameter) throws ServerAccessException {
		executeWritingPaste(parameter.getOidsOfElementsToPaste(), parameter.getNewParentPositionOID(),
				parameter.isIncludeChildren(), parameter.getProperties(), parameter.getPasteType());
	}

	/**
	 * The new parent is looked up first, and a missing one becomes a ServerAccessException. Each
	 * element is then looked up with the runtime-exception variant. So a missing element throws a
	 * runtime exception, after the elements before it have already been pasted.
	 */
	public static void executeWritingPaste(@NotNull List<Long> oidsOfElementsToPaste,
									long newParentPositionOID, boolean includeChildren,
									ParentPositionChangeProperties properties,
									byte pasteType) throws ServerAccessException {
		try {
			IdentifiableManager manager = IdentifiableManager.current();
			Position newParentPosition = (Position) manager.getIdentifiable(newParentPositionOID);
			for (Long oidToPaste : oidsOfElementsToPaste) {
				Identifiable identifiable = manager.getIdentifiableThrowRuntimeException(oidToPaste);
				// paste type 1 copies, paste type 2 moves
				if (identifiable instanceof Account) {
					if (pasteType == 2) {
						((Account) identifiable).setParentPosition(
								(FinancialPosition) newParentPosition, properties);
					}
				} else if (identifiable instanceof Position) {
					Position position = (Position) identifiable;
					// A copy is created under the new parent, with or without its children.
					// Elements that are neither accounts nor positions, and other paste-type
					// values, are skipped.
					if (pasteType == 1) {
						position.createCopy(includeChildren, newParentPosition);
					} else if (pasteType == 2) {
						position.setParentPosition(newParentPosition, properties);
					}
				}
			}
		} catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
	}

	/**
	 * A null list gives an empty immutable list. Otherwise each element is cast to Identifiable
	 * and turned into its view, keeping the order.
	 */
	private List<IdentifiableView> toIdentifiableViews(List list) {
		if (list == null) {
			return Collections.emptyList();
		}
		List<IdentifiableView> result = new ArrayList<>(list.size());
		for (Identifiable child : (List<Identifiable>) list) {
			result.add(child.createIdentifiableView());
		}
		return result;
	}
}
