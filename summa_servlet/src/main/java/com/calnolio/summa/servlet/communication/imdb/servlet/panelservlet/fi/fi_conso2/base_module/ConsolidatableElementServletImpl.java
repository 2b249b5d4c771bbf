package com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.fi.fi_conso2.base_module;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.FinancialAreaDependencyManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.shared.communication.servlet.imdb.ConsolidatableElementServlet;
import com.calnolio.summa.shared.delayedexecution.PasteOrganizationElementsParameter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Server side of tree edits shared by consolidatable elements: pasting by copy or move, listing
 * children and storing their order. When an addressed oid cannot be found, the caller gets a
 * ServerAccessException.
 */
public class ConsolidatableElementServletImpl extends AbstractIMDBServlet implements ConsolidatableElementServlet {

  @Override
  public void createCopyOfElement(final PasteOrganizationElementsParameter pasteOrganizationElementsParameter)
      throws ServerAccessException {
    pasteElements(pasteOrganizationElementsParameter.getParentOid(),
        pasteOrganizationElementsParameter.getOidsOfObjectsToPaste(), pasteOrganizationElementsParameter.isCopy());
  }


  /**
   * pastes the given Elements to specified target
   * 
   * @param targetObjectID
   *          the target to which they are pasted
   * @param objectIDs
   *          the elements which are pasted
   * @param isCopy
   *          if true a copy of the elements is created and pasted, else the elements are moved to the target
   * @throws ServerAccessException
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private void pasteElements(long targetObjectID, List<Long> objectIDs, boolean isCopy) throws ServerAccessException {
    // The target is resolved once, before the loop, so a missing target aborts before any element
    // is touched.
    try {
      IdentifiableManager im = IdentifiableManager.current();
      AbstractConsolidatableElement targetElement =
          (AbstractConsolidatableElement) im.getIdentifiable(targetObjectID);
      // A null list pastes nothing. Elements are handled in list order and are not rolled back, so
      // a failure part way leaves the earlier ones pasted.
      if (objectIDs != null) {
        for (Long oid : objectIDs) {
          // A missing source oid ends the loop and is turned into a ServerAccessException by the
          // outer catch.
          AbstractConsolidatableElement currentObject =
              (AbstractConsolidatableElement) im.getIdentifiable(oid);
          try {
            if (isCopy) {
              // Each element gets its own empty set, so nothing carries over between the copies of
              // different elements.
              currentObject.createCopy(targetElement, new HashSet<>());
            } else {
              // The parent must be set before updateTree, because notifyAdded walks getParent to
              // reach the new ancestors.
              currentObject.getChildParentSupport().setParent(targetElement);
              updateTree(currentObject);
            }
          } catch (IdentifiableNotFoundException e) {
            // Rethrown so the outer catch wraps it the same way as a missing target.
            throw unwrap(e);
          }
        }
      }
    } catch (IdentifiableNotFoundException e) {
      throw new ServerAccessException(e);
    }
  }

  private static IdentifiableNotFoundException unwrap(IdentifiableNotFoundException e) {
    return e;
  }

  /**
   * Updates the portions of the tree affected by a move operation.
   *
   * @param currentObject
   *          the moved node
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private void updateTree(@NotNull AbstractConsolidatableElement<? extends ConsolidatableElement<?>> currentObject) {
    // For every node, moved-away is sent before added. The children are then visited depth first,
    // so each descendant is registered again under its new ancestors. Recursion depth follows tree
    // depth.
    notifyMovedAway(currentObject);
    notifyAdded(currentObject);
    final Iterator childIterator = currentObject.getChildParentSupport().getChildIterator();
    while (childIterator.hasNext()) {
      updateTree((AbstractConsolidatableElement) childIterator.next());
    }
  }

  /**
   * Notifies the dependency manager that the element was moved away from its previous parent.
   *
   * @param obj
   *          the moved away element
   */
  private void notifyMovedAway(@NotNull AbstractConsolidatableElement<? extends ConsolidatableElement<?>> obj) {
    FinancialAreaDependencyManager.subjectMovedAway(obj);
  }

  /**
   * Notifies the dependency manager that the element was added to the element itself and each of its ancestors.
   *
   * @param obj
   *          the moved element
   */
  @SuppressWarnings("rawtypes")
  private void notifyAdded(@NotNull AbstractConsolidatableElement<? extends ConsolidatableElement<?>> obj) {
    // The do-while always notifies obj itself, even if obj carries one of the stop ids. An
    // ancestor with a stop id is never notified, and neither is anything above it. A null parent
    // also ends the walk.
    Object current = obj;
    // walk up the parents, stopping at the fixed root elements 1401 and 4601
    do {
      FinancialAreaDependencyManager.subjectAdded(obj, (DefaultIdentifiable) current);
      current = ((ChildParentSupportHolder) current).getParent();
    } while (current != null && ((ChildParentSupportHolder) current).getObjectID() != 1401L
        && ((ChildParentSupportHolder) current).getObjectID() != 4601L);
  }

  @NotNull
  @Override
  public List<IdentifiableView> readChildrenList(long parentOID) throws ServerAccessException {
    try {
      @SuppressWarnings("rawtypes")
      ChildParentSupportHolder childParentSupportHolder = (ChildParentSupportHolder) IdentifiableManager
          .current().getIdentifiable(parentOID);
      return SarahServerUtil.convertToIdentifiableViewArrayList(childParentSupportHolder.getChildParentSupport()
          .getSortableChildren());
    } catch (IdentifiableNotFoundException e) {
      throw new ServerAccessException(e);
    }
  }

  @Override
  public void updateSortChildrenAlphabetically(long objectID, boolean sortAlphabetically)
      throws ServerAccessException {
    try {
      @SuppressWarnings("rawtypes")
      ChildParentSupportHolder obj = (ChildParentSupportHolder) IdentifiableManager
          .current().getIdentifiable(objectID);
      obj.getChildParentSupport().setSortAlphabetically(sortAlphabetically);
    } catch (IdentifiableNotFoundException e) {
      throw new ServerAccessException(e);
    }
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void executeWritingSortChildren(long parentElementOID,
      @NotNull List<IdentifiableView> sortableChildrenViewList) throws ServerAccessException {
    // The order of the view list becomes the new child order. The views are turned back into
    // identifiables before sort rewrites the indices.
    try {
      IdentifiableManager identifiableManager = IdentifiableManager.current();
      // get the parent element from the IMDB using the oid
      ChildParentSupportHolder parent = (ChildParentSupportHolder) identifiableManager.getIdentifiable(parentElementOID);
      List sortedChildren = SarahServerUtil.convertToIdentifiablesArrayList(sortableChildrenViewList);

      // update sortIndices
      parent.getChildParentSupport().sort(sortedChildren);
    } catch (IdentifiableNotFoundException e) {
      throw new ServerAccessException(e);
    }
  }
}
