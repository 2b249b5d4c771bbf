/*
 * Serves financial positions as RQL resources: children are looked up by name through the base
 * class, and new positions are created under a parent given in the create parameters. The create
 * path needs a parent with structure-write access. It then branches on whether the parent is a
 * folder. A folder parent gets a position whose account type is built from the requested data type
 * and period type. Any other parent passes its own account type on to the child. Both helpers
 * accept only ledger or statistic parents, and the license check requires the LN_BASIS module.
 */
package com.calnolio.summa.database.model.financial.rql.position;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.AccountDataType;
import com.calnolio.summa.database.model.DebitCredit;
import com.calnolio.summa.database.model.PeriodType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.categories.TransactionCategoryRQLCapable;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.database.model.financial.rql.ValueHolderRQLUtil;
import com.calnolio.summa.database.model.financial.rql.position._message._PositionRQLManager;
import com.calnolio.summa.database.model.statistic.StatisticPosition;
import com.calnolio.summa.shared.container.accounttype.AccountType;

import java.util.EnumSet;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

/**
 * RQL resource provider for positions.
 */
public class PositionRQLManager extends AbstractDynamicRQLResourceManager<FinancialPosition>
        implements LicenseModuleCheckerCapable, DefaultObjectGraphMember {

    /**
     * The Resource Identification Name
     */
    public static String ID = "PositionRQLManager";
    
    private static int counter = 0;

    /**
     * Constructor.
     */
    public PositionRQLManager() {
        super("VO");
    }

    /**
     * Returns the resource implementation for the object with the given name.
     *
     * @param name  the name of the position to return
     * @return the position resource implementation
     * @throws calnolio.plaf.jre.service.res.operation.OperationException if an error occurred while accessing the object
     */
    @Child
    public PositionRQLCapable getChild(URIPathSegment name) throws OperationException {
        // The resource found by readResource is cast to PositionRQLCapable, so a child of another
        // type fails here with a ClassCastException.
        return (PositionRQLCapable) readResource(name, this);
    }

    /**
     * Creates a new position with the given name as child of the given parent position.
     *
     * @param parameters  parameters provided by the caller
     * @return the new position resource
     * @throws calnolio.api.rest.exceptions.ResourceException if no new resource could be created
     */
    @Create
    public PositionRQLCapable create(_PositionRQLManager.Create parameters) throws ResourceException {

        final NameAndAttributes naa = parameters.getNameAndAttributes();
        final Name name = naa.getGlobalElementName();

        RQLHierarchyElement parent = parameters.getParent();
        // Each getter takes the fallback used when the caller left that parameter out. Data type,
        // period type and debit/credit only matter when the parent is a folder.
        final AccountDataType accountDataType = parameters.getAccountDataType(AccountDataType.MONETARY_ITEM);
        final PeriodType periodType = parameters.getPeriodType(PeriodType.BALANCE_PERIOD_TRANSFER);
        final DebitCredit rootDebitCreditType = parameters.getDebitCredit(DebitCredit.DEBIT);
        // The default category argument is read from the current SummaRoot before the call, even
        // when the caller supplied a category.
        final TransactionCategoryRQLCapable transactionCategoryRQL = parameters.getTransactionTypeCategory(SummaRoot.current().getTransactionTypeModel().getDefaultTransactionCategory());

        // A null parent is reported as a missing "parent" element. Otherwise the caller must hold
        // structure-write access on the parent before anything is created.
        if (parent == null) {
            RQLUtil.throwMissingElementCreateException(Name.valueOf("parent"));
        } else {
            parent.checkAccess(Resource.AccessType.STRUCTURE_WRITE);
        }

        // The parent must be a FinancialPosition; any other hierarchy element fails this cast.
        final FinancialPosition parentPos = (FinancialPosition) parent;
        final FinancialPosition newPos;
        // Under a folder, the account type comes from the request. Under a position, the child
        // inherits the parent's account type, and the requested data type, period type and
        // debit/credit are not used.
        if (parentPos.isFolder()) {
            newPos = createPosition(name, accountDataType, periodType, rootDebitCreditType, (TransactionCategory) transactionCategoryRQL, parentPos);
        } else {
            newPos = createPositionUnderParent(name, (TransactionCategory) transactionCategoryRQL, parentPos);
        }

        // Names and attributes are applied after creation, so both branches get them the same way.
        RQLUtil.updateNameAndAttributes(newPos, naa);

        return (PositionRQLCapable) newPos;
    }

    @Override
    public void checkLicenseModule() {
        // The check passes only if the LN_BASIS module matches. Otherwise the user gets a German
        // error text naming the module's technical name.
        if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.LN_BASIS))) {
            throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', um Positionen verwenden zu können!").param("%1", LicenseModule.LN_BASIS.getTechnicalName()).build());
        }
    }

    /**
     * The period type arrives as balanceSkipType and is combined with the data type into the
     * account type. Only a ledger child receives the transaction category. Any parent that is
     * neither ledger nor statistic is rejected with IllegalStateException.
     */
    private FinancialPosition createPosition(Name name, AccountDataType accountDataType, PeriodType balanceSkipType, DebitCredit rootDebitCreditType, TransactionCategory transactionCategory, FinancialPosition parentPos) {
        final AccountType accountType = ValueHolderRQLUtil.getAccountType(accountDataType, balanceSkipType);

        final FinancialPosition newPos;
        if (parentPos instanceof LedgerPosition) {
            LedgerPosition lPos = new LedgerPosition(accountType);
            lPos.setParent(parentPos, true);
            lPos.setTransactionCategory(transactionCategory, true, true);
            newPos = lPos;
        } else if (parentPos instanceof StatisticPosition) {
            StatisticPosition sPos = new StatisticPosition(accountType);
            sPos.setParent(parentPos, true);
            newPos = sPos;
        } else {
            throw new IllegalStateException("snh: unexpected parent folder type " + parentPos.getClass().getName());
        }

        // Name and debit/credit type are set after the branch, so ledger and statistic children
        // both get them. The request's DebitCredit is converted through ValueHolderRQLUtil first.
        newPos.setName(name, true);
        newPos.setDebitCreditType(ValueHolderRQLUtil.getDebitCreditType(rootDebitCreditType));

        return newPos;
    }

    /**
     * Unlike createPosition, this helper sets the name with forceName and sets no debit/credit
     * type. The inherited account type is only checked by the assert when assertions are enabled.
     */
    private FinancialPosition createPositionUnderParent(final Name name, final TransactionCategory transactionCategory, final FinancialPosition parent) {
        final AccountType accountType = parent.getAccountType();
        assert accountType != null;

        final FinancialPosition newPos;
        if (parent instanceof LedgerPosition) {
            LedgerPosition lPos = new LedgerPosition(accountType);
            lPos.setParent(parent, true);
            lPos.forceName(name);

            // The requested category is applied only if the parent's category has the same object
            // ID as the model's default category. For example, with a default ID of 7, a parent at
            // 7 lets the request through, while a parent at 12 leaves the child's category unset
            // by this code.
            final TransactionCategory defaultTransactionCategory = SummaRoot.current().getTransactionTypeModel().getDefaultTransactionCategory();
            long defaultCategoryId = defaultTransactionCategory.getObjectID();
            // The parent ledger position must have a transaction category here, or this call
            // fails.
            final long parentPositionCategoryId = ((LedgerPosition) parent).getTransactionCategory().getObjectID();
            if (parentPositionCategoryId== defaultCategoryId) {
                // set child position transaction category only if the parent was assigned to the default transaction category
                lPos.setTransactionCategory(transactionCategory, true, true);
            }
            newPos = lPos;
        } else if (parent instanceof StatisticPosition) {
            StatisticPosition sPos = new StatisticPosition(accountType);
            sPos.setParent(parent, true);
            sPos.forceName(name);
            newPos = sPos;
        } else {
            throw new IllegalStateException("unexpected parent folder type " + parent.getClass().getName());
        }

        return newPos;
    }
    
    /**
     * Hands the log constructor element straight to the base class instead of running the default
     * constructor's setup.
     */
    public PositionRQLManager(LogConstructorElement e){
    	super(e);
    }
    
    public PositionRQLManager(InstanceConstructorElement e){
    	super(e);
    }
    @Override
    public String getIdentificationName(){
    	// Returns the same text as ID; both must change together.
    	return "PositionRQLManager";
    }
}
