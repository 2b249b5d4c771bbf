package calnolio.api.dashboard;

import calnolio.api.dashboard.configuration.DashboardPanelConfiguration;
import calnolio.api.dashboard.configuration.SceneConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stage of a dashboard: a part shown in place of others, with its own edit mode.
 */
public class DashboardStage extends DashboardElement<SceneConfiguration> {

	@Nullable
	private final StageController stageController;
	private final boolean stageBarWithEditControls;

	/**
	 * @param stageController runs the stage's edit mode; null where it has none
	 * @param stageBarWithEditControls whether the stage's own bar holds edit controls
	 */
	public DashboardStage(@NotNull SceneConfiguration layoutConfiguration, @Nullable StageController stageController,
			boolean stageBarWithEditControls) {
		super(layoutConfiguration);
		this.stageController = stageController;
		this.stageBarWithEditControls = stageBarWithEditControls;
	}

	@Nullable
	public StageController getStageController() {
		return stageController;
	}

	/** Whether the stage shows its own edit controls in the given panel. */
	public boolean hasStageBarWithEditControls(@NotNull DashboardPanelConfiguration panelConfiguration) {
		return stageBarWithEditControls && panelConfiguration.isStageBarsShown();
	}
}
