package com.calnolio.summa.client.misc;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.widgets.treetable.SortedLNTreeTableModel;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.MultipleMapDataModel;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.summa.shared.communication.datamodel.AccountDataModelGenerator;
import com.calnolio.summa.shared.datamodel.AccountDataModelEvent;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import java.util.Comparator;
import java.util.EventListener;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import ln.base_data.uri.URIPath;

import org.eclipse.collections.impl.map.mutable.primitive.LongObjectHashMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The client's index of all accounts, kept up to date from the server's account data model. Tells
 * its listeners of changed accounts and of accounts added to or removed from position models.
 */
public final class AccountManager {

	/** Hears account changes. */
	public interface Listener extends EventListener {
		/** Values of the account changed, not its place in the tree. */
		void accountDataChanged(AccountTreeDataNode account);

		/** Accounts were added, removed or moved in the given position models. */
		void accountStructureChanged(long[] positionModelOIDs);
	}

	/** A listener that ignores everything it isn't overridden for. */
	public static class ListenerAdapter implements Listener {
		@Override
		public void accountDataChanged(AccountTreeDataNode account) {
		}

		@Override
		public void accountStructureChanged(long[] positionModelOIDs) {
		}
	}

	/** Orders account nodes by name (case ignored), then by OID. */
	public static final Comparator<IdentifiableView> alphabeticalComparator = Comparator
			.comparing(IdentifiableView::getName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER))
			.thenComparingLong(IdentifiableView::getObjectID);

	/** Orders nodes of multidimensional views (and plain tree nodes) by the name of what they show. */
	public static final Comparator<Object> multiDimViewModelComparator = Comparator
			.comparing(AccountManager::viewOf, SortedLNTreeTableModel.BY_NAME);

	private static final AccountManager INSTANCE = new AccountManager();

	private final AccountTreeCache cache = new AccountTreeCache();
	private final List<Listener> listeners = new CopyOnWriteArrayList<>();
	private final LongObjectHashMap<List<Listener>> modelListeners = new LongObjectHashMap<>();
	private final List<DataModelListener> dataModelListeners = new CopyOnWriteArrayList<>();
	private final DataModelListener accountModelListener = this::accountModelChanged;
	@Nullable
	private MultipleMapDataModel<Object, AccountTreeDataNode> dataModel;
	private boolean eventsEnabled = true;
	/** Models whose structure changed while events were off; told when they are switched on again. */
	private final Set<Long> pendingStructureChanges = new LinkedHashSet<>();

	private AccountManager() {
	}

	@NotNull
	public static AccountManager getInstance() {
		return INSTANCE;
	}

	private static Object viewOf(Object node) {
		return node instanceof IdentifiableViewDimNode ? ((IdentifiableViewDimNode) node).getIdentifiableView() : node;
	}

	@SuppressWarnings("unchecked")
	@NotNull
	private synchronized MultipleMapDataModel<Object, AccountTreeDataNode> getDataModel() {
		if (dataModel == null) {
			dataModel = (MultipleMapDataModel<Object, AccountTreeDataNode>) DataModelAccess.get(AccountDataModelGenerator.class);
			for (AccountTreeDataNode account : dataModel.values()) {
				cache.addNode(account);
			}
			DataModelAccess.addDataModelListener(dataModel, accountModelListener);
		}
		return dataModel;
	}

	@Nullable
	public AccountTreeDataNode getAccount(long accountOID) {
		return getDataModel().get(accountOID);
	}

	@Nullable
	public AccountTreeDataNode getAccount(@Nullable URIPath path) {
		return path == null ? null : getDataModel().get(path);
	}

	/** All accounts of the position model, by name. */
	@NotNull
	public List<AccountTreeDataNode> getAccounts(long positionModelOID) {
		getDataModel();
		return cache.getNodesForModel(positionModelOID, null);
	}

	/** The accounts of the position model that belong to the given consolidatable (organisation element or financial area). */
	@NotNull
	public List<AccountTreeDataNode> getAccounts(long positionModelOID, @Nullable TreeDataNode consolidatable) {
		getDataModel();
		return cache.getNodesForModel(positionModelOID, consolidatable == null ? null : new ConsolidatableFilter(consolidatable));
	}

	/** The accounts directly below the position, in tree order. */
	@NotNull
	public List<AccountTreeDataNode> getAccounts(@NotNull PositionTreeDataNode position) {
		return getAccounts(position, null);
	}

	@NotNull
	public List<AccountTreeDataNode> getAccounts(@NotNull PositionTreeDataNode position, @Nullable AccountAndPositionFilter filter) {
		getDataModel();
		return cache.getNodesForPosition(position.getPositionModelOID(), position.getObjectID(), filter);
	}

	/** Whether the current user may change the account, i.e. write its position model. */
	public boolean hasAccountModifiyPermission(long accountOID) {
		AccountTreeDataNode account = getAccount(accountOID);
		return account != null && SecurityManager.current()
				.hasPermission(SarahPermissions.TreePermissions.create(account.getPositionModelOID(), true));
	}

	public void addListener(@NotNull Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(@NotNull Listener listener) {
		listeners.remove(listener);
	}

	/** Adds a listener told only of changes of the given position model. */
	public void addListener(long positionModelOID, @NotNull Listener listener) {
		synchronized (modelListeners) {
			List<Listener> list = modelListeners.get(positionModelOID);
			if (list == null) {
				list = new CopyOnWriteArrayList<>();
				modelListeners.put(positionModelOID, list);
			}
			list.add(listener);
		}
	}

	public void removeListener(long positionModelOID, @NotNull Listener listener) {
		synchronized (modelListeners) {
			List<Listener> list = modelListeners.get(positionModelOID);
			if (list != null) {
				list.remove(listener);
				if (list.isEmpty()) {
					modelListeners.remove(positionModelOID);
				}
			}
		}
	}

	/** Adds a listener to the raw account data model events. */
	public void addDataModelListener(@NotNull DataModelListener listener) {
		getDataModel();
		dataModelListeners.add(listener);
	}

	public void removeDataModelListener(@NotNull DataModelListener listener) {
		dataModelListeners.remove(listener);
	}

	/**
	 * Switches telling the listeners on or off; while off, the index is still kept up to date and
	 * the changes are told in one go when switched on again.
	 */
	public void setEventsEnabled(boolean enabled) {
		long[] pending;
		synchronized (this) {
			eventsEnabled = enabled;
			if (!enabled) {
				return;
			}
			pending = pendingStructureChanges.stream().mapToLong(Long::longValue).toArray();
			pendingStructureChanges.clear();
		}
		if (pending.length > 0) {
			fireStructureChanged(pending);
		}
	}

	private void accountModelChanged(DataModelEvent event) {
		AccountTreeDataNode changedAccount = null;
		Set<Long> changedModels = new LinkedHashSet<>();
		if (event instanceof AccountDataModelEvent) {
			AccountDataModelEvent accountEvent = (AccountDataModelEvent) event;
			AccountTreeDataNode oldValue = accountEvent.getOldValue();
			AccountTreeDataNode newValue = accountEvent.getNewValue();
			switch (event.getActionType()) {
				case AccountDataModelEvent.ACCOUNT_PUT:
					cache.addNode(newValue);
					changedModels.add(newValue.getPositionModelOID());
					break;
				case AccountDataModelEvent.ACCOUNT_REMOVED:
					if (oldValue != null) {
						cache.removeNode(oldValue);
						changedModels.add(oldValue.getPositionModelOID());
					}
					break;
				case AccountDataModelEvent.ACCOUNT_EDIT:
					if (cache.replaceNode(oldValue, newValue)) {
						changedModels.add(oldValue.getPositionModelOID());
						changedModels.add(newValue.getPositionModelOID());
					} else {
						changedAccount = newValue;
					}
					break;
				default:
					changedModels.addAll(rebuildIndex());
			}
		} else {
			changedModels.addAll(rebuildIndex());
		}
		for (DataModelListener listener : dataModelListeners) {
			listener.dataModelChanged(event);
		}
		synchronized (this) {
			if (!eventsEnabled) {
				pendingStructureChanges.addAll(changedModels);
				if (changedAccount != null) {
					pendingStructureChanges.add(changedAccount.getPositionModelOID());
				}
				return;
			}
		}
		if (!changedModels.isEmpty()) {
			fireStructureChanged(changedModels.stream().mapToLong(Long::longValue).toArray());
		} else if (changedAccount != null) {
			fireDataChanged(changedAccount);
		}
	}

	/** Indexes all accounts anew; returns the models that had or have accounts. */
	private Set<Long> rebuildIndex() {
		Set<Long> models = new LinkedHashSet<>();
		for (long oid : cache.getPositionModelOIDs()) {
			models.add(oid);
		}
		cache.clear();
		MultipleMapDataModel<Object, AccountTreeDataNode> model = getDataModel();
		for (AccountTreeDataNode account : model.values()) {
			cache.addNode(account);
			models.add(account.getPositionModelOID());
		}
		return models;
	}

	private void fireStructureChanged(long[] positionModelOIDs) {
		for (Listener listener : listeners) {
			listener.accountStructureChanged(positionModelOIDs);
		}
		for (Listener listener : getModelListeners(positionModelOIDs)) {
			listener.accountStructureChanged(positionModelOIDs);
		}
	}

	private void fireDataChanged(AccountTreeDataNode account) {
		for (Listener listener : listeners) {
			listener.accountDataChanged(account);
		}
		for (Listener listener : getModelListeners(new long[] {account.getPositionModelOID()})) {
			listener.accountDataChanged(account);
		}
	}

	private Set<Listener> getModelListeners(long[] positionModelOIDs) {
		Set<Listener> result = new LinkedHashSet<>();
		synchronized (modelListeners) {
			for (long oid : positionModelOIDs) {
				List<Listener> list = modelListeners.get(oid);
				if (list != null) {
					result.addAll(list);
				}
			}
		}
		return result;
	}
}
