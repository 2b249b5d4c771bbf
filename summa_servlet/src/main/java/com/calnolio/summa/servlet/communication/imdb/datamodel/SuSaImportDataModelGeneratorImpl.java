/*
 * Builds and updates the tree shown in the import section. Its fixed root holds the
 * existing-imports folder tree, followed by one subtree for each import configuration type that is
 * shown there and fully licensed. generateDataModel creates the whole tree at once. After that,
 * modelChanged turns events into single edit or insert operations, each addressed by a path of
 * OIDs. App changes and app insertions are handled here, and every other event goes to the
 * inherited handling.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.apps.AppSupportingFolderElement;
import com.calnolio.sarah.database.apps.PersistentApp;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractAppSupportingFolderElementDMG;
import com.calnolio.sarah.shared.datamodel.DefaultFolderDataModel;
import com.calnolio.sarah.shared.datamodel.FolderElementDataModelUpdate;
import com.calnolio.sarah.shared.datamodel.app.IMDBModuleTreeDataNode;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.susaimport.AccountFramework;
import com.calnolio.summa.database.model.susaimport.DataSource;
import com.calnolio.summa.database.model.susaimport.ImportConfigurationManager;
import com.calnolio.summa.database.model.susaimport.ImportFolder;
import com.calnolio.summa.database.model.susaimport.LNAppDataSource;
import com.calnolio.summa.database.model.susaimport.SuSaAssignmentTable;
import com.calnolio.summa.database.model.susaimport.SuSaImport;
import com.calnolio.summa.database.model.susaimport.SuSaImportManager;
import com.calnolio.summa.shared.ImportConfigurationTypeNotificationKey;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.communication.datamodel.SuSaImportDataModelGenerator;

import java.util.List;
import java.util.Set;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

public class SuSaImportDataModelGeneratorImpl  extends AbstractAppSupportingFolderElementDMG
      implements SuSaImportDataModelGenerator {

   @Override
   public void modelChanged(ModelEvent ev) {
      // A program change produces two edits. The first is for the app node itself, addressed by
      // the path to its owner plus the app's OID. The second refreshes the owner's own node.
      if (ev instanceof PersistentApp.ProgramChangedEvent) {
         PersistentApp childRef = ((PersistentApp.ProgramChangedEvent)ev).getApp();
         IMDBModuleTreeDataNode notify = childRef.createTreeDataNode(false);
         // getPathToParent is called again for the second edit, because this list gets the app OID
         // appended.
         List<Long> path = getPathToParent(((PersistentApp.ProgramChangedEvent)ev).getObject());
         path.add(childRef.getObjectID());
         addUpdateOperation(FolderElementDataModelUpdate.createEditChild(notify, path), ev.getEventCallback());
         
         // The owner's edit is sent with a null callback, so the event callback is attached only
         // to the app edit.
         addUpdateOperation(FolderElementDataModelUpdate.createEditChild(
               (TreeDataNode) ((PersistentApp.ProgramChangedEvent)ev).getObject().createIdentifiableView(),
               getPathToParent(((PersistentApp.ProgramChangedEvent)ev).getObject())), null);
      } else if (ev instanceof IdentifiableInsertEvent && ((IdentifiableInsertEvent)ev).getInsertedChild() instanceof PersistentApp) {
         addInsertedAppOperation((IdentifiableInsertEvent)ev);
      } else {
         super.modelChanged(ev);
      }
   }
   
   @Override
   protected DefaultFolderDataModel generateDataModel() {
      // Fixed root node of the model; its OID -75 is the same value getAdditionalPathOIDs returns.
      TreeDataNode res = new TreeDataNode(-75L, (NameData) UIName.DE("Daten in Buchungskreise importieren"), null, URIPath.NIL);
      res.setSymbol(Symbol.FOLDER_BLUE_16);
      res.setRowFormatID(Resources.FORMAT_FOLDER_1_BLUE);
      SuSaImportManager manager = SummaRoot.current().getSuSaImportManager();
      // The existing-imports folder is always the first child, ahead of all configuration-type
      // subtrees.
      res.addChild(buildImportFolderNode(manager.getExistingImportsRoot()));

      final Set licensedModules = LicenseController.getInstance().getLicense().getLicenseModules();

      ImportConfigurationManager importConfigManager = SummaRoot.current().getImportConfigurationManager();
      // Subtrees follow the declaration order of the enum values. For example, a type that needs
      // modules {A, B} is left out when the license holds only A, because containsAll fails.
      for (SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType t
              : SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType.values()) {
         // skip types not shown in the import section or whose license modules are missing
         if (!t.isShownInImportSection() || !licensedModules.containsAll(t.getNecessaryModules())) {
            continue;
         }
         res.addChild(buildTree(importConfigManager.getRootFolderElement(t)));
      }
      return new DefaultFolderDataModel(dataModelGeneratorParameter, res);
   }
   
   /**
    * Returns the OIDs placed in front of folder element paths: the root node of this data model.
    */
   protected long[] getAdditionalPathOIDs(FolderElement folderElement) {
      // Must stay equal to the root OID set in generateDataModel.
      return new long[] {-75L};
   }
   
   /**
    * Covers the import classes, the four named configuration types, apps, app-supporting folder
    * elements and the app data source key.
    */
   protected NotificationKey[] getNotificationKeys() {
      return new NotificationKey[]{new ClassNotificationKey(SuSaImport.class.getName()), 
            new ClassNotificationKey(ImportFolder.class.getName()),
            new ClassNotificationKey(SuSaImportManager.class.getName()),
            new ClassNotificationKey(ImportConfigurationManager.class.getName()),
            new ImportConfigurationTypeNotificationKey(SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType.DataSource),
            new ImportConfigurationTypeNotificationKey(SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType.AccountFramework),
            new ImportConfigurationTypeNotificationKey(SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType.AssignmentTable),
            new ImportConfigurationTypeNotificationKey(SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType.DrillDown),
            new ClassNotificationKey(SuSaAssignmentTable.class.getName()),
            new ClassNotificationKey(DataSource.class.getName()),
            new ClassNotificationKey(AccountFramework.class.getName()),
            new ClassNotificationKey(PersistentApp.class.getName()),
            new ClassNotificationKey(AppSupportingFolderElement.class.getName()),
            new LNAppDataSource.AppDataSourceNotificationKey()};
   }
   
   /**
    * Recursively mirrors an import folder. Child ImportFolders become subtrees and every other
    * child becomes a leaf view, kept in the order getChildren returns them. An empty folder yields
    * a node without children.
    */
   private final TreeDataNode buildImportFolderNode(ImportFolder root) {
      TreeDataNode res = root.createIdentifiableView();
      
      for (FolderElement child : root.getChildren()) {
         if (child instanceof ImportFolder) {
            res.addChild(buildImportFolderNode((ImportFolder)child));
         } else {
            res.addChild((TreeDataNode) child.createIdentifiableView());
         }
      }
      
      return res;
   }
   
   private void addInsertedAppOperation(IdentifiableInsertEvent ev) {
      // The node built by the app gets its blueprint's name before it is inserted.
      TreeDataNode node = ((PersistentApp)ev.getInsertedChild()).createTreeDataNode(false);
      node.setNameData(((PersistentApp)ev.getInsertedChild()).getBlueprint().getNameData());
      // Inserted at the event's child index under the parent's path, carrying the event callback.
      addUpdateOperation(FolderElementDataModelUpdate.createInsertChild(
            getPathToParent((FolderElement)ev.getParent()), ev.getInsertedChildIndex(), node), ev.getEventCallback());
   }
}
