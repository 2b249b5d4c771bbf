/*
 * Builds the dialog that picks an element to add as a reference below an organisation group, and
 * returns what `runDialog` reports for it. The selection field offers the accounting area tree
 * and, under the FI_CONSO_2 license, the consolidation area tree. A validator is built once per
 * dialog from the parent node and checks each choice. `NodeClassifier` decides by delegate class
 * name which nodes may be chosen. The static flags `fc1Enabled` and `fc2Enabled` are read once at
 * class load and decide both what may be chosen and which of four hint texts is shown.
 */
package com.calnolio.summa.client.fi.fi_conso2.dialogs.organisationelement;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionFieldBuilder;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionFieldConfig;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ProfitCenterTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationGroupTreeDataNode;

import java.util.Arrays;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.ui_x.dialog.result.GenericResult;

import org.jetbrains.annotations.NotNull;

public final class NewProfitCenterReferenceDialogCreator extends AbstractNewReferenceDialogCreator<TreeDataNode> {

  /**
   * Marker for a parent that is not an `OrganisationGroupTreeDataNode`; with it the validator does
   * not check the general ledger.
   */
  private static final long NO_POSITION_MODEL_OID = -1l;

  private static final boolean fc1Enabled = ConsolidatableElementClientUtil.isFC1Enabled();

  private static final boolean fc2Enabled = ConsolidatableElementClientUtil.isFC2Enabled();

  /**
   * Must stay below the two flag fields: static fields are set in textual order, so declared
   * earlier `createEmptySelectionMessage` would still read both flags as false.
   */
  private static final UIText emptySelectionMessage = createEmptySelectionMessage();

  @NotNull
  public static GenericResult<List<Long>> showDialog(@NotNull UIContext context, @NotNull TreeDataNode parent) {
    return runDialog(new NewProfitCenterReferenceDialogCreator(context, parent));
  }

  private NewProfitCenterReferenceDialogCreator(UIContext context, TreeDataNode orgGroupNode) {
    super(context, (Data) UIText.DE("Referenz"), createSelectionField(orgGroupNode));
  }

  @Override
  @NotNull
  protected UIText getEmptySelectionMessage() {
    return emptySelectionMessage;
  }

  /**
   * Picks the hint that names exactly the kinds `NodeClassifier.isSelectableType` accepts for the
   * current flags. The consolidation accounting area is listed only with fc1, and the
   * consolidation area kinds only with fc2.
   */
  private static UIText createEmptySelectionMessage() {
    if (fc1Enabled && fc2Enabled) {
      return UIText.DE(
          "Bitte wählen Sie einen Buchungskreis, einen Buchungskreis für Konsolidierungsbuchungen, eine Kostenstellen"
              + "gruppe, eine Kostenstelle, einen Konsolidierungskreis, eine Konsolidierungseinheit oder eine Konsolidie"
              + "rungseinheitengruppe!");
    } else if (fc1Enabled) {
      return UIText
          .DE("Bitte wählen Sie einen Buchungskreis, einen Buchungskreis für Konsolidierungsbuchungen, eine Kostenstel"
              + "lengruppe oder eine Kostenstelle!");
    } else if (fc2Enabled) {
      return UIText.DE("Bitte wählen Sie einen Buchungskreis, eine Kostenstellengruppe, eine Kostenstelle, einen Kons"
          + "olidierungskreis, eine Konsolidierungseinheit oder eine Konsolidierungseinheitengruppe!");
    } else {
      return UIText.DE("Bitte wählen Sie einen Buchungskreis, eine Kostenstellengruppe oder eine Kostenstelle!");
    }
  }

  /**
   * The accounting area tree needs no license and the consolidation area tree depends on
   * FI_CONSO_2. A null selection is denied, so the validator is only reached with a chosen node.
   */
  private static SelectionField createSelectionField(TreeDataNode node) {
    ConsolidatableElementSelectionFieldBuilder builder = new ConsolidatableElementSelectionFieldBuilder();
    return builder
        .addTreeDataModel(DimensionAccess.getInstance().getAccountingAreaDataModel(),
            ConsolidatableElementSelectionFieldBuilder.DependentLicense.NONE)
        .addTreeDataModel(
            DimensionAccess.getInstance().getConsolidationAreaDataModel(),
            ConsolidatableElementSelectionFieldBuilder.DependentLicense.FI_CONSO_2)
        .setSelectionValidator(createSelectionValidator(node))
        .setNullableType(ConsolidatableElementSelectionFieldConfig.NullableType.IS_DENIED).build();
  }

  /**
   * Reads the parent's position model OID and its display name once, then captures them in the
   * returned lambda. Any other parent gets `NO_POSITION_MODEL_OID` and `Name.NIL`.
   */
  private static ConsolidatableElementSelectionFieldConfig.SelectionValidator createSelectionValidator(
      TreeDataNode orgGroupNode) {
    long financialPositionModelOID;
    NameData positionModelDataName;
    if (orgGroupNode instanceof OrganisationGroupTreeDataNode) {
      financialPositionModelOID = ((OrganisationGroupTreeDataNode) orgGroupNode)
          .getFinancialPositionModelOID();
      positionModelDataName = StatisticsUtil.getPositionModelDataName(financialPositionModelOID);
    } else {
      financialPositionModelOID = NO_POSITION_MODEL_OID;
      positionModelDataName = (NameData) Name.NIL;
    }

    // With a position model, only a selectable `ProfitCenterTreeDataNode` whose general ledger OID
    // equals it passes. A selectable node of another class gets the generic hint. Example: with
    // parent OID 42, a node with ledger 42 passes; ledger 7 throws, and the ledger name is filled
    // in for %1. Without a position model, any selectable node passes.
    return value -> {
      final boolean isSelectableNode = isSelectableNode(value);
      if (financialPositionModelOID != NO_POSITION_MODEL_OID) {
        if (isSelectableNode && (value instanceof ProfitCenterTreeDataNode)) {
          long generalLedgerOID = ((ProfitCenterTreeDataNode) value).getGeneralLedgerOID();
          if (financialPositionModelOID != generalLedgerOID) {
            throw new SelectionException(
                UIText
                    .textDE("Bitte wählen Sie eine Konsolidierungseinheit, die dem Hauptbuch '%1' zugeordnet ist!")
                    .param("%1", positionModelDataName).build());
          }
        } else {
          throw new SelectionException(emptySelectionMessage);
        }
      } else if (!isSelectableNode) {
        throw new SelectionException(emptySelectionMessage);
      }
    };
  }

  /**
   * A new classifier is built for each check; it holds only the node.
   */
  private static boolean isSelectableNode(@NotNull TreeDataNode node) {
    return new NodeClassifier(node).isSelectableType();
  }

  private static class NodeClassifier {

    private final TreeDataNode node;

    NodeClassifier(@NotNull TreeDataNode node) {
      this.node = node;
    }

    /**
     * Accounting area kinds are always selectable. The consolidation accounting area needs fc1,
     * and the three consolidation area kinds need fc2.
     */
    boolean isSelectableType() {
      return (fc1Enabled && isConsolidationAccountingArea()) || (fc2Enabled && isConsolidationArea())
          || isAccountingArea();
    }

    /**
     * `Util.equals` is used for the comparison instead of calling equals on the node's delegate
     * class.
     */
    boolean isConsolidationAccountingArea() {
      return Util.equals(
          AccountingAreaElementMetaData.CONSOLIDATION_ACCOUNTING_AREA.getDelegateClassName(),
          node.getDelegateClass());
    }

    boolean isConsolidationArea() {
      return Arrays.asList(
          ConsolidationAreaElementMetaData.CONSOLIDATION_AREA.getDelegateClassName(),
          ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT_GROUP.getDelegateClassName(),
          ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT.getDelegateClassName()).contains(
              node.getDelegateClass());
    }

    boolean isAccountingArea() {
      return Arrays.asList(AccountingAreaElementMetaData.ACCOUNTING_AREA.getDelegateClassName(),
          AccountingAreaElementMetaData.BUSINESS_UNIT_GROUP.getDelegateClassName(),
          AccountingAreaElementMetaData.BUSINESS_UNIT.getDelegateClassName()).contains(node.getDelegateClass());
    }

  }
}
