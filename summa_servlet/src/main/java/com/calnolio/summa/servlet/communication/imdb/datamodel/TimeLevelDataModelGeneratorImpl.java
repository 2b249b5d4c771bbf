/*
 * Builds the time level folder tree for the client and, as a side effect, publishes the time
 * levels to the session's data level access. generateDataModel, which createOriginalModel also
 * uses, returns the plain folder tree. At the same time it hands the data level access the
 * converted levels plus a second tree under a "Datenebenen" root. For filtering, the generator
 * supplies a TimeLevelDataModelFilter and wraps filtered roots in a TimeLevelDataModel.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.base.collection.list.WList;
import com.calnolio.fi_api.FiBasisActorApi;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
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
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevelFolder;
import com.calnolio.summa.database.model.datalevel.TimeLevelModel;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.SummaAccessActor;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.converter.SummaTreeDataNodeToFiBranchConverter;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.datalevel.DataLevelAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.datalevel.DataLevelConverter;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;
import com.calnolio.summa.shared.datamodel.TimeLevelDataModel;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

public class TimeLevelDataModelGeneratorImpl extends AbstractFolderElementDMG<DefaultFolderDataModel>
      implements TimeLevelDataModelGenerator, FilteringDataModelGenerator<DefaultFolderDataModel> {
   
   @Override
   public NotificationKey[] getNotificationKeys() {
      return new NotificationKey[]{new ClassNotificationKey(ActualTimeLevel.class.getName()), 
            new ClassNotificationKey(TimeLevelFolder.class.getName()), 
            new ClassNotificationKey(PlanningTimeLevel.class.getName()),
            };
   }

   @Override
   public DataModelFilter getDataModelFilter() {
      // A new filter is created on each call, so no filter state is shared between calls.
      return new TimeLevelDataModelFilter();
   }

   @Override
   public DefaultFolderDataModel createOriginalModel() {
      // Generating the original model also pushes fresh level data to the data level access.
      return generateDataModel();
   }
   
   @Override
   public TreeDataModel createFilteredModel(DataModelGeneratorParameter dataModelGeneratorParameter, 
         TreeDataNode root) {
      return new TimeLevelDataModel(dataModelGeneratorParameter, root);
   }

   @Override
   protected DefaultFolderDataModel generateDataModel() {
      TimeLevelModel model = SummaRoot.current().getTimeLevelModel();

      // This tree, without the extra root, is what the returned model holds.
      FolderTreeDataNode dm = (FolderTreeDataNode)buildTree(model.getTimeLevelRootFolder());

      // Convert the time levels and hand them with the level tree to the data level access
      WList dataLevels = WList.of();
      // Each time level is converted on its own and collected in iterator order.
      model.getTimeLevelIterator(false).forEachRemaining(
            timeLevel -> dataLevels.inject(getDataLevelAccess().convert(timeLevel)));
      // The OID 1200 root wraps a second buildTree result of the same folder. It is only passed on
      // to the data level access, never returned.
      TreeDataNode treeDataNode = new TreeDataNode(1200L, (NameData) UIName.DE("Datenebenen"), model.getClass().getName(), URIPath.NIL);
      treeDataNode.setRowFormatID(Resources.FORMAT_FOLDER_ROOT);
      treeDataNode.setSymbol(Symbol.FOLDER_ROOT_16);
      TimeLevelFolder folder = model.getTimeLevelRootFolder();
      treeDataNode.addChild(buildTree(folder));
      // The wrapped tree is converted node by node with DataLevelConverter::convertNode and stored
      // together with the level list.
      getDataLevelAccess().setDataModel(dataLevels,
            SummaTreeDataNodeToFiBranchConverter.convertTreeDataNode(treeDataNode, DataLevelConverter::convertNode));

      return new DefaultFolderDataModel(dataModelGeneratorParameter, dm);
   }
   
   private DataLevelAccess getDataLevelAccess() {
      // The actor at FiBasisActorApi.ADDRESS is cast to SummaAccessActor, so a different actor
      // type there throws ClassCastException.
      SummaAccessActor sArAc = (SummaAccessActor) StageApplicationComponent.getInstance().getActor(FiBasisActorApi.ADDRESS);
      // Checked only when assertions are enabled; otherwise a missing actor fails on the next line
      // with a NullPointerException.
      assert sArAc != null;
      // The data level API is requested for the current session's ID, so each session gets its own
      // access.
      return (DataLevelAccess) sArAc.dataLevelApi(getSession().getSessionID());
   }
}
