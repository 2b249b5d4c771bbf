/*
 * Servlet endpoint for script program nodes. The state, report and slave calls pass straight to
 * ScriptProgramNodeHelper, and the three create methods build a ticket, spec or spec-revision node
 * under a parent looked up by id. In the create methods a missing parent becomes a
 * ServerAccessException, while the helper-backed calls surface lookup failures as runtime
 * exceptions.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.assistant;

import com.calnolio.adam.database.model.feature.SpecNode;
import com.calnolio.adam.database.model.feature.SpecRevisionNode;
import com.calnolio.adam.database.model.feature.TicketNode;
import com.calnolio.adam.shared.feature.SpecCategory;
import com.calnolio.adam.shared.feature.TicketCategory;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptProgramNodeServlet;
import com.calnolio.summa.shared.fi.StateOwner;
import com.calnolio.user.database.model.UserModel;

public final class ScriptProgramNodeServletImpl extends AbstractIMDBServlet implements ScriptProgramNodeServlet {

  @Override
  public void updateStateOnProgramNode(long programNodeId, StateOwner.ExecutionState executionState) {
    ScriptProgramNodeHelper.updateExecutionState(programNodeId, executionState);
  }

  @Override
  public SimpleTableReport readCreatedElementsReport(long programNodeId) {
    return ScriptProgramNodeHelper.readCreatedElementsReport(programNodeId);
  }

  /**
   * Kills all slaves and sets the node to not running; it does not check whether each slave could
   * be deleted.
   */
  @Override
  public void deleteSlavesFor(long programNodeId) {
    ScriptProgramNodeHelper.stopAndKillSlaves(programNodeId);
  }

  @Override
  public void createTicketNode(long parentNodeId, TicketCategory ticketCategory, String ticketName) throws ServerAccessException {
    try {
      // A missing id raises IdentifiableNotFoundException, which is wrapped below; an id of a
      // non-Node object fails on the cast and is not wrapped.
      Node parentNode = (Node) IdentifiableManager.current().getIdentifiable(parentNodeId);
      // The parent is passed to the constructor and the node is also added through addChild.
      parentNode.addChild(new TicketNode(parentNode, ticketCategory, ticketName));
    } catch (IdentifiableNotFoundException e) {
      throw new ServerAccessException(e);
    }
  }

  @Override
  public void createSpecNode(long parentNodeId, SpecCategory specCategory, String specName) throws ServerAccessException {
    try {
      Node parentNode = (Node) IdentifiableManager.current().getIdentifiable(parentNodeId);
      parentNode.addChild(new SpecNode(parentNode, specCategory, specName));
    } catch (IdentifiableNotFoundException e) {
      throw new ServerAccessException(e);
    }
  }

  @Override
  public void createSpecRevisionNode(long parentNodeId, SpecCategory specCategory, String revisionNodeName) throws ServerAccessException {
    try {
      // The cast restricts revisions to SpecNode parents.
      SpecNode parentNode = (SpecNode) IdentifiableManager.current().getIdentifiable(parentNodeId);
      SpecRevisionNode specRevisionNode = new SpecRevisionNode(parentNode, specCategory, revisionNodeName);
      // The author is set to the current user before the revision is attached to its parent.
      specRevisionNode.setAuthor(UserModel.currentUser());
      parentNode.addChild(specRevisionNode);
    } catch (IdentifiableNotFoundException e) {
      throw new ServerAccessException(e);
    }
  }
}
