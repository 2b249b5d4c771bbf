package com.calnolio.platform_client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import com.calnolio.api.processlogger.ProcessLoggerWriteAccess;
import com.calnolio.app_api_base.AccessProviderService;
import com.calnolio.app_base.AppContext;
import com.calnolio.app_base.context_provider.AppVersion;
import com.calnolio.app_base.context_provider.ContextProvider;
import com.calnolio.app_descriptor.AppDescriptor;
import com.calnolio.app_descriptor.AppDescriptorService;
import com.calnolio.platform_api.ProcessLoggerActorApi;
import com.calnolio.sarah.shared.youniversalapps.ProcessLoggerWriteAccessImplementation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The client's view of the installed apps: their descriptors (from the {@link AppDescriptorService}s)
 * and the contexts apps run in (served by the {@link AccessProviderService}s).
 */
public final class YouniversalAppsClientComponent {

	private static final YouniversalAppsClientComponent INSTANCE = new YouniversalAppsClientComponent();

	private List<AppDescriptor> descriptors;
	private List<AccessProviderService> accessProviderServices;

	private YouniversalAppsClientComponent() {
	}

	@NotNull
	public static YouniversalAppsClientComponent instance() {
		return INSTANCE;
	}

	/** Loaded once, in the service loader's order. */
	@NotNull
	public synchronized List<AppDescriptor> getAllAppDescriptors() {
		if (descriptors == null) {
			List<AppDescriptor> loaded = new ArrayList<>();
			for (AppDescriptorService service : ServiceLoader.load(AppDescriptorService.class)) {
				loaded.add(service.providedAppDescriptor());
			}
			descriptors = Collections.unmodifiableList(loaded);
		}
		return descriptors;
	}

	/** Null when no installed app has the id. */
	@Nullable
	public AppDescriptor getAppDescriptor(@NotNull String appId) {
		return getAllAppDescriptors().stream().filter(d -> d.getAppId().value.equals(appId)).findFirst().orElse(null);
	}

	/**
	 * A context for the app instance with the given object id: its {@link AppContext} holds the id
	 * and the values; the process logs are those of this client, the other APIs come from the access
	 * provider services.
	 */
	@NotNull
	public ContextProvider createContextProvider(long youniversalAppOid, @Nullable AppDescriptor descriptor,
			@Nullable AppVersion version, @NotNull Map<String, Object> values) {
		ContextProvider provider = new ContextProvider(getAccessProviderServices());
		provider.put(AppContext.class, new AppContext(youniversalAppOid, values));
		provider.put(ProcessLoggerWriteAccess.class, new ProcessLoggerWriteAccessImplementation(provider));
		provider.put(ProcessLoggerActorApi.class, ProcessLoggerActorApi.of(ProcessLoggerWriteAccessImplementation.PROCESS_LOGGER_ACTOR_ADDRESS));
		if (descriptor != null) {
			provider.put(AppDescriptor.class, descriptor);
		}
		if (version != null) {
			provider.put(AppVersion.class, version);
		}
		return provider;
	}

	private synchronized List<AccessProviderService> getAccessProviderServices() {
		if (accessProviderServices == null) {
			List<AccessProviderService> loaded = new ArrayList<>();
			ServiceLoader.load(AccessProviderService.class).forEach(loaded::add);
			accessProviderServices = loaded;
		}
		return accessProviderServices;
	}
}
