/*
 * Static helpers shared by the valuation level REST resources. The query methods dispatch on the
 * runtime type of a node, testing ValuationLevel, then AbstractValuationLevelFolder, then
 * ValuationLevelRestRoot, so the first matching type wins; any other type gets an
 * IllegalArgumentException. The validate methods throw IllegalUserActionException with German user
 * text when a parent or an icon change is not allowed. The group manager and the group resource
 * call these validate methods before creating or moving a group.
 */
package com.calnolio.summa.database.model.datalevel.rql;

import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.AbstractValuationLevelFolder;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDeltaFolder;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroupFolder;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Binary;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_util.Util;

import calnolio.api.rest.Resource;

public final class ValuationLevelRestUtil
{

  /**
   * Throwing in the private constructor blocks instantiation, even through reflection.
   */
  private ValuationLevelRestUtil() throws AssertionError
  {
    throw new AssertionError("not meant to be instantiated");
  }

  /**
   * Levels count from 0 at the REST root. A folder without a parent is level 1, a valuation level
   * directly in that folder is level 2, and a valuation level with no parent folder is level 1.
   */
  public static int calculateLevel(RQLValuationLevelNode thisVLElement)
  {
    if (thisVLElement instanceof ValuationLevel)
    {
      return computeLevel((ValuationLevel) thisVLElement);
    }
    else if (thisVLElement instanceof AbstractValuationLevelFolder)
    {
      return computeFolderLevel((AbstractValuationLevelFolder) thisVLElement);
    }
    else if (thisVLElement instanceof ValuationLevelRestRoot)
    {
      return 0;
    }
    throw new IllegalArgumentException("unexpected valuationLevelNode " + thisVLElement.getClass().getName());
  }

  /**
   * Returns null only for the REST root and for a node with object ID 1100. A node without a
   * parent folder reports the valuation level model as its parent.
   */
  public static ValuationLevelFolderRQLCapable getParent(RQLValuationLevelNode thisVLElement)
  {
    if (thisVLElement instanceof ValuationLevel)
    {
      return findParentFolder((ValuationLevel) thisVLElement);
    }
    else if (thisVLElement instanceof AbstractValuationLevelFolder)
    {
      return findFolderParent((AbstractValuationLevelFolder) thisVLElement);
    }
    else if (thisVLElement instanceof ValuationLevelRestRoot)
    {
      // the root has no parent
      return null;
    }
    throw new IllegalArgumentException("unexpected valuationLevelNode " + thisVLElement.getClass().getName());
  }

  /**
   * Compares with Util.equals against object IDs 1126 and 1127, the same two IDs whose icon
   * validateThatIconIsSettable locks.
   */
  public static boolean isSubRoot(ValuationLevelFolderRQLCapable thisVLElement)
  {

    return Util.equals(thisVLElement.getObjectID(), 1126L)
           || Util.equals(thisVLElement.getObjectID(), 1127L);
  }

  /**
   * The REST root has no symbol of its own and returns the NIL constant instead of null; getBinary
   * does the same for the description.
   */
  public static Symbol getSymbol(RQLValuationLevelNode thisVLElement)
  {
    if (thisVLElement instanceof ValuationLevel)
    {
      return ((ValuationLevel) thisVLElement).getSymbol();
    }
    else if (thisVLElement instanceof AbstractValuationLevelFolder)
    {
      return ((AbstractValuationLevelFolder) thisVLElement).getSymbol();
    }
    else if (thisVLElement instanceof ValuationLevelRestRoot)
    {
      return Symbol.NIL;
    }
    throw new IllegalArgumentException("unexpected valuationLevelNode " + thisVLElement.getClass().getName());
  }

  public static Binary getBinary(RQLValuationLevelNode thisVLElement)
  {
    if (thisVLElement instanceof ValuationLevel)
    {
      return RQLUtil.getBinary(((ValuationLevel) thisVLElement).getMediaDocument());
    }
    else if (thisVLElement instanceof AbstractValuationLevelFolder)
    {
      return RQLUtil.getBinary(((AbstractValuationLevelFolder) thisVLElement).getMediaDocument());
    }
    else if (thisVLElement instanceof ValuationLevelRestRoot)
    {
      return Binary.NIL;
    }
    throw new IllegalArgumentException("unexpected valuationLevelNode " + thisVLElement.getClass().getName());
  }

  public static Iterator<RQLHierarchyElement> getChildrenIterator(RQLValuationLevelNode thisVLElement)
  {
    if (thisVLElement instanceof ValuationLevel)
    {
      // VL has no children
      return Collections.emptyIterator();
    }
    else if (thisVLElement instanceof AbstractValuationLevelFolder)
    {
      // Each child is cast to RQLHierarchyElement and copied into a new list, so the returned
      // iterator does not walk the folder's own collection.
      final List<RQLHierarchyElement> childrenList = ((AbstractValuationLevelFolder) thisVLElement)
                                                                                                   .getChildren()
                                                                                                   .stream()
                                                                                                   .map(child -> (RQLHierarchyElement) child)
                                                                                                   .collect(Collectors.toList());
      return childrenList.iterator();
    }
    else if (thisVLElement instanceof ValuationLevelRestRoot)
    {
      return ((ValuationLevelRestRoot) thisVLElement).getChildren().stream()
                                                     .map(child -> (RQLHierarchyElement) child)
                                                     .collect(Collectors.toList()).iterator();
    }
    throw new IllegalArgumentException("unexpected valuationLevelNode " + thisVLElement.getClass().getName());
  }

  public static Iterator<ValuationLevelGroup> createRelatedValuationLevelGroupIterator(ValuationLevelDelta valuationLevelDelta)
  {
    // Collecting into a set removes duplicate groups, and the resulting iteration order is not
    // defined. A delta that belongs to no group yields an empty iterator.
    return SummaRoot.current().getValuationLevelModel().getAllValuationLevelGroups().stream()
                    .filter(valuationLevelGroup -> valuationLevelGroup.containsValuationLevelDelta(valuationLevelDelta))
                    .collect(Collectors.toSet())
                    .iterator();
  }

  /**
   * The checks run in this order. A null parent fails, and the message uses the new node's name.
   * The REST root fails, and the message uses the parent's own name. Only then must the parent be
   * an AbstractValuationLevelFolder.
   */
  public static void validateValuationLevelNodeParent(NameData valNodeName, Resource parent)
  {
    if (parent == null)
    {
      throw new IllegalUserActionException(UIText.textDE("Für das Element '%1' muss das Elternelement definiert sein!")
                                                 .param("%1", valNodeName)
                                                 .build());
    }
    if (parent instanceof ValuationLevelRestRoot)
    {
      throw new IllegalUserActionException(UIText.textDE("Das Element '%1' ist nicht als Elternelement "
                                                        + "für Bewertungsebenen geeignet!")
                                                 .param("%1", parent.getName_2())
                                                 .build());
    }
    validateThatElementIsAbstractValuationLevelFolder(valNodeName, parent);
  }

  public static void validateThatElementIsAbstractValuationLevelFolder(NameData elementName, Resource potentialFolder)
  {
    if (!(potentialFolder instanceof AbstractValuationLevelFolder))
    {
      throw new IllegalUserActionException(UIText.textDE("Für das Element '%1' muss das Elternelement ein Ordner "
                                                         + "für Bewertungsebenen oder Bewertungsebenengruppen sein!")
                                                 .param("%1", elementName)
                                                 .build());
    }
  }

  /**
   * These checks look only at the parent's type: deltas need a delta folder and groups need a
   * group folder. A null parent fails as well, because instanceof is false for null.
   */
  public static void validateValuationLevelNodeParentForDelta(RQLValuationLevelNode parent)
  {
    if (!(parent instanceof ValuationLevelDeltaFolder))
    {
      throw new IllegalUserActionException(UIText.DE("Für Bewertungsebenen muss "
                                                     + "das Elternelement ein Ordner für Bewertungsebenen sein!"));
    }
  }

  public static void validateValuationLevelNodeParentForGroup(RQLValuationLevelNode parent)
  {
    if (!(parent instanceof ValuationLevelGroupFolder))
    {
      throw new IllegalUserActionException(UIText.DE("Für Bewertungsebenengruppen muss "
                                                     + "das Elternelement ein Ordner für Bewertungsebenengruppen sein!"));
    }
  }

  public static void validateThatIconIsSettable(ValuationLevelFolderRQLCapable element)
  {
    // Only object IDs 1127 and 1126 are locked; any other folder passes this check.
    if (element.getObjectID() == 1127L
        || element.getObjectID() == 1126L)
    {
      throw new IllegalUserActionException(UIText.DE("Das Symbol der Wurzelordner von Bewertungsebenen und "
                                                     + "Bewertungsebenengruppen kann nicht bearbeitet werden!"));
    }
  }

  private static int computeLevel(ValuationLevel valuationLevel)
  {
    return countDepth(0, valuationLevel.getParent());
  }

  private static int computeFolderLevel(AbstractValuationLevelFolder element)
  {
    return countDepth(-1, element);
  }

  /**
   * Adds one for each element in the parent chain, starting with the element itself, then adds one
   * more on return. For a folder without a parent, computeFolderLevel gives -1, then +1 for the
   * folder, then +1 on return, which is 1. For a level in that folder, computeLevel gives 0, +1,
   * +1, which is 2. A null element returns the starting count + 1.
   */
  private static int countDepth(int counter, Folder element)
  {
    int currentCount = counter;
    Folder currentElement = element;
    while (currentElement != null)
    {
      currentElement = currentElement.getParent();
      currentCount++;
    }
    return ++currentCount;
  }

  private static ValuationLevelFolderRQLCapable findParentFolder(ValuationLevel parentNode)
  {
    final AbstractValuationLevelFolder parentFolder = parentNode.getParent();
    if (parentNode.getObjectID() == 1100L)
    {
      // the Vl with ID 1100 has no Parent
      return null;
    }

    if (parentFolder == null)
    {
      // without a parent folder the valuation level model is the parent
      return SummaRoot.current().getValuationLevelModel();
    }

    return parentFolder;
  }

  private static ValuationLevelFolderRQLCapable findFolderParent(AbstractValuationLevelFolder thisVLFolder)
  {
    final Folder parentFolder = thisVLFolder.getParent();
    if (thisVLFolder.getObjectID() == 1100L)
    {
      // the element with ID 1100 has no Parent
      return null;
    }
    if (parentFolder == null)
    {
      // without a parent folder the valuation level model is the parent
      return SummaRoot.current().getValuationLevelModel();
    }
    // The cast expects every folder parent to implement ValuationLevelFolderRQLCapable; any other
    // Folder fails here with ClassCastException.
    return (ValuationLevelFolderRQLCapable) parentFolder;
  }

}
