/*
 * Declares the tree edits a client sends for every section: pasting objects under a parent, as
 * copies or as links, deleting, renaming, setting a symbol, and reading and reordering a parent's
 * children. Targets are always named by object ID, and each annotation marks the call as a read,
 * update, delete or executing write.
 */
package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Delete;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteWriting;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.util.List;
import java.util.Set;

import ln.base_data.other.Symbol;
import ln.base_data.text.Name;

/**
 * The editing of the trees common to all sections: paste, delete, rename, sort.
 */
@Servlet(4024)
public interface TreeEditServlet extends PackagedResponseServlet {

	/**
	 * The IDs come as a List, so their order reaches the server, and the copy flag chooses whether
	 * they are pasted as copies.
	 */
	@ExecuteWriting @MethodKey(40151)
	void executeWritingPaste(long parentObjectID, List<Long> objectIDs, boolean copy) throws ServerAccessException;

	@ExecuteWriting @MethodKey(40152)
	void executeWritingPasteAsLink(long parentObjectID, List<Long> objectIDs) throws ServerAccessException;

	@Delete @MethodKey(40153)
	Set<Long> deleteObjects(List<Long> objectIDs) throws ServerAccessException;

	/** Renames the object; a managed name another object has is refused with "NameAlreadyInUse" unless forced. */
	@Update @MethodKey(40154)
	void updateName(long objectID, Name name, boolean force) throws ServerAccessException;

	@Update @MethodKey(40155)
	void updateSymbol(long objectID, Symbol symbol) throws ServerAccessException;

	@Read @MethodKey(40156)
	List<IdentifiableView> readChildrenList(long parentObjectID) throws ServerAccessException;

	/**
	 * Takes the same IdentifiableView list type that readChildrenList returns, so a client can
	 * reorder that list and send it back.
	 */
	@ExecuteWriting @MethodKey(40157)
	void executeWritingSortChildren(long parentObjectID, List<IdentifiableView> children) throws ServerAccessException;

	@Update @MethodKey(40158)
	void updateSortChildrenAlphabetically(long parentObjectID, boolean alphabetically) throws ServerAccessException;
}
