package com.calnolio.lisa.widgets.processlogger.ui;

/**
 * Is told how a process shown somewhere else goes, e.g. to show its state in the section that started it.
 */
public interface StateCommunicator {

	void stateIsOK();

	void stateIsError();

	void stateIsRunning();

	void stateIsAborted();

	/** Whether a process is running now. */
	boolean hasRunningState();
}
