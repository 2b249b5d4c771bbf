package com.calnolio.sarah.shared.datamodel.task;

import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

/**
 * A folder whose elements can be run as tasks; it tells whether it belongs to a consolidated
 * financial statement.
 */
public class TaskableFolderTreeDataNode extends FolderTreeDataNode {

	private static final long serialVersionUID = 1L;

	private final boolean consolidatedFinancialStatementContext;

	public TaskableFolderTreeDataNode(long objectID, NameData nameData, String delegateClass, boolean leaf, URIPath uriPath,
			boolean consolidatedFinancialStatementContext) {
		super(objectID, nameData, delegateClass, leaf, uriPath);
		this.consolidatedFinancialStatementContext = consolidatedFinancialStatementContext;
	}

	public boolean isConsolidatedFinancialStatementContext() {
		return consolidatedFinancialStatementContext;
	}
}
