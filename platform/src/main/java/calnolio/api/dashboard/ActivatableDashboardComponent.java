package calnolio.api.dashboard;

/**
 * A part of a dashboard that follows the dashboard's life: it is activated while shown,
 * deactivated while hidden and killed when the dashboard is closed.
 */
public interface ActivatableDashboardComponent {

	void activate();

	void deactivate();

	/** The dashboard is closed for good; resources are freed. */
	void kill();
}
