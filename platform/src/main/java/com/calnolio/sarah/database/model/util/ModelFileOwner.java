package com.calnolio.sarah.database.model.util;

import com.calnolio.identifiable.database.model.util.modelfile.ModelFile;

import org.jetbrains.annotations.NotNull;

/**
 * An element that refers to model files (files stored with the model).
 */
public interface ModelFileOwner {

	/**
	 * Whether the element uses the model file.
	 */
	boolean checkModelFile(@NotNull ModelFile modelFile);
}
