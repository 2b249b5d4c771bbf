package ln.application;

/**
 * An application component with a life cycle: it is started once, then asked to prepare its stop
 * and stopped. Subclasses do their work in executeStart, executePrepareStop and executeStop.
 */
public abstract class AbstractApplicationComponent extends ApplicationComponent {

	private enum State {
		NEW, STARTED, STOPPING, STOPPED
	}

	private State state = State.NEW;

	/** Starts the component; a started component is not started again. */
	public final synchronized void start() {
		if (state != State.NEW) {
			return;
		}
		executeStart();
		state = State.STARTED;
	}

	/** Prepares the stop of a started component. */
	public final synchronized void prepareStop() {
		if (state != State.STARTED) {
			return;
		}
		state = State.STOPPING;
		executePrepareStop();
	}

	/** Stops the component (preparing the stop first where that wasn't done). */
	public final synchronized void stop() {
		if (state == State.STARTED) {
			prepareStop();
		}
		if (state != State.STOPPING) {
			return;
		}
		try {
			executeStop();
		} finally {
			state = State.STOPPED;
		}
	}

	public final synchronized boolean isStarted() {
		return state == State.STARTED;
	}

	protected abstract void executeStart();

	protected abstract void executePrepareStop();

	protected abstract void executeStop();
}
