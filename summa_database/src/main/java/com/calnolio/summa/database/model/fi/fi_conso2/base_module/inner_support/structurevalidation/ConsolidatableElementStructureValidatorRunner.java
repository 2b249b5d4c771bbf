/*
 * Collects workspace structure validators for the current database access and runs each one's tree
 * check when that access runs its post-access runners. getInstance looks the runner up under a
 * fixed key in the current DatabaseAccess and creates and registers one on first use, so each
 * access has one runner.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.structurevalidation;

import com.calnolio.sarah.database.model.ModelRoot;

import java.util.HashSet;
import java.util.Set;

import ln.imdb.DatabaseAccess;
import ln.imdb.PostDatabaseAccessRunner;

public class ConsolidatableElementStructureValidatorRunner implements PostDatabaseAccessRunner {

	/**
	 * A HashSet, so each enum constant is checked at most once per run, in no fixed order.
	 */
	private final Set<WorkspaceStructureValidator> validators = new HashSet<WorkspaceStructureValidator>();

	public synchronized static ConsolidatableElementStructureValidatorRunner getInstance() {
		PostDatabaseAccessRunner dbAccessRunner = DatabaseAccess.current().
				getPostDatabaseAccessRunner("ConsolidatableElementMetaDataStructureValidatorPostDatabaseAccessRunner");
		if (dbAccessRunner == null) {
			dbAccessRunner = new ConsolidatableElementStructureValidatorRunner();
			DatabaseAccess.current().addPostDatabaseAccessRunner("ConsolidatableElementMetaDataStructureValidatorPostDatabaseAccessRunner", dbAccessRunner);
		}
		return (ConsolidatableElementStructureValidatorRunner)dbAccessRunner;
	}

	@Override
	public void run() {
		for (WorkspaceStructureValidator validator : validators) {
			validator.checkTreeStructure();
		}
	}

	public void addValidator(WorkspaceStructureValidator structureValidator) {
		// Validators added before the model is initialized are dropped without notice.
		if (ModelRoot.isModelInitialized()) {
			validators.add(structureValidator);
		}
	}

}
