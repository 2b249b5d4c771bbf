package ln.application.spi;

import ln.application.ApplicationComponent;
import ln.application.ApplicationComponentID;

/**
 * Creates an application component when the application needs it: at start (eager) or on the
 * first look-up.
 */
public interface ApplicationComponentBuilder {

	ApplicationComponentID getApplicationComponentID();

	ApplicationComponent createApplicationComponentInstance();

	/** Whether the component is created and started with the application. */
	boolean isStartEager();
}
