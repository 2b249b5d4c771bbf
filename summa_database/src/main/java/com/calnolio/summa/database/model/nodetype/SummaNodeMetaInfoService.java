/*
 * Builds a fixed catalogue of node types for the "summa" namespace and serves it through
 * NodeMetaInfoService. The constructor registers each type as a DefaultNodeMetaInfo holding a node
 * ID, a display name, an icon symbol, two constructor-reference slots and the license module it
 * needs; a few entries also carry tree dimensions or a feature preview key. register keys each
 * entry by its node ID and asserts no earlier entry existed. getNodeMetaInfos then hands out a
 * read-only view of the finished map.
 */
package com.calnolio.summa.database.model.nodetype;

import com.calnolio.lisa.application.preview.FeaturePreviewKey;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.sarah.database.model.nodetype.DefaultNodeMetaInfo;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfoService;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.database.apps.AppNode;
import com.calnolio.summa.database.apps.AssistantReportNode;
import com.calnolio.summa.database.apps.ScriptProgramNode;
import com.calnolio.summa.database.apps.YouniversalAppAssistantNode;
import com.calnolio.summa.database.model.ConnectionNode;
import com.calnolio.summa.database.model.dashboard.DashboardNode;
import com.calnolio.summa.database.model.dashboard.SceneLibraryFolder;
import com.calnolio.summa.database.model.dashboard.SceneLibraryNode;
import com.calnolio.summa.database.model.directorystructure.DirectoryStructureTaskableFolderNode;
import com.calnolio.summa.database.model.excel.reporting.AutomaticTestsExcelReportNode;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportNode;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.ConsolidatedFinancialStatementNode;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.MultidimensionalTaskableFolderNode;
import com.calnolio.summa.database.model.publishing.BlockTopicNode;
import com.calnolio.summa.database.model.publishing.BookFolderNode;
import com.calnolio.summa.database.model.publishing.BookNode;
import com.calnolio.summa.database.model.publishing.ChapterTopicNode;
import com.calnolio.summa.database.model.publishing.ImageNode;
import com.calnolio.summa.database.model.publishing.LibraryFolderNode;
import com.calnolio.summa.database.model.publishing.LibraryNode;
import com.calnolio.summa.database.model.publishing.OnlineDocumentationNode;
import com.calnolio.summa.database.model.publishing.SectionTopicNode;
import com.calnolio.summa.database.model.publishing.TOCNode;
import com.calnolio.summa.database.model.script.ScriptHierarchyElement;
import com.calnolio.summa.database.model.smartaccounting.SmartAccountingFinancialStatementNode;
import com.calnolio.summa.database.model.stylesheet.CalnoLioDefaultStyleSheetNode;
import com.calnolio.summa.database.model.stylesheet.StyleSheetNode;
import com.calnolio.summa.shared.NodeIDs;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.modeling.node.NodeID;

/**
 * The suppressed inspection concerns metaInfos, which is filled through register and only read
 * back through the unmodifiable wrapper in getNodeMetaInfos.
 */
@SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
public class SummaNodeMetaInfoService implements NodeMetaInfoService {

	/**
	 * Filled only during construction; no method changes it afterwards, so its contents are fixed
	 * once the constructor returns.
	 */
	private final Map<NodeID, NodeMetaInfo> metaInfos = new HashMap<>();

	public SummaNodeMetaInfoService() {
		// This is the eight-argument form: the extra arguments are a TreeDimension list and a
		// FeaturePreviewKey, passed here as an empty list and null; most entries below use the
		// six-argument form and omit both.
		register(new DefaultNodeMetaInfo(
				NodeIDs.CONNECTION_NODE,
				UIName.DE("Verbindung"),
				Symbol.DATABASE_YELLOW,
				ConnectionNode::new,
				ConnectionNode::new,
				LicenseModule.POWER_IMPORT,
				Collections.emptyList(),
				null
		));

		register(new DefaultNodeMetaInfo(
				NodeIDs.SCRIPT,
				UIName.DE("Skript"),
				Symbol.DESIGNMODE_16,
				ScriptHierarchyElement::new,
				ScriptHierarchyElement::new,
				LicenseModule.POWER_IMPORT
		));

		// This entry and the publishing entries after it, up to ONLINE_DOC, all require
		// LicenseModule.ADAM.
		register(new DefaultNodeMetaInfo(
				NodeIDs.BOOK,
				UIName.DE("Buch"),
				Symbol.BOOK_16,
				BookNode::new,
				BookNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.LIBRARY,
				UIName.DE("Bibliothek"),
				Symbol.LIBRARY_16,
				LibraryNode::new,
				LibraryNode::new,
				LicenseModule.ADAM
		));
		// Display names may repeat: several folder types share "Ordner", because only the NodeID
		// must be unique.
		register(new DefaultNodeMetaInfo(
				NodeIDs.BOOK_FOLDER,
				UIName.DE("Ordner"),
				Symbol.FOLDER_16,
				BookFolderNode::new,
				BookFolderNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.LIBRARY_FOLDER,
				UIName.DE("Ordner"),
				Symbol.FOLDER_16,
				LibraryFolderNode::new,
				LibraryFolderNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.CHAPTER,
				UIName.DE("Kapitel"),
				Symbol.BULLET_BLUE_16,
				ChapterTopicNode::new,
				ChapterTopicNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.SECTION,
				UIName.DE("Abschnitt"),
				Symbol.BULLET_YELLOW_16,
				SectionTopicNode::new,
				SectionTopicNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.BLOCK,
				UIName.DE("Block"),
				Symbol.BULLET_RED_16,
				BlockTopicNode::new,
				BlockTopicNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.TOC,
				UIName.DE("Inhaltsverzeichnis"),
				Symbol.BULLET_GREEN_16,
				TOCNode::new,
				TOCNode::new,
				LicenseModule.ADAM
		));
		// The first constructor slot is null here, so only the ImageNode reference in the second
		// slot is given; DASHBOARD_NODE, the financial statement, assistant, report, app and
		// automatic-test entries follow the same pattern.
		register(new DefaultNodeMetaInfo(
				NodeIDs.IMAGE,
				UIName.DE("Bild"),
				Symbol.IMAGE_16,
				null,
				ImageNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.ONLINE_DOC,
				UIName.DE("Online-Dokumentation"),
				Symbol.HELP_16,
				OnlineDocumentationNode::new,
				OnlineDocumentationNode::new,
				LicenseModule.ADAM
		));
		register(new DefaultNodeMetaInfo(
            NodeIDs.EXCEL_REPORT,
            UIName.DE("CalnoLio.Excel Reporting"),
            Symbol.EXCEL_16,
            ExcelReportNode::new,
            ExcelReportNode::new,
            LicenseModule.FI_BASIS
    ));

		register(new DefaultNodeMetaInfo(
				NodeIDs.DASHBOARD_NODE,
				UIName.DE("Anwendungsprojekt"),
				Symbol.DOCUMENT_16,
				null,
				DashboardNode::new,
				LicenseModule.LN_BASIS,
				Collections.emptyList(),
				null
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.SCENE_LIBRARY_NODE,
				UIName.DE("Szenenbibliothek"),
				Symbol.LIBRARY_16,
				SceneLibraryNode::new,
				SceneLibraryNode::new,
				LicenseModule.LN_BASIS
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.SCENE_LIBRARY_FOLDER,
				UIName.DE("Ordner"),
				Symbol.FOLDER_16,
				SceneLibraryFolder::new,
				SceneLibraryFolder::new,
				LicenseModule.LN_BASIS
		));

		// STYLE_SHEET_NODE is the only entry that passes a FeaturePreviewKey; every other
		// eight-argument entry passes null there.
		register(new DefaultNodeMetaInfo(
				NodeIDs.STYLE_SHEET_NODE,
				UIName.DE("Stilvorlage"),
				Symbol.STYLE_SHEET_16,
				StyleSheetNode::new,
				StyleSheetNode::new,
				LicenseModule.LN_BASIS,
				Collections.emptyList(),
				FeaturePreviewKey.STYLE_SHEETS
		));

		register(new DefaultNodeMetaInfo(
				NodeIDs.CALNOLIO_DEFAULT_STYLE_SHEET,
				UIName.DE("Stilvorlage"),
				Symbol.STYLE_SHEET_16,
				CalnoLioDefaultStyleSheetNode::new,
				CalnoLioDefaultStyleSheetNode::new,
				LicenseModule.LN_BASIS
		));
		// The two financial statement entries are the only ones with a non-empty TreeDimension
		// list: TIME_LEVEL plus GROUP here, and TIME_LEVEL plus ACCOUNTING_AREA for
		// FAST_CLOSE_FINANCIAL_STATEMENT_NODE.
		register(new DefaultNodeMetaInfo(
				NodeIDs.CONSOLIDATED_FINANCIAL_STATEMENT_NODE,
				UIName.DE("Konzernabschluss"),
				Symbol.FOLDER_2_16,
				null,
				ConsolidatedFinancialStatementNode::new,
				LicenseModule.FI_CONSOLIDATION_2,
				List.of(TreeDimension.TIME_LEVEL, TreeDimension.GROUP),
				null
		));

		// ASSISTANT builds a ScriptProgramNode, while the two "Assistent" entries below build
		// YouniversalAppAssistantNode.
		register(new DefaultNodeMetaInfo(
				NodeIDs.ASSISTANT,
				UIName.DE("Assistent"),
				Symbol.ASSISTANT_16, //TODO: Is this still with play button?
				null,
				ScriptProgramNode::new,
				LicenseModule.LN_BASIS
		));

		register(new DefaultNodeMetaInfo(
				NodeIDs.ASSISTANT_NODE,
				UIName.DE("Assistent"),
				Symbol.DATABASE_16,
				null,
				YouniversalAppAssistantNode::new,
				LicenseModule.LN_BASIS
		));

		// Same name, symbol and node class as ASSISTANT_NODE, differing only in NodeID and license
		// module; the two NodeIDs must differ, or register's assertion fails when assertions are
		// enabled.
		register(new DefaultNodeMetaInfo(
				NodeIDs.YOUNIVERSAL_APP_ASSISTANT_NODE,
				UIName.DE("Assistent"),
				Symbol.DATABASE_16,
				null,
				YouniversalAppAssistantNode::new,
				LicenseModule.FI_CONSOLIDATION_2
		));

		register(new DefaultNodeMetaInfo(
				NodeIDs.ASSISTANT_REPORT,
				UIName.DE("Bericht"),
				Symbol.REPORT_16,
				null,
				AssistantReportNode::new,
				LicenseModule.LN_BASIS
		));

		register(new DefaultNodeMetaInfo(
				NodeIDs.APP_NODE,
				UIName.DE("App"),
				Symbol.DATABASE_16,
				null,
				AppNode::new,
				LicenseModule.FI_BASIS
		));
		register(new DefaultNodeMetaInfo(
				NodeIDs.MULTIDIMENSIONAL_TASKABLE_FOLDER,
				UIName.DE("Ordner"),
				Symbol.TASKABLE_FOLDER_16,
				MultidimensionalTaskableFolderNode::new,
				MultidimensionalTaskableFolderNode::new,
				LicenseModule.LN_BASIS
		));

		register(new DefaultNodeMetaInfo(
				NodeIDs.FAST_CLOSE_FINANCIAL_STATEMENT_NODE,
				UIName.DE("Einzelabschluss"),
				Symbol.FOLDER_2_16,
				null,
				SmartAccountingFinancialStatementNode::new,
				LicenseModule.FAST_CLOSE,
				List.of(TreeDimension.TIME_LEVEL, TreeDimension.ACCOUNTING_AREA),
				null
		));

		// This is the only name built with UIName.GLOBAL rather than UIName.DE.
		register(new DefaultNodeMetaInfo(
				NodeIDs.AUTOMATIC_TESTS_EXCEL_REPORT,
				UIName.GLOBAL("Buildprozess - Automatisierter Test Excel Report"),
				Symbol.EXCEL_16,
				null,
				AutomaticTestsExcelReportNode::new,
				LicenseModule.TEST_SYSTEM
		));

		// Registration order does not affect lookups, since metaInfos is a HashMap; new types can
		// be appended as long as their NodeID is not already registered.
		register(new DefaultNodeMetaInfo(
				NodeIDs.DIRECTORY_STRUCTURE_TASKABLE_FOLDER,
				UIName.DE("Ordner"),
				Symbol.TASKABLE_FOLDER_16,
				DirectoryStructureTaskableFolderNode::new,
				DirectoryStructureTaskableFolderNode::new,
				LicenseModule.LN_BASIS
		));
	}

	@Override
	public boolean isDatabaseSpecific() {
		return false;
	}

	@Override
	public String getNameSpace() {
		return "summa";
	}

	@Override
	public Map<NodeID, NodeMetaInfo> getNodeMetaInfos() {
		// A read-only view rather than a copy: callers cannot add or remove types, and they see
		// the map as the constructor left it.
		return Collections.unmodifiableMap(metaInfos);
	}

	private void register(NodeMetaInfo metaInfo) {
		// put returns the entry previously stored under the same NodeID, or null if there was
		// none.
		NodeMetaInfo old = metaInfos.put(metaInfo.getNodeId(), metaInfo);
		// The message is built only when the check fails, so old is non-null there. Example:
		// registering CONNECTION_NODE twice raises an AssertionError naming its ID when assertions
		// are enabled; with them disabled, the second entry silently replaces the first.
		assert (old == null) : "Pre-Existing type info for " + old.getNodeId() + ": " + metaInfo.getTypeName().translateToName();
	}
}
