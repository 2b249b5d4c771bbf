/*
 * Supplies the node type metadata for the summa namespace as a fixed table from NodeID to
 * NodeMetaInfo. Each info is built with a display name, tree symbol, user action mode and required
 * license module, and for some types also parent independence, a feature preview key, symbol
 * editability or tree dimensions. The table is built once per service instance in a field
 * initializer through toEntry, which keys each info by the node id it reports, so key and value
 * cannot disagree. Callers receive the same unmodifiable map on every call.
 */
package com.calnolio.summa.client;

import com.calnolio.lisa.application.preview.FeaturePreviewKey;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.sarah.client.tree.nodetype.NodeMetaInfo;
import com.calnolio.sarah.client.tree.nodetype.NodeMetaInfoService;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.client.apps.action.NewProgramInstanceInTreeUserAction;
import com.calnolio.summa.client.fi.fi_conso2.dialogs.consolidatedstatement.CreateConsolidatedFinancialStatementNodeUserAction;
import com.calnolio.summa.client.fi.fi_conso2.dialogs.consolidatedstatement.CreateSmartAccountingFinancialStatementNodeUserAction;
import com.calnolio.summa.client.sections.excel.CreateExcelReportNodeUserAction;
import com.calnolio.summa.client.sections.publishing.CreateImageNodeUserAction;
import com.calnolio.summa.client.sections.script.CreateScriptHierarchyElementUserAction;
import com.calnolio.summa.shared.NodeIDs;

import java.util.Map;

import ln.base_data.other.Symbol;
import ln.modeling.node.NodeID;

import org.jetbrains.annotations.NotNull;

import static com.calnolio.summa.shared.NodeIDs.BLOCK;
import static com.calnolio.summa.shared.NodeIDs.BOOK;
import static com.calnolio.summa.shared.NodeIDs.BOOK_FOLDER;
import static com.calnolio.summa.shared.NodeIDs.CHAPTER;
import static com.calnolio.summa.shared.NodeIDs.CONNECTION_NODE;
import static com.calnolio.summa.shared.NodeIDs.DIRECTORY_STRUCTURE_TASKABLE_FOLDER;
import static com.calnolio.summa.shared.NodeIDs.LIBRARY;
import static com.calnolio.summa.shared.NodeIDs.LIBRARY_FOLDER;
import static com.calnolio.summa.shared.NodeIDs.ONLINE_DOC;
import static com.calnolio.summa.shared.NodeIDs.SCRIPT;
import static com.calnolio.summa.shared.NodeIDs.SECTION;
import static ln.base_data.i18n.UIName.DE;
import static ln.base_data.i18n.UIName.GLOBAL;

/**
 * Entries differ in how the user action is declared: defaultUserAction(), noUserAction(), or
 * userAction with a constructor reference, which gives the builder a factory for the action class
 * rather than a ready instance. Most entries leave isParentIndependent, requiredPreviewKey,
 * symbolEditable and treeDimensions unset and set them only where a type needs them.
 * DIRECTORY_STRUCTURE_TASKABLE_FOLDER is the only entry with isParentIndependent(true), only the
 * two financial statement nodes set tree dimensions, and only the automatic tests report takes its
 * name from GLOBAL instead of DE.
 */
public class SummaNodeMetaInfoService implements NodeMetaInfoService {

  /**
   * Constant namespace for every node type in this table; it does not depend on the map contents.
   */
  @Override
  public String getNameSpace() {
    return "summa";
  }

  /**
   * Map.ofEntries gives an unmodifiable map, so a caller's put or remove throws
   * UnsupportedOperationException. Building this service throws IllegalArgumentException if two
   * entries report equal node ids, and NullPointerException if any id or info is null. The
   * iteration order of such a map is unspecified, so the order of the entries below means nothing
   * to consumers and regrouping them is harmless. Several distinct ids share the same display name
   * and symbol, which is allowed because only the key must be unique.
   */
  private final Map<NodeID, NodeMetaInfo> metaInfos = Map.ofEntries(

      // Data Transfer ===========
      toEntry(
          NodeMetaInfo.builder(CONNECTION_NODE).
              name(DE("Verbindung")).
              symbol(Symbol.DATABASE_YELLOW).
              defaultUserAction().
              licenseModule(LicenseModule.POWER_IMPORT).
              build()
      ),

      toEntry(
          NodeMetaInfo.builder(SCRIPT).
              name(DE("Skript")).
              symbol(Symbol.DESIGNMODE_16).
              userAction(CreateScriptHierarchyElementUserAction::new).
              licenseModule(LicenseModule.POWER_IMPORT).
              build()
      ),

      toEntry(
          NodeMetaInfo.builder(BOOK).name(DE("Buch")).
              symbol(Symbol.BOOK_16).
              defaultUserAction().
              licenseModule(LicenseModule.ADAM).
              build()
      ),

      toEntry(
          NodeMetaInfo.builder(LIBRARY).
              name(DE("Bibliothek")).
              symbol(Symbol.LIBRARY_16).
              defaultUserAction().
              licenseModule(LicenseModule.ADAM).
              build()
      ),

      toEntry(
          NodeMetaInfo.builder(BOOK_FOLDER).
              name(DE("Ordner")).
              symbol(Symbol.FOLDER_16).
              defaultUserAction().
              licenseModule(LicenseModule.ADAM).
              isParentIndependent(false).
              build()
      ),

      toEntry(
          NodeMetaInfo.builder(LIBRARY_FOLDER).
              name(DE("Ordner")).
              symbol(Symbol.FOLDER_16).
              defaultUserAction().
              licenseModule(LicenseModule.ADAM).
              isParentIndependent(false).
              build()
      ),

      toEntry(
          NodeMetaInfo.builder(CHAPTER).
              name(DE("Kapitel")).
              symbol(Symbol.BULLET_BLUE_16).
              defaultUserAction().
              licenseModule(LicenseModule.ADAM).
              isParentIndependent(false).
              build()
      ),

      toEntry(
          NodeMetaInfo.builder(SECTION).name(DE("Abschnitt")).
              symbol(Symbol.BULLET_YELLOW_16).
              defaultUserAction().
              licenseModule(LicenseModule.ADAM).
              isParentIndependent(false).
              build()
      ),

      toEntry(
          NodeMetaInfo.builder(BLOCK).
              name(DE("Block")).
              symbol(Symbol.BULLET_RED_16).
              defaultUserAction().
              licenseModule(LicenseModule.ADAM).
              isParentIndependent(false).
              build()
      ),

      toEntry(
          NodeMetaInfo.builder(NodeIDs.TOC).
              name(DE("Inhaltsverzeichnis")).
              symbol(Symbol.BULLET_GREEN_16).
              defaultUserAction().
              licenseModule(LicenseModule.ADAM).
              isParentIndependent(false).
              build()
      ),

      toEntry(
          NodeMetaInfo.builder(NodeIDs.IMAGE).
              name(DE("Bild")).
              symbol(Symbol.IMAGE_16).
              userAction(CreateImageNodeUserAction::new).
              licenseModule(LicenseModule.ADAM).
              isParentIndependent(false).
              build()
      ),

      toEntry(
          NodeMetaInfo.builder(ONLINE_DOC).
              name(DE("Online-Dokumentation"))
              .symbol(Symbol.HELP_16)
              .defaultUserAction()
              .licenseModule(LicenseModule.ADAM)
              .build()
      ),


      toEntry(
          NodeMetaInfo.builder(NodeIDs.EXCEL_REPORT).
              name(DE("CalnoLio.Excel Reporting")).
              symbol(Symbol.EXCEL_16).
              userAction(CreateExcelReportNodeUserAction::new).
              licenseModule(LicenseModule.FI_BASIS).
              symbolEditable(false).
              build()
      ),

      toEntry(
          NodeMetaInfo.builder(NodeIDs.DASHBOARD_NODE).
              name(DE("Anwendungsprojekt")).
              symbol(Symbol.DOCUMENT_16).
              noUserAction().
              licenseModule(LicenseModule.LN_BASIS).
              requiredPreviewKey(null).
              isParentIndependent(false).
              build()
      ),

      toEntry(
          NodeMetaInfo.builder(NodeIDs.SCENE_LIBRARY_NODE).
              name(DE("Szenenbibliothek")).
              symbol(Symbol.LIBRARY_16).
              defaultUserAction().
              licenseModule(LicenseModule.LN_BASIS).
              isParentIndependent(false).
              build()
      ),

      toEntry(
          NodeMetaInfo.builder(NodeIDs.SCENE_LIBRARY_FOLDER).
              name(DE("Ordner")).
              symbol(Symbol.FOLDER_16).
              defaultUserAction().
              licenseModule(LicenseModule.LN_BASIS).
              isParentIndependent(false).
              build()
      ),

      toEntry(
          NodeMetaInfo.builder(NodeIDs.STYLE_SHEET_NODE).
              name(DE("Stilvorlage")).
              symbol(Symbol.STYLE_SHEET_16).
              defaultUserAction().
              licenseModule(LicenseModule.LN_BASIS).
              requiredPreviewKey(FeaturePreviewKey.STYLE_SHEETS).
              build()
      ),


      toEntry(
          NodeMetaInfo.builder(NodeIDs.CALNOLIO_DEFAULT_STYLE_SHEET).
              name(DE("Stilvorlage")).
              symbol(Symbol.STYLE_SHEET_16).
              noUserAction().
              licenseModule(LicenseModule.LN_BASIS).
              isParentIndependent(false).
              build()
      ),

      toEntry(
          NodeMetaInfo.builder(NodeIDs.CONSOLIDATED_FINANCIAL_STATEMENT_NODE).
              name(DE("Konzernabschluss")).
              symbol(Symbol.FOLDER_2_16).
              userAction(CreateConsolidatedFinancialStatementNodeUserAction::new).
              licenseModule(LicenseModule.FI_CONSOLIDATION_2).
              treeDimensions(TreeDimension.TIME_LEVEL, TreeDimension.GROUP).
              build()
      ),

      toEntry(
          NodeMetaInfo.builder(NodeIDs.ASSISTANT).
              name(DE("Assistent")).
              symbol(Symbol.ASSISTANT_16).
              noUserAction().
              licenseModule(LicenseModule.LN_BASIS).
              isParentIndependent(false).
              build()
      ),

      toEntry(
          NodeMetaInfo.builder(NodeIDs.YOUNIVERSAL_APP_ASSISTANT_NODE).
              name(DE("Assistent")).
              symbol(Symbol.DATABASE_16).
              noUserAction().
              licenseModule(LicenseModule.FI_CONSOLIDATION_2).
              isParentIndependent(false).
              build()
      ),

      toEntry(
          NodeMetaInfo.builder(NodeIDs.APP_NODE).
              name(DE("App")).
              symbol(Symbol.DATABASE_16).
              userAction(NewProgramInstanceInTreeUserAction::new).
              licenseModule(LicenseModule.FI_BASIS).
              build()
      ),

      toEntry(
          NodeMetaInfo.builder(NodeIDs.ASSISTANT_REPORT).
              name(DE("Bericht")).
              symbol(Symbol.REPORT_16).
              noUserAction().
              licenseModule(LicenseModule.FI_BASIS).
              build()
      ),

      toEntry(
          NodeMetaInfo.builder(NodeIDs.MULTIDIMENSIONAL_TASKABLE_FOLDER).
              name(DE("Ordner")).
              symbol(Symbol.TASKABLE_FOLDER_16).
              defaultUserAction().
              licenseModule(LicenseModule.LN_BASIS).
              isParentIndependent(false).
              build()
      ),

      toEntry(
          NodeMetaInfo.builder(NodeIDs.FAST_CLOSE_FINANCIAL_STATEMENT_NODE).
              name(DE("Einzelabschluss")).
              symbol(Symbol.FOLDER_2_16).
              userAction(CreateSmartAccountingFinancialStatementNodeUserAction::new).
              licenseModule(LicenseModule.FAST_CLOSE).
              treeDimensions(TreeDimension.TIME_LEVEL, TreeDimension.ACCOUNTING_AREA).
              build()
      ),

      toEntry(
          NodeMetaInfo.builder(NodeIDs.AUTOMATIC_TESTS_EXCEL_REPORT).
              name(GLOBAL("Buildprozess - Automatisierter Test Excel Report")).
              symbol(Symbol.EXCEL_16).
              userAction(CreateExcelReportNodeUserAction::new).
              licenseModule(LicenseModule.TEST_SYSTEM).
              symbolEditable(false).
              build()
      ),

      toEntry(
          NodeMetaInfo.builder(DIRECTORY_STRUCTURE_TASKABLE_FOLDER).
              name(DE("Ordner")).
              symbol(Symbol.TASKABLE_FOLDER_16).
              defaultUserAction().
              licenseModule(LicenseModule.LN_BASIS).
              isParentIndependent(true).
              build()
      )

  );

  /**
   * Returns the field itself rather than a copy; since it is unmodifiable, sharing one instance
   * keeps the table fixed. For example, getNodeMetaInfos().get(SCRIPT) yields the info whose user
   * action comes from CreateScriptHierarchyElementUserAction, while an id not listed here gives
   * null.
   */
  @Override
  public Map<NodeID, NodeMetaInfo> getNodeMetaInfos() {
    return metaInfos;
  }

  /**
   * Called from the field initializer during construction; it reads no instance state, so running
   * that early is harmless. Map.entry rejects a null node id or info with NullPointerException, so
   * a builder that yields a null id fails construction at once instead of producing a map with a
   * missing key.
   */
  private @NotNull Map.Entry<NodeID, NodeMetaInfo> toEntry(@NotNull NodeMetaInfo nodeMetaInfo) {
    return Map.entry(nodeMetaInfo.getNodeId(), nodeMetaInfo);
  }

}
