package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.ArrayList;
import java.util.List;

import ln.imdb.locking.LockOwner;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * {@link ColumnHandler} for rows which allow to choose the element which should contain the parsed data.
 * </p>
 */
public class IdentifyElementColumnHandler extends AbstractColumnHandler<ElementHandler<?>>
{
  /**
   * Column name holding the category of the element.
   */
  public static final String CATEGORY = "Category";

  /**
   * Column name for the attribute which should be used for identification of the element.
   */
  static final String ID_ATTRIBUTE = "ID_Attribute";

  /**
   * Column name holding the identifier of the element.
   */
  public static final String ID = "ID";

  public IdentifyElementColumnHandler(List<String> columnTitles) throws LNActionException
  {
    super(columnTitles, new ArrayList<Column>()
    {
      {
        add(new Column(CATEGORY, true));
        add(new Column(ID_ATTRIBUTE, false));
        add(new Column(ID, true));
      }
    });
  }

  @Override
  public void checkColumnsAndHandleRow(@NotNull RowContext<ElementHandler<?>> cellContext, LockOwner lockOwner) throws LNActionException
  {
    // This check runs before the inherited handling, so a failure here stops the row before the
    // superclass processes it.
    checkForNonFilledNecessaryColumn(cellContext);

    super.checkColumnsAndHandleRow(cellContext, lockOwner);
  }

  @Override
  protected void handleCheckedRow(@NotNull RowContext<ElementHandler<?>> cellContext) throws LNActionException
  {
    ElementHandler<?> handler = ColumnHandlerFactory.getElementHandlerForInput(getStringValueFor(CATEGORY, cellContext));
    // The handler chosen by the Category cell is stored on the row context before loading, so the
    // context holds it even if loading throws.
    cellContext.setHandler(handler);

    String defaultAttributeValue = getStringValueFor(ID_ATTRIBUTE, cellContext);
    // ID_Attribute is optional, so the attribute passed here may be empty. The same value then
    // becomes the row's default attribute.
    handler.loadIdentifiable(defaultAttributeValue, getStringValueFor(ID, cellContext), ObjectHandler.PermissionCheckType.WRITE, cellContext.getAttributableCache(), false);
    cellContext.setDefaultAttribute(defaultAttributeValue);
  }

  @Override
  protected boolean isCorrectHandler(ObjectHandler<?> handler)
  {
    // This column handler may always be used.
    return true;
  }
}
