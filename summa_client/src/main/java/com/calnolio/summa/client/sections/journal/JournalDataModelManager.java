package com.calnolio.summa.client.sections.journal;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.MapTreeDataModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.ClarkUserViewConfig;
import com.calnolio.summa.client.serveraccess.IntervallUpdater;
import com.calnolio.summa.shared.communication.datamodel.JournalDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.JournalServlet;
import com.calnolio.summa.shared.container.MyReportData;
import com.calnolio.summa.shared.notification.JournalKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Singleton held by IntervallUpdater. It serves journal tree models per accounting area and report
 * template, batches the registration of unknown keys, and caches loaded reports per key. Most
 * entry points check that they run on the event dispatch thread.
 */
public class JournalDataModelManager implements DataModelListener, IntervallUpdater.Worker<JournalKey> {

	private MapTreeDataModel dataModel;

	private Map<JournalKey, List<TreeDataNode>> reportCache;

	private long lastRefreshMillis;

	/**
	 * Keys already handed to the updater but not yet present in dataModel. This stops the same key
	 * from being scheduled twice.
	 */
	private Set<JournalKey> pendingKeys = new HashSet<JournalKey>();

	private IntervallUpdater intervallUpdater = IntervallUpdater.getInstance();

	private Set<Listener> listeners = new LinkedHashSet<Listener>();

	/**
	 * Marker ID that isLoadingNode uses to tell the loading placeholder apart from report rows.
	 */
	private static final long ID_LOADING_NODE = -123;

	private static final long ID_NO_BOOKINGS_NODE = -2;

	/**
	 * Creates a special model that informs the user about ongoing data loading.
	 *
	 * @return a new special model
	 */
	private static TreeDataModel createLoadingModel() {
		TreeDataNode loadingNode = new TreeDataNode(ID_LOADING_NODE,
				UIName.DE("Die Daten werden geladen..."), null, URIPath.NIL);
		loadingNode.setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD);
		loadingNode.setSymbol(Symbol.FOLDER_ROOT_16);

		return new TreeDataModel(new DataModelGeneratorParameter(), loadingNode);
	}

	/**
	 * Retrieves the singleton instance of this class.
	 *
	 * @return the instance
	 */
	public static JournalDataModelManager getInstance() {
		return IntervallUpdater.getInstance().getWorker(JournalDataModelManager.class,
			JournalDataModelManager::new);
	}

	private JournalDataModelManager() {
		// protected constructor

		IntervallUpdater.checkEventDispatchThread();

		// initialize data model
		dataModel = (MapTreeDataModel) DataModelAccess.get(JournalDataModelGenerator.class);
		reportCache = new HashMap<>();
		DataModelAccess.addDataModelListener(dataModel, this);
	}

	public TreeDataModel getTreeDataModel(IdentifiableView accountingArea,
			IdentifiableView reportTemplate) {
		IntervallUpdater.checkEventDispatchThread();

		// A null accounting area yields the loading model, and reportTemplate is not looked at in
		// that case. Otherwise reportTemplate must be non-null.
		if (accountingArea == null) {
			return createLoadingModel();
		}

		// An object ID of -1 on either argument is rejected rather than looked up.
		if (accountingArea.getObjectID() == -1L
				|| reportTemplate.getObjectID() == -1L) {
			throw new IllegalStateException("snh " + accountingArea + ", " + reportTemplate);
		}

		JournalKey key = new JournalKey(accountingArea.getObjectID(), reportTemplate.getObjectID());
		TreeDataModel treeDataModel = dataModel.getTreeDataModel(key);
		// Each unknown key is scheduled only once until dataModelChanged shows it in the model.
		// Every call meanwhile gets a fresh loading model.
		if (treeDataModel == null) {
			// not yet registered
			// schedule registration
			if (!pendingKeys.contains(key)) {
				pendingKeys.add(key);
				intervallUpdater.schedule(this, key);
			}

			// return loading model so user knows something happens
			return createLoadingModel();
		}

		return treeDataModel;
	}

	@Override
	public List<JournalKey> createEmptyList() {
		return new ArrayList<>();
	}

	@Override
	public void work(List<JournalKey> workList) {
		// Registers the whole batch the updater collected in one server call. On failure the error
		// is shown without a parent, and the keys leave pendingKeys on the event dispatch thread, so
		// later requests for them are scheduled again.
		try {
			((JournalDataModelGenerator) DataModelAccess
				.getDataModelGenerator(JournalDataModelGenerator.class)).executeReadingRegister(
					workList);
		} catch (ServerAccessException e) {
			final List<JournalKey> failedKeys = new ArrayList<>(workList);
			SwingUtilities.invokeLater(() -> pendingKeys.removeAll(failedKeys));
			ServerAccessUIUtil.showErrorMessage(null, e);
		}
	}

	/**
	 * {@inheritDoc} In addition, notifies the listeners with the received <code>
	 * DataModelEvent</code> using {@link #fireJournalChanged(DataModelEvent)}.
	 */
	@Override
	public void dataModelChanged(DataModelEvent event) {
		IntervallUpdater.checkEventDispatchThread();

		// Only keys that have arrived in the model leave the pending set. The others remain
		// pending.
		pendingKeys.removeAll(dataModel.keySet());
		fireJournalChanged(event);
	}

	/**
	 * Adds a listener for model changes to this access object.
	 *
	 * @param listener the listener
	 */
	public void addListener(Listener listener) {
		this.listeners.add(listener);
	}

	/**
	 * Removes a listener from this access object.
	 *
	 * @param listener the listener
	 */
	public void removeListener(Listener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getDelay(TimeUnit unit) {
		// Positive until the time set by resetCurrentMillis, then negative. For example, if the
		// default delay is 2000 ms, this returns about 2000 ms right after a reset and 0 two
		// seconds later.
		return unit.convert(lastRefreshMillis - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void resetCurrentMillis() {
		final long delay = RefreshDelay.DEFAULT_DELAY.getDelay();
		lastRefreshMillis = System.currentTimeMillis() + delay;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compareTo(Delayed other) {
		// Compares explicitly instead of subtracting, so large differences cannot overflow into
		// the wrong sign.
		long d1 = getDelay(TimeUnit.MILLISECONDS);
		long d2 = other.getDelay(TimeUnit.MILLISECONDS);

		if (d1 == d2) {
			return 0;
		} else {
			return (d1 > d2) ? 1 : -1;
		}
	}

	boolean isLoadingNode(TreeDataNode child) {
		return child.getObjectID() == ID_LOADING_NODE;
	}

	void clear() {
		reportCache.clear();
	}

	/**
	 * Never returns null. The result is empty when nothing has been loaded for the key or the
	 * entry was removed.
	 */
	List<TreeDataNode> getCachedReport(JournalKey key) {
		List<TreeDataNode> res = reportCache.get(key);
		return res == null ? Collections.emptyList() : res;
	}

	/**
	 * Loads the report off the event dispatch thread. MyReportData is read on the calling thread
	 * before the worker starts.
	 */
	void loadReport(UIContext uiContext, JournalKey journalKey) {
		// worker, who load report of selected journalKey from server, as a background
		final MyReportData myReportData = ((ClarkUserViewConfig)UIController.getInstance().getUserViewConfig()).getMyReportData();
		new SwingWorker<List<TreeDataNode>, Void>() {
			private volatile boolean keepExisting;

			@Override
			@Nullable
			protected List<TreeDataNode> doInBackground() throws Exception {
				try {
					// The first attempt passes TRUE, so the server may refuse a large result with
					// an error code instead of sending it.
					return ((JournalServlet) ServletAccess.get(JournalServlet.class))
                        .readReportResult(journalKey, myReportData, Boolean.TRUE);
				} catch (ServerAccessException e) {
					String errorCode = e.getErrorCode();
					// The error code carries the booking count after this prefix, and the dialog
					// shows that count. If the user declines, the cached entry is left as it is.
					if (errorCode != null && errorCode.startsWith("KEY_ResultTooBig: ")) {

						// ask for confirmation to load big report
						String countStr = errorCode.substring("KEY_ResultTooBig: ".length());
						if(LNOptionPane.showYesNoDialog(uiContext.getUiContainer(), UIText.DE("Bericht aktualisieren"),
								UITextBlock.textDE(
										"Der Bericht enthält mehr als %1 Buchungen. Die Übertragung kann daher eine Weile dauern.\n"+
										"Wollen Sie fortfahren?").param("%1", Text.valueOf(countStr)).build())) {

							// load report with confirmation to load big report
							try {
								return ((JournalServlet) ServletAccess.get(JournalServlet.class))
									.readReportResult(journalKey, myReportData, Boolean.FALSE);
							} catch (ServerAccessException e2) {
								ServerAccessUIUtil.showErrorMessage(uiContext, e2);
								return null;
							}

						} else {

							// no confirmation to load big report - keep existing content
							keepExisting = true;
							return null;
						}
					}

					// report error if JournalServlet failed for some reason
					Logger.fatal(TextBlock.safeValueOf("Servlet 'JournalServlet' failed for report due to: " + e));
					ServerAccessUIUtil.showErrorMessage(uiContext, e);
					return null;
				}
			}

			@Override
			protected void done() {
				try {
					// Runs on the event dispatch thread. A null result from a load that was not
					// declined drops the cached entry. An
					// empty result gets a no-bookings row, so a cached report is never an empty
					// list.
					List<TreeDataNode> nodes = get();
					if (nodes != null) {
						if (nodes.isEmpty()) {
							addNoBookingsNode(nodes);
						}
						reportCache.put(journalKey, nodes);
					} else if (!keepExisting) {
						reportCache.remove(journalKey);
					}
				} catch (InterruptedException | ExecutionException e) {
					LNExceptionDialogCreator.newDialog(uiContext)
						.withTitle(UIText.DE("Fehler bei Servlet-Ausführung"))
						.withMessage(LNException.getMessageDataFrom(e))
						.withThrowable(e)
						.show();
				}

				// Listeners are notified with a null event after every load, including failed or
				// declined ones.
				fireJournalChanged(null);
			}
		}.execute();
	}

	private void fireJournalChanged(@Nullable DataModelEvent event) {
		// Listeners are called in registration order, and a listener added twice is held only
		// once.
		listeners.forEach(listener -> listener.journalChanged(event));
	}

	@SuppressWarnings("unchecked")
	private void addNoBookingsNode(List<TreeDataNode> nodes) {
        final TreeDataNode emptyNode = new TreeDataNode(ID_NO_BOOKINGS_NODE, UIName.DE("Der Bericht enthält keine Buchungen."),
				null, URIPath.NIL);
		emptyNode.setSymbol(Symbol.WARNING_16);
		emptyNode.setRowFormatID(Resources.FORMAT_CONTENT_RED);
		nodes.add(emptyNode);
	}

	/**
	 * Listener, which gets notified on updates on the journal model.
	 *
	 */
	public interface Listener {

		/**
		 * @param dataModelEvent <code>DataModelEvent</code>, which caused the model change
		 */
		void journalChanged(@Nullable DataModelEvent dataModelEvent);
	}
}
