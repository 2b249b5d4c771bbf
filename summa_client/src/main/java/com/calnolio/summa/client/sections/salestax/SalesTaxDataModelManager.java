package com.calnolio.summa.client.sections.salestax;

import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.ListMapDataModel;
import com.calnolio.summa.client.serveraccess.IntervallUpdater;
import com.calnolio.summa.shared.communication.datamodel.SalesTaxDataModelGenerator;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.notification.SalesTaxKey;
import com.calnolio.summa.shared.treedatanodes.SalesTaxTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

/**
 * Hilfsklasse, die das Verwalten und Abfragen des Datenmodells der Umsatzsteuerkonfigurationen kapselt.
 * Bei einem Änderungsevent werden {@link Listener} hiervon in Kenntnis gesetzt.
 *
 */
public final class SalesTaxDataModelManager implements DataModelListener, IntervallUpdater.Worker<SalesTaxKey> {

    /**
     * Liste mit den noch nicht ermittelten Schlüsseln
     */
    private final Set<SalesTaxKey> pendingKeys = new HashSet<>();
    
    /* Rufen in regelmaessigen Zeitintervallen Daten aus dem Modell ab. */
    private final IntervallUpdater updater = IntervallUpdater.getInstance();
    
    /* Eine Liste der Listerner, die bei Änderungen im Data Modell benachrichtigt werden. */
    private final Set<Listener> listeners = new HashSet<>();
    

    /** Data Modell fuer die Abfrage von Mehrwertsteuerkonfigurationsdaten. */
    private final ListMapDataModel dataModel;

    /** Wann in Milli-Sekunden die Daten das naechste mal gelesen werden sollen. */
    private long nextRefreshMillis;
    
	/**
	 * The updater keeps one instance per class and creates it on first request.
	 */
	public static SalesTaxDataModelManager getInstance() {
		return IntervallUpdater.getInstance().getWorker(SalesTaxDataModelManager.class,
				SalesTaxDataModelManager::new);
	}
	
	private SalesTaxDataModelManager() {
        IntervallUpdater.checkEventDispatchThread();
        dataModel = DataModelAccess.get(SalesTaxDataModelGenerator.class);
        DataModelAccess.addDataModelListener(dataModel, this);
    }
	

	  @SuppressWarnings("unchecked")
	@NotNull
	  public List<SalesTaxTreeDataNode> getSalesTaxList(@NotNull FinancialAreaTreeDataNode öFinArea, @NotNull TimeLevelTreeDataNode öTimeLevel, boolean includeWorkflowList) {
	        List<SalesTaxTreeDataNode> list = new ArrayList<>();
	        for (Object obj : getList(öFinArea, öTimeLevel)) {
	        // Entries that are not valid are included only when includeWorkflowList is true.
	        if (obj instanceof SalesTaxTreeDataNode && (includeWorkflowList || ((SalesTaxTreeDataNode)obj).isValid())){
	        	list.add((SalesTaxTreeDataNode)obj);
	        }
	        }
	        return list;
	    }
	
	/**
	 * Returns a list of all sales tax entries for the given financial area and
	 * time level. If no values have been read for this combination before, it
	 * will return an empty list (NEVER null) and execute an asynchronous request
	 * to read the values.
	 * 
	 * @param finArea       financial area
	 * @param timeLevel     time level
	 * @return list of all entries
	 */
	public List getList(FinancialAreaTreeDataNode finArea, TimeLevelTreeDataNode timeLevel) {
		// pendingKeys and listeners are plain HashSets, so access is restricted to the event
		// dispatch thread.
		IntervallUpdater.checkEventDispatchThread();
		SalesTaxKey key = createKey(finArea, timeLevel);
		List retList = dataModel.getList(key);
		if (retList != null) {
			return retList;
		}
		// A key is scheduled at most once while its read is outstanding; until then callers get an
		// empty list.
		if (!pendingKeys.contains(key)) {
			pendingKeys.add(key);
			updater.schedule(this, key);
		}
		// A fresh list is returned each time, empty rather than null while loading.
		return new ArrayList<>(); // return empty list
	}

	public boolean isCurrentlyRetrieving(FinancialAreaTreeDataNode finArea, TimeLevelTreeDataNode timeLevel) {
		return pendingKeys.contains(createKey(finArea, timeLevel));
	}

	@Override
	public List<SalesTaxKey> createEmptyList() {
		return new ArrayList<>();
	}

	@Override
	public void work(List<SalesTaxKey> keys) {
		try {
			SalesTaxDataModelGenerator generator = DataModelAccess.getDataModelGenerator(SalesTaxDataModelGenerator.class);
			generator.executeReadingRegister(keys);
		} catch (ServerAccessException e) {
			List<SalesTaxKey> failedKeys = new ArrayList<>(keys);
			SwingUtilities.invokeLater(() -> pendingKeys.removeAll(failedKeys));
			// No UI context is available here, so null is passed.
			ServerAccessUIUtil.showErrorMessage(null, e);
		}
	}

	@Override
	public void dataModelChanged(DataModelEvent event) {
		IntervallUpdater.checkEventDispatchThread();
		// Every key the model now holds is cleared, not only those in this event. A key whose read
		// failed is released by work, so getList schedules it again.
		pendingKeys.removeAll(dataModel.keySet());// has now been retrieved from
													// model
		notifyListeners();
	}

	public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

	@Override
	public long getDelay(TimeUnit timeUnit) {
		// nextRefreshMillis stays 0 until resetCurrentMillis runs, so the first delay is a large
		// negative value. The delay becomes negative again once the refresh time has passed.
		long diff = nextRefreshMillis - System.currentTimeMillis();
		return timeUnit.convert(diff, TimeUnit.MILLISECONDS);
	}
	
	@Override
	public void resetCurrentMillis() {
		nextRefreshMillis = System.currentTimeMillis() + RefreshDelay.DEFAULT_DELAY.getDelay();
	}

	@Override
	public int compareTo(Delayed other) {
        long d0 = getDelay(TimeUnit.MILLISECONDS);
        long d1 = other.getDelay(TimeUnit.MILLISECONDS);
        // Comparing the two delays avoids the long-to-int overflow that subtracting them could
        // cause.
        return d0 == d1 ? 0 : d0 > d1 ? 1 : -1;
	}

	/**
	 * Listener, die sich fuer Aenderungen im Datenmodell der Umsatzsteuerkonfigurationen interessieren.
	 */
	public interface Listener {
	    void journalListChanged();
	}
	
	private SalesTaxKey createKey(FinancialAreaTreeDataNode finArea, TimeLevelTreeDataNode timeLevel) {
		return new SalesTaxKey(finArea.getObjectID(), timeLevel.getObjectID());
	}

    private void notifyListeners() {
        // Listeners are called in HashSet order, which is not fixed.
        for (Listener l : listeners) {
            l.journalListChanged();
        }
    }


}
