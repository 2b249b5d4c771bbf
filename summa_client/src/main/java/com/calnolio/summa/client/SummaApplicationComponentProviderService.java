/*
 * Hands the client's application framework the component builders of its sections and server
 * access parts: dimensions, interval updates, LEP usage, transaction types, counter booking rules,
 * permissions, external access and translations, plus one directly created builder for DOM
 * external access.
 */
package com.calnolio.summa.client;

import com.calnolio.adam.client.sections.translation.TranslationManager;
import com.calnolio.summa.client.sections.counterbooking.CounterBookingRulesDataModelManager;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeHandler;
import com.calnolio.summa.client.sections.user.permissions.permissionbuilder.PermissionBuilderFactory;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.serveraccess.IntervallUpdater;
import com.calnolio.summa.client.serveraccess.LEPUsageManager;

import java.util.Collection;
import java.util.List;

import ln.application.spi.ApplicationComponentBuilder;
import ln.application.spi.ApplicationComponentProviderService;

/**
 * The application components of the client's sections.
 */
public class SummaApplicationComponentProviderService implements ApplicationComponentProviderService {

	@Override
	public Collection<ApplicationComponentBuilder> getApplicationComponentBuilders() {
		// List.of returns an unmodifiable list in the order shown and throws a
		// NullPointerException if any factory returns null; every call asks each factory again.
		return List.of(DimensionAccess.createApplicationComponentBuilder(), IntervallUpdater.createApplicationComponentBuilder(),
				LEPUsageManager.createApplicationComponentbuilder(), TransactionTypeHandler.createApplicationComponentBuilder(),
				CounterBookingRulesDataModelManager.createApplicationComponentBuilder(),
				PermissionBuilderFactory.createApplicationComponentBuilder(), SummaExternalAccessManager.createApplicationComponentBuilder(),
				new SummaDOMExternalAccessManagerBuilder(), TranslationManager.createApplicationComponentBuilder());
	}
}
