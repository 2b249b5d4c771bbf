/*
 * Supplies the server with one application component builder, the master-data one, through the
 * ApplicationComponentProviderService interface. Each call asks the master-data factory for a
 * builder again and wraps it in an immutable one-element list.
 */
package com.calnolio.summa.servlet.communication.service;

import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.master_data.MasterDataApplicationComponentImplementation;

import java.util.Collection;
import java.util.List;

import ln.application.spi.ApplicationComponentBuilder;
import ln.application.spi.ApplicationComponentProviderService;

/**
 * The application components of the server's servlets, registered by the server at its start.
 */
public class SummaServerApplicationComponentProviderService implements ApplicationComponentProviderService {

	@Override
	public Collection<ApplicationComponentBuilder> getApplicationComponentBuilders() {
		return List.of(MasterDataApplicationComponentImplementation.createServerApplicationComponentBuilder());
	}
}
