package com.calnolio.summa.database.modelutil;

import com.calnolio.summa.database.model.biintegration.caching.OLAPCacheController;

import java.util.Collection;
import java.util.List;

import ln.application.spi.ApplicationComponentBuilder;
import ln.application.spi.ApplicationComponentProviderService;

/**
 * The application components of the model, registered by the server at its start.
 */
public class SummaDatabaseApplicationComponentProviderService implements ApplicationComponentProviderService {

	@Override
	public Collection<ApplicationComponentBuilder> getApplicationComponentBuilders() {
		return List.of(OLAPCacheController.createApplicationComponentBuilder());
	}
}
