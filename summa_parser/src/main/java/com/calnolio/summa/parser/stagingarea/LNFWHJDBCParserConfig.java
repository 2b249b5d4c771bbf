/*
 * Holds the settings of a JDBC-based import: a JDBC database configuration and a list of selected
 * ETL process nodes, on top of the settings kept by AbstractLNParserConfig. The context
 * constructor reads both back from the XML stored in the context. It resolves each stored object
 * ID against the ETL process nodes that findETLProcessNodes currently finds in the data model.
 * getXMLElement writes them out again as a databaseConfig child plus one ETLProcess element with
 * an oid attribute per node, and loadData publishes both values to a PanelModel under the
 * DATABASE_CONFIG and ETL_PROCESS_LIST keys.
 */
package com.calnolio.summa.parser.stagingarea;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.DefaultFolderDataModel;
import com.calnolio.summa.parser.lnscript.AbstractLNParserConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.communication.datamodel.ETLProcessNodeDataModelGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ln.base_log.Logger;
import ln.base_util.IteratorUtil;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class LNFWHJDBCParserConfig extends AbstractLNParserConfig {

	public static final String DATABASE_CONFIG = "databaseConfig";
	public static final String ETL_PROCESS_LIST = "etlProcessList";

	private JDBCDatabaseConfig databaseConfig;
	private List<IdentifiableView> etlProcessList;

	public LNFWHJDBCParserConfig() {
		databaseConfig = new JDBCDatabaseConfig();
		etlProcessList = new ArrayList<>();
	}

	public LNFWHJDBCParserConfig(SuSaParserAssignmentTableContext context) {
		super(context);
		String version = context.getProperty("version");
		// A context without a version property counts as having no stored settings, so the same
		// empty defaults as the no-argument constructor are used and the XML is not read.
		if (version == null) {
			databaseConfig = new JDBCDatabaseConfig();
			etlProcessList = new ArrayList<>();
			return;
		}
		String xml = context.getProperty("xml");
		try {
			LNElement rootElement = XMLUtil.transformStringToXMLElement(xml);
			// The settings element is looked up under three element names in this order, and the
			// first one present is used.
			LNElement ce = rootElement.getChild("LNScriptParserConfig");
			if (ce == null) {
				ce = rootElement.getChild("CalnoLioStagingAreaJDBCParserConfig");
			}
			if (ce == null) {
				ce = rootElement.getChild("LNFWHJDBCParserConfig");
			}
			databaseConfig = new JDBCDatabaseConfig(ce.getChild(DATABASE_CONFIG));

			// Only object IDs that match a node in the current data model end up in the list. For
			// example, stored oids 5, 0 and 9 with current nodes 5 and 7 give a list holding node
			// 5 alone: 0 is skipped and 9 has no match.
			List<IdentifiableView> etlProcessNodes = findETLProcessNodes();
			etlProcessList = new ArrayList<>();
			List<LNElement> etlProcessElements = ce.getChildren("ETLProcess");
			for (LNElement etlProcessElement : etlProcessElements) {
				long objectID = XMLUtil.getLong(etlProcessElement, "oid");
				if (objectID <= 0) {
					continue;
				}
				for (IdentifiableView node : etlProcessNodes) {
					if (node.getObjectID() == objectID) {
						etlProcessList.add(node);
						// Stops at the first node with that ID, so each stored oid adds at most
						// one entry.
						break;
					}
				}
			}
		} catch (IOException e) {
			Logger.fatal(e);
		}
	}

	public JDBCDatabaseConfig getDatabaseConfig() {
		return databaseConfig;
	}

	public List<IdentifiableView> getETLProcessList() {
		return etlProcessList;
	}
	
	public void setDatabaseConfig(JDBCDatabaseConfig databaseConfig) {
		this.databaseConfig = databaseConfig;
	}

	public void setETLProcessList(List<IdentifiableView> etlProcessList) {
		// The list is refilled in place instead of replaced, so the list object handed out by
		// getETLProcessList or put into a PanelModel by loadData sees the new entries; null
		// entries are dropped.
		this.etlProcessList.clear();
		for (IdentifiableView etlProcessNode : etlProcessList) {
			if (etlProcessNode != null) {
				this.etlProcessList.add(etlProcessNode);
			}
		}
	}
	
	@Override
	public LNElement getXMLElement() {
		LNElement rootElement = super.getXMLElement();
		rootElement.addChild(databaseConfig.getXMLElement(DATABASE_CONFIG));
		for (IdentifiableView etlProcessNode : etlProcessList) {
			LNElement e = new LNElement("ETLProcess");
			e.setAttribute("oid", XMLUtil.toString(etlProcessNode.getObjectID()));
			rootElement.addChild(e);
		}
		return rootElement;
	}
	
	@Override
	public void loadData(PanelModel model) {
		super.loadData(model);
		model.set(DATABASE_CONFIG, databaseConfig);
		model.set(ETL_PROCESS_LIST, etlProcessList);
	}
	
	/**
	 * Collects the nodes that TreeDataNode.ChildIterator yields from the root of the ETL process
	 * node data model, in iteration order. Only nodes whose delegate class is one of the two ETL
	 * process node classes are kept.
	 */
	static List<IdentifiableView> findETLProcessNodes() {
		@SuppressWarnings("unchecked")
		final DefaultFolderDataModel<? extends TreeDataNode> etlProcessNodeModel = DataModelAccess
				.get(ETLProcessNodeDataModelGenerator.class);
		Iterator<TreeDataNode> dataNodeIterator = new TreeDataNode.ChildIterator(etlProcessNodeModel.getRoot());
		IteratorUtil.FilterIterator<TreeDataNode> filterItr = new IteratorUtil.FilterIterator<TreeDataNode>(dataNodeIterator) {
			@Override
			public boolean accept(TreeDataNode e) {
				return e.getDelegateClass().equals("com.calnolio.summa.database.etl.fsa.DOMETLProcessNode")
						|| e.getDelegateClass().equals("com.calnolio.summa.database.etl.fsa.AppETLProcessNode");
			}
		};
		List<IdentifiableView> etlProcessNodes = new ArrayList<>();
		while (filterItr.hasNext()) {
			etlProcessNodes.add((IdentifiableView) filterItr.next());
		}
		return etlProcessNodes;
	}

}
