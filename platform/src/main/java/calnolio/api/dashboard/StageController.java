package calnolio.api.dashboard;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.calnolio.lisa.beans.VetoException;

import org.jetbrains.annotations.NotNull;

/**
 * Runs the edit mode of a stage: view, edit without changes, edit with changes. Listeners may veto
 * a change of state.
 */
public class StageController {

	public enum State {
		VIEW, EDIT_WITHOUT_CHANGES, EDIT_WITH_CHANGES
	}

	public interface StageControllerStateListener {

		void stateWillChange(State oldState, State newState) throws VetoException;

		void stateChanged(State newState);
	}

	/** Saves or drops the changes made in edit mode; false where that failed. */
	public interface ChangeHandler {

		boolean commit();

		boolean abort();
	}

	private final boolean editMode;
	private final ChangeHandler changeHandler;
	private final List<StageControllerStateListener> listeners = new CopyOnWriteArrayList<>();
	private volatile State state = State.VIEW;

	public StageController(boolean editMode, @NotNull ChangeHandler changeHandler) {
		this.editMode = editMode;
		this.changeHandler = changeHandler;
	}

	@NotNull
	public State getState() {
		return state;
	}

	public boolean hasEditMode() {
		return editMode;
	}

	public boolean hasChanged() {
		return state == State.EDIT_WITH_CHANGES;
	}

	/** True where the stage is in edit mode afterwards. */
	public boolean enterEditMode() {
		if (!editMode) {
			return false;
		}
		return state != State.VIEW || changeState(State.EDIT_WITHOUT_CHANGES);
	}

	/** Called when data is changed in edit mode. */
	public void markChanged() {
		if (state == State.EDIT_WITHOUT_CHANGES) {
			changeState(State.EDIT_WITH_CHANGES);
		}
	}

	/** Saves the changes and leaves edit mode; true where the stage is in view mode afterwards. */
	public boolean commit() {
		if (state == State.VIEW) {
			return true;
		}
		return (state != State.EDIT_WITH_CHANGES || changeHandler.commit()) && changeState(State.VIEW);
	}

	/** Drops the changes and leaves edit mode; true where the stage is in view mode afterwards. */
	public boolean abort() {
		if (state == State.VIEW) {
			return true;
		}
		return (state != State.EDIT_WITH_CHANGES || changeHandler.abort()) && changeState(State.VIEW);
	}

	public void addStateListener(@NotNull StageControllerStateListener listener) {
		listeners.add(listener);
	}

	public void removeStateListener(@NotNull StageControllerStateListener listener) {
		listeners.remove(listener);
	}

	private boolean changeState(State newState) {
		State oldState = state;
		try {
			for (StageControllerStateListener listener : listeners) {
				listener.stateWillChange(oldState, newState);
			}
		} catch (VetoException e) {
			return false;
		}
		state = newState;
		for (StageControllerStateListener listener : listeners) {
			listener.stateChanged(newState);
		}
		return true;
	}
}
