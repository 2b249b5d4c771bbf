package com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.SummaChangeEventPanelServlet;
import com.calnolio.summa.shared.fi.StateOwner;

import org.jetbrains.annotations.Nullable;

/**
 * Implementation of {@link AssistantExecutionDialogCreator.StateUpdater} that creates a change event if all of the executed nodes reach state {@link StateOwner.ExecutionState#OK}.
 *
 */
public final class ChangeEventStateUpdater implements AssistantExecutionDialogCreator.StateUpdater {
    /**
     * Constructor.
     *
     * @param target  the target of this {@link ChangeEventStateUpdater}. A change event is only created if it is a
     *                {@link TreeDataNode}.
     * @param context the {@link UIContext}
     */
    public ChangeEventStateUpdater(@Nullable Object target, @Nullable UIContext context) {
        this.target = target;
        this.context = context;
    }

    /**
     * Counts OK states across all calls on this instance. The change event is created when the
     * count equals nodesToDo. For example, with nodesToDo 3 it is created after the third OK. The
     * comparison runs on every call, not only after an OK.
     */
    @Override
    public void setState(IdentifiableView view, StateOwner.ExecutionState state, int nodesToDo) {
        if (state == StateOwner.ExecutionState.OK) {
            okCount++;
        }
        if (okCount == nodesToDo) {
            createChangeEvent();
        }
    }
    private void createChangeEvent() {
        // For a null target or one that is not a TreeDataNode, no event is created, but the count
        // still advances.
        if (target instanceof TreeDataNode) {
            try {
                SummaChangeEventPanelServlet servlet = ServletAccess.get(SummaChangeEventPanelServlet.class);
                servlet.createChangeEventOK(((TreeDataNode) target).getObjectID());
            } catch (ServerAccessException e) {
                // Server errors are shown in the given context and are not rethrown.
                ServerAccessUIUtil.showErrorMessage(context, e);
            }
        }
    }

    private final UIContext context;

    private final Object target;

    /**
     * Counts only upward and is never reset, so each execution run needs a new updater.
     */
    private int okCount = 0;

}
