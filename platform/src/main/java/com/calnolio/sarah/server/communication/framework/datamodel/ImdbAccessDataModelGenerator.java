package com.calnolio.sarah.server.communication.framework.datamodel;

import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.DataModel;
import com.calnolio.sarah.shared.datamodel.DataModelUpdate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Server side generator of a client data model from the in-memory database. It is initialised
 * with its session, builds the model on request and collects the updates of the model caused by
 * database changes until the client fetches them.
 */
public interface ImdbAccessDataModelGenerator<T extends DataModel> extends DataModelGenerator<T> {

	void init(@NotNull Session session);

	@Override
	@NotNull
	T executeReadingDataModel(@NotNull DataModelGeneratorParameter parameter) throws ServerAccessException;

	/**
	 * The updates collected since the last call, or null if there are none.
	 */
	@Nullable
	DataModelUpdate[] getDataModelUpdates();

	/**
	 * Drops the model of the parameter; returns true if the generator serves no model any more.
	 */
	boolean destroyDataModel(DataModelGeneratorParameter parameter);

	void destroy();
}
