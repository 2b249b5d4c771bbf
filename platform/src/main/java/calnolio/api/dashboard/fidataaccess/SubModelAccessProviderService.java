package calnolio.api.dashboard.fidataaccess;

import java.util.Map;

/**
 * Contributes access to parts of the model data (sub models) that modules add, by key; found
 * by the ServiceLoader.
 */
public interface SubModelAccessProviderService {

	/** Access to one sub model; the module decides what it offers. */
	interface FIDataSubModelAccess {
	}

	Map<String, FIDataSubModelAccess> getSubModelAccess();
}
