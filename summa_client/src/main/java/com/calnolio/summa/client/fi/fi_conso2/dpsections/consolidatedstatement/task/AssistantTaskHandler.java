/*
 * Contract for turning an assistant into a runnable task. A handler is given a dialog creator and
 * a lock and may fail with server, I/O or license errors.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.task;

import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.sarah.client.communication.framework.servlet.Lock;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.AssistantExecutionDialogCreator;
import com.calnolio.summa.client.program.AssistantTask;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public interface AssistantTaskHandler
{
    /**
     * Both arguments are non-null. Implementations may also prepare UI through the creator, as
     * IDEProgramTaskHandler does.
     */
    AssistantTask createTask(@NotNull AssistantExecutionDialogCreator executionDialogCreator, @NotNull Lock lock) throws ServerAccessException, IOException, LicenseException;
}
