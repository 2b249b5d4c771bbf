/*
 * Holds the catalogs visible to the current user, built lazily from virtual databases and from
 * data area and data file app instances. It also keeps one interface-specific cache per
 * OLAPInterface. Catalogs are found by name or object ID through two maps that loadCatalogs fills
 * together, and each getter runs that load first. A model event either empties the maps so the
 * next getter rebuilds them, or is forwarded to each LNOLAPDatabase. The first path always
 * advances the inherited update token; the second advances it only when some database reports a
 * change.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure;

import com.calnolio.common.ide.nodes.mainclasses.ProgramType;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.sarah.database.apps.DefaultBlueprint;
import com.calnolio.sarah.database.apps.PersistentApp;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.biintegration.caching.OLAPCache;
import com.calnolio.summa.database.model.biintegration.caching.OLAPCacheController;
import com.calnolio.summa.database.model.biintegration.virtualdatabases.VirtualDatabase;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ln.modeling.cube.Catalog;

public class LNOLAPCache extends UpdateTokenOwner implements OLAPCache {
	
	/**
	 * Keeps loading order, so getCatalogs lists virtual databases first and then app catalogs; a
	 * later entry with the same name replaces an earlier one.
	 */
	private final Map<String, Catalog> catalogsByName = new LinkedHashMap<>();
	private final Map<Long, Catalog> catalogsById = new LinkedHashMap<>();
	/**
	 * Stays false until loadCatalogs finishes and is reset by clearCaches.
	 */
	private boolean loaded = false;
	
	/**
	 * Model events never clear this map, so an interface cache lives as long as this object.
	 */
	private final Map<OLAPInterface, OLAPInterfaceCache> interfaceCaches = new HashMap<>();

	
	@Override
	public void modelChanged(ModelEvent modelEvent) {
		// These four notification keys cause a full rebuild: the catalog maps are emptied here and
		// reloaded on the next access.
		if (modelEvent.getNotificationKey().equals(OLAPCacheController.VIRTUAL_DATABASE_NOTIFICATION_KEY) ||
				modelEvent.getNotificationKey().equals(OLAPCacheController.FINANCIAL_VIEW_CUBE_NOTIFICATION_KEY) ||
				modelEvent.getNotificationKey().equals(OLAPCacheController.FINANCIAL_DIMENSION_NOTIFICATION_KEY) ||
				modelEvent.getNotificationKey().equals(OLAPCacheController.USER_NOTIFICATION_KEY)) {
			clearCaches();
			getUpdateToken().update();
			
		} else {
			boolean catalogChanged = false;
			// Only LNOLAPDatabase catalogs receive the event, and app-owned catalogs are skipped.
			// Every database is visited even after one reports a change, so all of them see the
			// event.
			for (Catalog catalog : catalogsByName.values()) {
				if (catalog instanceof LNOLAPDatabase) {
					if (((LNOLAPDatabase)catalog).modelChanged(modelEvent)) {
						catalogChanged = true;
					}
				}
			}
			if (catalogChanged) {
				getUpdateToken().update();
			}
		}
	}


	public Catalog getCatalog(long id) {
		loadCatalogs();
		return catalogsById.get(id);
	}

	
	public Catalog getCatalog(String catalogName) {
		loadCatalogs();
		return catalogsByName.get(catalogName);
	}

	
	public Collection<Catalog> getCatalogs() {
		loadCatalogs();
		// Returns the map's live values view, not a copy, so a later clearCaches empties what the
		// caller holds.
		return catalogsByName.values();
	}
	
	public OLAPInterfaceCache getInterfaceCache(OLAPInterface olapInterface) {
		// Each interface's cache is created on first request by the enum constant's factory and
		// reused afterwards.
		return interfaceCaches.computeIfAbsent(olapInterface, OLAPInterface::createInterfaceCache);
	}
	
	@Override
	public void clearSession() {
		// Iterates only the catalogs already loaded and does not trigger a load, so before the
		// first load nothing is cleared.
		for (Catalog catalog : catalogsByName.values()) {
			catalog.clearSession();
		}
	}

	
	/**
	 * Synchronized like loadCatalogs, so clearing never interleaves with a reload.
	 */
	private synchronized void clearCaches() {
		catalogsByName.clear();
		catalogsById.clear();
		loaded = false;
	}
	
	private synchronized void loadCatalogs() {
		if (!loaded) {
			Iterator<VirtualDatabase> iterator = SummaRoot.current()
				.getBIIntegrationManager()
				.getAllDatabasesIterator();
			
			while (iterator.hasNext()) {
				VirtualDatabase database = iterator.next();
				
				// A locked database gets no catalog at all.
				if (database.isLocked()) {
					continue;
				}
				
				// Only databases the current user may access become catalogs, so the cached list
				// reflects the user whose call triggered the load.
				if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.
						createVirtualDatabaseAccessPermission(database.getObjectID(), false))) {
					LNOLAPDatabase lnDatabase = new LNOLAPDatabase(database);
					catalogsByName.put(lnDatabase.getNameAsString(), lnDatabase);
					catalogsById.put(lnDatabase.getObjectID(), lnDatabase);
				}
			}
			
			// Catalogs of data area and data file apps
			for (FolderElement folderElement : (List<FolderElement>) (List) SummaRoot.current().getApps()
					.getOtherBlueprintRootFolder().getChildren()) {
				if (folderElement instanceof DefaultBlueprint) {
					DefaultBlueprint blueprint = (DefaultBlueprint) folderElement;
					ProgramType programType  = blueprint.getIDEFileHeader().getProgramType();
					if(programType == ProgramType.DATA_AREA || programType == ProgramType.DATA_FILE) {
						for (Iterator<PersistentApp> allInstances = blueprint.getAllInstances(); allInstances.hasNext();) {
							PersistentApp app = allInstances.next();
							// The app's owner is registered under the app's own name and ID, and
							// the cast requires every such owner to be a Catalog.
							Catalog owner = (Catalog) app.getOwner();
							catalogsByName.put(app.getNameAsString(), owner);
							catalogsById.put(app.getObjectID(), owner);
						}
					}
				}
			}
			
			// Set only after both loops complete, so the maps are built once until the next
			// clearCaches.
			loaded = true;
		}
		
	}

}
