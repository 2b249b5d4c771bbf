/*
 * Builds the permission update handler for legacy XML data. create() fills a list with fixed
 * updater instances, then appends one updater from each XMLImportProviderService that is found,
 * and passes the whole list as an array to the superclass constructor. The constructor is private,
 * so create() is the only way to get an instance.
 */
package com.calnolio.summa.database.modelutil.legacy;

import com.calnolio.sarah.database.service.XMLImportProviderService;
import com.calnolio.sarah.server.model.xml.LegacyXMLUpdateHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ServiceLoader;

import ln.base_lang.ServiceProvider;

public class LegacySummaXMLUpdateHandler extends LegacyXMLUpdateHandler {

	/**
	 * Create a new instance of this object
	 * @return the handler with all legacy updaters, including those provided by services
	 */
	public static LegacyXMLUpdateHandler create() {
		ArrayList<Updater> updaters = new ArrayList<Updater>();
		
		updaters.add(new ValuationLevelPermissionUpdater());
		updaters.add(new LegacyTimeLevelPermissionUpdater());
		updaters.add(new LegacyTreePermissionUpdater());
		updaters.add(new LegacyValuationLevelWorkspacePermissionUpdater());
		updaters.add(new LegacyLegalEntityPartnerPermissionUpdater());
		updaters.add(new LegacyImportConfigurationPermissionUpdater());
		
		updaters.add(new LegacyCorporateDesignPermissionUpdater());
		updaters.add(new LegacyBookingPermissionUpdater());
		updaters.add(new LegacyCategoryPermissionSubstitutionUpdater());
		updaters.add(new ObsoletePermissionSkipper());
		
		updaters.add(new LegacyCorporateDesignTreePermissionUpdater());
		updaters.add(new LegacyUserPermissionUpdater());
        updaters.add(new LegacyTranslationPermissionUpdater());
		updaters.add(new LegacyAuditTrailPermissionUpdater());
		
		// This runs after the built-in updaters are added, so service-provided updaters come after
		// them in the array.
		loadServiceUpdaters(updaters);
		
		return new LegacySummaXMLUpdateHandler(updaters);
	}
	
	private LegacySummaXMLUpdateHandler(ArrayList<Updater> updaters) {
		super(updaters.toArray(new Updater[updaters.size()]));
	}

	private static void loadServiceUpdaters(ArrayList<Updater> updaters) {
		Iterator<XMLImportProviderService> iter =
				ServiceProvider.getServiceIteratorIfPresent(
						XMLImportProviderService.class,
						() -> ServiceLoader
								.load(XMLImportProviderService.class, LegacySummaXMLUpdateHandler.class.getClassLoader()));
		while (iter.hasNext()) {
			updaters.add(iter.next().getUpdater());
		}
	}
}
