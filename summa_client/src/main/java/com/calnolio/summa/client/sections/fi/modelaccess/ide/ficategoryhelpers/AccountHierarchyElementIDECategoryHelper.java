/*
 * Supplies dashboard category rows, selection widgets, value extraction and validation for
 * elements of the ledger account hierarchy, drawing on one or more position models chosen per
 * helper configuration. getPositionModelOids decides which position models apply from the license,
 * the helper's model types and its account types. It caches them in positionModelOids and moves
 * the shared AccountChangeListener between models whenever that set changes; the row, lookup and
 * widget methods call it first. A HelperAccountValidator combines the per-element checks in
 * SELECTION_VALIDATORS with account-type constraints from the helper's configuration, and that
 * validator is handed to rows, value extraction and every selection component.
 */
package com.calnolio.summa.client.sections.fi.modelaccess.ide.ficategoryhelpers;

import com.calnolio.common.ide.nodes.ui.fieldrows.details.ledger.accounttypeconfiguration.IDEAccountType;
import com.calnolio.common.ide.nodes.valuesource.FIValueSourceConfiguration;
import com.calnolio.common.ide.nodes.valuesource.fi.model.FIValueSourceConstraintsConfiguration;
import com.calnolio.common.ide.nodes.valuesource.fi.model.LedgerFIValueSourceConstraintsConfiguration;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionValidatorResponse;
import com.calnolio.lisa.widgets.table.LNCellInfo;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.sections.fi.modelaccess.AbstractDataModelListener;
import com.calnolio.summa.client.sections.fi.modelaccess.FICategoryHelperAbstractUtility;
import com.calnolio.summa.client.sections.fi.modelaccess.validators.FIDataValidator;
import com.calnolio.summa.client.sections.fi.modelaccess.valueextractor.AccountValueExtractor;
import com.calnolio.summa.client.sections.fi.modelaccess.valueextractor.ValueExtractor;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.AccountValidator;
import com.calnolio.summa.client.widgets.uinode.AccountSelectionNodeUIHelper;
import com.calnolio.summa.client.widgets.visuals.AccountChooser;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.CalculatedPositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.LedgerPositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionAccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.LedgerSaldoSwitchAccountTreeDataNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.text.Identifier;
import ln.base_data.uri.URIPath;
import ln.base_util.Util;
import ln.ui_node._impl.ActivatableUINode;
import ln.ui_visual.Visual;

import calnolio.api.dashboard.data.DashboardDataKey;
import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.fidataaccess.FICategoryElement;
import calnolio.api.dashboard.fidataaccess.FICategoryHelper;
import calnolio.api.dashboard.fidataaccess.FIDataModelAccess;

import org.jetbrains.annotations.Nullable;

/**
 * Category helper for elements from the account hierarchy.
 * Generates rows from all relevant elements of the position models the helper is based on.
 */
public class AccountHierarchyElementIDECategoryHelper extends BaseIDECategoryHelper<URIPath, TreeDataModel> {

   /**
    * Selection validators per category element.
    */
   private static final Map<FICategoryElement, AbstractSelectionFieldConfig.SelectionValidator> SELECTION_VALIDATORS = new HashMap<>();
   static {
      // A PositionIDE node must be a ledger position that is neither a saldo switch position nor a
      // folder, so it is the complement of LedgerFolder among non-saldo-switch ledger positions.
      // As in each validator below, an IllegalArgumentException from the node queries is rethrown
      // unchanged to the caller.
      SELECTION_VALIDATORS.put(FICategoryElement.PositionIDE, (filterNode, selection) -> {
         try {
            if (!(filterNode instanceof LedgerPositionTreeDataNode)) {
               return false;
            }
            if (((LedgerPositionTreeDataNode) filterNode).isSaldoSwitchPosition()) {
               return false;
            }
            if (((LedgerPositionTreeDataNode) filterNode).isFolder()) {
               return false;
            }
        return true;
         } catch (IllegalArgumentException e) {
            throw e;
         }
      });
      // Accepts only ledger positions flagged as saldo switch positions; folder state is not
      // checked here.
      SELECTION_VALIDATORS.put(FICategoryElement.SaldoSwitchPosition, (filterNode, selection) -> {
         try {
            if (!(filterNode instanceof LedgerPositionTreeDataNode)) {
               return false;
            }
            if (!((LedgerPositionTreeDataNode) filterNode).isSaldoSwitchPosition()) {
               return false;
            }
        return true;
         } catch (IllegalArgumentException e) {
            throw e;
         }
      });
      // Accepts plain accounts only: any account flagged as an account-ledger or position-ledger
      // saldo switch account, and any PositionAccountTreeDataNode, is left to the
      // SaldoSwitchAccount or PositionAccount validators instead.
      SELECTION_VALIDATORS.put(FICategoryElement.AccountIDE, (filterNode, selection) -> {
         try {
            if (!(filterNode instanceof AccountTreeDataNode)) {
               return false;
            }
            if (((AccountTreeDataNode) filterNode).isAccountLedgerSaldoSwitchAccount()) {
               return false;
            }
            if (((AccountTreeDataNode) filterNode).isPositionLedgerSaldoSwitchAccount()) {
               return false;
            }
            if (filterNode instanceof PositionAccountTreeDataNode) {
               return false;
            }
        return true;
         } catch (IllegalArgumentException e) {
            throw e;
         }
      });
      // Accepts a LedgerSaldoSwitchAccountTreeDataNode of any kind, and any AccountTreeDataNode
      // carrying either saldo switch flag. The type test is repeated inside the account branch, so
      // an account without either flag still passes if it is also of that node type.
      SELECTION_VALIDATORS.put(FICategoryElement.SaldoSwitchAccount, (filterNode, selection) -> {
         try {
            if (!(filterNode instanceof AccountTreeDataNode)) {
               if (!(filterNode instanceof LedgerSaldoSwitchAccountTreeDataNode)) {
                  return false;
               }
            } else {
               if (!((AccountTreeDataNode) filterNode).isAccountLedgerSaldoSwitchAccount()) {
                  if (!((AccountTreeDataNode) filterNode).isPositionLedgerSaldoSwitchAccount()) {
                     if (!(filterNode instanceof LedgerSaldoSwitchAccountTreeDataNode)) {
                        return false;
                     }
                  }
               }
            }
        return true;
         } catch (IllegalArgumentException e) {
            throw e;
         }
      });
      // Accepts accounts flagged either as the default retained earnings account or as a retained
      // earnings account.
      SELECTION_VALIDATORS.put(FICategoryElement.CarriedForwardAccount, (filterNode, selection) -> {
         try {
            if (!(filterNode instanceof AccountTreeDataNode)) {
               return false;
            }
            if (!((AccountTreeDataNode) filterNode).isDefaultRetainedEarningsAccount()) {
               if (!((AccountTreeDataNode) filterNode).isRetainedEarningsAccount()) {
                  return false;
               }
            }
        return true;
         } catch (IllegalArgumentException e) {
            throw e;
         }
      });
      // Accepts only accounts flagged as currency difference accounts.
      SELECTION_VALIDATORS.put(FICategoryElement.DeltaCurrencyAccount, (filterNode, selection) -> {
         try {
            if (!(filterNode instanceof AccountTreeDataNode)) {
               return false;
            }
            if (!((AccountTreeDataNode) filterNode).isCurrencyDifferenceAccount()) {
               return false;
            }
        return true;
         } catch (IllegalArgumentException e) {
            throw e;
         }
      });
      // The type test alone decides here, so no node query is made and nothing can be rethrown.
      SELECTION_VALIDATORS.put(FICategoryElement.PositionAccount,
          (filterNode, selection) -> filterNode instanceof PositionAccountTreeDataNode);
      // Formula, TimeLine and SumRow all take calculated positions and differ only in the flag
      // checked: isFormula, isPreDefined or isSubTotal respectively.
      SELECTION_VALIDATORS.put(FICategoryElement.Formula, (filterNode, selection) -> {
         try {
            if (!(filterNode instanceof CalculatedPositionTreeDataNode)) {
               return false;
            }
            if (!((CalculatedPositionTreeDataNode) filterNode).isFormula()) {
               return false;
            }
        return true;
         } catch (IllegalArgumentException e) {
            throw e;
         }
      });
      SELECTION_VALIDATORS.put(FICategoryElement.TimeLine, (filterNode, selection) -> {
         try {
            if (!(filterNode instanceof CalculatedPositionTreeDataNode)) {
               return false;
            }
            if (!((CalculatedPositionTreeDataNode) filterNode).isPreDefined()) {
               return false;
            }
        return true;
         } catch (IllegalArgumentException e) {
            throw e;
         }
      });
      SELECTION_VALIDATORS.put(FICategoryElement.SumRow, (filterNode, selection) -> {
         try {
            if (!(filterNode instanceof CalculatedPositionTreeDataNode)) {
               return false;
            }
            if (!((CalculatedPositionTreeDataNode) filterNode).isSubTotal()) {
               return false;
            }
        return true;
         } catch (IllegalArgumentException e) {
            throw e;
         }
      });
      // A LedgerFolder node must be a ledger position that is a folder and not a saldo switch
      // position.
      SELECTION_VALIDATORS.put(FICategoryElement.LedgerFolder, (filterNode, selection) -> {
         try {
            if (!(filterNode instanceof LedgerPositionTreeDataNode)) {
               return false;
            }
            if (((LedgerPositionTreeDataNode) filterNode).isSaldoSwitchPosition()) {
               return false;
            }
            if (!((LedgerPositionTreeDataNode) filterNode).isFolder()) {
               return false;
            }
        return true;
         } catch (IllegalArgumentException e) {
            throw e;
         }
      });
   }

   /**
    * The category elements that select accounts
    */
   private static final Set<FICategoryElement> ACCOUNT_ELEMENTS = new HashSet<>(
      Arrays.asList(FICategoryElement.AccountIDE, FICategoryElement.SaldoSwitchAccount, FICategoryElement.CarriedForwardAccount,
          FICategoryElement.DeltaCurrencyAccount, FICategoryElement.PositionAccount
      ));

   /**
    * The oids of the position models that this category helper
    * currently takes data from
    */
   private final List<Long> positionModelOids = new ArrayList<>();

   /**
    * Each helper gets its own AccountChangeListener, which getPositionModelOids later attaches to
    * the chosen position models.
    */
   public AccountHierarchyElementIDECategoryHelper(FICategoryHelperAbstractUtility abstractUtility) {
      super(new AccountChangeListener(), abstractUtility, true);
   }

   /*
    * Generates the rows for all valid TreeDataNodes of all position models this category helper handles.
    */
   @Override
   public List<Data> getDataList(DataProvider dataProvider, FICategoryHelper helper) {
      // Rows of all models are concatenated in the order of the cached oids; with no applicable
      // position model the result is empty.
      List<Data> nodeList = new ArrayList<>();

      // Calling getPositionModelOids here also refreshes the cache and listener registration
      // before rows are built.
      for (Long id : getPositionModelOids(helper)) {
         nodeList.addAll(createRowListForDataModelAndCategory(StatisticsUtil.getPositionModel(id), new HelperAccountValidator(helper)));
      }
      return nodeList;
   }

   @Override
   public boolean validateFICategoryElements(DataProvider dataProvider, FICategoryHelper helper, TreeDataNode dataNode) {
      // The validator runs before the node type is checked, so it also runs for node types that
      // end in the exception below.
      boolean positionValidation = new HelperAccountValidator(helper).isValid(dataNode);

      List<Long> ids = getPositionModelOids(helper);
      // A node counts only if it passes the validator and belongs to one of the helper's current
      // position models, e.g. an account from model 12 fails when the cached oids are [7, 9].
      if (dataNode instanceof AccountTreeDataNode) {
         return positionValidation && ids.contains(((AccountTreeDataNode) dataNode).getPositionModelOID());
      } else if (dataNode instanceof PositionTreeDataNode) {
         return positionValidation && ids.contains(((PositionTreeDataNode) dataNode).getPositionModelOID());
      }
      // Only account and position nodes are expected; any other TreeDataNode type is rejected with
      // an IllegalArgumentException.
      throw new IllegalArgumentException("snh: unknown selected dimension tree data node of type: " + dataNode.getClass().getName());
   }

   @Override
   public ValueExtractor getValueExtractor(FICategoryHelper fiCategoryHelper) {
      // The extractor is given the same combined element and account-type check used for rows and
      // selection widgets.
      HelperAccountValidator hav = new HelperAccountValidator(fiCategoryHelper);
      return new AccountValueExtractor<>(hav, getAbstractUtility());
   }

   public List<TreeDataNode> getPositionModelRoots() {
      // The model types are fixed here, and an empty account-type list is passed, so the result
      // does not depend on any helper and this method neither reads nor changes the cached oids or
      // listeners.
      List<Long> modelIds = StatisticsUtil.
         getAllPositionModelOIDsAsList(EnumSet.of(StatisticsUtil.LedgerFinancialPositionModelType.GENERAL_LEDGER,
                                                  StatisticsUtil.LedgerFinancialPositionModelType.SPIEGEL,
                                                  StatisticsUtil.LedgerFinancialPositionModelType.STATISTIC_BOOK,
                                                  StatisticsUtil.LedgerFinancialPositionModelType.SUB_LEDGER), Collections.emptyList());

      List<TreeDataNode> treeDataNodes = new ArrayList<>();
      // One root per model is collected, in the order the oids are returned.
      for (Long notKnownIfLongOrLongID : modelIds) {
         TreeDataNode root = StatisticsUtil.getPositionModel((notKnownIfLongOrLongID)).getRoot();
         treeDataNodes.add(root);
      }
      return treeDataNodes;
   }

   public List<TreeDataNode> getChildrenByOid(Long notKnownIfLongOrLongID, Long treeDataNodeOID) {
      // The first argument selects the position model and the second the node inside it; the
      // children are those of that node in that model.
      TreeDataNode treeDataNodeForOID = StatisticsUtil.getPositionModel((notKnownIfLongOrLongID)).getTreeDataNodeForOID(treeDataNodeOID);

      return treeDataNodeForOID.getChildren();

   }


   /**
    * Full lookup skips the position-model restriction for accounts found through the
    * AccountManager; see findDataModelObject.
    */
   @Override
   protected Object getFullDataModelObject(@Nullable FICategoryHelper helper, URIPath uriPath) {
      return findDataModelObject(helper, uriPath, false);
   }

   /**
    * User lookup only accepts an AccountManager account whose position model is among the helper's
    * current ones.
    */
   @Override
   protected Object getUserDataModelObject(@Nullable FICategoryHelper helper, URIPath uriPath) {
      return findDataModelObject(helper, uriPath, true);
   }

   @Override
   protected SelectionField doCreateSelectionComponent(UIContext uiContext,
                                                       DashboardDataKey dataKey,
                                                       URIPath filterPath,
                                                       URIPath rowPath,
                                                       DataProvider dataProvider,
                                                       FIDataModelAccess modelAccess,
                                                       FICategoryHelper helper, boolean isRow) {
      // The conversion is built from the helper once and applied each time editing starts in the
      // field below.
      Function<LNCellInfo, LNCellInfo> convertToDisplayValueFunction = toCellInfoFunction(helper);
      /**
       * Hook on starting to edit the selection field to convert the cell content to its display value
       */
      AccountSelectionField selectionTable = new AccountSelectionField(uiContext) {
         @Override
         public void startEditing(LNCellInfo cellInfo) {
            // Cells with no content, or a missing conversion, are edited unchanged; otherwise the
            // converted cell info is what editing starts from.
            if (convertToDisplayValueFunction != null && cellInfo.getCellContent() != null) {
               super.startEditing(convertToDisplayValueFunction.apply(cellInfo));
            } else {
               super.startEditing(cellInfo);
            }
         }
      };

      // A null config means the helper has no applicable position model, which yields an empty
      // selection field instead of a tree.
      AccountSelectionFieldConfig config = createAccountSelectionFieldConfig(getPositionModelOids(helper));

      if (config == null) {
         return createEmptySelectionField();
      }

      // The field is given the helper's validator, so selection in the widget uses the same rules
      // as validateFICategoryElements apart from its model-membership check.
      selectionTable.initSelectionField(null, config, new HelperAccountValidator(helper));
      return selectionTable;
   }

   @Override
   protected Visual doCreateChooserVisual(UIContext uiContext, DashboardDataKey dataKey,
                                          URIPath filterPath, URIPath rowPath,
                                          DataProvider dataProvider, FIDataModelAccess modelAccess,
                                          FICategoryHelper helper, boolean isRow) {
      // Same config path as the selection field: no position models gives a null config and an
      // empty visual.
      AccountSelectionFieldConfig config = createAccountSelectionFieldConfig(getPositionModelOids(helper));
      // The name is derived before the null check so the empty visual carries the same identifier
      // as a real chooser would.
      Identifier uniqueName = DashboardDataKey.toIdentifier(dataKey);

      if (config == null) {
         return createEmptySelectionVisual(uniqueName);
      }

      HelperAccountValidator validator = new HelperAccountValidator(helper);
      return new AccountChooser(uniqueName, config, validator);
   }

   /**
    * Creates the account selection chooser node, or an empty chooser if there are no position models
    *
    * @param uiContext      the ui context
    * @param filterPath     the filter URI path
    * @param rowPath        the row URI path
    * @param dataProvider   the data provider
    * @param modelAccess    the model access of the new model
    * @param helper the FIConfiguration on which the category helper is based on
    * @return the chooser node
    */
   @Override
   protected ActivatableUINode doCreateChooserNode(UIContext uiContext,
                                                URIPath filterPath,
                                                URIPath rowPath,
                                                DataProvider dataProvider,
                                                FIDataModelAccess modelAccess,
                                                FICategoryHelper helper) {

      AccountSelectionFieldConfig accountSelectionFieldConfig = createAccountSelectionFieldConfig(getPositionModelOids(helper));
      // With no applicable position model an empty chooser is returned and no validator is
      // created.
      if (accountSelectionFieldConfig == null) {
         return createEmptyUIChooser();
      }
      HelperAccountValidator validator = new HelperAccountValidator(helper);
      return AccountSelectionNodeUIHelper.createAccountSelectionField(accountSelectionFieldConfig, validator);
   }

   /**
    * No single data model backs this helper; rows and lookups go through the position models from
    * getPositionModelOids instead.
    */
   @Override
   protected TreeDataModel getDataModel() {
      return null;
   }

   /**
    * Resolves a filter path to an account or tree node, or null when the helper is null or nothing
    * matches. When usePositionModelRestriction is false, an AccountManager account from any
    * position model is accepted.
    */
   private Object findDataModelObject(@Nullable FICategoryHelper helper, URIPath filterPath, boolean usePositionModelRestriction) {
      if (helper == null) {
         return null;
      }

      // The copy keeps the helper's own element list untouched while retainAll reduces it to the
      // account elements it shares with ACCOUNT_ELEMENTS.
      List<FICategoryElement> accountElements = new ArrayList<>(helper.getFICategoryElements());
      accountElements.retainAll(ACCOUNT_ELEMENTS);
      boolean containsAccounts = !accountElements.isEmpty();
      List<Long> validModelOids = getPositionModelOids(helper);
      // The AccountManager is only asked when the helper selects at least one kind of account;
      // position and calculated elements go straight to the tree search.
      if (containsAccounts) {
         AccountTreeDataNode account = AccountManager.getInstance().getAccount(filterPath);
         // For example, with cached oids [7, 9] an account in model 12 is returned by the full
         // lookup but rejected by the user lookup, which then falls through to the tree search.
         if (account != null && (!usePositionModelRestriction || validModelOids.contains(account.getPositionModelOID()))) {
            return account;
         }
      }

      // Otherwise search the trees of the valid position models
      for (Long oid : validModelOids) {
         // Models are searched in cached order and the first model with a match wins; the tree
         // search is always limited to the helper's current position models.
         TreeDataNode node = StatisticsUtil.getPositionModel(oid).getRoot().searchFirstRepresentant(filterPath);
         if (node != null) {
            return node;
         }
      }
      return null;
   }


   /**
    * Returns null for an empty list, which each caller turns into an empty widget.
    */
   private AccountSelectionFieldConfig createAccountSelectionFieldConfig(List<Long> positionModelOids) {
      if (positionModelOids.isEmpty()) {
         return null;
      }
      // The boxed oids are copied into a primitive array in the same order.
      long[] positionModelOidArray = new long[positionModelOids.size()];
      for (int i = 0; i < positionModelOids.size(); i++) {
         positionModelOidArray[i] = positionModelOids.get(i);
      }

      // The third argument is true only when more than one position model applies, e.g. [7, 9]
      // gives true and [7] gives false.
      return AccountSelectionFieldConfig.create(positionModelOidArray, true, positionModelOids.size() > 1,
                                            true);
   }

   /**
    * This method takes the {@link FICategoryHelper} and returns a List of all viable position model Oids.
    * <p>
    * If the oids changed, the data model listener is moved from the old to the new position models.
    */
   private List<Long> getPositionModelOids(FICategoryHelper helper) {
      // Only under an FI basis license are position model types narrowed by the helper; otherwise
      // null is passed as the type set.
      boolean isFiBasis = getSarahAccessBridge().getLicense().isFIBasis();
      Set<StatisticsUtil.LedgerFinancialPositionModelType> positionModelTypes = null;
      if (isFiBasis) {
         positionModelTypes = positionModelTypesOf(helper);
      }
      // The account types come from the helper's configuration through the shared utility.
      List<Long> newPositionModelOids = StatisticsUtil.getAllPositionModelOIDsAsList(
          positionModelTypes, getAbstractUtility().getAccountTypeByFIIDEAccountType(helper));
      // Listeners are only moved when the oid list differs, so repeated calls with an unchanged
      // configuration register nothing twice.
      if (!Util.equals(newPositionModelOids, positionModelOids)) {
         // The listener is removed from the old models before the list is cleared, since
         // afterwards their oids would no longer be known. For example, cached [1, 2] and new [2,
         // 3] detaches from 1 and 2, then attaches to 2 and 3.
         positionModelOids.forEach(
             id -> DataModelAccess.removeDataModelListener(StatisticsUtil.getPositionModel(id), (DataModelListener) getDataModelListener()));
         positionModelOids.clear();
         positionModelOids.addAll(newPositionModelOids);
         positionModelOids.forEach(
             id -> DataModelAccess.addDataModelListener(StatisticsUtil.getPositionModel(id), (DataModelListener) getDataModelListener()));
      }
      // The field itself is returned, not a copy, so a later call for another helper can change a
      // list a caller still holds.
      return positionModelOids;
   }

   /**
    * Type narrowing is delegated to the shared utility and is only consulted under an FI basis
    * license.
    */
   private Set<StatisticsUtil.LedgerFinancialPositionModelType> positionModelTypesOf(FICategoryHelper helper) {
      return getAbstractUtility().getPositionModelTypes(helper);
   }

   /**
    * Listener implementation for changes of the DataModel of interest
    */
   private static class AccountChangeListener extends AbstractDataModelListener implements DataModelListener, AccountManager.Listener {

      /**
       * Registering with the AccountManager is separate from the position-model registration done
       * in getPositionModelOids, so this listener receives both kinds of events.
       */
      @Override
      protected void register() {
         AccountManager.getInstance().addListener(this);
      }

      @Override
      protected void deregister() {
         AccountManager.getInstance().removeListener(this);
      }

      /**
       * Position-model changes, account data changes and account structure changes are all handled
       * the same way, by firing one FI data model change without inspecting the event.
       */
      @Override
      public void dataModelChanged(DataModelEvent dataModelEvent) {
         fireFIDataModelChanged();
      }

      @Override
      public void accountDataChanged(AccountTreeDataNode node) {
         fireFIDataModelChanged();
      }

      @Override
      public void accountStructureChanged(long[] oids) {
         fireFIDataModelChanged();
      }
   }

   /**
    * Holds the account-type filters from the helper's ledger constraints and supplies the
    * per-element selection validators.
    */
   private class AccountTypeSelectionConfig extends AbstractSelectionFieldConfig {
      /**
       * Each entry checks unit type, value type and debit/credit taken from one configured
       * IDEAccountType.
       */
      private final List<StatisticsUtil.AccountDataTypeValidator> typeValidators = new ArrayList<>();

      public AccountTypeSelectionConfig(FICategoryHelper helper) {
         super(helper);
         // The helper must be a FIValueSourceConfiguration and its constraints a ledger
         // configuration; any other type fails the casts with a ClassCastException.
         FIValueSourceConstraintsConfiguration constraintsConfiguration =
            ((FIValueSourceConfiguration) helper).getConstraintsConfiguration();
         // Without a constraints configuration no type validators are added, so every node later
         // passes matchesTypeValidator.
         if (constraintsConfiguration != null) {
            List<IDEAccountType> ideAccountTypeConfigurationsForSelectableElements =
               ((LedgerFIValueSourceConstraintsConfiguration) constraintsConfiguration).getIDEAccountTypeConfigurationsForSelectableElements();
            ideAccountTypeConfigurationsForSelectableElements.stream().forEach(
               c -> typeValidators.add(createTypeValidator(c)));
         }
      }

      /**
       * An empty validator list accepts everything; otherwise at least one validator must accept
       * the node, which must then be a TreeDataNode for the cast.
       */
      private boolean matchesTypeValidator(IdentifiableView treeDataNode) {
         if (typeValidators.isEmpty()) {
            return true;
         }
         Optional<StatisticsUtil.AccountDataTypeValidator>
            result = typeValidators.stream().filter(v -> v.isTreeDataNodeValid((TreeDataNode) treeDataNode))
            .findFirst();
         return result.isPresent();
      }

      /**
       * An element with no entry in SELECTION_VALIDATORS gets null back here.
       */
      @Override
      protected SelectionValidator getSelectionValidator(FICategoryElement element) {
         return SELECTION_VALIDATORS.get(element);
      }

      private StatisticsUtil.AccountDataTypeValidator createTypeValidator(IDEAccountType ideAccountType) {
         return new StatisticsUtil.AccountDataTypeValidator(ideAccountType.getUnitType(), ideAccountType.getValueType(),
                                                            ideAccountType.getDebitCredit());
      }
   }

   /**
    * Created anew for each request from the current helper, so constraint changes take effect on
    * the next row, extractor or widget built.
    */
   private class HelperAccountValidator extends AccountValidator implements FIDataValidator {
      private final AccountTypeSelectionConfig typeConfig;

      public HelperAccountValidator(FICategoryHelper helper) {
         // The constructor reads the helper's constraints now, so the type validators reflect the
         // configuration at creation time.
         super(false);
         typeConfig = new AccountTypeSelectionConfig(helper);
      }

      @Override
      public TreeSelectionValidatorResponse checkSelectionWithoutException(IdentifiableView identifiableView) {
         // A null selection counts as valid, which lets a filter be cleared.
         if (identifiableView == null) {
            return TreeSelectionValidatorResponse.OK;
         }
         // A node must pass at least one element validator for the helper's category elements and
         // also match the configured account types.
         boolean isValid =
            typeConfig.isAtLeastOneSelectionValidatorValid(identifiableView) && typeConfig.matchesTypeValidator(
               identifiableView);
         if (isValid) {
            return TreeSelectionValidatorResponse.OK;
         } else {
            // The rejection carries the configuration's error message in the user's language.
            return new TreeSelectionValidatorResponse((Data) typeConfig.getErrorMessageByLanguage(), null);
         }
      }

      @Override
      public boolean isValid(IdentifiableView identifiableView) {
         try {
            // Any SelectionException from checkSelection is turned into false, so callers such as
            // getDataList get a plain yes or no.
            checkSelection(identifiableView);
            return true;
         } catch (SelectionException e) {
            return false;
         }
      }
   }
}
