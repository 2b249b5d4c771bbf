package com.calnolio.lisa.actor.master_data;

import java.util.concurrent.ExecutionException;

import ln.application.Application;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.module.ModuleKey;

import org.jetbrains.annotations.NotNull;

/**
 * Application component that holds the consolidation master data of the IMDB modules.
 */
public interface MasterDataApplicationComponent {

	/** The id the component is registered under. */
	String APPLICATION_COMPONENT_ID = "com.calnolio.lisa.actor.master_data.MasterDataApplicationComponent";

	/**
	 * The registered component.
	 */
	@NotNull
	static MasterDataApplicationComponent getInstance() {
		return (MasterDataApplicationComponent) Application.getApplicationComponent(APPLICATION_COMPONENT_ID);
	}

	/**
	 * The master data of the module.
	 */
	MasterData getMasterData(ModuleKey moduleKey) throws DatabaseException, TimeoutException, InterruptedException, ExecutionException;
}
