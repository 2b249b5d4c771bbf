/*
 * Checks a selected tree node against a list of FI categories. The constructor turns each category
 * into an ElementKind through a static lookup. Each kind then decides a match from the node's
 * class and one flag or property. checkSelectionWithoutException accepts a null view or any view
 * that matches at least one kind. Otherwise it returns a response with a German message that lists
 * the allowed categories. isValid reports false exactly when checkSelection throws a
 * SelectionException.
 */
package com.calnolio.summa.client.widgets;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.combobox.TreeSelectionValidatorResponse;
import com.calnolio.summa.client.sections.fi.modelaccess.validators.FIDataValidator;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.CalculatedPositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.LedgerPositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.ReferencePositionTreeDataNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.TextBlock;

import calnolio.api.dashboard.fidataaccess.FICategoryElement;

import org.jetbrains.annotations.NotNull;

/**
 * Checks whether a selected {@link IdentifiableView} matches one of the {@link FICategoryElement}s passed in the constructor.
 */
public class AccountHierarchyValidator extends AccountValidator implements FIDataValidator {
  /**
   * Maps each of the seven categories to its own kind; the constructor reads it to build
   * validators.
   */
  private static final Map<FICategoryElement, ElementKind> typeByCategory = new HashMap<FICategoryElement, ElementKind>();
  static {
    typeByCategory.put(FICategoryElement.Position, ElementKind.POSITION);
    typeByCategory.put(FICategoryElement.Account, ElementKind.ACCOUNT);
    typeByCategory.put(FICategoryElement.SumRow, ElementKind.SUM_ROW);
    typeByCategory.put(FICategoryElement.Formula, ElementKind.FORMULA);
    typeByCategory.put(FICategoryElement.Reference, ElementKind.REFERENCE);
    typeByCategory.put(FICategoryElement.TimeLine, ElementKind.TIME_LINE);
    typeByCategory.put(FICategoryElement.Folder, ElementKind.FOLDER);
  }

  /**
   * One entry per constructor category, in the same order, with duplicates kept.
   */
  private final List<ElementKind> validators = new ArrayList<>();
  /**
   * Kept only so the rejection message can name the allowed categories.
   */
  private final List<FICategoryElement> categories;

  public AccountHierarchyValidator(List<FICategoryElement> categories) {
    super(false);
    this.categories = categories;
    for (FICategoryElement category : categories) {
      validators.add(typeByCategory.get(category));
    }
  }

  @Override
  public boolean isValid(IdentifiableView view) {
    try {
      checkSelection(view);
      return true;
    } catch (SelectionException e) {
      return false;
    }
  }

  @Override
  public TreeSelectionValidatorResponse checkSelectionWithoutException(IdentifiableView view) {
    // A null view is accepted without checking any kind.
    if (view != null) {
      boolean matchingViewFound = false;
      // Stops at the first kind that matches; for example, with categories Formula and SumRow, a
      // subtotal calculated position passes through SUM_ROW.
      for (ElementKind validator : validators) {
        if (validator.matches(view)) {
          matchingViewFound = true;
          break;
        }
      }
      if (!matchingViewFound) {
        // The message is the only content of a rejection; the second argument stays null.
        return new TreeSelectionValidatorResponse(createMessage(), null);
      }
    }

    return TreeSelectionValidatorResponse.OK;
  }

  private Data createMessage() {
    // An empty category list rejects every non-null view, and the message says no elements can be
    // chosen.
    if (categories.isEmpty()) {
      return UIText.DE("Es können keine Elemente gewählt werden!");
    }

    // Joins the categories' toString values with ", ", so two categories give "first, second" with
    // no trailing separator.
    StringBuilder builder = new StringBuilder();
    Iterator<FICategoryElement> iterator = categories.iterator();
    while (iterator.hasNext()) {
      FICategoryElement category = iterator.next();
      builder.append(category.toString());
      if (iterator.hasNext()) {
        builder.append(", ");
      }
    }

    // The joined list is put in place of %1 through TextBlock.safeValueOf.
    return UITextBlock.textDE("Bitte wählen Sie ein Element von folgendem Typ: %1!").param("%1",
        TextBlock.safeValueOf(builder.toString())).build();
  }

  /**
   * Each kind tests the node's class with instanceof before casting, so a node of any other class
   * returns false.
   */
  enum ElementKind {
    ACCOUNT {
      @Override
      boolean matches(@NotNull IdentifiableView view) {
        return view instanceof AccountTreeDataNode;
      }
    },
    SUM_ROW {
      @Override
      boolean matches(@NotNull IdentifiableView view) {
        // SUM_ROW, FORMULA and TIME_LINE all take CalculatedPositionTreeDataNode and differ only
        // in the flag they read, so a node with several flags set matches several kinds.
        return view instanceof CalculatedPositionTreeDataNode
            && ((CalculatedPositionTreeDataNode)view).isSubTotal();
      }
    },
    FORMULA {
      @Override
      boolean matches(@NotNull IdentifiableView view) {
        return view instanceof CalculatedPositionTreeDataNode
            && ((CalculatedPositionTreeDataNode)view).isFormula();
      }
    },
    TIME_LINE {
      @Override
      boolean matches(@NotNull IdentifiableView view) {
        return view instanceof CalculatedPositionTreeDataNode
            && ((CalculatedPositionTreeDataNode)view).isPreDefined();
      }
    },
    REFERENCE {
      @Override
      boolean matches(@NotNull IdentifiableView view) {
        // A reference position matches only when its container is a direct reference.
        return view instanceof ReferencePositionTreeDataNode
            && ((ReferencePositionTreeDataNode)view).getContainer().isDirectReference();
      }
    },
    POSITION {
      @Override
      boolean matches(@NotNull IdentifiableView view) {
        // POSITION and FOLDER both take LedgerPositionTreeDataNode and are told apart by its
        // creatable workspace element.
        return view instanceof LedgerPositionTreeDataNode
            && ((LedgerPositionTreeDataNode)view).getCreatableWorkspaceElement() == CreatableWorkspaceElement.POSITION;
      }
    },
    FOLDER {
      @Override
      boolean matches(@NotNull IdentifiableView view) {
        return view instanceof LedgerPositionTreeDataNode
            && ((LedgerPositionTreeDataNode)view).getCreatableWorkspaceElement() == CreatableWorkspaceElement.FOLDER;
      }
    };

    /**
     * Callers must pass a non-null view; checkSelectionWithoutException handles null before any
     * kind is asked.
     */
    abstract boolean matches(@NotNull IdentifiableView view);
  }
}
