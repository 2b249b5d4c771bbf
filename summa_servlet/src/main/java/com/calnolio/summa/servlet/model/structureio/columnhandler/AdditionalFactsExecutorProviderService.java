package com.calnolio.summa.servlet.model.structureio.columnhandler;

import java.util.Map;

import ln.base_lang.MultipleInstancesAllowedService;

import org.jetbrains.annotations.NotNull;

/**
 * Interface so that all extra write, read, change or delete facts methods are
 * available by one service which must get implemented
 *
 */
public interface AdditionalFactsExecutorProviderService extends MultipleInstancesAllowedService {

	/**
	 * Several providers may be registered at once. Each map must be non-null, so a provider with
	 * nothing of a kind returns an empty map.
	 */
	@NotNull
	Map<String,FactsExecutorManager.AdditionalChangeFactsExecutor> getChangeExecutor();

	@NotNull
	Map<String,FactsExecutorManager.AdditionalDeleteFactsExecutor> getDeleteExecutor();

	@NotNull
	Map<String,FactsExecutorManager.AdditionalWriteFactsExecutor> getWriteExecutor();
	
	@NotNull
	Map<String, FactsExecutorManager.AdditionalReadFactsExecutor> getReadExecutors();
	
}
