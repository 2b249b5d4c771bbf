/*
 * Builds the valuation level folder tree under a fixed root with object ID 1100, which holds the
 * valuation level group tree and the delta tree. Each build also publishes a converted copy of the
 * tree to the session's AdjustmentLevelAccess. The class also acts as a filtering generator.
 * createOriginalModel returns a full build, getDataModelFilter supplies a
 * ValuationLevelDataModelFilter, and createFilteredModel wraps a filtered root node in a
 * ValuationLevelTreeDataModel. Because getAdditionalPathOIDs names the root, updates to folder
 * elements also reach it.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.document.attribute.Image;
import com.calnolio.fi_api.FiBasisActorApi;
import com.calnolio.fi_api.adjustment_level.AdjustmentLevelGroupRef;
import com.calnolio.fi_api.adjustment_level.AdjustmentLevelRef;
import com.calnolio.fi_api.common.FolderRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.actor.StageApplicationComponent;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractFolderElementDMG;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.DataModelFilter;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.FilteringDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.DefaultFolderDataModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelModel;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.SummaAccessActor;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.adjustmentlevel.AdjustmentLevelAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.converter.SummaTreeDataNodeToFiBranchConverter;
import com.calnolio.summa.shared._internal.DocumentSugar;
import com.calnolio.summa.shared.communication.datamodel.ValuationLevelDataModelGenerator;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;
import com.calnolio.summa.shared.datamodel.ValuationLevelTreeDataModel;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelGroupTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

public class ValuationLevelDataModelGeneratorImpl extends AbstractFolderElementDMG<DefaultFolderDataModel>
    implements ValuationLevelDataModelGenerator, FilteringDataModelGenerator<DefaultFolderDataModel> {
	
	public NotificationKey[] getNotificationKeys() {
		return new NotificationKey[] { ValuationLevel.NOTIFICATION_KEY };
	}

	public DefaultFolderDataModel createOriginalModel() {
		return generateDataModel();
	}

	public DataModelFilter getDataModelFilter() {
		return new ValuationLevelDataModelFilter();
	}

    public TreeDataModel createFilteredModel(DataModelGeneratorParameter parameter, TreeDataNode rootNode) {
        return new ValuationLevelTreeDataModel(parameter, rootNode);
    }

	/**
	 * Object ID of the root node built here, reused by getAdditionalPathOIDs so that updates can
	 * address the root.
	 */
	private static final long rootObjectID = 1100;

	public DefaultFolderDataModel generateDataModel() {
		ValuationLevelModel model = SummaRoot.current().getValuationLevelModel();
		// The root is tagged with the model's class name and a NIL URI path, and gets the
		// folder-root row format and symbol.
		TreeDataNode rootNode =
		    new TreeDataNode(rootObjectID, UIName.DE("Alle Bewertungsebenen und -gruppen"), model.getClass()
		        .getName(), URIPath.NIL);
		rootNode.setRowFormatID(Resources.FORMAT_FOLDER_ROOT);
		rootNode.setSymbol(Symbol.FOLDER_ROOT_16);

		// The group tree is added first and the delta tree second, so they sit at child positions
		// 0 and 1 of the root.
		rootNode.addChild(buildTree(model.getValuationLevelGroupRoot()));
		rootNode.addChild(buildTree(model.getValuationLevelDeltaRoot()));

		// Every node of the finished tree is mapped with convertNode and the result is set as the
		// access root. This runs on each build, including builds made through createOriginalModel.
		getAdjustmentLevelAccess().setRoot(SummaTreeDataNodeToFiBranchConverter.convertTreeDataNode(rootNode, ValuationLevelDataModelGeneratorImpl::convertNode));
		return new DefaultFolderDataModel(dataModelGeneratorParameter, rootNode);
	}

	/**
	 * Copies the node's object ID, display name, icon and row format, and picks the reference kind
	 * from the node's class. Group nodes become AdjustmentLevelGroupRef, carrying whether they
	 * contain a consolidation valuation level. Level nodes become AdjustmentLevelRef, flagged true
	 * only for type CONSOLIDATION_DELTA. All other nodes, such as the root, become a FolderRef.
	 */
	public static NamedRef convertNode(final @NotNull TreeDataNode treeDataNode) {
        long objectID = treeDataNode.getObjectID();
        String nameData = DisplayDataFormatContextManager.toDisplayString(treeDataNode.getNameData());
        Image icon = DocumentSugar.createIconSource(treeDataNode.getSymbol());
        int rowFormatId = treeDataNode.getRowFormatID();

        if (treeDataNode instanceof ValuationLevelGroupTreeDataNode) {
            return NamedRef.of(AdjustmentLevelGroupRef.of(objectID,
                ((ValuationLevelGroupTreeDataNode) treeDataNode).containsConsolidationValuationLevel()),
                nameData, icon, rowFormatId);
        } if (treeDataNode instanceof ValuationLevelTreeDataNode) {
            return NamedRef.of(AdjustmentLevelRef.of(objectID, ((ValuationLevelTreeDataNode) treeDataNode).getType() == ValuationLevelDeltaType.CONSOLIDATION_DELTA),
                nameData, icon, rowFormatId);
        } else {
            return NamedRef.of(FolderRef.of(objectID), nameData, icon, rowFormatId);
        }
    }	
	
	/**
	 * The root ID is returned whatever the element, so every element update also includes the root
	 * folder.
	 */
	protected long[] getAdditionalPathOIDs(FolderElement element) {
		//update the root folder always
		return new long[] { rootObjectID };
	}

	/**
	 * Finds the SummaAccessActor at FiBasisActorApi.ADDRESS and gets the adjustment level API for
	 * this generator's session ID.
	 */
	private AdjustmentLevelAccess getAdjustmentLevelAccess() {
		SummaAccessActor actor = (SummaAccessActor) StageApplicationComponent.getInstance().getActor(
				FiBasisActorApi.ADDRESS);
		assert actor != null;
		return (AdjustmentLevelAccess) actor.adjustmentLevelElementApi(getSession().getSessionID());
	}
}
