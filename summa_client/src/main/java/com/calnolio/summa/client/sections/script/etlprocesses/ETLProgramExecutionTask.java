/*
 * Contract for a runnable ETL program: it reports its version and executes with a process logger,
 * throwing on user abort or execution failure.
 */
package com.calnolio.summa.client.sections.script.etlprocesses;

import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.shared.etl.fsa.ETLEngineExecutionException;
import com.calnolio.summa.shared.etl.fsa.LNFWHVersion;

public interface ETLProgramExecutionTask {

    LNFWHVersion getProgramVersion();

    void execute(ProcessLogger processLogger) throws UserAbortedException, ETLEngineExecutionException;

}
