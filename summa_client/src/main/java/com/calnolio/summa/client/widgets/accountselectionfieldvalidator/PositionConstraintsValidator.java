/*
 * Checks a node picked in a position tree against a configured rule set, after the checks
 * inherited from AbstractValueHolderConstraintsValidator. A Builder collects one SelectableType
 * that the node must meet plus a set of excluded types, and build hands both to the constructor.
 * checkSelection runs the inherited check, rejects separator lines, tests each excluded type, then
 * delegates to the chosen SelectableType. A rejected node raises a SelectionException carrying
 * German UI text, while a contradictory configuration only shows up as an IllegalArgumentException
 * once a node is checked.
 */
package com.calnolio.summa.client.widgets.accountselectionfieldvalidator;

import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.ReferencePositionTreeDataNode;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class PositionConstraintsValidator extends AbstractValueHolderConstraintsValidator {

  private final Set<SelectableType> excludedTypes;
  private final SelectableType      selectableType;


  public PositionConstraintsValidator(Builder builder) {
    super(builder);

    // A copy, so later excludeSelectableTypes calls on the same builder do not change this
    // validator.
    this.excludedTypes = new HashSet<SelectableType>(builder.excludedTypes);
    this.selectableType = builder.selectableType;
  }

  /**
   * Helper class which contains all possible types of selectable nodes in the position tree.
   */
  public static enum SelectableType {
    /**
     * Each constant's checkSelection is the positive rule a node must meet when that constant is
     * the selected type; it throws for any node outside it.
     */
    CALCULATED {
      @Override
      public void checkSelection(PositionTreeDataNode node) throws SelectionException {
        if (!CreatableWorkspaceElement.isCalculated(node.getCreatableWorkspaceElement())) {
          throw new SelectionException((Data) UIText
              .textDE(
                  "Sie haben eine %1 gew\u00e4hlt. Nicht berechnete Positionen sind keine g\u00fcltige Auswahl!")
              .param("%1", (Data) node.getCreatableWorkspaceElement().getNameData())
              .build());
        }
      }
    },
    REFERENCE {
      @Override
      public void checkSelection(PositionTreeDataNode node) throws SelectionException {
        if (!CreatableWorkspaceElement.isReference(node.getCreatableWorkspaceElement())) {
          throw new SelectionException((Data) UIText
              .textDE(
                  "Sie haben eine %1 gew\u00e4hlt. Nicht referenzierte Positionen sind keine g\u00fcltige Auswahl!")
              .param("%1", (Data) node.getCreatableWorkspaceElement().getNameData())
              .build());
        }
      }
    },
    FOLDER {
      @Override
      public void checkSelection(PositionTreeDataNode node) throws SelectionException {
        if (!node.getCreatableWorkspaceElement().equals(CreatableWorkspaceElement.FOLDER)) {
          throw new SelectionException((Data) UIText
              .textDE("Sie haben eine %1 gew\u00e4hlt. Bitte w\u00e4hlen Sie einen Ordner!")
              .param("%1", (Data) node.getCreatableWorkspaceElement().getNameData())
              .build());
        }
      }
    },
    /**
     * No node of the position tree is a valid selection; an account has to be chosen.
     */
    NO_POSITION {
      @Override
      public void checkSelection(PositionTreeDataNode node) throws SelectionException {
        // Reference nodes are tested first so they get their own message; every other node hits
        // the second throw, so this constant rejects all nodes.
        if (node instanceof ReferencePositionTreeDataNode) {
          throw new SelectionException((Data) UIText.DE("Sie haben eine Referenz gew\u00e4hlt. Bitte w\u00e4hlen Sie ein Konto!"));
        }

        throw new SelectionException((Data) UIText.DE("Sie haben eine Position gew\u00e4hlt. Bitte w\u00e4hlen Sie ein Konto!"));
      }
    },
    /**
     * Accepts every node; it is the Builder's default type.
     */
    ALL {
      @Override
      public void checkSelection(PositionTreeDataNode node) throws SelectionException {
      }
    };


    public abstract void checkSelection(PositionTreeDataNode node) throws SelectionException;
  }

  public static class Builder extends AbstractValueHolderConstraintsValidator.AbstractBuilder<PositionConstraintsValidator> {
    private SelectableType      selectableType = SelectableType.ALL;
    private Set<SelectableType> excludedTypes  = new HashSet<SelectableType>();


    public Builder setSelectableType(SelectableType type) {
      this.selectableType = type;

      return this;
    }

    /**
     * Duplicates collapse in the set; a null or zero-length argument fails here at configuration
     * time.
     */
    public Builder excludeSelectableTypes(SelectableType... types) {
      if (types != null && types.length > 0) {
        Collections.addAll(this.excludedTypes, types);
      } else {
        throw new IllegalArgumentException("snh: Passed argument(s) should not be 'null' nor empty!");
      }

      return this;
    }

    @Override
    public PositionConstraintsValidator build() {
      return new PositionConstraintsValidator(this);
    }
  }

  // overload for positions (the base checks any type owner), like AccountConstraintsValidator's
  public void checkSelection(PositionTreeDataNode node) throws SelectionException {
    // The inherited check runs first, so its rejection wins over every check below.
    super.checkSelection(node);

    // Separator lines are never a valid selection
    if (node.getCreatableWorkspaceElement().equals(CreatableWorkspaceElement.SEPARATOR_LINE)) {
      throw new SelectionException((Data) UIText
          .DE(
              "Sie haben eine Trennzeile gew\u00e4hlt. Trennzeilen sind keine g\u00fcltige Auswahl!"));
    }

    // With no exclusions coversType is never consulted, so NO_POSITION alone is a valid
    // configuration.
    if (!excludedTypes.isEmpty()) {
      checkExcludedTypes(node);
    }

    // Runs last, so when an excluded type and the selected type would both reject a node, the
    // excluded type's message is the one shown.
    selectableType.checkSelection(node);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!super.equals(o)) {
      return false;
    }

    PositionConstraintsValidator that = (PositionConstraintsValidator) o;

    // Both sides may be null here, and two nulls count as equal.
    if (excludedTypes != null ? !excludedTypes.equals(that.excludedTypes) : that.excludedTypes != null) {
      return false;
    }

    return selectableType == that.selectableType;
  }

  @Override
  public int hashCode() {
    // Combines the same fields equals compares, so equal validators hash alike.
    int result = 31 * super.hashCode() + ((excludedTypes != null) ? excludedTypes.hashCode() : 0);
    return 31 * result + ((selectableType != null) ? selectableType.hashCode() : 0);
  }

  private void checkExcludedTypes(PositionTreeDataNode node) throws SelectionException {
    // HashSet order is unspecified, so with several exclusions it is not fixed which one reports
    // first.
    for (SelectableType excluded : excludedTypes) {

      // Example: type FOLDER with excluded {FOLDER} makes coversType true and throws; type ALL
      // with excluded {CALCULATED} and a calculated node reaches checkTypeConflict and raises a
      // SelectionException.
      if (!coversType(excluded)) {
        checkTypeConflict(excluded, node);
      } else {
        throw new IllegalArgumentException("snh: Actual SelectableType '" + selectableType + "' is in conflict with the excluded SelectableType '" + excluded + "'!");
      }
    }
  }

  /**
   * Only CALCULATED, REFERENCE and FOLDER can reject here; ALL or NO_POSITION passed in return
   * without throwing.
   */
  private void checkTypeConflict(SelectableType excludedType, PositionTreeDataNode node) throws SelectionException {
    if (excludedType == SelectableType.CALCULATED && CreatableWorkspaceElement.isCalculated(node.getCreatableWorkspaceElement())) {
      throw new SelectionException((Data) UIText.textDE("Sie haben eine %1 gew\u00e4hlt. Berechnete Positionen sind keine g\u00fcltige Auswahl!").param("%1", (Data) node.getCreatableWorkspaceElement().getNameData()).build());
    }
    if (excludedType == SelectableType.REFERENCE && CreatableWorkspaceElement.isReference(node.getCreatableWorkspaceElement())) {
      throw new SelectionException((Data) UIText.textDE("Sie haben eine %1 gew\u00e4hlt. Referenzpositionen sind keine g\u00fcltige Auswahl!").param("%1", (Data) node.getCreatableWorkspaceElement().getNameData()).build());
    }
    if (excludedType == SelectableType.FOLDER && node.getCreatableWorkspaceElement().equals(CreatableWorkspaceElement.FOLDER)) {
      throw new SelectionException((Data) UIText.DE("Sie haben einen Ordner gew\u00e4hlt. Ordner sind keine g\u00fcltige Auswahl!"));
    }
  }

  /**
   * Returns true when excluding the given type contradicts the configured one: same type; ALL with
   * NO_POSITION excluded; ALL with every constant excluded; or NO_POSITION, which already rejects
   * all nodes, with any exclusion.
   */
  private boolean coversType(SelectableType selectable) {
    if (selectableType == selectable) {
      return true;
    }

    if (selectableType == SelectableType.ALL && selectable == SelectableType.NO_POSITION) {
      return true;
    }

    // With five constants, this is true only once all five, ALL included, are in the set.
    if (selectableType == SelectableType.ALL && excludedTypes.size() == SelectableType.values().length) {
      return true;
    }

    if (selectableType == SelectableType.NO_POSITION && !excludedTypes.isEmpty()) {
      return true;
    }

    return false;
  }
}
