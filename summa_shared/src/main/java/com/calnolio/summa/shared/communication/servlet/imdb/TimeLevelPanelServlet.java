package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Schedulable;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.sarah.shared.delayedExecution.DelayedExecutionConfigurationType;
import com.calnolio.summa.shared.delayedexecution.UpdateTimeLevelParameter;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Server Servlet interface.
 */
@Servlet(442)
public interface TimeLevelPanelServlet extends PackagedResponseServlet {

    /**
     * Returns the panel data of the time level panel.
     *
     * @param timeLevelOID The OID of the time level.
     * @return The panel data.
     * @throws ServerAccessException Any not expected exception.
     */
    @Read
    @MethodKey(443)
    @NotNull Map<String, Object> readPanelData(final long timeLevelOID) throws ServerAccessException;

    /**
     * Marked schedulable with UPDATE_TIME_LEVEL, so the update may run as a delayed execution. All
     * input travels in the parameter object for this reason.
     */
    @MethodKey(1533)
    @Update
    @Schedulable(DelayedExecutionConfigurationType.UPDATE_TIME_LEVEL)
    void updateTimeLevel(UpdateTimeLevelParameter param) throws ServerAccessException;

}
