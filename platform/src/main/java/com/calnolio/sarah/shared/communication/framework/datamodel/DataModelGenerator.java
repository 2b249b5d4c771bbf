package com.calnolio.sarah.shared.communication.framework.datamodel;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.DataModel;

import org.jetbrains.annotations.NotNull;

/**
 * Builds a data model on the server for the given parameter. The interfaces name their key with
 * {@code @Generator}.
 */
public interface DataModelGenerator<T extends DataModel> {

	@NotNull
	T executeReadingDataModel(@NotNull DataModelGeneratorParameter parameter) throws ServerAccessException;
}
