/*
 * Answers property-panel requests by turning one model object, found by its object id through
 * IdentifiableManager.current(), into a string-keyed map of values for the client. readPanelData
 * fills the map with the name and attribute values, then picks put* helpers by the object's
 * runtime type; the helpers all write into the same map, so a later put replaces an earlier value
 * under the same key. readNewPositionData builds the defaults for a position to be created under a
 * given parent. The static rule isAccountTypeEditable is shared by the helpers and by
 * putAccountTypeParent, which walks up the tree to the nearest object whose account type may be
 * edited. The other read methods return one container each for a single object id.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.account.saldoswitch.SaldoSwitchBookingInformation;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategoryCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.ValuePercentageConfigurationOwner;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;
import com.calnolio.summa.database.model.financial.calculated.CalculationDelegate;
import com.calnolio.summa.database.model.financial.calculated.FormulaCalculationDelegate;
import com.calnolio.summa.database.model.financial.ledger.AbstractLedger;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.database.model.statistic.EmptyPosition;
import com.calnolio.summa.database.model.statistic.StatisticModel;
import com.calnolio.summa.database.model.statistic.StatisticPosition;
import com.calnolio.summa.database.model.susaimport.AccountFramework;
import com.calnolio.summa.database.model.susaimport.ImportConfiguration;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.communication.servlet.imdb.PropertiesPanelServlet;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.container.ValuePercentageConfigurationContainer;
import com.calnolio.summa.shared.container.accountframework.NumberRangeContainer;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.container.calculatedposition.CalculationDelegateContainer;
import com.calnolio.summa.shared.positionelement.PositionModelType;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * Holds no fields: every call fetches fresh model objects from the current managers and builds a
 * new map, so nothing is shared between calls.
 */
public class PropertiesPanelServletImpl extends AbstractIMDBServlet implements PropertiesPanelServlet
{
    /**
     * Builds the panel map for an existing position or account. The instanceof chain is ordered
     * from specific to broad: StatisticPosition and CalculatedPosition are tested before
     * FinancialPosition, so the broader branch only gets positions the earlier tests did not take.
     * Any type outside the handled ones ends in a ClassCastException and no map is returned.
     */
    @NotNull
    @Override
    public Map<String, Object> readPanelData( long objectID ) throws ServerAccessException
    {
        Map<String, Object> map = new HashMap<>();
        // Declared outside the try so it can be used after the block; the catch always throws, so
        // execution only reaches the puts after a successful lookup.
        Identifiable position = null;
        try
        {
            position = IdentifiableManager.current().getIdentifiable(objectID);
        }
        catch( IdentifiableNotFoundException e )
        {
            // Wraps the lookup failure in the checked exception that the interface method
            // declares.
            throw new ServerAccessException(e);
        }
        
        map.put("name", position.getNameData());
        // The entries are copied into a new HashMap owned by the result map; the cast fails with
        // ClassCastException if the object is not Attributable.
        map.put("attributeValueMap",
            new HashMap<String, Object>(ModelRoot.current().getAttributeValueModel().getAttributeValueMap((Attributable)position)));
        if(position instanceof Position)
        {
            putPositionCommonData(map, (Position)position);
            if(position instanceof StatisticPosition)
            {
                // Statistic folders get only the common position data; the financial data and the
                // toggle flag are filled only for non-folder statistic positions.
                if(((FinancialPosition)position).isFolder() == false)
                    putStatisticPositionData(map, (FinancialPosition)position);
            }
            else if(position instanceof CalculatedPosition) 
            {
                putCalculatedPositionData(map, (CalculatedPosition)position);
            }
            else if(position instanceof FinancialPosition)
            {
                putFinancialPositionData(map, (FinancialPosition)position);
                // Transaction category keys are added only for financial positions that also
                // implement TransactionCategoryCapable.
                if(position instanceof TransactionCategoryCapable)
                    putTransactionCategoryData(map, (FinancialPosition)position);
            }
            else if(position instanceof ReferencePosition)
            {
                putReferencePositionData(map, (ReferencePosition)position);
            }
            else if(position instanceof EmptyPosition)
            {
                putEmptyPositionMode(map, (EmptyPosition)position);
            }
            else {
                throw new ClassCastException("Unknown Class: " + position.getClass().getName());
            }
        }
        else if(position instanceof Account)
        {
            putAccountData(map, (Account)position);
            // An account that is not a BookableAccount has already passed through putAccountData,
            // but the exception below discards that map.
            if(position instanceof BookableAccount)
            {
                putBookableAccountData(map, (BookableAccount)position);
            }
            else {
                throw new ClassCastException("Unknown Class: " + position.getClass().getName());
            }
        }
        else
        {
            throw new ClassCastException("Unknown Class: " + position.getClass().getName());
        }
        
        return map;
    }
    
    
    /**
     * Builds default values for a position that does not exist yet, taking as much as possible
     * from the parent. The cast throws ClassCastException if the id refers to something other than
     * a FinancialPosition.
     */
    @NotNull
    @Override
    public Map<String, Object> readNewPositionData( long parentPositionOID )
        throws ServerAccessException
    {
        FinancialPosition parentPosition;
        try
        {
            parentPosition = 
                    (FinancialPosition) IdentifiableManager.current().getIdentifiable(parentPositionOID);
        }
        catch( IdentifiableNotFoundException e )
        {
            throw new ServerAccessException(e);
        }

        Map<String, Object> map = new HashMap<>();

        // The toggle rule is applied to the parent, because the new position has no model object
        // of its own yet.
        boolean toggleAccountTypeEnabled = isAccountTypeToggleEnabled(parentPosition);

        // setup default values for new position
        map.put("name", Name.NIL);
        map.put("symbol", Symbol.BULLET_BLUE_16);
        map.put("rowFormatID", Resources.FORMAT_FOLDER_4_STANDARD);

        // the kind of value can be changed if the parent position allows toggling the account type
        map.put("toggleAccountTypeEnabled", toggleAccountTypeEnabled);
        // Example: a folder statistic position whose model enables toggling gives true; any
        // non-folder parent gives false, and the new position then inherits the parent's types
        // below.
        boolean accountTypeEditable = toggleAccountTypeEnabled && parentPosition.isFolder();
        map.put("accountTypeEditable", accountTypeEditable);
        // A non-folder parent fixes the account type and debit/credit type of the new position to
        // its own.
        if(!parentPosition.isFolder())
        {
            map.put("accountType", parentPosition.getAccountType());
            map.put("debitCreditType", parentPosition.getDebitCreditType());
        }
        // account type's unit type always editable if a new position will be created
        boolean accountTypeUnitTypeEditable = true;
        map.put("accountTypeUnitTypeEditable", accountTypeUnitTypeEditable);
        
        // The search for the editable ancestor starts at the parent, so the result is the parent
        // itself or one of its ancestors.
        putAccountTypeParent(map, parentPosition);

       
        // default value percentage container for the new position
        final boolean isCalculted = true;
        map.put("KEY_valuePercentageContainer",
            ValuePercentageConfigurationContainer.createDefaultNotCalculated(isCalculted));

        // the parent's position model will be used for the new position's position model
        map.put("positionModelOID", parentPosition.getPositionModel().getObjectID());
        
        
        // the value percentage container can only be derived
        // if the parent is not a folder
        boolean canDeriveValuePercentageContainerByParent = (parentPosition.isFolder() == false);
        map.put("canDeriveValuePercentageContainerByParent", canDeriveValuePercentageContainerByParent);

        // For a folder parent the ledger kind is passed on; putPositionModelType adds no key for
        // other models, such as a statistic model.
        if(parentPosition.isFolder())
        {
            // position model type is derived from parent position
            putPositionModelType(map, parentPosition);
        }
        
        // parent position of the new position
        map.put("parent position", parentPosition.createIdentifiableView());

        return map;
    }
    
    /**
     * Returns the container only for objects that implement ValuePercentageConfigurationOwner; for
     * any other identifiable the result is null.
     */
    @Override
    public ValuePercentageConfigurationContainer readValuePercentageConfigurationContainerOrNull( long objectID )
    {
        Identifiable position =  IdentifiableManager.current().getIdentifiableThrowRuntimeException(objectID);
        if(position instanceof ValuePercentageConfigurationOwner)
            return ((ValuePercentageConfigurationOwner)IdentifiableManager.current().getIdentifiableThrowRuntimeException(objectID))
                .getValuePercentageConfigurationContainer();
        else
            return null;
    }
    
    
    /**
     * Each step in the Optional chain can end it empty: unknown id, an object that is not a
     * CalculatedPosition, or a null delegate or container. The no-argument orElseThrow then throws
     * NoSuchElementException rather than returning null.
     */
    @NotNull
    @Override
    public CalculationDelegateContainer readCalculationDelegateContainer( long objectID )
    {
        return
            IdentifiableManager.current().getIdentifiableOptional(objectID)
                .filter( CalculatedPosition.class::isInstance )
                .map( CalculatedPosition.class::cast )
                .map( CalculatedPosition::getCalculationDelegate )
                .map( CalculationDelegate::createContainer )
                .orElseThrow();
    }
    
    
    /**
     * Decides whether the account type of a position or account may be edited in the panel.
     * CalculatedPosition and LedgerPosition are tested before the broader FinancialPosition.
     * Example: a ledger position whose parent is a folder gives true, one under a non-folder gives
     * false. A type outside these branches throws ClassCastException with no message.
     */
    public static boolean isAccountTypeEditable( ValueHolder valueHolder )
    {
        boolean accountTypeEditable = false;
        if(valueHolder instanceof CalculatedPosition)
        {
            // calculated positions only have an accounttype if they calculate the value
            // using a formula delegate
            accountTypeEditable = ((CalculatedPosition)valueHolder).getCalculationDelegate() instanceof FormulaCalculationDelegate;
        }
        else if(valueHolder instanceof LedgerPosition)
        {
            FinancialPosition fp = (FinancialPosition)valueHolder;
            // A top-level ledger position, with no parent, is editable too.
            accountTypeEditable = fp.getParent() == null || fp.getParent().isFolder();
        }
        else if(valueHolder instanceof FinancialPosition)
        {
            FinancialPosition fp = (FinancialPosition)valueHolder;
            // Folder of statistic positions are NOT editable - instead when creating an new statistic position its accounttype is editable
            accountTypeEditable = !fp.isFolder() &&
                (fp instanceof StatisticPosition && (fp.getParent() == null || fp.getParent().isFolder()));
        }
        else if(valueHolder instanceof Account)
        {
            if(valueHolder instanceof BookableAccount)
            {
                BookableAccount account = (BookableAccount)valueHolder;
                // A bookable account is editable only when it is not a currency difference account
                // and its parent position exists and is a folder; a null parent gives false.
                accountTypeEditable =  !account.isCurrencyDifferenceAccount() &&
                    (valueHolder.getParentPosition() != null && valueHolder.getParentPosition().isFolder());
            }
            else // no bookable account
            {
                accountTypeEditable = false;
            }
        }
        else if (valueHolder instanceof ReferencePosition) {
            accountTypeEditable = false;
        } 
        else {
            throw new ClassCastException();
        }
        return accountTypeEditable;
    }
    
    
    /**
     * Writes the class name of the ledger kind as a string; for any other position model the
     * "positionModel" key is not written at all.
     */
    private void putPositionModelType(Map<String, Object> map, FinancialPosition position)
    {
        if(position.getPositionModel() instanceof GeneralLedger)
            map.put("positionModel", GeneralLedger.class.getName());
        else if(position.getPositionModel() instanceof SubLedger)
            map.put("positionModel", SubLedger.class.getName());
    }
    
    /**
     * Fills keys that every position kind needs. "parent position" is null for a root position,
     * and putFinancialPositionData later writes the same key again with the same view.
     */
    private void putPositionCommonData(Map<String, Object> map, Position position)
    {
        map.put("symbol", position.getSymbol());
        map.put("rowFormatID", position.getRowFormatID());
        map.put("positionModelOID", position.getPositionModel().getObjectID());
        // if the position has a parent position then
        // set the view for this parent position
        map.put("parent position", createViewOrNull(position.getParent()));
    }
    
    /**
     * The order matters: putFinancialPositionData writes false for "toggleAccountTypeEnabled", and
     * the put below must come after it to replace that with the statistic model's setting. The
     * cast assumes a statistic position's model is a StatisticModel.
     */
    private void putStatisticPositionData(Map<String, Object> map, FinancialPosition position)
    {
        putFinancialPositionData(map, position);
        // statistic positions take the toggle setting from their statistic position model
        map.put("toggleAccountTypeEnabled",
            ((StatisticModel) position.getPositionModel()).getPersistentAssignmentStateConfig()
                .isToggleAccountTypeEnabled());
    }
    
    private void putFinancialPositionData(Map<String, Object> map, FinancialPosition position)
    {
        // Example: a parent with an account type gives true; a root position, or a parent without
        // an account type, gives false.
        boolean canDeriveValuePercentageContainerByParent = position.getParent() != null && position.getParent().getAccountType() != null; 
        map.put("canDeriveValuePercentageContainerByParent", canDeriveValuePercentageContainerByParent);

        // The parent's container is sent even when the derive flag is false, as long as a parent
        // exists.
        ValuePercentageConfigurationContainer parentValuePercentageConfigurationContainer =
                position.getParent() != null ? position.getParent().getValuePercentageConfigurationContainer() : null;
        map.put("KEY_prant_valuePercentageContainer", parentValuePercentageConfigurationContainer);
        map.put("KEY_valuePercentageContainer", position.getValuePercentageConfigurationContainer());
        map.put("showExpandedValues", position.isShowValuesWhileExpanded());

        // by default the account type cannot be toggled
        map.put("toggleAccountTypeEnabled", Boolean.FALSE);
        map.put("accountTypeEditable", isAccountTypeEditable(position));
        map.put("accountType", position.getAccountType());
        // The unit type stays editable only while no account type has been assigned; once one is
        // set this is false.
        boolean accountTypeUnitTypeEditable = (position.getAccountType() == null);
        map.put("accountTypeUnitTypeEditable", accountTypeUnitTypeEditable);
        map.put("debitCreditType", position.getDebitCreditType());
        // if the position has a parent position then
        // set the view for this parent position
        // same as for account
        map.put("parent position", createViewOrNull(position.getParent()));
        
        // get the parent that may be edited
        putAccountTypeParent(map, position);
        
        // Saldo switch data is only built for ledger positions. The activation flag below is only
        // added for saldo switch positions, so for all other positions the key is absent rather
        // than false.
        if(position instanceof LedgerPosition)
        {
            map.put("positionSaldoSwitchContainer", 
                LedgerSaldoSwitchHandler.getInstance()
                    .createPositionSaldoSwitchContainerInLedgerContext((LedgerPosition)position));
            if(LedgerSaldoSwitchHandler.getInstance().isSaldoSwitchPosition(position))
            {
                map.put("isSaldoSwitchActivationPosition", 
                    position.equals(LedgerSaldoSwitchHandler.getInstance().getActivationPosition(position)));
            }
        }
        
        map.put("key_type", position.getPositionType());
        putAccountFrameworkData(map, position);
    }
    
    /**
     * Walks up from the given object until it reaches a ValueHolder for which
     * isAccountTypeEditable is true, going from an account to its parent position and from a
     * position to its parent. Example: a bookable account under a non-folder ledger position,
     * which itself sits in a folder, is not editable; its parent ledger position is, so the walk
     * stops there.
     */
    private void putAccountTypeParent(Map<String, Object> map, @NotNull ValueHolder position)
    {
        // Get the most parent that can be set accounttype for or a reference position
        Identifiable editParent = position;
        while(!(editParent instanceof ValueHolder && 
            isAccountTypeEditable((ValueHolder)editParent)))
        {
            if(editParent instanceof Account)
            {
                editParent = ((Account)editParent).getParentPosition();
            }
            else if(editParent instanceof Position)
            {
                Identifiable tempParent = ((Position)editParent).getParent();
                if(tempParent == null)
                {
                    // At a root position the walk stops even though that position is not editable,
                    // and the root becomes "accountTypeParent".
                    break;
                }
                editParent = tempParent;
            } else {
                // Only accounts and positions can be climbed; any other identifiable met on the
                // way stops the walk with an exception.
                throw new ClassCastException("unknown valueholder type! " + editParent.getClass());
            }
        }
        map.put("accountTypeParent", editParent.createIdentifiableView());
    }

    /**
     * Loads all import configurations of the account framework type, each cast to
     * AccountFramework. A configuration that returns null for this position is skipped, and
     * "accountFrameworkData" is only written when at least one container remains, so an empty
     * result leaves the key out.
     */
    private void putAccountFrameworkData(Map<String, Object> map, FinancialPosition position)
    {
        List<ImportConfiguration> accFrameWorks = SummaRoot.current().getImportConfigurationManager().getAllConfigurations(SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType.AccountFramework);
        boolean enabled = isAccountFrameworkEnabled(position, accFrameWorks);
        map.put("accountFrameworkEnabled", enabled);
        List<NumberRangeContainer.PositionPropertiesContainer> accounts_framework_data = new ArrayList<>();
        for( ImportConfiguration conf : accFrameWorks )
        {
            NumberRangeContainer.PositionPropertiesContainer data = ((AccountFramework)conf).createDataContainerForPosition(position);
            if(data != null)
                accounts_framework_data.add(data);
        }
        if(!accounts_framework_data.isEmpty())
        {
            map.put("accountFrameworkData", accounts_framework_data); 
        }
    }
    /**
     * True only for a ledger model whose stored config type matches its class, General_Ledger for
     * GeneralLedger and Sub_Ledger for SubLedger, and only when at least one account framework
     * exists. Statistic models and any other model give false. Example: a GeneralLedger whose
     * config says Sub_Ledger gives false.
     */
    private boolean isAccountFrameworkEnabled(FinancialPosition position, List<ImportConfiguration> accFrameWorks)
    {
        boolean enabled = false;
        FinancialPositionModel positionModel = position.getPositionModel();
        if(positionModel instanceof StatisticModel)
            enabled = false;
        else if(positionModel instanceof GeneralLedger)
        {
            enabled = 
                ((AbstractLedger)positionModel).getPersistentAssignmentStateConfig().getType() == PositionModelType.General_Ledger
                && !accFrameWorks.isEmpty();
        }
        else if(positionModel instanceof SubLedger)
        {
            enabled = 
                ((AbstractLedger)positionModel).getPersistentAssignmentStateConfig().getType() == PositionModelType.Sub_Ledger
                && !accFrameWorks.isEmpty();
        }
        return enabled;

    }
    private void putEmptyPositionMode(Map<String, Object> map, EmptyPosition position)
    {
        map.put("emptyPositionMode", position.getEmptyPositionMode());
    }
    
    /**
     * The category can be chosen only when a parent exists and its category equals the model's
     * default category. The cast of the parent assumes it is TransactionCategoryCapable.
     */
    private void putTransactionCategoryData(Map<String, Object> map, FinancialPosition position)
    {
        TransactionCategoryCapable parent = (TransactionCategoryCapable) position.getParent();
        boolean transactionCategoryChoosable =
            parent != null && parent.getTransactionCategory().equals(
                SummaRoot.current().getTransactionTypeModel().getDefaultTransactionCategory());
        map.put("transactionCategoryChoosable", transactionCategoryChoosable);

        map.put("transactionCategory", ( (TransactionCategoryCapable) position ).getTransactionCategory().createIdentifiableView());
        
        // Position has Children or Accounts ?
        boolean effectivChildrenAvailable =
                position.getChildren().isEmpty() == false
                || position.getAccounts().isEmpty() == false;
        
        map.put("children_available", effectivChildrenAvailable);

    }
    
    /**
     * Fills the keys for a calculated position. The parent's container is sent only when it can be
     * derived, otherwise null. Example: a parent that is a folder ledger position gives false and
     * null; a calculated parent gives true and its container. For a parent that is not a
     * CalculatedPosition the cast assumes a FinancialPosition.
     */
    private void putCalculatedPositionData(Map<String, Object> map, CalculatedPosition position)
    {
        // the parent's value percentage container can only be derived
        // if the parent is a calculated position or not a folder
        Position parent = position.getParent();
        boolean canDeriveValuePercentageContainerByParent =
            parent != null && ( parent instanceof CalculatedPosition || ((FinancialPosition)parent).isFolder() == false );
        ValuePercentageConfigurationContainer parentValuePercentageConfigurationContainer =
            canDeriveValuePercentageContainerByParent ? ((ValuePercentageConfigurationOwner)parent).getValuePercentageConfigurationContainer() : null;
        
        map.put("canDeriveValuePercentageContainerByParent", canDeriveValuePercentageContainerByParent);
        map.put("KEY_prant_valuePercentageContainer", parentValuePercentageConfigurationContainer);
        // The delegate container lets the panel show the calculation setup along with the other
        // values.
        map.put("KEY_calculationDelegate", position.getCalculationDelegate().createContainer());
        
        map.put("accountType", position.getAccountType());
        map.put("debitCreditType", position.getDebitCreditType());
        map.put("KEY_valuePercentageContainer", position.getValuePercentageConfigurationContainer());
        // Get the most parent that could be set accounttype for
        putAccountTypeParent(map, position);
        map.put("elementType", position.getPositionType());
    }
    /**
     * Fills the keys for a reference position. It uses the same derive rule as calculated
     * positions, except for the currency saldo periodic update account type, where only the
     * existence of the grandparent counts.
     */
    private void putReferencePositionData(Map<String, Object> map, ReferencePosition position)
    {

        // the parent's value percentage container can only be derived
        // if the parent is a calculated position or not a folder;
        // for a currency saldo reference position the parent needs a parent itself
        Position parent = position.getParent();
        boolean canDeriveValuePercentageContainerByParent;
        // Example: for the currency saldo type, a parent that has a parent of its own gives true
        // whatever kind the parent is; for other types a folder parent that is not calculated
        // gives false.
        if(DefaultAccountType.CURRENCY_SALDO_PERIODIC_UPDATE.hasSameValueAndUnitType(position.getAccountType()))
            canDeriveValuePercentageContainerByParent = parent.getParent() != null;
        else
            canDeriveValuePercentageContainerByParent = (parent != null && ( parent instanceof CalculatedPosition || ((FinancialPosition)parent).isFolder() == false ));

        map.put("referenceContainer", position.createContainer());
        
        ValuePercentageConfigurationContainer parentValuePercentageConfigurationContainer =
            canDeriveValuePercentageContainerByParent ? ((ValuePercentageConfigurationOwner)parent).getValuePercentageConfigurationContainer() : null;
        
        map.put("canDeriveValuePercentageContainerByParent", canDeriveValuePercentageContainerByParent);
        map.put("KEY_prant_valuePercentageContainer", parentValuePercentageConfigurationContainer);
        
        map.put("accountType", position.getAccountType());
        map.put("debitCreditType", position.getDebitCreditType());
        map.put("KEY_valuePercentageContainer", position.getValuePercentageConfigurationContainer());
        // Get the most parent that could be set accounttype for
        putAccountTypeParent(map, position);

    }
    
    /**
     * Fills the keys for any account. The parent position is dereferenced directly, so the account
     * is expected to have one. The derive flag and the parent's container follow the same rule:
     * true and the container for a non-folder parent, false and null for a folder.
     */
    private void putAccountData(Map<String, Object> map, Account account)
    {
        boolean canDeriveValuePercentageContainerByParent = !account.getParentPosition().isFolder();
        
        ValuePercentageConfigurationContainer parentValuePercentageConfigurationContainer =
            !account.getParentPosition().isFolder() ? account.getParentPosition().getValuePercentageConfigurationContainer() : null;
        
        map.put("canDeriveValuePercentageContainerByParent", canDeriveValuePercentageContainerByParent);
        map.put("KEY_prant_valuePercentageContainer", parentValuePercentageConfigurationContainer);
        
        map.put("name", account.getNameData());
        map.put("color", account.getColor());
        // Accounts always have  transaction category
        map.put("transactionCategory", account.getTransactionCategory().createIdentifiableView());
        // The transaction category can be chosen only when the account sits directly in a folder.
        boolean isEditableTransactionCategory = account.getParentPosition() != null && account.getParentPosition().isFolder();
        map.put("transactionCategoryChoosable", isEditableTransactionCategory);
        // get LegalEntityPartners to be displayed
        map.put("legalEntityPartnerList", buildLegalEntityPartnerReport(account));

        map.put("accountType", account.getAccountType());
        boolean accountTypeUnitTypeEditable = (account.getAccountType() == null);
        map.put("accountTypeUnitTypeEditable", accountTypeUnitTypeEditable);
        map.put("debitCreditType", account.getDebitCreditType());
        // Get the most parent that could be set accounttype for
        putAccountTypeParent(map, account);
        
        // if the account has a parent position then
        // set the view for this parent position
        // the same as postion data
        map.put("parent position", createViewOrNull(account.getParentPosition()));
        
        // The editable flag uses isAccountTypeEditable, while the toggle flag below comes from
        // isAccountTypeToggleEnabled, which only a parent statistic position can turn on.
        map.put("accountTypeEditable", isAccountTypeEditable(account));
        boolean accountTypeEditable = isAccountTypeToggleEnabled(account);
        
        map.put("toggleAccountTypeEnabled", accountTypeEditable);

        map.put("KEY_valuePercentageContainer", account.getValuePercentageConfigurationContainer());
        
        // folders may only be created below a statistic position model that permits them
        FinancialPositionModel parentPositionsModel = account.getParentPosition().getPositionModel();
        // True only when the parent's model is a StatisticModel whose config permits creating
        // FOLDER elements; ledger models always give false.
        boolean isCreateFoldersAllowed = parentPositionsModel instanceof StatisticModel
            && ((StatisticModel)parentPositionsModel)
                .getPersistentAssignmentStateConfig()
                .createDataContainer()
                .isCreatableWorkspaceElementPermitted(CreatableWorkspaceElement.FOLDER);
        
        map.put("isCreateFoldersAllowed", isCreateFoldersAllowed);
        putAccountTypeParent(map, account);
    }
    
    /**
     * Lists the legal entity partners booked on the account as a one-column report. For a currency
     * difference account, the partners booked on its master account are added into the same set,
     * so partners found on both appear once. With no partners the shared SimpleTableReport.EMPTY
     * is returned instead of a new report.
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private SimpleTableReport buildLegalEntityPartnerReport(Account account)
    {
        Set legalEntityPartnerBookings = LNValueStorage.current().getBookedLegalEntityPartner(account);
        if(account instanceof BookableAccount && ((BookableAccount)account).isCurrencyDifferenceAccount())
            legalEntityPartnerBookings.addAll(LNValueStorage.current().getBookedLegalEntityPartner(((BookableAccount)account).getCurrencyDifferenceMasterAccount()));
        if(legalEntityPartnerBookings.isEmpty())
            return SimpleTableReport.EMPTY;
        SimpleTableReport rpt = new SimpleTableReport();
        rpt.addLeftColumn((Data) UIText.DE("Partner"));
        // The raw set is cast to Set<LegalEntityPartnerItem>; each element must be a partner item,
        // or the loop throws ClassCastException.
        for( LegalEntityPartnerItem lep : (Set<LegalEntityPartnerItem>)legalEntityPartnerBookings )
        {
            IdentifiableView v = lep.createIdentifiableView();
            // Each row holds the partner view, its symbol and an internal link built from its
            // object id.
            rpt.addRow().addValue(v, v.getSymbol(), InternalURL.create(v.getObjectID()).toString());
        }
        return rpt;
    }
    
    /**
     * Fills the keys for a bookable account. Defaults are written first so every key is present;
     * then at most one saldo switch helper replaces some of them. Account saldo switch is checked
     * before position saldo switch, so an account that is both gets only the activation data.
     */
    private void putBookableAccountData(Map<String, Object> map, BookableAccount account)
    {
        map.put("accountTypeString", account.getType());
        map.put("isPositionSaldoSwitchAccount", Boolean.FALSE);
        // set default TransactionTypes to be overwritten
        TransactionTypeTreeDataNode defaultTransactionType =
            SummaRoot.current().getTransactionTypeModel().getDefaultTransactionType().createIdentifiableView();
        map.put("activeDebitTransactionType", defaultTransactionType);
        map.put("activeCreditTransactionType", defaultTransactionType);
        map.put("passiveDebitTransactionType", defaultTransactionType);
        map.put("passiveCreditTransactionType", defaultTransactionType);
        
        // set default position data to be overwritten if detecting a position saldo switch account
        map.put("saldoSwitchActivationAccount", null);
        map.put("opposite_parent_position", null);
        map.put("displayValueType", null);
        map.put("firstPosition", null);
        map.put("secondPosition", null);
        map.put("saldoSwitchPerLegalEntityPartner", false);
        
        // detect if current account is an saldo switch account
        if(LedgerSaldoSwitchHandler.getInstance().isAccountSaldoSwitchAccount(account))
        {
            putSaldoSwitchActivationData(map, account);
        }
        else if(LedgerSaldoSwitchHandler.getInstance().isPositionSaldoSwitchAccount(account))
        {
            putPositionSaldoSwitchData(map, account);
        }
        map.put("debitCreditType", account.getDebitCreditType());

        // name and colors can always be changed
        map.put("isNameAndColorsEditable", Boolean.TRUE);

        // disclosure account is editable if a currency conversion exists or the account already has a currency difference account
        boolean unusedCurrencyExists = SummaRoot.current().getCurrencyFacade()
            .getCurrencyConversionIterator().hasNext();
        boolean disclosureAccountEditable = unusedCurrencyExists || account.hasACurrencyDifferenceAccount();
        map.put("isDisclosureAccountEditable", disclosureAccountEditable);
        
        boolean isDisclosure = account.hasACurrencyDifferenceAccount();
        map.put("isDisclosure", isDisclosure);
        // The key is always written, as a view or as an explicit null, so the client never has to
        // deal with a missing key.
        if(account.hasACurrencyDifferenceAccount())
        {
            BookableAccount masterAccount = account.getCurrencyDifferenceAccount();
            map.put("currencyDifferenceAccount", masterAccount.createIdentifiableView());
        }
        else
        {
            map.put("currencyDifferenceAccount", null);
        }
        
        // A currency difference account without its own name gets a fresh copy of its attribute
        // map, replacing the copy readPanelData stored under the same key.
        if(account.isCurrencyDifferenceAccount())
        {
            // if a disclosure account has no individual name, then we need the equivalent attributes
            if(!account.hasIndividualName())
            {
                Map<String, Object> attributeValueMap =
                    ModelRoot.current().getAttributeValueModel().getAttributeValueMap(account);
                map.put("attributeValueMap", new HashMap<>(attributeValueMap));
            }
            
            // get the master account of the disclosure account
            Account masterAccount = account.getDetailsHandlerMediator().getCurrencyDifferenceMasterAccount();
            // The assert is only checked when assertions are enabled.
            assert masterAccount != null : "snh: Acutal currency difference account "
                + "'" + account.getName().stringValue() + "' has no master account!";
            map.put("currencyDifferenceMasterAccount", masterAccount.createIdentifiableView());
        }
        final AccountType masterAccountAccountType = account.getAccountType();
        // The carried-forward keys are only written for sub-ledger accounts that have an account
        // type whose unit type equals the byte value 11.
        if(account.isSubLedger() && masterAccountAccountType != null
            && Util.equals(masterAccountAccountType.getUnitType(), (byte) 11))
        {
            map.put("accountsGeneralLedgerCarriedForwardAccount", account.getGeneralLedgerCarriedForwardAccount().createIdentifiableView());
            map.put("accountsGeneralLedgerCarriedForwardTransactionType", account.getGeneralLedgerCarriedForwardAccountTransactionType().createIdentifiableView());
            map.put("accountsGeneralLedgerCarriedForwardUsesOriginalTransactionType", account.usesOriginalTransactionTypeForGeneralLedgerCarriedForward());
        }
        
        // set whether account is additionally a disclosure account
        map.put("isCurrencyDifferenceAccount", account.isCurrencyDifferenceAccount());
    }

    /**
     * Replaces the saldo switch defaults with data from the activation account of the switch pair
     * and that account's booking information. The opposite parent position comes from the opposite
     * switch account.
     */
    private void putSaldoSwitchActivationData(Map<String, Object> map, BookableAccount account)
    {
        BookableAccount activationAccount =
            LedgerSaldoSwitchHandler.getInstance().getSaldoSwitchActivationAccount(account);
        SaldoSwitchBookingInformation activationAccountBookingInformation =
            LedgerSaldoSwitchHandler.getInstance().getSaldoSwitchBookingInformationForAccount(activationAccount);
        
        map.put("saldoSwitchActivationAccount", activationAccount.createIdentifiableView());
        map.put("opposite_parent_position",
            LedgerSaldoSwitchHandler.getInstance().getOppositeSaldoSwitchAccount(account)
                .getParentPosition().createIdentifiableView());
        
        // for the displaytype look up in the booking information, what displayvalue the
        // activation account requires
        map.put("displayValueType", activationAccountBookingInformation.getActivationAccountValueType());
        
        map.put("saldoSwitchPerLegalEntityPartner",
            activationAccountBookingInformation.isSaldoSwitchPerLegalEntityPartner());
        
        // if currently the activation account is edit, we also need the TransactionTypes of the booking information
        if(account.equals(activationAccount))
        {
            map.put("activeDebitTransactionType",
                activationAccountBookingInformation.getDebitTransactionTypeForDebitAccount()
                    .createIdentifiableView());
            map.put("activeCreditTransactionType",
                activationAccountBookingInformation.getCreditTransactionTypeForDebitAccount()
                    .createIdentifiableView());
            map.put("passiveDebitTransactionType",
                activationAccountBookingInformation.getDebitTransactionTypeForCreditAccount()
                    .createIdentifiableView());
            map.put("passiveCreditTransactionType",
                activationAccountBookingInformation.getCreditTransactionTypeForCreditAccount()
                    .createIdentifiableView());
            
        }
    }
    
    /**
     * Marks the account as a position saldo switch account and puts its parent position as the
     * first position and the opposite position as the second; the assert expects an opposite
     * position to exist.
     */
    private void putPositionSaldoSwitchData(Map<String, Object> map, BookableAccount account)
    {
        FinancialPosition activeParentPosition = account.getParentPosition();
        FinancialPosition oppPos =
            LedgerSaldoSwitchHandler.getInstance().getOppositePositionOrNull(activeParentPosition);
        assert oppPos != null;
        
        map.put("isPositionSaldoSwitchAccount", true);
        map.put("firstPosition", activeParentPosition.createIdentifiableView());
        map.put("secondPosition", oppPos.createIdentifiableView());
    }
    
    /**
     * Returns null for a missing parent, so root positions and accounts without a parent put null
     * under the view key instead of failing.
     */
    private IdentifiableView createViewOrNull(Position parentPos) {
        return parentPos == null ? null : parentPos.createIdentifiableView();
    }

    /**
     * Finds the statistic position whose model decides the toggle: an account's parent if that is
     * a StatisticPosition, or the position itself. A ledger position answers directly with its
     * folder flag. Any other case leaves the position null and gives false. Example: an account
     * under a ledger position gives false.
     */
    private boolean isAccountTypeToggleEnabled(ValueHolder position)
    {
        StatisticPosition explorerPosition = null;
        if(position instanceof Account)
        {
            Account account = (Account)position;
            if(account.getParentPosition() instanceof StatisticPosition)
                explorerPosition = (StatisticPosition)account.getParentPosition();
        }
        else if(position instanceof LedgerPosition)
            return ((LedgerPosition)position).isFolder();
        else
        {
            if(position instanceof StatisticPosition)
                explorerPosition = (StatisticPosition)position;
        }
        return explorerPosition != null
            && explorerPosition.getPositionModel().getPersistentAssignmentStateConfig()
                .isToggleAccountTypeEnabled();
    }

}
