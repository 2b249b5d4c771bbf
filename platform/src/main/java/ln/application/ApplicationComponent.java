package ln.application;

/**
 * Base of the components an application holds once, by their {@link ApplicationComponentID}
 * (see {@link Application#getApplicationComponent(ApplicationComponentID)}).
 */
public abstract class ApplicationComponent {
}
