package calnolio.api.dashboard.context;

/**
 * What a dashboard stage asks of the frame that shows it.
 */
public interface DashboardStageHandler {

	/**
	 * Runs the edit mode of a stage with the buttons of the frame instead of the stage's own: the
	 * stage asks whether its data has changed and has the frame enter edit mode, commit and abort.
	 */
	interface EditButtonController {

		/** Whether the data shown has changed since edit mode was entered. */
		boolean dataHasChanged();

		void enterEditMode();

		void commitChanges();

		void abortChanges();
	}
}
