package com.calnolio.sarah.database.model.xml;

import com.calnolio.identifiable.server.model.XMLImportFinalizer;

import org.jetbrains.annotations.NotNull;

/**
 * Sets the object with a known object ID as reference once all objects are restored.
 */
public class ImportIdentifiableFunctionSetter<T> implements XMLImportFinalizer.Finalizer {

	private final T target;
	private final long objectID;
	private final FinalizerFunctionSetter<T> function;

	public ImportIdentifiableFunctionSetter(@NotNull T target, long objectID, @NotNull FinalizerFunctionSetter<T> function) {
		this.target = target;
		this.objectID = objectID;
		this.function = function;
	}

	@Override
	public void execute() {
		function.set(target, XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(objectID));
	}
}
