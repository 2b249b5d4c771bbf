package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.DefaultIdentifiableServlet;

import java.util.Map;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * Renames and deletes model objects by their object ID.
 */
public class DefaultIdentifiableServletImpl extends AbstractIMDBServlet implements DefaultIdentifiableServlet {

	/**
	 * Renames the object.
	 *
	 * @param force whether the name is set as given even where the object would refuse it (forceName)
	 * @throws IdentifiableNotFoundException if there is no object with the ID
	 */
	public static void renameIdentifiable(long objectID, @NotNull NameData newName, boolean force) throws IdentifiableNotFoundException {
		Identifiable identifiable = IdentifiableManager.current().getIdentifiable(objectID);
		DefaultIdentifiable renamed = (DefaultIdentifiable) identifiable;
		if (force) {
			renamed.forceName(newName);
		} else {
			renamed.setName(newName);
		}
	}

	/**
	 * Removes the object from the model because the user asked for it.
	 *
	 * @throws IdentifiableNotFoundException if there is no object with the ID
	 */
	public static void killIdentifiable(long objectID) throws IdentifiableNotFoundException {
		Identifiable identifiable = IdentifiableManager.current().getIdentifiable(objectID);
		identifiable.deleteOnUserActionRequest();
	}

	@Override
	public void updateIdentifiableName(long objectID, Name name) throws ServerAccessException {
		try {
			renameIdentifiable(objectID, name, false);
		} catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
	}

	@Override
	public void updateIdentifiableNames(Map<Long, String> namesByObjectID) throws ServerAccessException {
		for (Map.Entry<Long, String> entry : namesByObjectID.entrySet()) {
			updateIdentifiableName(entry.getKey(), Name.valueOf(entry.getValue()));
		}
	}

	@Override
	public void deleteIdentifiable(long objectID) throws ServerAccessException {
		try {
			// refused for what keeps the object from being killed (a plan level's bookings, deleted then by
			// TimeLevelServlet.deleteTimeLevelAnyway), though its user delete may kill it anyway
			Identifiable identifiable = IdentifiableManager.current().getIdentifiable(objectID);
			if (identifiable instanceof DefaultIdentifiable) {
				((DefaultIdentifiable) identifiable).checkKillable();
			}
			killIdentifiable(objectID);
		} catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
	}
}
