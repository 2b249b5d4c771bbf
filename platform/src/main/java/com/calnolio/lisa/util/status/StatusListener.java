package com.calnolio.lisa.util.status;

/**
 * Is told about the progress of a long running job.
 */
public interface StatusListener {

	void statusChanged(Status status);
}
