/*
 * Renames and deletes objects of any kind by object id under servlet key 4009; the two rename
 * calls differ in taking one Name or a map of plain strings.
 */
package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Delete;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.util.Map;

import ln.base_data.text.Name;

/**
 * Renames and deletes objects of any kind.
 */
@Servlet(4009)
public interface DefaultIdentifiableServlet extends PackagedResponseServlet {

	/**
	 * Sets the name of one object from a Name value.
	 */
	@Update @MethodKey(40126)
	void updateIdentifiableName(long objectID, Name name) throws ServerAccessException;

	/**
	 * Renames several objects in one call; each map key is an object id and its value the new name
	 * as a String.
	 */
	@Update @MethodKey(40127)
	void updateIdentifiableNames(Map<Long, String> namesByObjectID) throws ServerAccessException;

	@Delete @MethodKey(40128)
	void deleteIdentifiable(long objectID) throws ServerAccessException;
}
