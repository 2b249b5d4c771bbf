/*
 * Ties a configuration name and a PersistentExecutionParameter to the object ID of an ETL process
 * node. Unlike the other two classes it is a plain object without @Persistent and holds its fields
 * directly. It is built from a FinancialWarehouseExecutionParameterContainer, from XML, or from
 * ready parts, and createContainer and getXMLElement convert it back. getXMLElement does not write
 * the node ID, so the XML constructor takes it from the node passed in.
 */
package com.calnolio.summa.database.etl.fsa;

import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseExecutionParameterContainer;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class PersistentFinancialWarehouseExecutionConfiguration {
  private String configurationName;
  private PersistentExecutionParameter executionParameter;
  private long nodeOID;

  /**
   * Wraps the container's ExecutionParameter in a new persistent object, so a current transaction
   * must exist here.
   */
  public PersistentFinancialWarehouseExecutionConfiguration(ETLProcessNode etlProcessNode,
                                                            FinancialWarehouseExecutionParameterContainer executionParameterContainer) {
    this.nodeOID = etlProcessNode.getObjectID();
    this.configurationName = executionParameterContainer.getName();
    this.executionParameter = new PersistentExecutionParameter(executionParameterContainer.getExecutionParameter());
  }

  /**
   * Reads the "name" attribute and the ExecutionParameter child, the same names getXMLElement
   * writes.
   */
  public PersistentFinancialWarehouseExecutionConfiguration(ETLProcessNode etlProcessNode, LNElement xml) {
    loadFromXml(xml);
    this.nodeOID = etlProcessNode.getObjectID();
  }

  // The boolean parameter is not used
  public PersistentFinancialWarehouseExecutionConfiguration(ETLProcessNode etlProcessNode,
                                                            String configurationName,
                                                            boolean spare1,
                                                            PersistentExecutionParameter persistentExecutionParameter) {
    this.nodeOID = etlProcessNode.getObjectID();
    this.configurationName = configurationName;
    this.executionParameter = persistentExecutionParameter;
  }

  /**
   * Returns a new container on each call, holding a fresh ExecutionParameter produced by
   * createContainer.
   */
  public FinancialWarehouseExecutionParameterContainer createContainer() {
    FinancialWarehouseExecutionParameterContainer container =
      new FinancialWarehouseExecutionParameterContainer(configurationName);
    container.setExecutionParameter(executionParameter.createContainer());
    return container;
  }

  public long getNodeOID() {
    return nodeOID;
  }

  public LNElement getXMLElement(String tag) {
    LNElement xml = new LNElement(tag);
    xml.setAttribute("name", XMLUtil.toString(configurationName));
    // The child tag "ExecutionParameter" must match the one loadFromXml looks up.
    xml.addChild(executionParameter.getXMLElement("ExecutionParameter"));
    return xml;
  }

  public String getConfigurationName() {
    return this.configurationName;
  }

  public PersistentExecutionParameter getExecutionParameter() {
    return this.executionParameter;
  }

  private void loadFromXml(LNElement xml) {
    configurationName = XMLUtil.getString(xml, "name");
    executionParameter = new PersistentExecutionParameter(xml.getChild("ExecutionParameter"));
  }
}
