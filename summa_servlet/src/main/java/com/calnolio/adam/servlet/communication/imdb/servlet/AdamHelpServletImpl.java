/*
 * Serves remote requests on the help authoring tree: it copies topics with link correction, builds
 * link, help-ID, progress, to-do, change and translation reports, creates project, topic and root
 * nodes, and updates them. Most methods look up their target by object ID through the current
 * IdentifiableManager, then delegate to the node itself or to a checker or report builder class.
 * Lookups through getIdentifiable have their IdentifiableNotFoundException wrapped in
 * ServerAccessException, while failures of getIdentifiableThrowRuntimeException are not caught
 * here. Casts to the expected node type are unchecked, so an ID of the wrong kind ends in a
 * ClassCastException.
 */
package com.calnolio.adam.servlet.communication.imdb.servlet;

import com.calnolio.adam.database.model.help.AdamHelpReportBuilder;
import com.calnolio.adam.database.model.help.AllLinksChecker;
import com.calnolio.adam.database.model.help.BrokenLinkChecker;
import com.calnolio.adam.database.model.help.HelpProjectNode;
import com.calnolio.adam.database.model.help.HelpTopicNode;
import com.calnolio.adam.database.model.help.HelpTopicRootNode;
import com.calnolio.adam.shared.HelpLanguageContainer;
import com.calnolio.adam.shared.PdfTemplateConfigContainer;
import com.calnolio.adam.shared.communication.servlet.imdb.AdamHelpServlet;
import com.calnolio.adam.shared.idcheck.HelpIDTopicObject;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.embedded.MediaDocumentObject;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.database.model.tree.FileNode2;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.servlet.communication.imdb.servlet.PanelDataDataServletImpl;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.util.Map;
import java.util.Set;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AdamHelpServletImpl extends AbstractIMDBServlet implements AdamHelpServlet {
  /**
   * @param objectID the objectID
   * @param identifiables the identifiables
   * @throws ServerAccessException if an exception occurs
   */
  @Override
  public void createCopyWithLinkCorrection(long objectID, @NotNull IdentifiableView[] identifiables)
      throws ServerAccessException {
    // Works in two passes over the same selection. The first pass copies each topic under the
    // target and records it in the shared CopyContext. The second pass fetches each copy back from
    // that context by the original's ID and corrects its links. Because correction starts only
    // after the first loop, every selected topic already has its copy registered when any link is
    // examined, and merging the loops would run correction while later copies are still missing.
    try {
      // The target lookup throws an unchecked exception on a missing ID, so only the per-topic
      // lookups below are turned into ServerAccessException.
      Node targetNode = (Node) IdentifiableManager.current().getIdentifiableThrowRuntimeException(objectID);
      CopyContext copyContext = new CopyContext(targetNode);
      for(IdentifiableView identifiable : identifiables) {
        HelpTopicNode topic = (HelpTopicNode) IdentifiableManager.current().getIdentifiable(identifiable.getObjectID());
        HelpTopicNode copy = (HelpTopicNode) topic.createCopy(targetNode, copyContext);
        targetNode.addChild(copy);
      }
      for(IdentifiableView identifiable : identifiables) {
        // The context is keyed by the original object ID, so the view's ID yields the copy made in
        // the first loop, not the original topic.
        HelpTopicNode topic = (HelpTopicNode) copyContext.getCopiedIdentifiable(identifiable.getObjectID());
        BrokenLinkChecker.correctLinks(topic, copyContext);
      }
    } catch(IdentifiableNotFoundException ex) {
      throw new ServerAccessException(ex);
    }
  }

  /**
   * @param objectID the objectID
   * @param importOnly the flag passed on to the link checker
   * @return the report
   * @throws ServerAccessException if an exception occurs
   */
  @Override
  public @NotNull SimpleTableReport readIllegalLinksReport(long objectID, boolean importOnly)
      throws ServerAccessException {
    try {
      Node targetNode = (Node) IdentifiableManager.current().getIdentifiable(objectID);
      return BrokenLinkChecker.createIllegalLinksReport(targetNode, importOnly);
    } catch(IdentifiableNotFoundException ex) {
      throw new ServerAccessException(ex);
    }
  }

  /**
   *
   * @param objectID the objectID
   * @return the report
   * @throws ServerAccessException if an exception occurs
   */
  @Override
  public @NotNull SimpleTableReport readAllLinksReport(long objectID) throws ServerAccessException {
    try {
      Node targetNode = (Node) IdentifiableManager.current().getIdentifiable(objectID);
      return AllLinksChecker.createAllLinksReport(targetNode);
    } catch(IdentifiableNotFoundException ex) {
      throw new ServerAccessException(ex);
    }
  }

  @Override
  public @NotNull SimpleTableReport readHelpIDReport(long projectID, @NotNull Map<String, HelpIDTopicObject> otherTopicObjects, int projectType) throws ServerAccessException {
    try {
      // The lookup's generic result is assigned to HelpProjectNode without an explicit cast, and a
      // NavigationException raised while looking up or building the report is rewrapped as
      // ServerAccessException.
      HelpProjectNode targetNode = IdentifiableManager.current().getIdentifiableThrowRuntimeException(projectID);
      return AdamHelpReportBuilder.createHelpIDReport(targetNode, otherTopicObjects, projectType);
    } catch (NavigationException ex) {
      throw new ServerAccessException(ex);
    }
  }

  @Override
  public @NotNull MediaDocument readAllHelpTopicNodesInProgressBelowNodeMediaDocument(long objectID) {
    // These read methods declare no checked exception, so a missing ID surfaces as the lookup's
    // runtime exception.
    Node targetNode = IdentifiableManager.current().getIdentifiableThrowRuntimeException(objectID);
    return AdamHelpReportBuilder.getAllHelpTopicNodesInProgressBelowNodeMediaDocument(targetNode);
  }

  @Override
  public @NotNull MediaDocument readAllToDosBelowNodeMediaDocument(long objectID, boolean filterDone, boolean filterOpen, @Nullable String orderBy) {
    Node targetNode = IdentifiableManager.current().getIdentifiableThrowRuntimeException(objectID);
    return AdamHelpReportBuilder.getAllToDosBelowNodeMediaDocument(targetNode, filterDone, filterOpen, orderBy);
  }

  @Override
  public void deleteToDosBelowNode(long objectID, @NotNull String user) {
    // No lookup is done here: the raw ID and user name are forwarded to the builder.
    AdamHelpReportBuilder.removeToDosBelowNode(objectID, user);
  }

  @Override
  public @NotNull MediaDocument readAllHelpTopicNodesChangedFromDateBelowNodeMediaDocument(long objectID, @NotNull Date date) {
    Node targetNode = IdentifiableManager.current().getIdentifiableThrowRuntimeException(objectID);
    return AdamHelpReportBuilder.getAllHelpTopicNodesChangedFromDateBelowNodeMediaDocument(targetNode, date);
  }

  @Override
  public @NotNull SimpleTableReport readMissingTranslationsReport(long branchID, String language, boolean paragraphs, boolean graphics, boolean files, boolean symbols) {
    // The node is looked up before the flags are checked, so a bad ID still fails even when no
    // report would be built.
    Node targetNode = IdentifiableManager.current().getIdentifiableThrowRuntimeException(branchID);
    // With paragraphs, graphics, files and symbols all false, nothing is requested and the shared
    // empty report is returned.
    if (!paragraphs && !graphics && !files && !symbols) {
      return SimpleTableReport.EMPTY;
    }
    return AdamHelpReportBuilder.createMissingTranslationsReport(targetNode, language, paragraphs, graphics, files, symbols);
  }

  @Override
  public void updateState(long objectID, byte state) {
    HelpTopicNode targetNode = IdentifiableManager.current().getIdentifiableThrowRuntimeException(objectID);
    // The state byte is stored as given, and no range is checked here.
    targetNode.setState(state);
  }

  @Override
  public @NotNull String readTranslatedName(long objectID, String language) {
    HelpTopicNode targetNode = IdentifiableManager.current().getIdentifiableThrowRuntimeException(objectID);
    return targetNode.getTranslatedName(language);
  }

  @Override
  public void updateHelpTopicNode(long objectID, @NotNull Set<Integer> deleteKeys, @NotNull Map<String, Object> updatePanelData)
      throws ServerAccessException {
    try {
      HelpTopicNode targetNode = (HelpTopicNode) IdentifiableManager.current().getIdentifiable(objectID);
      // Replaced objects are deleted before the new panel data is written, so the deletion works
      // on the node as it stood before this update.
      targetNode.deleteReplacedObjects(deleteKeys);
      PanelDataDataServletImpl.setPanelData(targetNode, updatePanelData);
    } catch(IdentifiableNotFoundException ex) {
      throw new ServerAccessException(ex);
    }
  }

  @Override
  public void updateMediaDocumentObject(long objectID, int propKey, String objectKey, MediaDocumentObject object)
      throws ServerAccessException {
    try {
      HelpTopicNode targetNode = (HelpTopicNode) IdentifiableManager.current().getIdentifiable(objectID);
      targetNode.replaceMediaDocumentObject(propKey, objectKey, object);
    } catch(IdentifiableNotFoundException ex) {
      throw new ServerAccessException(ex);
    }
  }

  @Override
  public void updateObjectTranslationState(long objectID, int propKey, HelpLanguageContainer.TranslationState state)
      throws ServerAccessException {
    try {
      HelpTopicNode targetNode = (HelpTopicNode) IdentifiableManager.current().getIdentifiable(objectID);
      targetNode.setObjectTranslationState(propKey, state);
    } catch(IdentifiableNotFoundException ex) {
      throw new ServerAccessException(ex);
    }
  }

  @Override
  public void createHelpProjectNode(long parentID, Name name)
      throws ServerAccessException {
    try {
      Node targetNode = (Node) IdentifiableManager.current().getIdentifiable(parentID);
      HelpProjectNode newNode = new HelpProjectNode();
      // The new node is attached to its parent before it is named. The parent may be any Node
      // here, while createHelpTopicNode requires a HelpTopicNode parent and
      // createHelpTopicRootNode a HelpProjectNode parent.
      targetNode.addChild(newNode);
      // The Name is cast to NameData, so a Name of another implementation fails with
      // ClassCastException after the node has already been added as a child; the same order holds
      // in the other two create methods.
      newNode.setName((NameData) name);
    } catch(IdentifiableNotFoundException ex) {
      throw new ServerAccessException(ex);
    }
  }

  @Override
  public void createHelpTopicNode(long parentID, Name name)
      throws ServerAccessException {
    try {
      HelpTopicNode targetNode = (HelpTopicNode) IdentifiableManager.current().getIdentifiable(parentID);
      HelpTopicNode newNode = new HelpTopicNode();
      targetNode.addChild(newNode);
      newNode.setName((NameData) name);
    } catch(IdentifiableNotFoundException ex) {
      throw new ServerAccessException(ex);
    }
  }

  @Override
  public void createHelpTopicRootNode(long parentID, Name name) throws ServerAccessException {
    try {
      HelpProjectNode targetNode = (HelpProjectNode) IdentifiableManager.current().getIdentifiable(parentID);
      HelpTopicRootNode newNode = new HelpTopicRootNode();
      targetNode.addChild(newNode);
      newNode.setName((NameData) name);
    } catch(IdentifiableNotFoundException ex) {
      throw new ServerAccessException(ex);
    }
  }

  @Override
  public boolean readIsSecondaryLanguageEnabled(long objectID) throws ServerAccessException {
    try {
      HelpTopicNode targetNode = (HelpTopicNode) IdentifiableManager.current().getIdentifiable(objectID);
      return targetNode.isSecondaryLanguageEnabled();
    } catch(IdentifiableNotFoundException ex) {
      throw new ServerAccessException(ex);
    }
  }

  @Override
  public PdfTemplateConfigContainer readPdfTemplateConfig(long objectID) throws ServerAccessException {
    try {
      HelpProjectNode targetNode = (HelpProjectNode) IdentifiableManager.current().getIdentifiable(objectID);
      return targetNode.getPdfTemplateConfig();
    } catch(IdentifiableNotFoundException ex) {
      throw new ServerAccessException(ex);
    }
  }

  @Override
  public String readDownloadKey(long objectID) throws ServerAccessException {
    try {
      FileNode2 fileNode2 = (FileNode2) IdentifiableManager.current().getIdentifiable(objectID);
      // The key is produced by the file node on each call, and this method stores nothing.
      return fileNode2.createDownloadKey();
    } catch (IdentifiableNotFoundException e) {
      throw new ServerAccessException(e);
    }
  }
}
