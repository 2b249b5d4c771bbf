package ln.base_concurrency;

import ln.base_data.text.Text;
import ln.base_log.Logger;

/**
 * A daemon thread (it does not keep the program alive) that does its work in {@link #work()};
 * an exception ending the work is logged.
 */
public abstract class DaemonThread extends Thread {

	protected DaemonThread(String name) {
		super(name);
		setDaemon(true);
	}

	/** The work of the thread; the thread ends when it returns. */
	public abstract void work();

	@Override
	public final void run() {
		try {
			work();
		} catch (RuntimeException e) {
			Logger.warning(Text.safeValueOf("thread " + getName() + " ended by an exception"), e);
		}
	}
}
