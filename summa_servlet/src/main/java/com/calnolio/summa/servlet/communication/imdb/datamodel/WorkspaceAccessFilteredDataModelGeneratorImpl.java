/*
 * Builds a WorkspaceAccessFilteredDataModel from the inherited workspace tree and the users of the
 * current session. It adds no event handling of its own.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceAccessFilteredDataModelGenerator;
import com.calnolio.summa.shared.datamodel.WorkspaceAccessFilteredDataModel;

public class WorkspaceAccessFilteredDataModelGeneratorImpl extends AbstractWorkspaceFilteredDataModelGenerator<WorkspaceAccessFilteredDataModel>
	implements WorkspaceAccessFilteredDataModelGenerator<WorkspaceAccessFilteredDataModel>
{

	@Override
	protected WorkspaceAccessFilteredDataModel generateDataModel() {
		return new WorkspaceAccessFilteredDataModel(dataModelGeneratorParameter, buildWorkspaceTree(), SessionManager.instance().getUsersForCurrentSession());
	}
}
