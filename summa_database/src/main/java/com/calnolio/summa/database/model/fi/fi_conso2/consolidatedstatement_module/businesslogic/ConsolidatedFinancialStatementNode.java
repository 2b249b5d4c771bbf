/*
 * Represents a consolidated financial statement as a node in a time-level dependent
 * multidimensional tree. The constructors set up the node's state and call handleDomainID. While
 * the model is still loading, setParent records the node if it is nested below another node of the
 * same type. Copying builds a new node with the same month range and attaches it to the tree of
 * its new parent. createOKStatementChangeEvent creates change events for the node and its
 * subfolders.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.server.model.xml.IllegalIdentifiableImportContextKey;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.multidimensional.ConsolidatedStatementMultidimensionalTreeNode;
import com.calnolio.summa.database.model.multidimensional.ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode;
import com.calnolio.summa.database.modelutil.legacy.IllegalIdentifiableImportHandler;
import com.calnolio.summa.shared.NodeIDs;

import java.util.Arrays;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a {@link Node} that contains Consolidated Financial Statement specific data
 *
 */
public class ConsolidatedFinancialStatementNode extends ConsolidatedStatementTimeLevelDependentMultidimensionalTreeNode implements OKStatementChangeEventCreator, DefaultObjectGraphMember {

	private static String[] dpSectionClassNames =
	   { "com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.ConsolidatedFinancialStatementNodeDPSection" };

	private static int counter = 0;

	/**
	 * Delegates to the month-range constructor first, then sets the name, the error-continuation
	 * flag and the folder symbol. The cast to NameData throws a ClassCastException if the given
	 * Name is not a NameData.
	 */
	public ConsolidatedFinancialStatementNode(@NotNull Name name, @NotNull MonthRange timeRange, boolean continueExecutionOnError) {
		this(timeRange);
		setName((NameData) name);
		setContinueExecutionOnError(continueExecutionOnError);
		setSymbol(Symbol.FOLDER_2_16);
		handleDomainID();
	}

	public ConsolidatedFinancialStatementNode(MonthRange timeRange) {
		super(timeRange);
		handleDomainID();
	}

	@Override
	public NodeID getNodeID() {
		return NodeIDs.CONSOLIDATED_FINANCIAL_STATEMENT_NODE;
	}

	public short getChangeEventCategoryID() {
		return 152;
	}

	/**
	 * Sets the parent and, while the model is still loading, notes this node as an
	 * {@link IllegalIdentifiableImportContextKey#CONSOLIDATED_FINANCIAL_STATEMENT illegal identifiable}
	 * if it is nested below another consolidated financial statement node.
	 * @param newParent the new parent element
	 */
	@Override
	public void setParent(HierarchyElement newParent) {
			// The parent is set first so that getPathToRoot already runs through the new parent
			// when the nesting check below is made.
			super.setParent(newParent);
			// Once the model is initialized, no nesting check is made here.
			if (!SummaRoot.isModelInitialized()) {
					/* While the model is loading, nested consolidated financial statement nodes
					are collected as illegal identifiables.
					 */
			if (isNestedInConsolidation(this)) {
				IllegalIdentifiableImportHandler.addIllegalIdentifiable(this,
					IllegalIdentifiableImportContextKey.CONSOLIDATED_FINANCIAL_STATEMENT);
			}
		}
	}

	@Override
	public void createOKStatementChangeEvent() {
		// The node and every element from Utils.createSubFolderIterator get an event with the same
		// code. When logChangeEvents() is false, no events are created.
		if (logChangeEvents()) {
			ChangeEventService.get().create(this, this, 5041);
			Utils.createSubFolderIterator(this).forEachRemaining(child ->
					ChangeEventService.get().create(child, child, 5041));
		}
	}

	@NotNull
	@Override
	protected UIText getType() {
			return UIText.DE("Konzernabschluss");
	}

	@Override
	protected void addAdditionalData(Map<String, Object> map) {
			super.addAdditionalData(map);
			// Runs after the superclass entries, so an "elementTable" key set by the superclass is
			// overwritten. The report covers only the direct children.
			map.put("elementTable", AbstractFolder.createFolderElementsReport(getChildren().iterator()));
	}

  @Override
  protected ConsolidatedStatementMultidimensionalTreeNode newInstanceOfYourself(CopyContext context) {
      // Only the month range is passed on. This constructor sets no name or symbol itself.
      return new ConsolidatedFinancialStatementNode(getMonthRange());
  }

  @Override
  protected void configureNode(@NotNull CopyContext copyCtx, @NotNull Node newNode) {
      // The copy joins the tree of its new parent when that parent is a Node. Otherwise, for
      // example for a non-Node hierarchy element, it takes this node's tree.
      super.configureNode(copyCtx, newNode);
		HierarchyElement parent = copyCtx.getNewParent();
		if (parent instanceof Node) {
			newNode.setTree(((Node) parent).getTree());
		} else {
			newNode.setTree(getTree());
		}
  }

	/**
	 * Lists the node types that may be added directly below this node.
	 */
	protected AddableChildrenConfig getAddableChildrenConfig() {
		return AddableChildrenConfig.of(
			NodeIDs.APP_NODE,
			NodeIDs.YOUNIVERSAL_APP_ASSISTANT_NODE,
			NodeIDs.MULTIDIMENSIONAL_TASKABLE_FOLDER,
			com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
			com.calnolio.sarah.shared.workspace.NodeIDs.FILE);
	}

	protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
		return DPSectionJavaClassNameInfo.create(dpSectionClassNames);
	}

	/**
	 * @return If this CFN is nested below another CFN on its path to the root
	 */
	private static boolean isNestedInConsolidation(ConsolidatedFinancialStatementNode consolidatedFinancialStatementNode) {
		// The node's own path counts it once, so one more match means nesting. For root → node A →
		// folder → node B, B's path holds A and B, the count is 2, and B is nested.
		return Arrays.stream(consolidatedFinancialStatementNode.getPathToRoot())
			.filter(elem -> elem instanceof ConsolidatedFinancialStatementNode).count() > 1;
	}

	@SuppressWarnings("UnusedDeclaration")
	public ConsolidatedFinancialStatementNode(LNElement element) {
		super(element);
		updateSymbolForImportedVersion();
		handleDomainID();
	}

	private void updateSymbolForImportedVersion() {
		// With an imported version ID of 1.0 the symbol is set to the folder symbol. With 1.1 the
		// symbol read from the element is kept.
		if (SummaRoot.current().getLegalConsolidationManager().isImportedVersionIDLowerOrEqual(1.0)) {
			setSymbol(Symbol.FOLDER_2_16);
		}
	}

	/**
	 * Unlike the name, month-range and XML constructors, this one and the next only delegate to
	 * the superclass and do not call handleDomainID.
	 */
	public ConsolidatedFinancialStatementNode(LogConstructorElement element) {
		super(element);
	}

	public ConsolidatedFinancialStatementNode(InstanceConstructorElement element) {
		super(element);
	}
}
