package calnolio.api.dashboard.configuration;

/**
 * How a dashboard element is laid out; whether it can be edited.
 */
public class SceneConfiguration {

	private final boolean editMode;

	public SceneConfiguration(boolean editMode) {
		this.editMode = editMode;
	}

	/** Whether the element has an edit mode. */
	public boolean hasEditMode() {
		return editMode;
	}
}
