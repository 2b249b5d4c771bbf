package com.calnolio.summa.database.model.workspace;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.task.taskMarker.TaskMarkerHolder;
import com.calnolio.sarah.database.model.tree.multidimension.MultidimensionalTree;
import com.calnolio.sarah.database.model.workspace.AbstractWorkspaceFolder;
import com.calnolio.sarah.database.model.workspace.WorkspaceElement;
import com.calnolio.sarah.database.model.workspace.WorkspaceFolderRoot;
import com.calnolio.sarah.database.model.workspace.WorkspaceManager;
import com.calnolio.sarah.database.model.workspace.WorkspaceTranslationFinalizer;
import com.calnolio.sarah.database.model.workspace.elements.AbstractWorkspaceElement;
import com.calnolio.sarah.database.model.workspace.elements.AppsWorkspaceElement;
import com.calnolio.sarah.database.model.workspace.elements.MyTasksWorkspaceElement;
import com.calnolio.sarah.database.model.workspace.elements.MyWatchesWorkspaceElement;
import com.calnolio.sarah.database.model.workspace.elements.WorkspaceManagerWorkspaceElement;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.ConsolidatedFinancialStatementTreeConfiguration;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.ConsolidationAreaElementWorkspaceElement;
import com.calnolio.summa.database.model.smartaccounting.SmartAccountingTreeConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.base_util.Tree;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Initializer class for multi workspaces.
 */
public class WorkspaceModelInitializer {

   /**
    * Private Constructor to avoid instantiation of this class.
    */
   private WorkspaceModelInitializer() {
   }

   /**
    * Imports version 20 or 21 (multi WORKSPACES) version of the model.
    *
    * @param parser the parser to the XML file
    * @param workspaceManager the manager for all workspaces
    */
   public static void importXMLVersion20And21(XMLFileReader parser, SummaWorkspaceManager workspaceManager) {
      // Workspace manager only contains workspace, so we have to create the workspace root package
      workspaceManager.setLegacyTaskMarkerHolder(new TaskMarkerHolder(parser.getRootLNElement().getChild("TaskMarkerHolder")));
      // Each imported XML element creates its workspace root folder, which then replaces the
      // manager's root folder.
      LNElement workspaceRootFoldeerElement = parser.getRootLNElement().getChild("WorkspaceRootFolder");
      WorkspaceFolderRoot map = new WorkspaceFolderRoot(workspaceRootFoldeerElement);
      workspaceManager.setWorkspaceRootFolder(map);

      // No translation is registered here; the name finalizer registered at the end sets the names
      // instead.
      addAppsWorkspace(map, false);
      // Runs after the Apps workspace is added, so Apps is moved too if its section is
      // inaccessible. The task workspaces added next are never relocated.
      WorkspaceModelInitializerUtil.relocateInaccessibleWorkspaces(map);

      // parse task folder information to place the workspace elements into the corresponding folder
      addTaskFolderWorkspaces(workspaceRootFoldeerElement);

      // After import, every workspace element gets its legacy name, replacing the imported names.
      registerNameUpdateFinalizer();
   }

   /**
    * Imports version 23 (translations for workspaces) version of the model.
    *
    * @param parser the parser to the XML file
    * @param workspaceManager the manager for all workspaces
    */
   public static void importXMLVersion23(XMLFileReader parser, SummaWorkspaceManager workspaceManager) {
      // Workspace manager only contains workspace, so we have to create the workspace root package
      workspaceManager.setLegacyTaskMarkerHolder(new TaskMarkerHolder(parser.getRootLNElement().getChild("TaskMarkerHolder")));
      LNElement workspaceRootFolderElement = parser.getRootLNElement().getChild("WorkspaceRootFolder");
      WorkspaceFolderRoot rootFolder = new WorkspaceFolderRoot(workspaceRootFolderElement);
      workspaceManager.setWorkspaceRootFolder(rootFolder);
      // Version 23 adds no Apps workspace; it only translates one that already exists.
      WorkspaceModelInitializerUtil.relocateInaccessibleWorkspaces(rootFolder);

      // Register the translation of the Apps workspace's name, if the workspace exists.
      AppsWorkspaceElement workspaceElement = (AppsWorkspaceElement) WorkspaceModelInitializer.findWorkspaceElement(rootFolder,
            e -> e instanceof AppsWorkspaceElement);
      // Null when the imported tree has no Apps workspace; nothing is registered then.
      if (workspaceElement != null) {
         WorkspaceTranslationFinalizer
               .createFinalizer().addAttributable(workspaceElement, UIName.DE("Apps"));
      }
   }

   /**
    * Without an UploadWhitelist element, the whitelist stays unchanged and the legacy case flag is
    * set to true. Otherwise each child's text becomes one entry, in document order, duplicates
    * kept. An empty element gives an empty list.
    */
   public static void importUploadWhitelist(XMLFileReader parser, SummaWorkspaceManager workspaceManager) {
      LNElement whitelistRoot = parser.getRootLNElement().getChild("UploadWhitelist");
      Consumer<LNElement> initializeWhitelist = rootLN -> {
         ArrayList<String> whitelist = rootLN.getChildren().stream()
               .map(LNElement::getText)
               .collect(Collectors.toCollection(ArrayList::new));
         workspaceManager.setUploadWhitelist(whitelist);
      };
      Runnable keepDefaultCaseSensitive = () -> workspaceManager.setLegacyCaseForUploadWhitelist(true);
      Optional.ofNullable(whitelistRoot)
            .ifPresentOrElse(initializeWhitelist, keepDefaultCaseSensitive);
   }

   /**
    * Imports version 22 (Second VERSION with multi WORKSPACES).
    *
    * @param parser the parser to the XML file
    * @param workspaceManager the manager for all workspaces
    */
   public static void importXMLVersion22(XMLFileReader parser, SummaWorkspaceManager workspaceManager) {
      // Workspace manager only contains workspace, so we have to create the workspace root package
      workspaceManager.setLegacyTaskMarkerHolder(new TaskMarkerHolder(parser.getRootLNElement().getChild("TaskMarkerHolder")));
      LNElement workspaceRootFolderElement = parser.getRootLNElement().getChild("WorkspaceRootFolder");
      WorkspaceFolderRoot root = new WorkspaceFolderRoot(workspaceRootFolderElement);
      workspaceManager.setWorkspaceRootFolder(root);

      /*
       * Look first if the consolidation tree is already in the model. If it is not the case it will be
       * added with this method.
       */
      WorkspaceFolderRoot rootFolder = SummaRoot.current().getWorkspaceManager().getRootFolder();
      // Trees are matched by configuration, not by name, so a renamed tree is still found and not
      // added twice.
      MultidimensionalTree consolidationAreaTree = (MultidimensionalTree) findWorkspaceElement(rootFolder,
            e -> (e instanceof MultidimensionalTree) && (ConsolidatedFinancialStatementTreeConfiguration
                  .isDesignedForConsolidatedFinacialStatementNode((MultidimensionalTree) e)));
      // The new tree goes next to the consolidation area workspace, or into the root folder if
      // that workspace is missing.
      if (consolidationAreaTree == null) {
         ConsolidationAreaElementWorkspaceElement consolidationAreaElement = (ConsolidationAreaElementWorkspaceElement) findWorkspaceElement(
               rootFolder, e -> e instanceof ConsolidationAreaElementWorkspaceElement);

         // if native workspace exists add the consolidation tree to its parent folder. Else add
         // the tree to the root folder

         addConsolidationTree((AbstractFolder) (consolidationAreaElement == null ? rootFolder : consolidationAreaElement.getParent()));
      }

      /*
       * Add the SmartAccounting tree if it is missing; an existing but unlicensed one gets its
       * default name back.
       */
      WorkspaceElement smartAccountingTree = findWorkspaceElement(rootFolder,
            e -> e instanceof MultidimensionalTree && SmartAccountingTreeConfiguration.isSmartAccountingMultidimensionalTree((MultidimensionalTree) e));

      if (smartAccountingTree == null) {
         AccountingAreaWorkspaceElement smartn = (AccountingAreaWorkspaceElement) WorkspaceModelInitializer.findWorkspaceElement(rootFolder,
               e -> e instanceof AccountingAreaWorkspaceElement);
         addSmartAccountingTree((AbstractFolder) (smartn == null ? rootFolder : smartn.getParent()));
      } else {
         MultidimensionalTree existingSmart = (MultidimensionalTree) smartAccountingTree;
         // Only an unlicensed tree is reset to the default name; a licensed one keeps its current
         // name.
         if (!existingSmart.getMultidimensionaltreeConfiguration().isLicensed()) {
            existingSmart.setName((NameData) UIName.DE("Smart Accounting").translateToName());
         }
      }

      // Runs after the trees are added, so new trees are relocated too. The Apps workspace is
      // added afterwards and is never relocated in this version.
      WorkspaceModelInitializerUtil.relocateInaccessibleWorkspaces(root);
      addAppsWorkspace(rootFolder, true);
   }

   /**
    * Adds a new tree of data type 'Consolidated Financial Statement' to the workspace manager. The
    * new tree folder is added to the given parent.
    *
    * @param parent the parent of the new folder
    */
   static void addConsolidationTree(AbstractFolder parent) {
      // The German name is set at once. The finalizer registers it so that the translations can be
      // added.
      MultidimensionalTree cfs = new MultidimensionalTree(new ConsolidatedFinancialStatementTreeConfiguration());
      UIName uiName = UIName.DE("Konzernabschlüsse");
      cfs.setName((NameData) uiName);
      cfs.setParent(parent);

      //Translate the name of the tree
      WorkspaceTranslationFinalizer.createFinalizer().addAttributable(cfs, uiName);
   }

   /**
    * Creates SmartAccounting workspace element and places it either below the native workspace or
    * (in case it's missing) within the root folder.
    * 
    * @param parent the parent of the new folder
    */
   static void addSmartAccountingTree(AbstractFolder parent) {
      // Same steps as addConsolidationTree, but with the SmartAccounting configuration.
      MultidimensionalTree cfs = new MultidimensionalTree(new SmartAccountingTreeConfiguration());
      UIName uiName = UIName.DE("Smart Accounting");
      cfs.setName((NameData) uiName);
      cfs.setParent(parent);

      //Translate the name of the tree
      WorkspaceTranslationFinalizer.createFinalizer().addAttributable(cfs, uiName);
   }

   /**
    * Adds the Apps workspace to the folder of the workspace manager workspace, or to the root folder
    * if that workspace is missing.
    * 
    * @param root RootFolder
    * @param addTranslation flag if a Apps Workspace's name should be translated and added
    */
   static void addAppsWorkspace(WorkspaceFolderRoot root, boolean addTranslation) {
      WorkspaceManagerWorkspaceElement workspaceManagerElement = (WorkspaceManagerWorkspaceElement) findWorkspaceElement(root,
            e -> e instanceof WorkspaceManagerWorkspaceElement);
      // Apps goes next to the workspace manager workspace, or into the root folder if that
      // workspace is missing.
      Folder rootFolder = workspaceManagerElement == null ? root : workspaceManagerElement.getParent();
      AppsWorkspaceElement appsWorkspaceElement = new AppsWorkspaceElement();
      appsWorkspaceElement.setParent(rootFolder);
      if (addTranslation) {
         WorkspaceTranslationFinalizer.createFinalizer().addAttributable(appsWorkspaceElement, UIName.DE("Apps"));
      }
   }

   /**
    * Creates task folders in the correct location and adds all workspaces accordingly.
    *
    * @param element the LNElement representing the workspace root folder
    */
   static void addTaskFolderWorkspaces(LNElement element) {
      // -1 means no task folder was found. If several children have the TASK type, the last one
      // wins.
      long userTaskFolderOID = -1;
      for (LNElement child : element.getChildren()) {
         if ("TASK".equals(child.getValue("staticType"))) {
            userTaskFolderOID = XMLUtil.getInteger(child, "oid");
         }
      }
      if (userTaskFolderOID != -1) {
         // Throws at runtime if no identifiable has this OID.
         addMyTasksAndWatches((AbstractWorkspaceFolder) IdentifiableManager.current().getIdentifiableThrowRuntimeException(userTaskFolderOID));
      }
   }

   /**
    * Adds the workspace elements for my tasks to the corresponding folder
    * ('My tasks' first).
    *
    * @param taskFolder the folder containing My Tasks
    */
   static void addMyTasksAndWatches(AbstractWorkspaceFolder taskFolder) {
      // Workspace: My Tasks (first)
      AbstractWorkspaceElement workspaceTask = new MyTasksWorkspaceElement();
      workspaceTask.setParent(taskFolder);

      // Workspace: My Watches (second)
      AbstractWorkspaceElement workspaceWatch = new MyWatchesWorkspaceElement();
      workspaceWatch.setParent(taskFolder);

      // order is My Tasks, then My Watches
      List<FolderElement> sortedElements = new ArrayList<>(taskFolder.getChildren());
      // Both new elements are removed and then inserted at the front; the other children keep
      // their order. Example: [A, B, Tasks, Watches] becomes [Tasks, Watches, A, B].
      sortedElements.removeAll(Arrays.asList(workspaceTask, workspaceWatch));
      sortedElements.add(0, workspaceTask);
      sortedElements.add(1, workspaceWatch);
      taskFolder.sort(sortedElements);
   }

   /**
    * Finds and returns the first occurrence of a workspace element fulfilling the predicate in the
    * workspace model with the given parent workspace element. If no workspace element matching the
    * given predicate is found, null is returned.
    *
    * @param parent The parent workspace element from which to start searching
    * @param matcher the predicate the searched element has to fulfil
    * @return the element if found, null if not found.
    */
   private static WorkspaceElement findWorkspaceElement(WorkspaceElement parent, Predicate<WorkspaceElement> matcher) {
      // Depth-first, parent before children, so the result is the first match in document order.
      // Children that are not WorkspaceElements are skipped along with their subtrees.
      if (matcher.test(parent)) {
         return parent;
      } else {
         for (SearchElement element : parent.getChildren()) {
            if (element instanceof WorkspaceElement) {
               WorkspaceElement found = findWorkspaceElement((WorkspaceElement) element, matcher);
               if (found != null) {
                  return found;
               }
            }
         }
      }
      // none found
      return null;
   }

   /**
    * Registers a finalizer that updates the names of all workspace elements to the i18n based names.
    */
   static void registerNameUpdateFinalizer() {
      // Registered on the global finalizer, so it runs once the whole XML import is finished.
      XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new UpdateNamesFinalizer());
   }

   private static class UpdateNamesFinalizer implements XMLImportFinalizer.Finalizer {

      @Override
      public void execute() {

         final WorkspaceManager manager = ModelRoot.current().getWorkspaceManager();
         Tree<FolderElement> workspaceTree = new Tree<FolderElement>() {

            @Override
            @SuppressWarnings("unchecked")
            public FolderElement getRoot() {
               // Read on each call, so the walk sees the root folder that exists when the
               // finalizer runs.
               return (FolderElement) manager.getRootFolder();
            }

            @Override
            @SuppressWarnings("unchecked")
            public Iterator<? extends FolderElement> getChildren(FolderElement parent) {
               if (parent instanceof Folder) {
                  return (Iterator<? extends FolderElement>) ((Folder) parent).getChildren().iterator();
               }
               // Non-folders are leaves of the walk.
               return IteratorUtil.getEmptyIterator();
            }
         };

         Iterator<FolderElement> iterator = IteratorUtil.getTreeIterator(workspaceTree);
         while (iterator.hasNext()) {
            FolderElement element = iterator.next();
            // Only AbstractWorkspaceElements are renamed; other folder elements keep their names.
            if (element instanceof AbstractWorkspaceElement) {
               AbstractWorkspaceElement wsElement = (AbstractWorkspaceElement) element;
               UIName name = ((AbstractWorkspaceElement) element).getLegacyName();
               wsElement.setName((NameData) name);
               // Language attributes are updated so they match the new name.
               WorkspaceTranslationFinalizer.updateLanguageAttributes(wsElement, (NameData) name);
            }
         }
      }
   }
}
