package ln.application.spi;

import java.util.Collection;

/**
 * Service, looked up with ServiceLoader, that names the builders of a part's application
 * components; the application registers them at start.
 */
public interface ApplicationComponentProviderService {

	Collection<ApplicationComponentBuilder> getApplicationComponentBuilders();
}
