/*
 * Declares popup actions on financial positions under @Servlet(689). They read new-account info
 * for a source position, merge accounts, read the sortable children of a position, and paste
 * positions or accounts. The merge and paste calls are marked @Schedulable, each with its own
 * DelayedExecutionConfigurationType.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteWriting;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Schedulable;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.sarah.shared.delayedExecution.DelayedExecutionConfigurationType;
import com.calnolio.summa.shared.container.NewAccountInfo;
import com.calnolio.summa.shared.delayedexecution.MergeParameter;
import com.calnolio.summa.shared.delayedexecution.PastePositionsOrAccountsParameter;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Servlet(689)
public interface FinancialPositionPopupServlet extends PackagedResponseServlet {

    @Read
    @MethodKey(690)
    @Nullable
    NewAccountInfo readNewAccountInfoForPosition(long oidOfSource) throws ServerAccessException;

    @MethodKey(691)
    @ExecuteWriting
    @Schedulable(DelayedExecutionConfigurationType.MERGE)
    void executeWritingMergeAccounts(@NotNull MergeParameter mergeParameter) throws ServerAccessException;

    /**
     * Returns a raw array of raw List, so the element types are not declared and callers must cast
     * the entries.
     */
    @Read
    @MethodKey(692)
    @NotNull
    List[] readSortableChildrenList(long positionOid) throws ServerAccessException;

    @MethodKey(693)
    @ExecuteWriting
    @Schedulable(DelayedExecutionConfigurationType.PASTE_POSITIONS_OR_ACCOUNTS)
    void executeWritingPaste(PastePositionsOrAccountsParameter parameter) throws ServerAccessException;
}
