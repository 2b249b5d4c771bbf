package calnolio.api.dashboard.configuration;

/**
 * How a dashboard panel shows its stages.
 */
public final class DashboardPanelConfiguration {

	/** Stages show their stage bars. */
	public static final DashboardPanelConfiguration DEFAULT = new DashboardPanelConfiguration(true);

	private final boolean stageBarsShown;

	public DashboardPanelConfiguration(boolean stageBarsShown) {
		this.stageBarsShown = stageBarsShown;
	}

	public boolean isStageBarsShown() {
		return stageBarsShown;
	}
}
