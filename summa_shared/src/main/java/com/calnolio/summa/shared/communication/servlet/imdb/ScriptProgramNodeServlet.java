package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.adam.shared.feature.SpecCategory;
import com.calnolio.adam.shared.feature.TicketCategory;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.Delete;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.fi.StateOwner;

/**
 * Operations on script program nodes and on ticket and spec nodes. The method keys (48 to 50,
 * 1783, 1785, 1786) do not follow the servlet key 649, so a key for a new method cannot be derived
 * from the servlet key; pick one not already used in this interface. deleteSlavesFor removes every
 * slave of the given master node, not a single one. The three create methods share one shape: a
 * parent folder OID, a category and an originator string. For a spec revision the folder is the
 * specs folder.
 */
@Servlet(649)
public interface ScriptProgramNodeServlet extends PackagedResponseServlet {

	/**
	 * Updates the state of the given {@link ScriptProgramNode}.
	 *
	 * @param programOid The OID of the node for which the state should be changed.
	 * @param state New state.
	 *
	 * @throws ServerAccessException .
	 */
	@Update
	@MethodKey(48)
	void updateStateOnProgramNode(long programOid, StateOwner.ExecutionState state) throws ServerAccessException;

	/**
	 * Reads the execution information (e.g. errors, warnings, elements created list) from the given {@link ScriptProgramNode}.
	 *
	 * @param programOid The OID of the program node for which to read the information.
	 *
	 * @return The Simpletable report transient data object to be printed in the editor dashboard.
	 *
	 * @throws ServerAccessException Thrown in case that:<ul>
	 * <li>there is no report type<li>
     * <li>if the user doesn't have read permission to any of the FlowProgramNodes <li> </ul>
	 */
	@Read
	@MethodKey(49)
	SimpleTableReport readCreatedElementsReport(long programOid) throws ServerAccessException;

	/**
	 * Deletes all {@link ScriptSlaveNode}s for the given {@link ScriptMasterNode}.
	 *
	 * @param selectedTreeNode The OID of the {@link ScriptMasterNode}
	 *
	 * @throws ServerAccessException thrown by condition.
	 */
	@Delete
	@MethodKey(50)
	void deleteSlavesFor(long selectedTreeNode) throws ServerAccessException;

	/**
	 * Creates a new ticket
	 *
	 * @param folderOid      parent folder oid
	 * @param ticketCategory ticket category
	 * @param originator     origin of report
	 * @throws ServerAccessException
	 */
	@Create
	@MethodKey(1783)
	void createTicketNode(final long folderOid, final TicketCategory ticketCategory, final String originator)
	 throws ServerAccessException;

	/**
	 * Creates a new spec
	 *
	 * @param folderOid    parent folder oid
	 * @param specCategory spec category
	 * @param originator   origin of report
	 * @throws ServerAccessException
	 */
	@Create
	@MethodKey(1785)
	void createSpecNode(final long folderOid, final SpecCategory specCategory, final String originator)
	 throws ServerAccessException;

	/**
	 * Creates a new spec revision
	 *
	 * @param folderOid    specs folderOid
	 * @param specCategory spec category
	 * @param originator   origin of report
	 * @throws ServerAccessException
	 */
	@Create
	@MethodKey(1786)
	void createSpecRevisionNode(final long folderOid, final SpecCategory specCategory, final String originator)
	 throws ServerAccessException;
}
