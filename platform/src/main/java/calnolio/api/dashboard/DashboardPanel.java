package calnolio.api.dashboard;

import com.calnolio.lisa.widgets.LNPanel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

	/** Ends the dashboard: its content is removed and it is not used again; a second call does nothing. */
	public void kill() {
		if (!killed) {
			killed = true;
			mainStageListeners.clear();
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
