package calnolio.api.dashboard.fidataaccess;

import calnolio.api.dashboard.data.DashboardDataKey;
import calnolio.api.dashboard.systemvariable.SystemVariableInformation;

import ln.base_data.Data;
import ln.base_data.other.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The values a dashboard or script works with, by key, with listeners for their changes.
 */
public interface DataProvider {

	/** Hears the changes of one value. */
	interface DataProviderListener {

		void valuesChanged(@Nullable Object sender, @Nullable Object value);
	}

	@Nullable
	Data getValue(@NotNull DashboardDataKey key);

	void setValue(@NotNull DashboardDataKey key, @Nullable Data value);

	void addDataProviderListener(@NotNull DashboardDataKey key, @NotNull DataProviderListener listener);

	void removeDataProviderListener(@NotNull DashboardDataKey key, @NotNull DataProviderListener listener);

	@NotNull
	SystemVariableInformation getSystemVariableInformation();

	/** The ID of the variable with the given name, or null if there is none. */
	@Nullable
	UUID getLNVariableUUIDfor(@NotNull String variableName);

	/** Releases what the provider holds; it is not used afterwards. */
	void shutdown();
}
