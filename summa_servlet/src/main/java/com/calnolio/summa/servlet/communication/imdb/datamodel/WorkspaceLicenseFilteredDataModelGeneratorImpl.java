/*
 * Builds a WorkspaceLicenseFilteredDataModel from the inherited workspace tree and the users of
 * the current session. It also follows session changes through a SessionManager listener that is
 * registered in the constructor and removed in destroy.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.sarah.server.modelaccess.NonBlockingEventCallback;
import com.calnolio.sarah.server.modelaccess.SessionListener;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.WorkspaceLicenseFilteredDataModel;
import com.calnolio.sarah.shared.datamodel.WorkspaceLicenseFilteredDataModelUpdate;

public class WorkspaceLicenseFilteredDataModelGeneratorImpl extends AbstractWorkspaceFilteredDataModelGenerator<WorkspaceLicenseFilteredDataModel>
	implements WorkspaceLicenseFilteredDataModelGenerator<WorkspaceLicenseFilteredDataModel>
{
    /**
     * On each session event, queues an update holding that session's users, using the non-blocking
     * callback.
     */
    private final SessionListener sessionListener = event -> addUpdateOperation(WorkspaceLicenseFilteredDataModelUpdate.createUpdateOperation(SessionManager.instance().getUsersForSession(event.getDatabaseUserSession())), NonBlockingEventCallback.INSTANCE);

    public WorkspaceLicenseFilteredDataModelGeneratorImpl() {
        SessionManager.instance().addListener(sessionListener);
    }

    @Override
    public void destroy() {
        // The listener is removed before the base teardown, so no further updates are queued for a
        // generator that is being destroyed.
        SessionManager.instance().removeListener(sessionListener);
        super.destroy();
    }

    @Override
	protected WorkspaceLicenseFilteredDataModel generateDataModel() {
		return new WorkspaceLicenseFilteredDataModel(dataModelGeneratorParameter, buildWorkspaceTree(), SessionManager.instance().getUsersForCurrentSession());
	}

}
