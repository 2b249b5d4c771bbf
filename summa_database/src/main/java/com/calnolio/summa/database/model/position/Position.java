package com.calnolio.summa.database.model.position;

import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.changeevent.database.model.ChangeEventContextProvider;
import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.HiddenNameParameter;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.fi_api.common.CustomFailureReason;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.server.model.Sortable;
import com.calnolio.identifiable.server.model.XMLClassNameConverter;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.xml.LisaXMLUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.changeevent.util.parameter.ParentParameter;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.comment.CommentManager;
import com.calnolio.summa.database.model.statistic.PersistentAssignmentStateController;
import com.calnolio.summa.database.notification.PositionEditEvent;
import com.calnolio.summa.database.notification.PositionInsertEvent;
import com.calnolio.summa.database.notification.PositionNotificationKey;
import com.calnolio.summa.database.notification.PositionRemoveEvent;
import com.calnolio.summa.shared.FinancialNavigationPoint;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.datamodel.SummaOptionalStructureChangeHint;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.base_data.text.VarChar;
import ln.base_locale.BaseLocaleManager;
import ln.base_reflection.ReflectionUtil;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract base class for all positions.
 * Contains frontend attributes (symbol, row format).
 * Positions are organized in a tree structure.
 */
public abstract class Position extends DefaultIdentifiable implements Sortable<Position>, ChangeEventOwner,
    ChangeEventContextProvider, Navigatable, SearchElement, DefaultObjectGraphMember
{

  /**
   * Creates a tree data node for this position.
   *
   * @param symbol
   *          symbol to use
   * @param rowFormat
   *          row format to use
   * @return the data node
   */
  public abstract PositionTreeDataNode createTreeDataNode(@NotNull final Symbol symbol, final int rowFormat);

  @NotNull
  public UIText getPositionType()
  {
    return UIText.DE("Position");
  }

  /**
   * Returns the list index of this node.
   *
   * @return the index
   */
  protected final int getListIndex()
  {
    final Transaction txn = Transaction.current();
    return (Integer) getFieldSlot(listIndexKey, txn);
  }

  protected void validateName(final NameData name)
  {
    IdentifiableUtil.validateNamePresence(name);
  }

  @Override
  protected void doKill(final Set<OptionalStructureChangeHint> hints)
  {
    // The hidden-name event is recorded first, while the name and the parent link are still
    // intact.
    ChangeEventService.get().create(this, this, 1008, new ChangeEventParameter[]{new HiddenNameParameter(getNameData())});

    // Iterates over a copy because killing a child detaches it from this list through removeChild.
    // Children already marked deleted are skipped.
    for (final Position child : new ArrayList<>(getChildren()))
    {
      if (!IdentifiableManager.current().isDeleted(child.getObjectID()))
      {
        child.kill(hints);
      }
    }
    // The parent is detached only after all children are killed, so the parent's list indices are
    // renumbered once for this position.
    final Position btnParent = getParent();
    if (btnParent != null)
    {
      btnParent.removeChild(this, Collections.emptySet());
    }

    CommentManager.dimensionObjectKilled(this);
    // leaves the model's indexes and names, as every killed identifiable does
    super.doKill(hints);
  }

  /**
   * Creates a navigation point by returning a Summa navigation point.
   */
  @Override
  public InternalNavigationPoint createNavigationPoint() throws NavigationException
  {
    final FinancialPositionModel financialModel = getPositionModel();
    final FinancialNavigationPoint point = new FinancialNavigationPoint(financialModel.getSectionClass().getKey(), financialModel.getNameData());

    point.getInternalURL().putObjectID(getObjectID());
    // Whether navigation is allowed depends on the position model's permission.
    return point.checkPermission(financialModel.getPermission(false));
  }

  /**
   * Creates an edit change event for this position.
   */
  public final void createEditChangeEvent()
  {
    ChangeEventService.get().create(this, this, 1007, new ChangeEventParameter[0]);
  }

  @Override
  public final short getChangeEventCategoryID()
  {
    return 51;
  }

  @Override
  public long getChangeEventContextOID()
  {
    return getPositionModel().getObjectID();
  }

  @Override
  public final NotificationKey getNotificationKey()
  {
    final FinancialPositionModel positionModel = getPositionModel();
    // Returns null when the position belongs to no model. getWorkspaceName and
    // getWriteAccessPermissions fall back in the same case.
    if (positionModel == null)
    {
      return null;
    }
    return new PositionNotificationKey(getPositionModel().getObjectID());
  }

  @Override
  public IdentifiableEditEvent createEditEvent()
  {
    // The edit event carries the position's current index among its siblings.
    return new PositionEditEvent(getNotificationKey(), this, getListIndex());
  }

  @Override
  public IdentifiableInsertEvent createInsertEvent(final Identifiable parent, final int idx)
  {
    return new PositionInsertEvent(parent.getNotificationKey(), this, parent, idx);
  }

  @Override
  public IdentifiableRemoveEvent createRemoveEvent(final Identifiable parent, final int idx)
  {
    return new PositionRemoveEvent(parent.getNotificationKey(), this, parent, idx);
  }

  public abstract void setParentPosition(final Position parentPosition, final ParentPositionChangeProperties properties);

  protected void fillWithKillRejectingReasons(@NotNull final List<MediaBlock> blockList)
  {
    final ListBlock listBlock = new ListBlock(false);
    // Counts every rejecting child, though only the first ten get a bullet. Example: 13 rejecting
    // children give 10 named bullets and a final "3 weitere..." bullet.
    int numChildren = 0;

    for (final Position child : getChildren())
    {
      if (child.getKillRejectingReasons().isPresent())
      {
        // limit bullets to 10
        if (numChildren < 10)
        {
          listBlock.addBullet(new ListBulletBlock(new ParagraphBlock(new HyperlinkContent(child.getModelLocaleName(), InternalURL.create(child.getObjectID()).toString()))));
        }
        ++numChildren;
      }
    }

    // Nothing is added to blockList when no child rejects the kill.
    if (listBlock.getChildCount() > 0)
    {
      Data text;
      // The plural heading is used only when more than one child rejects.
      if (numChildren > 1)
      {
        // "Die untergeordneten Positionen k\u00f6nnen nicht gel\u00f6scht werden."
        text = UIText.DE("Die untergeordneten Positionen k\u00f6nnen nicht gel\u00f6scht werden.");
      }
      else
      {
        // "Die untergeordnete Position kann nicht gel\u00f6scht werden."
        text = UIText.DE("Die untergeordnete Position kann nicht gel\u00f6scht werden.");
      }

      blockList.add(new ParagraphBlock(new TextContent(text)));

      // limit bullets to 10
      if (numChildren > 10)
      {
        // "%1 weitere..."
        listBlock.addBullet(new ListBulletBlock(new ParagraphBlock(new TextContent(UIText.textDE("%1 weitere...").param("%1", Math.abs(numChildren - 10)).build()))));
      }
      blockList.add(listBlock);
    }
  }

  protected abstract boolean checkChildConstraints(final Position child);

  /**
   * Add a child to the child list.
   * Inserts the child at the given index and updates the list indices.
   *
   * @param child
   *          to add
   * @param index
   *          to insert the child
   * @param hints
   *          hints how to treat this method call
   */
  protected void addChildToIndex(final Position child, int index, final Set<OptionalStructureChangeHint> hints)
  {
    final Transaction txn = Transaction.current();

    // All checks run before the list is touched, so a rejected add leaves the children and their
    // indices unchanged.
    if (!hints.contains(SummaOptionalStructureChangeHint.DO_NOT_CHECK_CHILD_CONTAINED) && ((PersistentList<Position>) getFieldSlot(childrenKey, txn)).contains(child))
    {
      throw new IllegalArgumentException("child " + child + ", oid: " + child.getObjectID() + ", already added @ " + this + ", oid: " + getObjectID());
    }

    // Child constraints are enforced only once the model is initialized, so they do not apply
    // while the model is still being built.
    if (ModelRoot.isModelInitialized() && !checkChildConstraints(child))
    {
      throw new IllegalArgumentException("snh: child " + child + " not allowed @" + this + "!");
    }

    if (!allowsWriteAccess())
    {
      // "Sie sind nicht berechtigt, eine Position unterhalb von '%1' anzulegen."
      final String errorMsg = UIText.textDE("Sie sind nicht berechtigt, eine Position unterhalb von '%1' anzulegen.").param("%1", VarChar.valueOf(toString())).build().translate(BaseLocaleManager.getDataFormatContext()).toString();
      throw new ActorRuntimeException(Failure.ofReason(CustomFailureReason.NO_PERMISSION, errorMsg));
    }

    ((PersistentList<Position>) getFieldSlot(childrenKey, txn)).add(index, child);

    // The new child's index is set here even when sibling renumbering is suppressed by a hint.
    child.setFieldSlot(index, listIndexKey, txn);

    // update indices of the following siblings
    if (!hints.contains(SummaOptionalStructureChangeHint.DO_NOT_UPDATE_LIST_INDICES_ON_SIBLINGS))
    {
      // Renumbers from the insertion point on. Example: inserting x at 1 into [a, b, c] gives [a,
      // x, b, c] with x=1, b=2, c=3.
      for (int i = index; i < ((PersistentList<Position>) getFieldSlot(childrenKey, txn)).size(); i++)
      {
        ((PersistentList<Position>) getFieldSlot(childrenKey, txn)).get(i).setFieldSlot(i, listIndexKey, txn);
      }
    }

    // The insert event is scheduled only after the list and indices are updated.
    scheduleModelInsertEvent(child, index);
  }

  /**
   * Removes a child from the child list.
   *
   * @param child
   *          to remove
   * @param hints
   *          hints how to treat this method call
   */
  protected final void removeChild(Position child, Set<OptionalStructureChangeHint> hints)
  {
    final Transaction txn = Transaction.current();
    // The child is located by its stored list index, so that index must be kept accurate. A value
    // of -1 marks a detached child and fails the check.
    final int index = child.getListIndex();

    // With DO_NOT_CHECK_CHILD_CONTAINED the index is not validated, and whatever sits at that
    // position is removed.
    if (!hints.contains(SummaOptionalStructureChangeHint.DO_NOT_CHECK_CHILD_CONTAINED)
        && (index < 0 || !child.equals(((PersistentList<Position>) getFieldSlot(childrenKey, txn)).get(index))))
    {
      throw new IllegalArgumentException("child " + child + ", oid: " + child.getObjectID() + ", no child of " + this + ", oid: " + getObjectID());
    }

    // The remove event is scheduled before the removal, while the index still refers to the child.
    scheduleModelRemoveEvent(child, index);

    // remove
    ((PersistentList<Position>) getFieldSlot(childrenKey, txn)).remove(index);
    // Marks the child as detached.
    child.setFieldSlot(-1, listIndexKey, txn);

    // update indices of the following siblings
    if (!hints.contains(SummaOptionalStructureChangeHint.DO_NOT_UPDATE_LIST_INDICES_ON_SIBLINGS))
    {
      for (int i = index; i < ((PersistentList<Position>) getFieldSlot(childrenKey, txn)).size(); i++)
      {
        ((PersistentList<Position>) getFieldSlot(childrenKey, txn)).get(i).setFieldSlot(i, listIndexKey, txn);
      }
    }
  }

  /**
   * Returns the children of this position.
   *
   * @return the children as a list
   */
  @Override
  public List<Position> getChildren()
  {
    final Transaction txn = Transaction.current();
    // Callers get a read-only view; changes to the children go through addChildToIndex and
    // removeChild.
    return CollectionUtil.unmodifiableList((PersistentList<Position>) getFieldSlot(childrenKey, txn));
  }

  /**
   * Passes this position to the consumer and, unless the predicate holds for it,
   * recursively handles its children the same way.
   */
  public void handleChildrenBy(Consumer<Position> consumer, Predicate<Position> predicate){
    consumer.accept(this);
    // The consumer sees every visited node, including one for which the predicate holds. The
    // predicate only stops descent into that node's children.
    if(predicate.test(this)) return;
    for (Position child : getChildren()) {
        child.handleChildrenBy(consumer, predicate);
    }
  }

  /**
   * Returns the sortable children for this position.
   *
   * @return the sortable children as a list
   */
  @Override
  public List<Position> getSortableChildren()
  {
    return getChildren();
  }

  /**
   * Returns the sort attribute for this position.
   *
   * @return the sort attribute
   */
  @Override
  public boolean isSortAlphabetically()
  {
    final Transaction txn = Transaction.current();
    return (Boolean) getFieldSlot(sortChildrenKey, txn);
  }

  /**
   * Sets the sort attribute for this position.
   *
   * @param sortAlphabetically
   *          to set
   */
  @Override
  public void setSortAlphabetically(boolean sortAlphabetically)
  {
    final Transaction txn = Transaction.current();
    if ((Boolean) getFieldSlot(sortChildrenKey, txn) != sortAlphabetically)
    {
      setFieldSlot(sortAlphabetically, sortChildrenKey, txn);
      scheduleModelEditEvent();
    }
  }

  /**
   * Sorts the children of this position.
   *
   * @param sortedList
   *          to sort by
   * @return true, if children have changed
   */
  public final boolean sort(List<Position> sortedList)
  {
    final Transaction txn = Transaction.current();
    List<Position> oldChildList = new ArrayList<>(getChildren());
    // An unchanged order returns false without removing, adding or scheduling anything.
    if (sortedList.equals(oldChildList))
    {
      return false;
    }

    if (sortedList.size() != oldChildList.size())
    {
      throw new IllegalArgumentException("Differing Length!");
    }

    // Together with the length check, this requires sortedList to be a reordering of exactly the
    // current children.
    if (!new HashSet<>(sortedList).equals(new HashSet<>(oldChildList)))
    {
      throw new IllegalArgumentException("Differing Members!");
    }

    // sort
    final Set<OptionalStructureChangeHint> hints = new HashSet<>();
    hints.add(SummaOptionalStructureChangeHint.DO_NOT_CHECK_CHILD_CONTAINED);

    // Children are removed from last to first, so each one sits at the end of the list and its
    // stored list index still points at it even though containment is not checked. No sibling
    // needs renumbering.
    for (int i = oldChildList.size() - 1; i >= 0; i--)
    {
      removeChild(oldChildList.get(i), hints);
    }

    // From here each child is appended at index i, which is always the current end of the list, so
    // there are no following siblings to renumber.
    hints.add(SummaOptionalStructureChangeHint.DO_NOT_UPDATE_LIST_INDICES_ON_SIBLINGS);
    for (int i = 0; i < sortedList.size(); i++)
    {
      Position child = sortedList.get(i);
      addChildToIndex(child, i, hints);
      child.setFieldSlot(i, listIndexKey, txn);
    }

    return true;
  }

  /**
   * Returns the parent of this position.
   *
   * @return the parent
   */
  public Position getParent()
  {
    final Transaction txn = Transaction.current();
    return (Position) getFieldSlot(parentKey, txn);
  }

  /** Same as {@link #getParent()}. */
  public final Position getParent_2()
  {
    return getParent();
  }

  /**
   * Sets the parent of this position.
   *
   * @param newParent
   *          to set
   * @param bitwiseAllowed
   *          unused
   */
  public void setParent(Position newParent, boolean bitwiseAllowed)
  {
    final Transaction txn = Transaction.current();
    if (newParent == null)
    {
      // "F\u00fcr die Position '%1' muss ein Elternelement definiert sein!"
      throw new IllegalUserActionException(UIText.textDE("F\u00fcr die Position '%1' muss ein Elternelement definiert sein!").param("%1", getName()).build());
    }
    // Detaches from the old parent first. Setting the same parent again therefore moves this
    // position to the end of its siblings.
    if (getFieldSlot(parentKey, txn) != null)
    {
      ((Position) getFieldSlot(parentKey, txn)).removeChild(this, Collections.emptySet());
    }
    setFieldSlot(newParent, parentKey, txn);
    ((Position) getFieldSlot(parentKey, txn)).addChildToIndex(this, ((PersistentList<Position>) ((Position) getFieldSlot(parentKey, txn)).getFieldSlot(childrenKey, txn)).size(), Collections.emptySet());
    // The assignment-state check runs only once the model is initialized.
    if (ModelRoot.isModelInitialized())
    {
      PersistentAssignmentStateController.getInstance().checkAllPersistentAssignmentStateConfigOwner();
    }

    ChangeEventService.get().create(this, this, 1010, new ChangeEventParameter[]{new ParentParameter(newParent)});
  }

  @Override
  public boolean setName(NameData name, boolean bitwiseAllowed)
  {
    // An unchanged name returns false and records no change event.
    if(Util.equals(getNameData(), name)) {
      return false;
    }
    // The change event is recorded before the superclass applies the new name.
    ChangeEventService.get().create(this, this, 1007, new ChangeEventParameter[]{new NameParameter(name)});
    return super.setName(name, bitwiseAllowed);
  }

  /**
   * Gets the symbol of this position.
   *
   * @return the symbol
   */
  @Override
  public Symbol getSymbol()
  {
    final Transaction txn = Transaction.current();
    return Symbol.valueOf((Integer) getFieldSlot(iconIDKey, txn));
  }

  /**
   * Sets the symbol of this position.
   *
   * @param symbol
   *          to set
   */
  public void setSymbol(Symbol symbol)
  {
    final Transaction txn = Transaction.current();
    // A NIL symbol is rejected with a user-facing error.
    if (symbol.isNIL())
    {
      throw new IllegalUserActionException(UIText.textDE("F\u00fcr die Position '%1' muss ein Symbol definiert sein!").param("%1", getName()).build());
    }

    // An edit event is scheduled only when the icon ID actually changes. The row format and the
    // sort flag follow the same pattern.
    if ((Integer) getFieldSlot(iconIDKey, txn) != symbol.getIconID())
    {
      setFieldSlot(symbol.getIconID(), iconIDKey, txn);
      scheduleModelEditEvent();
    }
  }

  /**
   * Gets the row format of this position.
   *
   * @return the row format
   */
  public int getRowFormatID()
  {
    final Transaction txn = Transaction.current();
    return (Integer) getFieldSlot(rowFormatKey, txn);
  }

  /**
   * Sets the row format for this position.
   *
   * @param id to set
   */
  public final void setRowFormatID(int id)
  {
    final Transaction txn = Transaction.current();
    if ((Integer) getFieldSlot(rowFormatKey, txn) != id)
    {
      setFieldSlot(id, rowFormatKey, txn);
      scheduleModelEditEvent();
    }
  }

  /**
   * Creates an identifiable view by using the symbol and the row format.
   *
   * @return the created view
   */
  @Override
  public IdentifiableView createIdentifiableView()
  {
    return createTreeDataNode(getSymbol(), getRowFormatID());
  }

  /**
   * Returns the financial position model which contains this position.
   *
   * @return the model
   */
  public abstract FinancialPositionModel getPositionModel();

  /**
   * This name should be displayed in all graphical representations of this object.
   *
   * @return the name of the position model, or the own name if there is no model
   */
  @Override
  @NotNull
  public NameData getWorkspaceName()
  {
    return getPositionModel() != null ? getPositionModel().getNameData() : getNameData();
  }

  @Override
  @NotNull
  public Set<Permission> getWriteAccessPermissions()
  {
    // Without a model no write permissions apply, and an empty set is returned.
    return Optional.ofNullable(getPositionModel())
        .map(Identifiable::getWriteAccessPermissions)
        .orElseGet(Collections::emptySet);
  }

  // +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-
  // XMLMethods
  // +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-

  @Override
  protected LNElement getXMLElement(final String elementName)
  {
    final Transaction txn = Transaction.current();
    LNElement element = super.getLNXMLElement(elementName, false);

    element.setAttribute("iconID", XMLUtil.toString((int) (Integer) getFieldSlot(iconIDKey, txn)));
    element.setAttribute("rowFormatID", XMLUtil.toString((int) (Integer) getFieldSlot(rowFormatKey, txn)));
    element.setAttribute("sortChildren", XMLUtil.toString((boolean) (Boolean) getFieldSlot(sortChildrenKey, txn)));

    for (Position child : (PersistentList<Position>) getFieldSlot(childrenKey, txn))
    {
      LNElement childElement = child.getXMLElement(elementName);
      // Each child element records its concrete class so that createChildFromXML can rebuild the
      // right subclass.
      childElement.setAttribute("className", XMLUtil.toString(child.getClass().getName()));
      element.addChild(childElement);
    }

    return element;
  }

  private void loadAttributes(final LNElement parent)
  {
    final Transaction txn = Transaction.current();
    setFieldSlot(LisaXMLUtil.getIconID(parent, "iconID"), iconIDKey, txn);
    setFieldSlot(XMLUtil.getInteger(parent, "rowFormatID"), rowFormatKey, txn);
    setFieldSlot(XMLUtil.getBoolean(parent, "sortChildren", false), sortChildrenKey, txn);
  }

  protected void configureChildrenByXMLElement(final LNElement element, final String elementName)
  {
    final String abstractLedgerOID = element.getAttribute("abstractLedgerOID");
    for (LNElement childElement : (List<LNElement>) (List) element.getChildren(elementName))
    {
      // pass the parent's abstractLedgerOID on to the child
      if (abstractLedgerOID != null)
      {
        // Copies the ledger OID into each child element, so every descendant inherits it through
        // the recursion.
        childElement.setAttribute("abstractLedgerOID", abstractLedgerOID);
      }
      Position child = createChildFromXML(childElement);
      // The child is attached before its own children are built, so the tree grows top-down and
      // siblings are appended in document order.
      child.setParent(this, true);
      child.configureChildrenByXMLElement(childElement, elementName);
    }
  }

  private Position createChildFromXML(final LNElement element)
  {
    String className = XMLUtil.getString(element, "className");
    // An empty className means the child has the same class as this position.
    if (className.length() == 0)
    {
      className = getClass().getName();
    }
    final String convertedClassName = XMLClassNameConverter.convertIfConvertable(className);
    // Every subclass needs a public constructor taking a single LNElement, which this reflective
    // call invokes.
    return (Position) ReflectionUtil.newInstanceForClassName(convertedClassName, new Object[]{element});
  }

  protected Position()
  {
    final Transaction txn = Transaction.current();

    // A new position starts with list index 0 until a parent's addChildToIndex sets the real one.
    setFieldSlot(0, listIndexKey, txn);
    setFieldSlot(new PersistentArrayList<Position>(), childrenKey, txn);
    setFieldSlot(Symbol.BULLET_BLUE_16.getIconID(), iconIDKey, txn);
    setFieldSlot(Resources.FORMAT_FOLDER_4_STANDARD, rowFormatKey, txn);
    setFieldSlot(false, sortChildrenKey, txn);

    ChangeEventService.get().create(this, this, 1005, new ChangeEventParameter[0]);
  }

  protected Position(final long id, final NameData name)
  {
    super(id, name);
    final Transaction txn = Transaction.current();

    setFieldSlot(0, listIndexKey, txn);
    setFieldSlot(new PersistentArrayList<Position>(), childrenKey, txn);
    setFieldSlot(Symbol.BULLET_BLUE_16.getIconID(), iconIDKey, txn);
    setFieldSlot(Resources.FORMAT_FOLDER_4_STANDARD, rowFormatKey, txn);
    setFieldSlot(false, sortChildrenKey, txn);

    ChangeEventService.get().create(this, this, 1005, new ChangeEventParameter[0]);
  }

  protected Position(final LNElement element)
  {
    super(element);
    final Transaction txn = Transaction.current();

    setFieldSlot(0, listIndexKey, txn);
    setFieldSlot(new PersistentArrayList<Position>(), childrenKey, txn);
    setFieldSlot(Symbol.BULLET_BLUE_16.getIconID(), iconIDKey, txn);
    setFieldSlot(Resources.FORMAT_FOLDER_4_STANDARD, rowFormatKey, txn);
    setFieldSlot(false, sortChildrenKey, txn);

    // Overrides the icon, row format and sort defaults with values from the element; sortChildren
    // is read with a default of false. Unlike the other constructors, this one records no creation
    // change event.
    loadAttributes(element);
  }

  //
  // copy
  //

  /**
   * Creates a copy of this position with or without children.
   *
   * @param copyChildren
   *          deep copy
   * @return the copy
   */
  public abstract Position createCopy(final boolean copyChildren, final Position targetParent);

  // ----------------------------------------------------------------------
  // Persistent Object Graph
  // ----------------------------------------------------------------------

  /**
   * Slot keys of the persistent fields of this class.
   */
  private static int listIndexKey, parentKey, childrenKey, iconIDKey, rowFormatKey, sortChildrenKey, reservedKey;

  /**
   * Slot keys are numbered in declaration order, listIndex 0 through sortChildren 5, and
   * reservedKey ends as 6, the number of slots this class adds. This order must match the switch
   * cases in the _ln_ field methods. Three superclass slots plus these six give the field count of
   * 9.
   */
  static
  {
    int i = 0;
    listIndexKey = i++;
    parentKey = i++;
    childrenKey = i++;
    iconIDKey = i++;
    rowFormatKey = i++;
    sortChildrenKey = i++;
    reservedKey = i;
  }

  
  
  
  
  private int listIndex;
  private Position parent;
  private PersistentList<Position> children;
  private int iconID;
  private int rowFormatID;
  private boolean sortChildren;

  /**
   * Accesses the data model and returns the current value of the data slot.
   *
   * @param key
   * 	the key used to access the slot at the data model
   * @param txn
   * 	the current transaction within which the data model
   * 	is accessed
   * @return
   * 	the current value of the data slot
   */    
  private Object getFieldSlot(final int key, final Transaction txn)
  {
    // the first three slots belong to the superclass
    return _ln_getChangeManager(txn).getFieldValue(this, key + 3, txn);
  }

  /**
   * Accesses the data model and assigns the given value to the data slot.
   *
   * @param value
   * 	the new value of the data slot
   * @param key
   * 	the key used to access the slot at the data model
   * @param txn
   * 	the current transaction within which the data model
   * 	is accessed
   */    
  private void setFieldSlot(final Object value, final int key, final Transaction txn)
  {
    // Adds the same offset of 3 that the _ln_ methods subtract, so key 0 lands on field index 3,
    // listIndex.
    _ln_getChangeManager(txn).setFieldValue(this, key + 3, value, txn);
  }

  private Object readSwapSlot(final int key, final Transaction txn)
  {
    // Swap slots are offset by the superclass field count rather than by the fixed 3 used for
    // regular slots.
    return txn.readSwapData(this, key + super._ln_getFieldCount());
  }
  
  private void writeSwapSlot(final Object value, final int key, final Transaction txn)
  {
    txn.writeSwapData(this, key + super._ln_getFieldCount(), (Data)value);
  }

  /**
   * Gets the value of the field with the specified index.
   * This method can be overridden by a subclass.
   * In this case, the method
   * <code>_ln_getFieldValue(int index)</code> of the
   * superclass must eventually be called.
   *
   * @param index
   * 	the field index
   * @return
   * 	the field value
   */
  public Object _ln_getFieldValue(int index)
  {
    // Indices 0 to 2 go to the superclass and 3 to 8 map to this class's fields. Any higher index
    // throws IllegalStateException.
    if (index < 3) {
      return super._ln_getFieldValue(index);
    }

    switch (index - 3) {
      case 0: /* listIndex */ return listIndex;
      case 1: /* parent */ return parent;
      case 2: /* children */ return children;
      case 3: /* iconID */ return iconID;
      case 4: /* rowFormatID */ return rowFormatID;
      case 5: /* sortChildren */ return sortChildren;
    }

    throw new IllegalStateException("wrong index: " + index);
  }

  /**
   * Sets the value of the field with the specified index.
   * The field is mutable.
   * This method can be overridden by a subclass.
   * In this case, the method
   * <code>_ln_setFieldValue(int index, Object value)</code>
   * of the superclass must eventually be called.
   * 
   * @param index 
   * 	the field index
   * @param value 
   * 	the value that is assigned to the  
   * 	field
   */
  public void _ln_setFieldValue(int index, Object value)
  {
    if (index < 3) {
      super._ln_setFieldValue(index, value);
      return;
    }

    switch (index - 3) {
      // Each value must come in the boxed type of its field; a null Integer or Boolean fails when
      // unboxed.
      case 0: /* listIndex */ listIndex = (Integer) value; return;
      case 1: /* parent */ parent = (Position) value; return;
      case 2: /* children */ children = (PersistentList<Position>) value; return;
      case 3: /* iconID */ iconID = (Integer) value; return;
      case 4: /* rowFormatID */ rowFormatID = (Integer) value; return;
      case 5: /* sortChildren */ sortChildren = (Boolean) value; return;
    }

    throw new IllegalStateException("wrong index: " + index);
  }

  /**
   * Returns the total number of field slots 
   * of this Lisa object. This is the sum 
   * of the number of field slots of all superclasses
   * plus the number of field slots of this class.
   */
  public int _ln_getFieldCount() 
  {
    // Three superclass slots plus the six declared here. Change this together with the key
    // numbering and every switch below.
    return 9;  
  }

  /**
   * Returns the name of the field with the specified index.
   * This method can be overridden by a subclass.
   * In this case, the method
   * <code>_ln_getFieldName(int index)</code> of the
   * superclass must eventually be called.
   * 
   * @param index
   * 	the field index
   * @return
   * 	the field name
   */
  public String _ln_getFieldName(int index)
  {
    if (index < 3) {
      return super._ln_getFieldName(index);
    }

    switch (index - 3) {
      case 0: /* listIndex */ return "listIndex";
      case 1: /* parent */ return "parent";
      case 2: /* children */ return "children";
      case 3: /* iconID */ return "iconID";
      case 4: /* rowFormatID */ return "rowFormatID";
      case 5: /* sortChildren */ return "sortChildren";
    }

    throw new IllegalStateException("wrong index: " + index);
  }

  /**
   * Returns the information on whether the field
   * with the specified index is swapped.
   * This method can be overridden by a subclass.
   * In this case, the method
   * <code>_ln_isSwappedField(int index)</code> of the
   * superclass must eventually be called.
   * 
   * @param index
   * 	the field index
   * @return
   * 	whether the field is swapped
   */
  public boolean _ln_isSwappedField(int index)
  {
    if (index < 3) {
      return super._ln_isSwappedField(index);
    }

    switch (index - 3) {
      case 0: /* listIndex */ return false;
      case 1: /* parent */ return false;
      case 2: /* children */ return false;
      case 3: /* iconID */ return false;
      case 4: /* rowFormatID */ return false;
      case 5: /* sortChildren */ return false;
    }

    throw new IllegalStateException("wrong index: " + index);
  }

  /**
   * Constructor used by the log framework.
   * 
   * @param e the log constructor element  
   */
  public Position(final LogConstructorElement e)
  {
    super(e);
  }

  /**
   * Constructor for accessing data swapped in the database.
   * 
   * @param e the instance constructor element  
   */
  public Position(final InstanceConstructorElement e)
  {
    super(e);
  }

}
