package calnolio.api.dashboard;

import com.calnolio.lisa.widgets.LNPanel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import calnolio.api.dashboard.configuration.DashboardPanelConfiguration;
import calnolio.api.dashboard.configuration.SceneConfiguration;
import calnolio.api.dashboard.context.DashboardStageHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The panel that shows a dashboard of a running program.
 */
public class DashboardPanel extends LNPanel {

	private volatile boolean killed;
	@Nullable
	private volatile DashboardStageHandler.EditButtonController mainStageEditButtonController;
	private final List<Runnable> mainStageListeners = new CopyOnWriteArrayList<>();
	private final List<Consumer<DashboardElement<? extends SceneConfiguration>>> mainStageElementListeners = new CopyOnWriteArrayList<>();
	private final List<StageController.StageControllerStateListener> stageStateListeners = new CopyOnWriteArrayList<>();
	@Nullable
	private volatile DashboardStage currentMainStage;
	private volatile DashboardPanelConfiguration panelConfig = DashboardPanelConfiguration.DEFAULT;

	/** The edit buttons of the stage shown as main stage; null where it has no edit mode run by the frame. */
	@Nullable
	public DashboardStageHandler.EditButtonController getMainStageEditButtonController() {
		return mainStageEditButtonController;
	}

	/** Set when another main stage is shown; the main stage listeners hear of it. */
	public void setMainStageEditButtonController(@Nullable DashboardStageHandler.EditButtonController controller) {
		this.mainStageEditButtonController = controller;
		for (Runnable listener : mainStageListeners) {
			listener.run();
		}
	}

	/** Hears of each change of the main stage. */
	public void addMainStageListener(@NotNull Runnable listener) {
		mainStageListeners.add(listener);
	}

	/** The stage shown as main stage; null before the program has shown one. */
	@Nullable
	public DashboardStage getCurrentMainStage() {
		return currentMainStage;
	}

	/**
	 * Shows another main stage: the stage state listeners move to its controller, the main stage
	 * element listeners hear of it.
	 */
	public void setCurrentMainStage(@Nullable DashboardStage stage) {
		StageController oldController = currentMainStage == null ? null : currentMainStage.getStageController();
		StageController newController = stage == null ? null : stage.getStageController();
		for (StageController.StageControllerStateListener listener : stageStateListeners) {
			if (oldController != null) {
				oldController.removeStateListener(listener);
			}
			if (newController != null) {
				newController.addStateListener(listener);
			}
		}
		currentMainStage = stage;
		if (stage != null) {
			for (Consumer<DashboardElement<? extends SceneConfiguration>> listener : mainStageElementListeners) {
				listener.accept(stage);
			}
		}
	}

	@NotNull
	public DashboardPanelConfiguration getDashboardPanelConfig() {
		return panelConfig;
	}

	public void setDashboardPanelConfig(@NotNull DashboardPanelConfiguration panelConfig) {
		this.panelConfig = panelConfig;
	}

	/**
	 * The element listener hears of each main stage shown (at once of the current one); the state
	 * listener hears of the state changes of the main stage's controller.
	 */
	public void addMainStageListener(@NotNull Consumer<DashboardElement<? extends SceneConfiguration>> elementListener,
			@NotNull StageController.StageControllerStateListener stateListener) {
		mainStageElementListeners.add(elementListener);
		stageStateListeners.add(stateListener);
		DashboardStage stage = currentMainStage;
		if (stage != null) {
			elementListener.accept(stage);
			if (stage.getStageController() != null) {
				stage.getStageController().addStateListener(stateListener);
			}
		}
	}

	/** Ends the dashboard: its content is removed and it is not used again; a second call does nothing. */
	public void kill() {
		if (!killed) {
			killed = true;
			mainStageListeners.clear();
			setCurrentMainStage(null);
			mainStageElementListeners.clear();
			stageStateListeners.clear();
			mainStageEditButtonController = null;
			removeAll();
			revalidate();
			repaint();
		}
	}

	public boolean isKilled() {
		return killed;
	}
}
