package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.PersistentLegalEntityPartnerItem;
import com.calnolio.summa.database.model.susaimport.Assignment;
import com.calnolio.summa.database.model.susaimport.PersistentAssignment;
import com.calnolio.summa.database.model.susaimport.SuSaAssignmentTable;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * {@link ColumnHandler} implementation which reads rows defining the mapping of source names to target elements of an import mapping table.
 * </p>
 *
 */
public class ImportMappingTableColumnHandler extends AbstractColumnHandler<ElementHandler<?>>
{
  /**
   * Column name for the unique name of the mapping.
   */
  static final String SOURCE_NAME = "SourceName";

  /**
   * Column name for the id of the target dimension of the mapping.
   */
  static final String TARGET_DIMENSION_ID = "TargetDimensionID";

  /**
   * Column name for the id of the target element of the mapping.
   */
  static final String TARGET_ELEMENT_ID = "TargetElementID";

  /**
   * Column name for the attribute of the target element of the mapping.
   */
  static final String TARGET_ELEMENT_ATTRIBUTE = "TargetElement_Attribute";

  /**
   * Column name for the id of a partner element to extend a mapping.
   */
  static final String TARGET_FIX_PARTNER_ELEMENT_ID = "TargetFixPartnerElementID";

  /**
   * The extended account assignments of the current row's table indexed by their source name, rebuilt for every row
   */
  private Map<String, Assignment> assignmentsBySourceName;

  public ImportMappingTableColumnHandler(List<String> columnTitles) throws LNActionException
  {
    super(columnTitles, new ArrayList<Column>()
    {
      {
        add(new Column(SOURCE_NAME, true));
        add(new Column(TARGET_DIMENSION_ID, true));
        add(new Column(TARGET_ELEMENT_ID, true));
        add(new Column(TARGET_ELEMENT_ATTRIBUTE, false));
        add(new Column(TARGET_FIX_PARTNER_ELEMENT_ID, false));
      }
    });
  }

  @Override
  protected void handleCheckedRow(@NotNull RowContext<ElementHandler<?>> cellContext) throws LNActionException
  {
    // Rows are skipped without error unless the row handler has an element, is an
    // ImportMappingTableElementHandler and is an assignment table. The casts further down rely on
    // this guard.
    if (!cellContext.getHandler().hasElement() || !(cellContext.getHandler() instanceof ImportMappingTableElementHandler) ||
        !((ImportMappingTableElementHandler) cellContext.getHandler()).isAssignmentTable())
      return;

    String sourceName = Assignment.validateSourceName(getStringValueFor(SOURCE_NAME, cellContext));
    String targetDimensionID = getStringValueFor(TARGET_DIMENSION_ID, cellContext);
    String targetAccountID = getStringValueFor(TARGET_FIX_PARTNER_ELEMENT_ID, cellContext);
    // An empty source name after validation skips the row silently. This happens before the
    // dimension check, so such rows never raise the missing-category error.
    if (StringUtil.isEmpty(sourceName))
    {
      return;
    }
    if (StringUtil.isEmpty(targetDimensionID))
    {
      throw LNActionException.createInternalError(UIText.textDE("Für die Zuordnung mit dem Datenquellnamen '%1' wurde keine Zielkategorie angegeben!").param("%1", Text.safeValueOf(sourceName)).build());
    }

    ElementHandler<? extends Identifiable> targetDimensionHandler = ColumnHandlerFactory.getElementHandlerForInput(targetDimensionID);

    // assign is the mapping inside the target dimension. accountAssign is the extended-account
    // mapping with the same source name, taken from the cached map.
    Assignment assign = findAssignment(cellContext, targetDimensionID, sourceName, targetDimensionHandler);
    Assignment accountAssign = findAssignmentBySourceName(cellContext, sourceName);

    PersistentLegalEntityPartnerItem targetAccount = null;

    String targetElementID = getStringValueFor(TARGET_ELEMENT_ID, cellContext);
    if (StringUtil.isEmpty(targetElementID))
    {
      throw LNActionException.createInternalError(UIText.textDE("Für die Zuordnung mit dem Datenquellnamen '%1' wurde kein Ziel angegeben!").param("%1", Text.safeValueOf(sourceName)).build());
    }
    // "[DELETE]" in the partner column is matched case-insensitively and is never resolved as an
    // id. Any other non-empty value must parse as a long oid.
    if (targetAccountID != null && !targetAccountID.isEmpty() && !targetAccountID.equalsIgnoreCase("[DELETE]") )
    {
      targetAccount = findPartnerItem(targetAccountID);
    }

    String targetAttributeValue = getStringValueFor(TARGET_ELEMENT_ATTRIBUTE, cellContext);

    // delete the mapping on the target
    if (targetElementID.equals("[DELETE]"))
    {
      // Deleting the target mapping also deletes the extension mapping with the same source name.
      // If the target dimension has no such mapping, the row fails even when an extension mapping
      // exists. This marker is matched case-sensitively, unlike the partner column.
      if (assign != null)
      {
        ((ImportMappingTableElementHandler) cellContext.getHandler()).deleteAssignment2(assign);
        if (accountAssign != null)
        {
          ((ImportMappingTableElementHandler) cellContext.getHandler()).deleteAssignment2(accountAssign);
          return;
        } // if (accountAssign != null)
        return;
      } // if (assign != null)
      throw LNActionException.createInternalError(UIText.textDE("Die Zuordnung mit dem Datenquellnamen '%1' konnte nicht gefunden werden!").param("%1", Text.safeValueOf(sourceName)).build());
    } // if(targetElementID.equals("[DELETE]"))
    // The target is resolved with a READ permission check and throws if it is not found. The oid
    // check below applies to the target only when the dimension handler is a
    // PartnerElementHandler.
    Identifiable target = targetDimensionHandler.searchIdentifiableThrowException(targetAttributeValue, targetElementID, ObjectHandler.PermissionCheckType.READ, cellContext.getAttributableCache());

    // the partner 'Wert des Kontos' (oid 4203) must neither be the target nor the partner extension of a mapping
    boolean targetIsAccount = targetDimensionHandler instanceof PartnerElementHandler && target.getObjectID() == 4203L;
    boolean accountIsAccount = targetAccount != null && targetAccount.getObjectID() == 4203L;
    if (targetIsAccount || accountIsAccount)
    {
      throw LNActionException.createInternalError(UIText.DE("Der Partner 'Wert des Kontos' darf keiner Datenquelle zugeordnet werden!"));
    }

    // update the target if the mapping changed
    if (assign != null && !Util.equals(assign.getTarget(), target))
    {
      ((ImportMappingTableElementHandler) cellContext.getHandler()).setAssignmentTarget2(assign, target);
    }
    // add the new mapping
    if (assign == null)
    {
      ((ImportMappingTableElementHandler) cellContext.getHandler()).addAssignment3(sourceName, null, target, false);
    }

    // delete the Partner-Extension-Mapping if not needed anymore
    if (targetAccountID != null && targetAccountID.equalsIgnoreCase("[DELETE]") && accountAssign != null)
    {
      ((ImportMappingTableElementHandler) cellContext.getHandler()).deleteAssignment2(accountAssign);
      return;
    } // if(targetAccountID)

    // add or update the Partner-Extension-Mapping if needed
    if (targetAccountID == null || targetAccountID.isEmpty())
    { // not have an partner-id, so there is no extension mapping
      // An empty partner column leaves any existing extension mapping untouched.
      return;
    } // if(targetAccountID)
    // When the extension mapping already points to this partner, neither branch acts.
    if (accountAssign != null && !Util.equals(accountAssign.getTarget(), targetAccount))
    {
      ((ImportMappingTableElementHandler) cellContext.getHandler()).setAssignmentTarget2(accountAssign, targetAccount);
      return;
    } // if(changed)
    // This is reached with a null targetAccount only when the partner column is "[DELETE]" and no
    // extension mapping exists, so that case changes nothing.
    if (accountAssign == null && targetAccount != null)
    {
      ((ImportMappingTableElementHandler) cellContext.getHandler()).addAssignment2(sourceName, null, targetAccount, false, PersistentAssignment.AssignmentType.Extended_Account);
    } // if (accountAssign == null)
  }

  @Override
  protected boolean isCorrectHandler(ObjectHandler<?> handler)
  {
    // Only import mapping table handlers are accepted. handleCheckedRow additionally requires an
    // assignment table.
    return handler instanceof ImportMappingTableElementHandler;
  }

  private PersistentLegalEntityPartnerItem findPartnerItem(String targetAccountID) throws LNActionException
  {
    try
    {
      // Blank, non-numeric or out-of-range input throws NumberFormatException, which is reported
      // as a non-integer value.
      long partnerId = Long.parseLong(targetAccountID);
      Identifiable identifiable = IdentifiableManager.current().getIdentifiableThrowRuntimeException(partnerId);
      if (!(identifiable instanceof PersistentLegalEntityPartnerItem))
      {
        throw LNActionException.createInternalError(UIText.textDE("Das Objekt mit der oid '%1' ist nicht Teil der Category '%2'!").param("%1", identifiable.getObjectID()).param("%2", UIText.DE("Partner")).build());
      }

      return (PersistentLegalEntityPartnerItem) identifiable;
    }
    catch (NumberFormatException e)
    {
      throw LNActionException.createInternalError(UIText.textDE("Die Zeichenkette '%1' konnte nicht als Ganzzahl interpretiert werden!").param("%1", Text.valueOf(targetAccountID)).build(), e);
    }
  }

  private Map<String, Assignment> getAssignmentsBySourceName(RowContext<ElementHandler<?>> cellContext)
  {
    // The map is rebuilt on every call from the element of the current row, so it reflects the
    // mappings added or deleted by earlier rows. If two extension assignments share a source
    // name, the last one iterated wins.
    {
      this.assignmentsBySourceName = new HashMap<String, Assignment>();
      final Iterator<Assignment> assignmentIter = ((SuSaAssignmentTable) ((ImportMappingTableElementHandler) cellContext.getHandler()).getElement()).getExtendedAccountAssignments();
      while (assignmentIter.hasNext())
      {
        Assignment nextAssignment = assignmentIter.next();
        assignmentsBySourceName.put(nextAssignment.getSourceName(), nextAssignment);
      } // while(assignmentIter.hasNext())
    }
    return this.assignmentsBySourceName;
  }

  private Assignment findAssignmentBySourceName(RowContext<ElementHandler<?>> cellContext, String sourceName)
  {
    return getAssignmentsBySourceName(cellContext).get(sourceName);
  }

  /**
   * Searches the assignments of the given target dimension for the one with the given external <em>source</em> name.
   */
  private static Assignment findAssignment(RowContext<ElementHandler<?>> cellContext, String targetDimensionID, String source, ElementHandler<? extends Identifiable> targetDimensionHandler) throws LNActionException
  {
    Iterator<? extends Assignment> assignIter = ((ImportMappingTableElementHandler) cellContext.getHandler()).getAssignmentsFor(targetDimensionID, targetDimensionHandler);
    while (assignIter.hasNext())
    {
      Assignment assign = assignIter.next();
      // This is an exact, case-sensitive match, and the first matching assignment is returned.
      if (assign.getSourceName().equals(source))
      {
        return assign;
      }
    }
    return null;
  }
}
