package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteWriting;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.container.AssignmentTableContainer;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * <code>AssignmentTablePanelServlet</code>
 * 
 */
@Servlet(402)
public interface AssignmentTablePanelServlet extends PackagedResponseServlet {

	/**
	 * Checks permission for one hyperLinkKey within the given financial area.
	 */
	@Read
	@MethodKey(408)
	public boolean readHasPermissionForProfitCenter( long financialAreaOID, String hyperLinkKey ) throws ServerAccessException;

	/**
	 * Never returns null, for any parentOID.
	 */
	@Read
	@MethodKey(407)
	public @NotNull AssignmentTableContainer readAssignmentTableContainer( long parentOID ) throws ServerAccessException;

	/**
	 * The returned String-keyed map is never null.
	 */
	@Read
	@MethodKey(410)
	public @NotNull Map<String, Object> readPanelData( long parentOID ) throws ServerAccessException;

	/**
	 * @param listValues
	 * @throws ServerAccessException
	 */
	@ExecuteWriting
	@MethodKey(1632)
	public void executeWritingUndoAll( @NotNull List<UndoContainer> listValues ) throws ServerAccessException;

	// --- Helper classes: ---

	/**
	 * Describes an action to be undone.
	 * 
	 * @see #executeWritingUndoAll(List)
	 */
	static abstract class UndoContainer implements Serializable {

		/**
		 * Private, so only classes nested in this interface can extend UndoContainer; code outside
		 * cannot add new undo kinds.
		 */
		private UndoContainer() {
		}

		/**
		 * @return the OID
		 */
		public long getObjectID() {
			// Both subclass constructors always set this value.
			return this.objectID;
		}

		private long objectID;
	}

	/**
	 * @see #executeWritingUndoAll(List)
	 * 
	 */
	static class UndoCreateContainer extends UndoContainer {

		/**
		 * @param objectID
		 *        the object ID of the object that has to be removed
		 */
		public UndoCreateContainer( long objectID ) {
			// Writes the superclass's private field directly, which is legal only because both
			// classes are nested in the same interface.
			super.objectID = objectID;
		}
	}

	/**
	 * @see #executeWritingUndoAll(List)
	 */
	static class UndoRenameContainer extends UndoContainer {

		/**
		 * @param objectID
		 *        the object ID of the object that has to be renamed back
		 * @param name
		 *        the name to be set
		 */
		public UndoRenameContainer( long objectID, NameData name ) {
			// Same direct write to the private superclass field as in UndoCreateContainer.
			super.objectID = objectID;
			this.name = name;
		}

		/** @return the name */
		public NameData getName() {
			// Returns whatever name was passed to the constructor, null included.
			return this.name;
		}

		private NameData name;
	}

}
