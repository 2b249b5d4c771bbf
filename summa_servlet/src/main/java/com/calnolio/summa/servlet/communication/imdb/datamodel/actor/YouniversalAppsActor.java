/*
 * Serves the installed apps of one model and the permissions those apps declare, as observable
 * lists. Each call of installedApps reads the apps anew: descriptors from every
 * AppDescriptorService on the class path that the licence covers, matched with the model's app
 * workspaces inside a read access. The permission calls check the app against such a fresh read
 * and keep one list per app root object ID, created on first use. Every public method that touches
 * state is synchronized, so the shared lists are changed one call at a time; permissions() and
 * appDetails() return the actor itself.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.api.permission.PermissionType;
import com.calnolio.app_descriptor.AppDescriptor;
import com.calnolio.app_descriptor.AppDescriptorService;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.license.LicenseTools;
import com.calnolio.platform_api.InstalledYouniversalApp;
import com.calnolio.platform_api.YouniversalAppsActorApi;
import com.calnolio.platform_api.permission.Permission;
import com.calnolio.sarah.database.apps.YouniversalAppWorkspace;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import ln.imdb.ModuleIMDB;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The apps actor of one model. The installed apps are the model's app workspaces whose app is
 * installed on this server (an AppDescriptorService provides it) and covered by the licence, each
 * under the object ID of its workspace; without a licence none is. The permissions an installed app
 * declares are kept here per app.
 */
public class YouniversalAppsActor extends Actor
		implements YouniversalAppsActorApi, YouniversalAppsActorApi.PermissionsApi, YouniversalAppsActorApi.AppDetailsApi {

	/**
	 * The user name under which the read access of readInstalledApps runs.
	 */
	private static final String READER = "Administrator";

	@NotNull
	private final ModuleIMDB model;
	/**
	 * One list for the actor's lifetime; it is reset in place so promises handed out earlier go on
	 * observing it.
	 */
	private final WList<InstalledYouniversalApp> installedApps = WList.of();
	/**
	 * An entry stays after its app disappears; permissionsOf refuses that ID then, and a
	 * reinstalled app under the same ID gets the old list back.
	 */
	private final Map<Long, WList<Permission>> permissionsByApp = new HashMap<>();

	public YouniversalAppsActor(@NotNull ModuleIMDB model) {
		// The address is made from the model key's string form.
		super(YouniversalAppsActorApi.createActorAddress(model.getDatabase().getModelKey().toString()),
				"youniversal apps of " + model.getDatabase().getModelKey());
		this.model = model;
	}

	@NotNull
	@Override
	public PermissionsApi permissions() {
		return this;
	}

	@NotNull
	@Override
	public AppDetailsApi appDetails() {
		return this;
	}

	/** The list is read anew from the model on every call; its listeners see the changes. */
	@NotNull
	@Override
	public synchronized ObservePromise<RList<InstalledYouniversalApp>> installedApps() {
		List<InstalledYouniversalApp> apps = readInstalledApps();
		// The fresh read is compared with a copy of the current contents, so the list is only
		// reset when they differ.
		if (!apps.equals(installedApps.stream().toList())) {
			installedApps.reset(apps);
		}
		return ObservePromise.<RList<InstalledYouniversalApp>>of(installedApps);
	}

	@NotNull
	@Override
	public synchronized Promise<Void> addAppPermission(long appRootObjectId, @NotNull String permissionName,
			@NotNull String permissionLabel, @NotNull PermissionType type) {
		WList<Permission> permissions = permissionsOf(appRootObjectId);
		if (permissions == null) {
			return Promise.failed(notInstalled(appRootObjectId));
		}
		Permission permission = new Permission(permissionName, permissionLabel, type);
		// Permission equality decides duplicates, so adding the same name, label and type again
		// changes nothing and still succeeds.
		if (!permissions.contains(permission)) {
			permissions.inject(permission);
		}
		return Promise.okVoid();
	}

	@NotNull
	@Override
	public synchronized ObservePromise<RList<Permission>> getPermissionsForApp(long appRootObjectId) {
		WList<Permission> permissions = permissionsOf(appRootObjectId);
		// An unknown ID gives a failed promise; otherwise the live per-app list is returned.
		return permissions == null ? ObservePromise.failed(notInstalled(appRootObjectId))
				: ObservePromise.<RList<Permission>>of(permissions);
	}

	/** The permission list of an installed app; null for any other object ID. */
	@Nullable
	private WList<Permission> permissionsOf(long appRootObjectId) {
		// Each check repeats the full read, class path scan and model read included.
		if (readInstalledApps().stream().noneMatch(app -> app.appRootObjectId() == appRootObjectId)) {
			return null;
		}
		return permissionsByApp.computeIfAbsent(appRootObjectId, id -> WList.of());
	}

	@NotNull
	private static Failure notInstalled(long appRootObjectId) {
		return Failure.notFound("no installed app with the root object ID " + appRootObjectId);
	}

	@NotNull
	private List<InstalledYouniversalApp> readInstalledApps() {
		Map<String, AppDescriptor> licensed = new HashMap<>();
		// The services are loaded anew on each read; two descriptors with the same app ID leave
		// only the later one in the map.
		for (AppDescriptorService service : ServiceLoader.load(AppDescriptorService.class)) {
			AppDescriptor descriptor = service.providedAppDescriptor();
			if (LicenseTools.isLicensed(LicenseController.getInstance().getLicense(), descriptor)) {
				licensed.put(descriptor.getAppId().value, descriptor);
			}
		}
		// Without any licensed descriptor the model is not read at all.
		if (licensed.isEmpty()) {
			return List.of();
		}
		try {
			Object apps = model.getDatabaseAccessExecutor().execute(SarahReadAccess.createSarahReadAccess(READER,
					"read the installed apps", () -> {
						List<InstalledYouniversalApp> found = new ArrayList<>();
						// Every identifiable of the model is scanned; only workspaces whose app ID
						// is licensed count.
						for (Identifiable identifiable : IdentifiableManager.current().getAllIdentifiables()) {
							if (identifiable instanceof YouniversalAppWorkspace workspace
									&& licensed.containsKey(workspace.getAppID())) {
								found.add(new InstalledYouniversalApp(workspace.getObjectID(), licensed.get(workspace.getAppID())));
							}
						}
						return found;
					}));
			// The executor returns Object, so the list is cast back.
			@SuppressWarnings("unchecked")
			List<InstalledYouniversalApp> result = (List<InstalledYouniversalApp>) apps;
			return result;
		} catch (Exception e) {
			// Any failure of the read is passed to logBug and rethrown as an actor error carrying
			// its result.
			throw new ActorRuntimeException(Failure.error(logBug(e)));
		}
	}
}
