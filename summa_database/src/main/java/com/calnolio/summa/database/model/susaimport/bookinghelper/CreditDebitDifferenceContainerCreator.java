/*
 * Sums the event's amounts per position model and account, builds one value tree per model, and
 * sorts the trees into the general ledger, sub ledgers or statistic books. The trees are built by
 * createModel, which walks each account's parent chain up to the model's root, reuses nodes shared
 * by several accounts and adds the account's value to every node on that path. Only after all
 * accounts are added does each node get its total as a formatted number.
 */
package com.calnolio.summa.database.model.susaimport.bookinghelper;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.shared.container.CreditDebitDifferenceContainer;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds what the user is shown when the values of an imported business event don't balance: per
 * ledger (general ledger, sub ledgers, statistic books) the tree of its positions down to the
 * accounts of the event, each node with the sum of the values below it.
 */
final class CreditDebitDifferenceContainerCreator {

	/** The user object of a node that holds its value. */
	private static final String VALUE_KEY = "defaultUserObject";

	private CreditDebitDifferenceContainerCreator() {
	}

	static CreditDebitDifferenceContainer create(TranslatedSuSaDocument.BusinessEvent businessEvent, String financialAreaName,
			GeneralLedger generalLedger, int decimals) {
		// Entries on the same account are summed, e.g. 500 and -200 give 300. The linked maps keep
		// models and accounts in the order they first appear.
		Map<FinancialPositionModel, Map<Account, Long>> valuesByModel = new LinkedHashMap<>();
		for (TranslatedSuSaDocument.Entry entry : businessEvent.getEntries()) {
			valuesByModel.computeIfAbsent(entry.getAccount().getPositionModel(), m -> new LinkedHashMap<>())
					.merge(entry.getAccount(), entry.getAmount(), Long::sum);
		}

		CreditDebitDifferenceContainer.Model generalLedgerModel = null;
		Map<Long, CreditDebitDifferenceContainer.Model> subLedgerModels = new LinkedHashMap<>();
		Map<Long, CreditDebitDifferenceContainer.Model> statisticModels = new LinkedHashMap<>();
		for (Map.Entry<FinancialPositionModel, Map<Account, Long>> modelValues : valuesByModel.entrySet()) {
			FinancialPositionModel model = modelValues.getKey();
			CreditDebitDifferenceContainer.Model containerModel = createModel(model, modelValues.getValue(), decimals);
			// The sub ledger type is checked first. Any other model that is not the given general
			// ledger goes to the statistic books.
			if (model.getPositionModelType() == PositionModelType.Sub_Ledger) {
				subLedgerModels.put(model.getObjectID(), containerModel);
			} else if (model.equals(generalLedger)) {
				generalLedgerModel = containerModel;
			} else {
				statisticModels.put(model.getObjectID(), containerModel);
			}
		}
		// The general ledger is always shown, with an empty tree where the event has no values in it.
		if (generalLedgerModel == null) {
			// An empty value map leaves only the root node, valued 0.
			generalLedgerModel = createModel(generalLedger, new HashMap<>(), decimals);
		}
		return new CreditDebitDifferenceContainer(financialAreaName, generalLedgerModel, subLedgerModels, statisticModels);
	}

	private static CreditDebitDifferenceContainer.Model createModel(FinancialPositionModel model, Map<Account, Long> values, int decimals) {
		FinancialPosition rootPosition = model.getRoot_2();
		TreeDataNode root = createNode(rootPosition);
		Map<Identifiable, TreeDataNode> nodes = new HashMap<>();
		Map<TreeDataNode, Long> sums = new HashMap<>();
		nodes.put(rootPosition, root);
		for (Map.Entry<Account, Long> accountValue : values.entrySet()) {
			Account account = accountValue.getKey();
			// The path from the root down to the account.
			List<Identifiable> path = new ArrayList<>();
			path.add(account);
			// Walks upward from the account's parent and stops before the root or at a missing
			// parent. Inserting at index 0 puts the path in top-down order, with the root itself
			// left out because it is already in the node map.
			for (FinancialPosition position = account.getParentPosition(); position != null && !position.equals(rootPosition);
					position = position.getParent()) {
				path.add(0, position);
			}
			TreeDataNode parent = root;
			// The root gets every account's value once, so it holds the total of the whole model.
			sums.merge(root, accountValue.getValue(), Long::sum);
			for (Identifiable element : path) {
				TreeDataNode node = nodes.get(element);
				// Ancestors shared by several accounts are created and attached under their parent
				// only the first time they are met.
				if (node == null) {
					node = createNode(element);
					nodes.put(element, node);
					parent.addChild(node);
				}
				// For accounts A (100) and B (-40) under position P, this gives A 100, B -40, P 60
				// and the root 60.
				sums.merge(node, accountValue.getValue(), Long::sum);
				parent = node;
			}
		}
		// The node map includes the root, so the root is given a value even when the model has no
		// accounts.
		for (TreeDataNode node : nodes.values()) {
			node.setUserObject(VALUE_KEY, new FormattedNumber(sums.getOrDefault(node, 0L), decimals, true));
		}
		return new CreditDebitDifferenceContainer.Model(model.getObjectID(), model.getNameData(), root);
	}

	private static TreeDataNode createNode(Identifiable element) {
		// Each node carries the element's object ID, name, class name and URI path.
		return new TreeDataNode(element.getObjectID(), element.getNameData(), element.getClass().getName(),
				IdentifiableUtil.getURIPath(element));
	}
}
