/*
 * Handles server-side edits to the position tree: creating and reconfiguring empty positions,
 * creating bookable accounts and reference positions, updating the symbols and row formats of
 * positions, and reading a single position as a tree node. Each operation resolves object IDs
 * through IdentifiableManager and casts the result to the type it expects. When a lookup fails,
 * the not-found exception is wrapped in a ServerAccessException for the caller, while the read
 * method returns null instead. Each create method returns an identifiable view of the new object.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.database.model.attribute.AttributeValueModel;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.database.model.statistic.EmptyPosition;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.communication.servlet.imdb.PositionServlet;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.referencePosition.ReferencePositionContainer;
import com.calnolio.summa.shared.ledger.GeneralLedgerCarriedForwardAccountContainer;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import java.util.List;
import java.util.Map;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The implementation of {@link PositionServlet}.
 * 
 */
public class PositionServletImpl extends AbstractIMDBServlet implements PositionServlet {

  /** {@inheritDoc} */
  public IdentifiableView createEmptyPosition(long parentID, byte mode) throws ServerAccessException {
    try {
      // The parent must be a Position; the new empty position is attached to it before its mode is
      // set.
      Position parent = (Position) IdentifiableManager.current().getIdentifiable(parentID);
      EmptyPosition result = new EmptyPosition();
      result.setParent(parent, true);
      configureEmptyPosition(result, mode);
      return result.createIdentifiableView();
    } catch (IdentifiableNotFoundException e) {
      throw new ServerAccessException(e);
    }
  }

  /** {@inheritDoc} */
  public void updateEmptyPosition(long positionID, byte mode) throws ServerAccessException {
    try {
      // Works only on an existing EmptyPosition; it applies the same configuration as creation,
      // without changing the parent.
      EmptyPosition position = (EmptyPosition) IdentifiableManager.current().getIdentifiable(positionID);
      configureEmptyPosition(position, mode);
    } catch (IdentifiableNotFoundException e) {
      throw new ServerAccessException(e);
    }
  }

  /**
   * Applies the given mode to the given position and records an edit change event.
   */
  private void configureEmptyPosition(EmptyPosition position, byte mode) {
    // Shared by create and update, so both of them record an edit change event after setting the
    // mode.
    position.setEmptyPositionMode(mode);
    position.createEditChangeEvent();
  }

  /** {@inheritDoc} */
  public AccountTreeDataNode createAccount(AccountType accountType, long parentPositionID,
      ParentPositionChangeProperties parentPositionChangeProperties, boolean keepPredefinedName,
      @NotNull Name name, Byte color, Map<String, Object> attributes, boolean editDebitCredit,
      DebitCreditType editDebitCreditType, @Nullable GeneralLedgerCarriedForwardAccountContainer generalLedgerCarriedForwardAccountContainer)
      throws ServerAccessException {
    try {
      LedgerPosition parentPosition =
          (LedgerPosition) IdentifiableManager.current().getIdentifiable(parentPositionID);
      // The attribute value model is looked up by a fixed object ID; if that object is missing,
      // the failure is wrapped into a ServerAccessException like any other lookup.
      AttributeValueModel attributeValueModel =
          (AttributeValueModel) IdentifiableManager.current().getIdentifiable(3802L);
      BookableAccount account = new BookableAccount(accountType);
      try {
        // The account is set up in this order: parent, name, color, attribute values, debit/credit
        // type, and carried-forward properties.
        account.setParentPosition(parentPosition, parentPositionChangeProperties);
        // The flag chooses forceName over setName for the given name.
        if (keepPredefinedName) {
          account.forceName(NameAndAttributes.valueOf(name));
        } else {
          account.setName(NameAndAttributes.valueOf(name));
        }
      } catch (IdentifiableNotFoundException e) {
        // The inner catches rethrow the same exception, so every not-found failure reaches the
        // outer handler, which wraps it.
        throw rethrowNotFound(e);
      }
      try {
        account.setColor(color);
        // Writes the client-supplied attribute map onto the new account.
        attributeValueModel.updateAttributeValues(account, attributes);
        // The given debit/credit type is applied only when the flag is set; otherwise it is
        // ignored.
        if (editDebitCredit) {
          account.setDebitCreditType(editDebitCreditType);
        }
      } catch (IdentifiableNotFoundException e) {
        throw rethrowNotFound(e);
      }
      try {
        // Without a container, the carried-forward properties are left as the new account has
        // them.
        if (generalLedgerCarriedForwardAccountContainer != null) {
          account.setGeneralLedgerCarriedForwardAccountProperties(generalLedgerCarriedForwardAccountContainer, false);
        }
      } catch (IdentifiableNotFoundException e) {
        throw rethrowNotFound(e);
      }

      return account.createIdentifiableView();
    } catch (IdentifiableNotFoundException e) {
      throw new ServerAccessException(e);
    }
  }

  /** {@inheritDoc} */
  public void createReferences(@NotNull IdentifiableView[] valueHolders, long parentPositionID)
      throws ServerAccessException {
    // Each value holder gets its own new reference position, which is attached to the parent and
    // then given a container that points at that holder. An empty array creates nothing.
    for (IdentifiableView valueHolder : valueHolders) {
      ReferencePositionContainer container = ReferencePositionContainer.create();
      container.setReferenceValueHolderOID(valueHolder.getObjectID());
      IdentifiableView reference = newReferenceView();
      // The new reference is found again by its object ID, both here and when its container is
      // set.
      setReferenceParent(reference.getObjectID(), parentPositionID, true);
      setReferenceContainer(reference.getObjectID(), container);
    }
  }

  /**
   * Creates a new reference position and returns an identifiable view for that reference position.
   */
  private IdentifiableView newReferenceView() {
    ReferencePosition position = new ReferencePosition();
    // The returned view carries only the new position's object ID.
    return new IdentifiableView(position.getObjectID());
  }

  /**
   * Sets the parent of the given reference position to the given parent position.
   */
  private void setReferenceParent(long referencePositionID, long parentPositionID, boolean inhibitConvert)
      throws ServerAccessException {
    try {
      ((ReferencePosition) IdentifiableManager.current().getIdentifiable(referencePositionID)).setParent(
          (Position) IdentifiableManager.current().getIdentifiable(parentPositionID),
          inhibitConvert);
    } catch (IdentifiableNotFoundException e) {
      throw new ServerAccessException(e);
    }
  }

  /**
   * Sets the reference position container of the given reference position.
   */
  private void setReferenceContainer(long referenceID, @NotNull ReferencePositionContainer container)
      throws ServerAccessException {
    try {
      ((ReferencePosition) IdentifiableManager.current().getIdentifiable(referenceID)).setContainer(container);
    } catch (IdentifiableNotFoundException e) {
      throw new ServerAccessException(e);
    }
  }

  /** {@inheritDoc} */
  public void updatePositions(@NotNull List<TreeDataNode> positions, @NotNull Symbol symbol, int formatID)
      throws ServerAccessException {
    // A NIL symbol leaves symbols unchanged, and a negative format ID leaves row formats
    // unchanged. Otherwise a setter runs only when the node's current value differs, as read from
    // the submitted node. For example, a NIL symbol with format 3 updates only those positions
    // whose row format is not 3.
    for (TreeDataNode position : positions) {
      if (!symbol.isNIL()) {
        if (!Util.equals(position.getSymbol(), symbol)) {
          setPositionSymbol(position.getObjectID(), symbol);
        }
      }
      if (formatID < 0) {
        // Skips only the format step; the symbol for this position has already been handled above.
        continue;
      }
      if (position.getRowFormatID() != formatID) {
        setPositionRowFormat(position.getObjectID(), formatID);
      }
    }
  }

  /**
   * Sets the given position to the given symbol.
   * 
   */
  private void setPositionSymbol(long identifiableID, @NotNull Symbol symbol) throws ServerAccessException {
    try {
      Position position =
          (Position) IdentifiableManager.current().getIdentifiable(identifiableID);
      position.setSymbol(symbol);
    } catch (IdentifiableNotFoundException e) {
      throw new ServerAccessException(e);
    }
  }

  /**
   * Sets the given position to the given table row format id.
   * 
   */
  private void setPositionRowFormat(long identifiableID, int formatID) throws ServerAccessException {
    try {
      Position position =
          (Position) IdentifiableManager.current().getIdentifiable(identifiableID);
      position.setRowFormatID(formatID);
    } catch (IdentifiableNotFoundException e) {
      throw new ServerAccessException(e);
    }
  }

  /** {@inheritDoc} */
  @Nullable
  public PositionTreeDataNode readPositionTreeDataNode(long oid) {
    // Returns null when no object exists for the ID or the object is not a Position, rather than
    // throwing. The node is built from the position's current symbol and row format.
    return IdentifiableManager.current().getIdentifiableOptional(oid)
    		.filter(Position.class::isInstance)
    		.map(Position.class::cast)
    		.map(position -> position.createTreeDataNode(position.getSymbol(), position.getRowFormatID()))
    		.orElse(null);
  }

  /**
   * Returns the same exception unchanged, so that "throw rethrowNotFound(e)" rethrows it for the
   * surrounding catch to wrap.
   */
  private static IdentifiableNotFoundException rethrowNotFound(IdentifiableNotFoundException e) {
    return e;
  }

}
