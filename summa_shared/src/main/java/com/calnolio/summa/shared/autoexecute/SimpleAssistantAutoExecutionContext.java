/*
 * Collects one or more node containers for an assistant run and passes itself as the only
 * constructor argument to the task it names. Containers come in through the constructor or addNode
 * and are read back in insertion order through an unmodifiable view. NodeContainer is the
 * serializable base holding the assistant node, and IDENodeContainer adds a blueprint, master
 * path, execution UUID and two maps.
 */
package com.calnolio.summa.shared.autoexecute;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.util.ImportException;
import com.calnolio.sarah.shared.autoexecute.AutoExecutionClassContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.num.Int32;
import ln.base_data.other.UUID;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

import calnolio.api.dashboard.data.DashboardDataKey;

public class SimpleAssistantAutoExecutionContext implements AutoExecutionClassContext {
  private static final String TASK_CLASS_NAME = "com.calnolio.summa.client.sections.project.SimpleAssistantAutoExecutionTask";
  /**
   * Owned and changed only by this context; there is no check against null or duplicate
   * containers.
   */
  private final List<NodeContainer> nodeContainers = new ArrayList<>();
  private final long storeTargetOID;

  public SimpleAssistantAutoExecutionContext(NodeContainer container, long storeTargetOID) {
    // Sets the store target through the other constructor before the first container is added.
    this(storeTargetOID);
    nodeContainers.add(container);
  }

  public SimpleAssistantAutoExecutionContext(long storeTargetOID) {
    this.storeTargetOID = storeTargetOID;
  }

  /**
   * Appends in call order with no duplicate check.
   */
  public void addNode(NodeContainer container) {
    this.nodeContainers.add(container);
  }

  //====IMPLEMENTATION: AutoExecutionClassContext =======================================================================

  @Override
  public String getTaskInstantiationClassName() {
    return TASK_CLASS_NAME;
  }

  @Override
  public Object[] getConstructorParameters() throws ImportException, ClassNotFoundException, IllegalAccessException, InstantiationException {
    // Passes the context object itself, not its fields, so the task receives the node list and
    // store target together.
    return new Object[]{this};
  }

  @Override
  public long getStoreTargetOID() {
    return storeTargetOID;
  }

  //====getter/setter===================================================================================================

  public List<NodeContainer> getNodeContainers() {
    // A read-only view backed by the live list: later addNode calls show up in it, but callers
    // cannot change it.
    return Collections.unmodifiableList(nodeContainers);
  }

  //====Nested - Classes================================================================================================

  public static abstract class NodeContainer implements Serializable {
    private final IdentifiableView assistantNode;

    public NodeContainer(IdentifiableView assistantNode) {
      this.assistantNode = assistantNode;
    }

    public IdentifiableView getAssistantNode() {
      return assistantNode;
    }
  }

  public static final class IDENodeContainer extends NodeContainer {
    private final IdentifiableView blueprint;
    private final URIPath masterPath;
    private final UUID executionInstanceUUID;
    private final Map<DashboardDataKey, Data> programDataMap;
    private final Map<Name, Int32> moduleMap;

    /**
     * Both maps are stored by reference and not copied, so later changes to the caller's maps
     * remain visible through the getters.
     */
    public IDENodeContainer(IdentifiableView assistantNode, IdentifiableView blueprint, URIPath masterPath, UUID executionInstanceUUID, Map<DashboardDataKey, Data> programDataMap, Map<Name, Int32> moduleMap) {
      super(assistantNode);
      this.blueprint = blueprint;
      this.masterPath = masterPath;
      this.executionInstanceUUID = executionInstanceUUID;
      this.programDataMap = programDataMap;
      this.moduleMap = moduleMap;
    }

    public IdentifiableView getBlueprint() {
      return blueprint;
    }

    public URIPath getMasterPath() {
      return masterPath;
    }

    public UUID getExecutionInstanceUUID() {
      return executionInstanceUUID;
    }

    public Map<DashboardDataKey, Data> getProgramDataMap() {
      return programDataMap;
    }

    public Map<Name, Int32> getModuleMap() {
      return moduleMap;
    }
  }
}
