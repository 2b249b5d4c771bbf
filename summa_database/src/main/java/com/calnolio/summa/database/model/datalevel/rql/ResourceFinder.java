/*
 * Maps an identifiable to the REST resource that stands for it, or returns null when none fits.
 * The checks run in a fixed order: a resource that reports isResource is returned itself, and a
 * workspace folder is returned as it is. A TaskableFolderNode with no parent is wrapped as a
 * consolidated statement root, and an InnerMultidimensionalTree is wrapped as a journal. Each call
 * creates a new wrapper.
 */
package com.calnolio.summa.database.model.datalevel.rql;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.sarah.database.model.tree.TaskableFolderNode;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.sarah.database.model.workspace.AbstractWorkspaceFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.journal.ConsolidatedStatementJournalRQLWrapper;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.workspace.ConsolidatedStatementRQLRootWrapper;

import calnolio.api.rest.Resource;

import org.jetbrains.annotations.Nullable;

public class ResourceFinder {
	
	private ResourceFinder() {
		throw new UnsupportedOperationException("Not meant to be instantiated!");
	}

	@Nullable
	public static Resource findResource(Identifiable identifiable) {
		if (identifiable instanceof Resource) {
			Resource res = (Resource) identifiable;

			// A resource whose isResource is false is not returned here; it falls through to the
			// later checks.
			if (res.isResource()) {
				return res;
			}
		}

		if (identifiable instanceof AbstractWorkspaceFolder) {
			return (AbstractWorkspaceFolder) identifiable;
		}
		
		// Only top-level nodes are wrapped; a node that has a parent ends in null unless an
		// earlier check matched.
		if ( (identifiable instanceof TaskableFolderNode) && (((TaskableFolderNode) identifiable).getParent() == null)) {
			TaskableFolderNode tfn = (TaskableFolderNode) identifiable;

			return new ConsolidatedStatementRQLRootWrapper(tfn);
		}

		if (identifiable instanceof InnerMultidimensionalTree) {
			InnerMultidimensionalTree innerMultidimensionalTree = (InnerMultidimensionalTree) identifiable;
			return new ConsolidatedStatementJournalRQLWrapper(innerMultidimensionalTree);
		}
		
		// A null argument fails every instanceof test and ends here as well.
		return null;
	}

}
