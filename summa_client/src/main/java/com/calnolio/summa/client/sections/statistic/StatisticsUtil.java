package com.calnolio.summa.client.sections.statistic;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.shared.communication.datamodel.FinancialPositionModelDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.StatisticsDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.LedgerPanelServlet;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.container.FinancialPositionModelConfigContainer;
import com.calnolio.summa.shared.container.LedgerModelConfigContainer;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.ledger.FinancialPositionModelDataModel;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionModelType;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.TypeOwnerTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.FinancialPositionModelTreeDataNode;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Client access to the position models (general ledgers, sub ledgers, statistic books and
 * spiegels) as the server publishes them in the financial position model data model.
 */
public final class StatisticsUtil {

	/** The kinds of position models; a statistic book is a general ledger without debit=credit. */
	public enum LedgerFinancialPositionModelType {
		GENERAL_LEDGER, SUB_LEDGER, STATISTIC_BOOK, SPIEGEL;

		@NotNull
		public static LedgerFinancialPositionModelType of(@NotNull FinancialPositionModelTreeDataNode node) {
			switch (node.getPositionModelType()) {
				case General_Ledger:
					return node.getConfigContainer().isDebitEqualsCredit() ? GENERAL_LEDGER : STATISTIC_BOOK;
				case Sub_Ledger:
					return SUB_LEDGER;
				default:
					return SPIEGEL;
			}
		}
	}

	/** Accepts the tree nodes whose account type has the given unit and value type (and debit side). */
	public static class AccountDataTypeValidator {
		private final byte unitType;
		private final byte valueType;
		@Nullable
		private final Boolean debit;

		/** A null debit accepts both sides. */
		public AccountDataTypeValidator(byte unitType, byte valueType, @Nullable Boolean debit) {
			this.unitType = unitType;
			this.valueType = valueType;
			this.debit = debit;
		}

		public boolean isTreeDataNodeValid(@Nullable TreeDataNode node) {
			if (!(node instanceof TypeOwnerTreeDataNode)) {
				return false;
			}
			AccountType type = ((TypeOwnerTreeDataNode) node).getType();
			if (type == null || type.getUnitType() != unitType || type.getValueType() != valueType) {
				return false;
			}
			return debit == null || !(node instanceof AccountTreeDataNode)
					|| ((AccountTreeDataNode) node).isDebitValueHolder() == debit;
		}

		/** Whether a position model of the given type can hold accounts of this type. */
		public boolean isValidForPositionModel(@NotNull PositionModelType modelType) {
			if (modelType == PositionModelType.Sub_Ledger) {
				return unitType == AccountType.UNIT_CURRENCY && (valueType == AccountType.VALUE_TYPE_DELTA
						|| valueType == AccountType.VALUE_TYPE_SALDO_PERIODIC_UPDATE);
			}
			return true;
		}
	}

	private StatisticsUtil() {
	}

	@NotNull
	private static FinancialPositionModelDataModel getDataModel() {
		return (FinancialPositionModelDataModel) DataModelAccess.get(FinancialPositionModelDataModelGenerator.class);
	}

	/** All position model nodes the client knows, general ledgers followed by their sub ledgers. */
	@NotNull
	private static List<FinancialPositionModelTreeDataNode> getAllNodes() {
		Set<FinancialPositionModelTreeDataNode> nodes = new LinkedHashSet<>();
		for (Object list : getDataModel().values()) {
			for (Object node : (List<?>) list) {
				nodes.add((FinancialPositionModelTreeDataNode) node);
			}
		}
		return new ArrayList<>(nodes);
	}

	@Nullable
	public static FinancialPositionModelTreeDataNode getFinancialPositionModelNode(long positionModelOID) {
		return getDataModel().getFinancialPositionModel(positionModelOID);
	}

	@NotNull
	private static FinancialPositionModelTreeDataNode getExistingNode(long positionModelOID) {
		FinancialPositionModelTreeDataNode node = getFinancialPositionModelNode(positionModelOID);
		if (node == null) {
			throw new IllegalArgumentException("no position model with OID " + positionModelOID);
		}
		return node;
	}

	/** The tree of the position model (its positions and accounts). */
	@NotNull
	public static TreeDataModel getPositionModel(long positionModelOID) {
		return DataModelAccess.get(StatisticsDataModelGenerator.class,
				new ObjectDataModelGeneratorParameter(StatisticsDataModelGenerator.class, positionModelOID));
	}

	/** The position with the given OID in the given position model, or null. */
	@Nullable
	public static PositionTreeDataNode getPosition(long positionModelOID, long positionOID) {
		TreeDataNode node = getPositionModel(positionModelOID).getRoot().searchFirstRepresentant(positionOID);
		return node instanceof PositionTreeDataNode ? (PositionTreeDataNode) node : null;
	}

	@NotNull
	public static NameData<?> getPositionModelDataName(long positionModelOID) {
		return getExistingNode(positionModelOID).getNameData();
	}

	/** Orders position model OIDs by the names of their models. */
	@NotNull
	public static Comparator<Long> getPositionModelNameComparator() {
		return Comparator.comparing((Long oid) -> getExistingNode(oid).getName(), String.CASE_INSENSITIVE_ORDER);
	}

	@NotNull
	public static PositionModelType getPositionModelType(long positionModelOID) {
		return getExistingNode(positionModelOID).getPositionModelType();
	}

	@Nullable
	private static LedgerFinancialPositionModelType getType(long positionModelOID) {
		FinancialPositionModelTreeDataNode node = getFinancialPositionModelNode(positionModelOID);
		return node == null ? null : LedgerFinancialPositionModelType.of(node);
	}

	/** General ledgers (including statistic books) and sub ledgers, not spiegels. */
	public static boolean isLedger(long positionModelOID) {
		LedgerFinancialPositionModelType type = getType(positionModelOID);
		return type != null && type != LedgerFinancialPositionModelType.SPIEGEL;
	}

	public static boolean isSubLedger(long positionModelOID) {
		return getType(positionModelOID) == LedgerFinancialPositionModelType.SUB_LEDGER;
	}

	public static boolean isStatisticBook(long positionModelOID) {
		return getType(positionModelOID) == LedgerFinancialPositionModelType.STATISTIC_BOOK;
	}

	public static boolean isGeneralLedgerButNotStatisticBook(long positionModelOID) {
		return getType(positionModelOID) == LedgerFinancialPositionModelType.GENERAL_LEDGER;
	}

	public static boolean isLedgerButNotStatisticBook(long positionModelOID) {
		LedgerFinancialPositionModelType type = getType(positionModelOID);
		return type == LedgerFinancialPositionModelType.GENERAL_LEDGER || type == LedgerFinancialPositionModelType.SUB_LEDGER;
	}

	public static boolean isStatisticBookOrSpiegel(long positionModelOID) {
		LedgerFinancialPositionModelType type = getType(positionModelOID);
		return type == LedgerFinancialPositionModelType.STATISTIC_BOOK || type == LedgerFinancialPositionModelType.SPIEGEL;
	}

	/** Comments are kept on ledger values only; spiegels derive theirs. */
	public static boolean canHandleComments(long positionModelOID) {
		return isLedger(positionModelOID);
	}

	/** Spiegels assign their positions per transaction type. */
	public static boolean allowsSingleTransactionTypeReferences(long positionModelOID) {
		return getType(positionModelOID) == LedgerFinancialPositionModelType.SPIEGEL;
	}

	/** The general ledger of a sub ledger, 0 for any other model. */
	public static long getGeneralLedgerOIDIfSubLedger(long positionModelOID) {
		FinancialPositionModelTreeDataNode node = getFinancialPositionModelNode(positionModelOID);
		if (node == null || node.getPositionModelType() != PositionModelType.Sub_Ledger) {
			return 0L;
		}
		FinancialPositionModelConfigContainer config = node.getConfigContainer();
		return config instanceof LedgerModelConfigContainer ? ((LedgerModelConfigContainer) config).getGeneralLedgerOID() : 0L;
	}

	/** The decimals of values of the node's account type (currency values use the given digits). */
	public static int getDecimals(@NotNull TypeOwnerTreeDataNode node, int currencyDecimalDigits) {
		AccountType type = node.getType();
		return type == null ? currencyDecimalDigits : type.getDecimals(currencyDecimalDigits);
	}

	/** The account type of a position or account, or null for anything else. */
	@Nullable
	public static AccountType getAccountType(@Nullable IdentifiableView view) {
		if (view instanceof TypeOwnerTreeDataNode) {
			return ((TypeOwnerTreeDataNode) view).getType();
		}
		if (view != null) {
			AccountTreeDataNode account = AccountManager.getInstance().getAccount(view.getObjectID());
			if (account != null) {
				return account.getType();
			}
		}
		return null;
	}

	@NotNull
	public static List<WorkspaceElementTreeDataNode> createLedgerList(@NotNull LedgerFinancialPositionModelType type) {
		List<WorkspaceElementTreeDataNode> result = new ArrayList<>();
		for (FinancialPositionModelTreeDataNode node : getAllNodes()) {
			if (LedgerFinancialPositionModelType.of(node) == type) {
				result.add(node);
			}
		}
		result.sort(Comparator.comparing(IdentifiableView::getName, String.CASE_INSENSITIVE_ORDER));
		return result;
	}

	@NotNull
	public static long[] getAllPositionModelOIDs(@NotNull LedgerFinancialPositionModelType... types) {
		return getAllPositionModelOIDs(types.length == 0 ? EnumSet.noneOf(LedgerFinancialPositionModelType.class)
				: EnumSet.copyOf(Arrays.asList(types)));
	}

	@NotNull
	public static long[] getAllPositionModelOIDs(@NotNull Set<LedgerFinancialPositionModelType> types) {
		return toArray(getAllPositionModelOIDsAsList(types));
	}

	/** The OIDs of all position models of the given types; null types means all. */
	@NotNull
	public static List<Long> getAllPositionModelOIDsAsList(@Nullable Set<LedgerFinancialPositionModelType> types) {
		return getAllPositionModelOIDsAsList(types, null);
	}

	/**
	 * The OIDs of all position models of the given types (null means all) that can hold accounts
	 * of one of the validators' types (null or empty means any).
	 */
	@NotNull
	public static List<Long> getAllPositionModelOIDsAsList(@Nullable Set<LedgerFinancialPositionModelType> types,
			@Nullable List<AccountDataTypeValidator> validators) {
		List<Long> result = new ArrayList<>();
		for (FinancialPositionModelTreeDataNode node : getAllNodes()) {
			if (types != null && !types.contains(LedgerFinancialPositionModelType.of(node))) {
				continue;
			}
			if (validators != null && !validators.isEmpty()
					&& validators.stream().noneMatch(v -> v.isValidForPositionModel(node.getPositionModelType()))) {
				continue;
			}
			result.add(node.getObjectID());
		}
		return result;
	}

	@NotNull
	public static long[] getAllStatisticBooksOIDs() {
		return getAllPositionModelOIDs(LedgerFinancialPositionModelType.STATISTIC_BOOK);
	}

	/** The statistic books that can be chosen as targets of a data import ("Daten importieren"). */
	@NotNull
	public static long[] getStatisticBookOIDs() {
		return Arrays.stream(getAllStatisticBooksOIDs()).filter(oid -> getExistingNode(oid).getConfigContainer().isSuSaImportEnabled()).toArray();
	}

	@NotNull
	public static long[] getAllStatisticBooksAndSpiegelOIDs() {
		return getAllPositionModelOIDs(LedgerFinancialPositionModelType.STATISTIC_BOOK, LedgerFinancialPositionModelType.SPIEGEL);
	}

	/**
	 * The ledgers surrounding the given ledger (its general ledger and that ledger's sub ledgers),
	 * read from the server. If the server can't be reached, the error is shown and the ledgers
	 * the client holds are returned.
	 */
	@NotNull
	public static long[] readSurroundingLedgerOIDs(long ledgerOID, @Nullable UIContext context) {
		if (getType(ledgerOID) == LedgerFinancialPositionModelType.SPIEGEL) {
			// spiegels aren't ledgers and have no surrounding ledgers
			return new long[0];
		}
		try {
			Collection<Long> oids = ServletAccess.get(LedgerPanelServlet.class).readSurroundingLedgerOIDs(ledgerOID);
			return toArray(oids);
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(context, e);
			return getDataModel().getSurroundingLedgerOIDs(ledgerOID).clone();
		}
	}

	@NotNull
	public static List<FinancialPositionModelTreeDataNode> getSurroundingLedgerModels(long ledgerOID) {
		return new ArrayList<>(getDataModel().getSurroundingLedgers(ledgerOID));
	}

	/**
	 * The position models that can be used around the given ledger: its surrounding general and
	 * sub ledgers, all statistic books and all spiegels, each kind as asked for, and only those the
	 * current user may read.
	 */
	@NotNull
	public static long[] getAllPositionModelOIDsFor(long ledgerOID, boolean generalLedgers, boolean subLedgers,
			boolean statisticBooks, boolean spiegels, @Nullable UIContext context) {
		Set<Long> oids = new LinkedHashSet<>();
		for (long oid : readSurroundingLedgerOIDs(ledgerOID, context)) {
			LedgerFinancialPositionModelType type = getType(oid);
			if ((type == LedgerFinancialPositionModelType.GENERAL_LEDGER && generalLedgers)
					|| (type == LedgerFinancialPositionModelType.SUB_LEDGER && subLedgers)
					|| (type == LedgerFinancialPositionModelType.STATISTIC_BOOK && statisticBooks)) {
				oids.add(oid);
			}
		}
		if (statisticBooks) {
			oids.addAll(getAllPositionModelOIDsAsList(EnumSet.of(LedgerFinancialPositionModelType.STATISTIC_BOOK)));
		}
		if (spiegels) {
			oids.addAll(getAllPositionModelOIDsAsList(EnumSet.of(LedgerFinancialPositionModelType.SPIEGEL)));
		}
		oids.removeIf(oid -> !hasReadAccess(oid));
		return toArray(oids);
	}

	public static boolean hasGeneralLedgerAndAllSubLedgersReadAccessForCurrentUser(long generalLedgerOID,
			@Nullable UIContext context) {
		long[] ledgers = readSurroundingLedgerOIDs(generalLedgerOID, context);
		if (ledgers.length == 0) {
			return false;
		}
		for (long oid : ledgers) {
			if (!hasReadAccess(oid)) {
				return false;
			}
		}
		return true;
	}

	private static boolean hasReadAccess(long positionModelOID) {
		return SecurityManager.current().hasPermission(SarahPermissions.TreePermissions.create(positionModelOID, false));
	}

	/** The workspace elements that may be created in the given position model, read from the server. */
	@NotNull
	public static List<CreatableWorkspaceElement> readCreatableWorkspaceElements(long positionModelOID,
			@Nullable UIContext context) {
		try {
			return ServletAccess.get(LedgerPanelServlet.class).readCreatableWorkspaceElements(positionModelOID);
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(context, e);
			return new ArrayList<>();
		}
	}

	/** Opens the given ledger in the client. */
	public static void navigateToLedger(@NotNull IdentifiableView ledger, @NotNull DetailPanelContext<?> context) {
		SarahAccessBridge bridge = AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
		NavigationPoint point = bridge.loadNavigationPoint(context, InternalURL.create(ledger.getObjectID()).toString());
		if (point != null) {
			context.navigateTo(point);
		}
	}

	@NotNull
	private static long[] toArray(@NotNull Collection<Long> oids) {
		long[] result = new long[oids.size()];
		int i = 0;
		for (Long oid : oids) {
			result[i++] = oid;
		}
		return result;
	}
}
