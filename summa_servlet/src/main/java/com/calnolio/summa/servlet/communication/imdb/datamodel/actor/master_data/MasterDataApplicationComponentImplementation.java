package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.master_data;

import com.calnolio.lisa.actor.master_data.MasterData;
import com.calnolio.lisa.actor.master_data.MasterDataApplicationComponent;
import com.calnolio.sarah.server.modelaccess.DatabaseUtils;
import com.calnolio.sarah.server.modelaccess.IMDBManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import ln.application.AbstractApplicationComponent;
import ln.application.Application;
import ln.application.spi.ApplicationComponentBuilder;
import ln.application.spi.DefaultApplicationComponentBuilder;
import ln.base_concurrency.ThreadPool;
import ln.base_data.exception.LNCheckedException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.module.ModuleKey;

/**
 * The Application Component {@code MasterData} is a singleton.
 * There is a factory method to get the instance, {@code getInstance()}.
 */
public class MasterDataApplicationComponentImplementation extends 
	AbstractApplicationComponent implements MasterDataApplicationComponent {
	
	/**
	 * Concurrent map, because registration through setMasterData and lookups through getMasterData
	 * can happen on different threads.
	 */
	private final Map<ModuleKey, MasterData> masterDataByModule = new ConcurrentHashMap<>();

	/**
	 * Get the singleton instance of the application component.
	 */
	public static MasterDataApplicationComponentImplementation getInstance() {
		return (MasterDataApplicationComponentImplementation) Application.getApplicationComponent(APPLICATION_COMPONENT_ID);
	}

	public static ApplicationComponentBuilder createServerApplicationComponentBuilder() {
		return new DefaultApplicationComponentBuilder(APPLICATION_COMPONENT_ID, true,
			MasterDataApplicationComponentImplementation::new);
	}

	/**
	 * Sets the master data based on the IMDB module to which the application belongs.
	 *
	 * @param moduleKey the module key
	 * @param masterData the master data
	 */
	public void setMasterData(ModuleKey moduleKey, MasterData masterData) {
		this.masterDataByModule.put(moduleKey, masterData);
	}

	/**
	 * Gets the {@code MasterData} based on the IMDB module.
	 *
	 * @param moduleKey the module key
	 * @return the instance of it by the module key
	 */
	@Override
	public MasterData getMasterData(ModuleKey moduleKey) throws DatabaseException, TimeoutException, InterruptedException,
			ExecutionException {
		// Fast path: master data for modules already registered is returned without touching the
		// IMDB.
		MasterData masterData = this.masterDataByModule.get(moduleKey);

		if (masterData == null) {
			// Not registered yet: load the module's IMDB on the thread pool, then look the master data up again.

			LNCheckedException innerException = (LNCheckedException) ThreadPool.getInstance().submit(() -> {
				try {
					DatabaseUtils.loadIMDBForExecution(IMDBManager.instance().getIMDB(moduleKey));
					return null;
				} catch (DatabaseException | TimeoutException e) {
					return e;
				}
			}).get();

			if (innerException instanceof DatabaseException) {
				throw (DatabaseException) innerException;
			}
			if (innerException instanceof TimeoutException) {
				throw (TimeoutException) innerException;
			}
			// Loading the module's IMDB is expected to register its master data through
			// setMasterData, so the map is read again.
			masterData = this.masterDataByModule.get(moduleKey);

			// The module loaded but registered nothing. Its key does not belong to a master data
			// app.
			if (masterData == null) {
				throw new IllegalArgumentException(
						"The module key " + moduleKey + " did not point to the IMDB module of a master data app!");
			}
		}
		return masterData;
	}

	protected void executeStart() {
		// nothing to do
	}

	protected void executePrepareStop() {
		// nothing to do
	}

	protected void executeStop() {
		// After stopping, the next getMasterData call for any module takes the load path again.
		masterDataByModule.clear();
	}

}
