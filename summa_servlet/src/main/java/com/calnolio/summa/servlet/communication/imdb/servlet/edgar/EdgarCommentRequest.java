/*
 * Represents one Edgar comment lookup. The constructor stores the request's raw keys, object IDs,
 * dates and flags. loadToolTip then resolves them through the EdgarContext into model objects,
 * searches for matching comments, and stores them as a single-line tooltip that getResult returns.
 * Resolution happens in buildCommentParameter, which fills the valueHolder, consolidatable,
 * timeLevel and valuationLevel fields as a side effect. checkPermissions reads those fields and
 * skips any that are still null, so it checks only what loadToolTip has already resolved. Lookup
 * failures surface as ExcelException.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.NameNotUniqueException;
import com.calnolio.sarah.server.modelaccess.ObjectNotFoundException;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategoryCapable;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionTypeModel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.excel.reporting.EdgarPermissionChecker;
import com.calnolio.summa.database.model.excel.reporting.items.ExcelReportingValueHolderContainer;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.PositionType;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.comment.Comment;
import com.calnolio.summa.database.model.financial.comment.CommentManager;
import com.calnolio.summa.database.model.financial.comment.CommentParameter;
import com.calnolio.summa.shared.container.comment.CommentContainer;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;
import ln.base_util.IteratorUtil;
import ln.base_util.StringUtil;

import calnolio.service.excel.ExcelException;

import org.jetbrains.annotations.NotNull;

class EdgarCommentRequest extends EdgarRequest {
    private final PositionType positionType;
    private final String accountNamespace;
    private final String timeLevelKey;
    private final String valuationLevelKey;
    private final String organisationElementKey;
    private final String valueHolderName;
    private final String transactionTypeKey;
    private final byte periodType;
    @NotNull
    private final Date fromDate;
    @NotNull
    private final Date toDate;
    private final long displayCurrencyOid;
    private final long transactionCurrencyOid;
    private final long legalEntityPartnerOid;
    private final boolean ignoreErrorsFlag;


    /**
     * Resolved inside buildCommentParameter in declaration order. If a later step throws, the
     * fields set before it keep their values.
     */
    private ValueHolder valueHolder;
    private OrganisationElement consolidatable;
    private TimeLevel timeLevel;
    private ValuationLevel valuationLevel;
    /**
     * Null until loadToolTip succeeds. After that it is never null, because cleanText maps null to
     * an empty string.
     */
    private String tooltip;

    EdgarCommentRequest(PositionType positionType, String accountNamespace,
                        String timeLevelKey, String valuationLevelKey, String organisationElementKey,
                        String valueHolderName, String transactionTypeKey,
                        byte periodType, @NotNull Date fromDate, @NotNull Date toDate,
                        long displayCurrencyOid, long transactionCurrencyOid, long legalEntityPartnerOid,
                        boolean ignoreErrorsFlag) {

        this.positionType = positionType;
        this.accountNamespace = accountNamespace;
        this.timeLevelKey = timeLevelKey;
        this.valuationLevelKey = valuationLevelKey;
        this.organisationElementKey = organisationElementKey;
        this.valueHolderName = valueHolderName;
        this.transactionTypeKey = transactionTypeKey;
        this.periodType = periodType;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.displayCurrencyOid = displayCurrencyOid;
        this.transactionCurrencyOid = transactionCurrencyOid;
        this.legalEntityPartnerOid = legalEntityPartnerOid;
        this.ignoreErrorsFlag = ignoreErrorsFlag;
    }

    @Override
    public boolean ignoreErrors() {
        return ignoreErrorsFlag;
    }

    @Override
    String getResult() {
        return tooltip;
    }

    @Override
    protected void checkPermissions(EdgarPermissionChecker edgarPermissionChecker) throws EdgarPermissionChecker.NoPermissionException {
        // Each check runs only for an object that is already resolved, so calling this before
        // loadToolTip checks nothing. The value holder is checked through its workspace OID rather
        // than its own ID.
        if (valueHolder != null) {
            edgarPermissionChecker.checkPositionModelPermissions(Collections.singleton(valueHolder.getWorkspaceOID()));
        }
        if (consolidatable != null) {
            edgarPermissionChecker.checkConsolidatablePermission(consolidatable.getObjectID());
        }
        if (timeLevel != null) {
            edgarPermissionChecker.checkTimeLevelPermission(timeLevel.getObjectID());
        }
        if (valuationLevel != null) {
            edgarPermissionChecker.checkValuationLevelPermission(valuationLevel.getObjectID());
        }
    }

    /**
     * Has to run before getResult and checkPermissions can act on resolved data. A failed
     * resolution propagates as ExcelException and leaves tooltip unchanged.
     */
    void loadToolTip(EdgarContext context) throws ExcelException {
        final Iterator<Comment> commentIterator = CommentManager
                .searchMatchingCommentsFor(buildCommentParameter(context), true);
        // Each Comment found by the search is converted to a CommentContainer as the tooltip
        // builder walks the iterator.
        final String commentToolTip = CommentContainer
                .buildToolTip(new IteratorUtil.UnwrapIterator<CommentContainer, Comment>(commentIterator) {
                    @Override
                    public CommentContainer unwrap(Comment element) {
                        return element.generateCommentContainer();
                    }
                });
        tooltip = cleanText(commentToolTip);
    }

    /**
     * Null becomes an empty string and each line break becomes a space. For example, a comment
     * with the lines "first" and "second" comes out as "first second", so the result stays on one
     * line.
     */
    private String cleanText(String text) {
        if (text == null) {
            return "";
        }
        return StringUtil.replaceChars(text, "\n", " ");
    }

    /**
     * The value holder is resolved first because resolveTransactionType needs it. The organisation
     * element is resolved before the period and the display currency, because both use it as a
     * FinancialValueHolder. ObjectNotFoundException and NameNotUniqueException from any step are
     * wrapped into ExcelException.
     */
    private CommentParameter buildCommentParameter(EdgarContext context)
            throws ExcelException {
        try {
            final ExcelReportingValueHolderContainer ehvHolder = findValueHolder(context);
            valueHolder = ehvHolder.getValueHolder();

            consolidatable = resolveOrganisationElement(context);

            timeLevel = context.getIdentifiable(timeLevelKey, TimeLevel.class,
                    TimeLevel.NAMESPACE_TIMELEVEL);
            valuationLevel = context.getIdentifiable(valuationLevelKey, ValuationLevel.class,
                    "namespaceValuationLevel");

            final CommentParameter commentParameter = new CommentParameter();
            commentParameter.setValueHolder(valueHolder);
            commentParameter.setReferenceParent(ehvHolder.getParentReferencePosition());
            commentParameter.setConsolidable(consolidatable);
            commentParameter.setTimeLevel(timeLevel);
            commentParameter.setValuationLevel(valuationLevel);
            // The cast cannot fail because resolveOrganisationElement rejects any element that is
            // not a FinancialValueHolder. The period from the context is then narrowed to a month
            // range.
            commentParameter
                    .setMonthRange(
                            context
                                    .getPeriod(fromDate, toDate, periodType,
                                            (FinancialValueHolder) consolidatable)
                                    .toMonthRange());
            commentParameter.setTransactionType(resolveTransactionType(context, valueHolder));
            commentParameter.setDisplayCurrency(resolveDisplayCurrency((FinancialValueHolder) consolidatable));
            commentParameter.setTransactionCurrency(resolveTransactionCurrency());
            commentParameter.setLegalEntityPartner(resolveLegalEntityPartner());
            return commentParameter;
        } catch (ObjectNotFoundException | NameNotUniqueException e) {
            throw new ExcelException(e);
        }
    }

    /**
     * A positive OID selects that currency. Zero or a negative OID yields the facade's placeholder
     * for all transaction currencies.
     */
    private TransactionCurrency resolveTransactionCurrency() {
        if (transactionCurrencyOid > 0) {
            return (TransactionCurrency) IdentifiableManager.current().getIdentifiableThrowRuntimeException(transactionCurrencyOid);
        }
        return SummaRoot.current().getCurrencyFacade().getAllTransactionCurrenciesPlaceHolder();
    }

    /**
     * An empty key picks one of two fixed transaction types by the account's value type: value
     * type 1 selects the object with ID 1513, and any other value type selects 1514. A non-empty
     * key is looked up in the transaction type namespace.
     */
    private TransactionType resolveTransactionType(EdgarContext context, ValueHolder valueHolder)
            throws ObjectNotFoundException, NameNotUniqueException, ExcelException {
        final TransactionType transactionType;
        if (StringUtil.isEmpty(transactionTypeKey)) {
            // no transaction type requested: pick the default one by the account's value type
            if (valueHolder.getAccountType().getValueType() == 1) {
                transactionType = (TransactionType) IdentifiableManager.current().getIdentifiableThrowRuntimeException(1513L);
            } else {
                transactionType = (TransactionType) IdentifiableManager.current().getIdentifiableThrowRuntimeException(1514L);
            }
        } else {
            transactionType = context.getIdentifiable(transactionTypeKey, TransactionType.class,
                TransactionTypeModel.NAMESPACE_TRANSACTION_TYPE);
        }

        // Query transaction types are returned without any category check.
        if (transactionType.isQueryTransactionType())
            return transactionType;

        // For a value holder without a transaction category, only an explicitly requested type is
        // an error; the default picked above is accepted.
        if (!(valueHolder instanceof TransactionCategoryCapable)) {
            if (!StringUtil.isEmpty(transactionTypeKey))
                throw new ExcelException(UITextBlock.textDE(
                        "Die Position bzw. das Konto '%1' gehört keiner Bewegungsartenkategorie an, es wurden aber " +
                                "Kommentare für die Bewegungsart '%2' angefragt!")
                        .param("%1", Text.safeValueOf(valueHolder.toString()))
                        .param("%2", Text.safeValueOf(transactionTypeKey))
                        .build());
            return transactionType;
        }

        final TransactionCategory transactionCategory = ((TransactionCategoryCapable) valueHolder).getTransactionCategory();
        // With a category, the type has to belong to it, whether it was requested explicitly or
        // picked by default.
        if (transactionCategory.containsTransactionType(transactionType)) {
            return transactionType;
        } else {
            throw new ExcelException(UITextBlock.textDE(
                    "Die Position bzw. das Konto '%1' gehört der Bewegungsartenkategorie '%2' an, es wurden aber " +
                            "Werte für die Bewegungsart '%3' angefragt, die nicht zur Kategorie '%2' gehört!")
                    .param("%1", Text.safeValueOf(valueHolder.toString()))
                    .param("%2", Text.safeValueOf(transactionCategory.toString()))
                    .param("%3", Text.safeValueOf(transactionTypeKey))
                    .build());
        }
    }

    /**
     * Requires exactly one match. No match raises ObjectNotFoundException and two or more raise
     * NameNotUniqueException, so an ambiguous name is never resolved to an arbitrary one.
     */
    private ExcelReportingValueHolderContainer findValueHolder(EdgarContext context)
            throws NameNotUniqueException, ObjectNotFoundException, ExcelException {
        Set<ExcelReportingValueHolderContainer> ehvContainers = context.getValueHolders(valueHolderName, positionType, accountNamespace);
        if (ehvContainers.isEmpty()) {
            throw new ObjectNotFoundException(UIText.textDE("Position bzw. Konto '%1' nicht gefunden.")
                    .param("%1", Text.safeValueOf(valueHolderName))
                    .build());
        }
        if (ehvContainers.size() > 1) {
            throw new NameNotUniqueException(UIText.textDE("Kontoname bzw. Positionsname '%1' ist nicht eindeutig.")
                    .param("%1", Name.safeValueOf(valueHolderName))
                    .build());
        }
        return ehvContainers.iterator().next();
    }

    /**
     * Rejects folders first, then any element that is not a FinancialValueHolder, so callers can
     * cast the result to FinancialValueHolder.
     */
    private OrganisationElement resolveOrganisationElement(EdgarContext context) throws ObjectNotFoundException, NameNotUniqueException, ExcelException {
        OrganisationElement consolidatable = context.getIdentifiable(organisationElementKey, OrganisationElement.class,
                "namespaceConsolidatableHierarchyTreeElement");
        if (consolidatable instanceof OrganisationFolder)
            throw new ObjectNotFoundException(UIText.textDE("'%1' ist ein Ordner. Die Abfrage von Kommentaren ist für Ordner nicht möglich!")
                    .param("%1", Text.safeValueOf(organisationElementKey))
                    .build());
        if (!(consolidatable instanceof FinancialValueHolder))
            throw new ObjectNotFoundException(UIText.textDE("Das Element '%1' ist kein gültiges Element für die Abfrage von Kommentaren!")
                    .param("%1", Text.safeValueOf(consolidatable.toString()))
                    .build());
        return consolidatable;
    }

    /**
     * A positive OID is used only when it resolves to a LegalEntityPartner. A non-positive OID, or
     * an object of another type, falls back to the fixed object with ID 4203.
     */
    private LegalEntityPartner resolveLegalEntityPartner() {
        if (legalEntityPartnerOid > 0) {
            final Identifiable identifiable = IdentifiableManager.current().getIdentifiableThrowRuntimeException(legalEntityPartnerOid);
            if (identifiable instanceof LegalEntityPartner)
                return (LegalEntityPartner) identifiable;
        }
        return (LegalEntityPartner) IdentifiableManager.current().getIdentifiableThrowRuntimeException(4203L);
    }

    /**
     * A positive OID selects that display currency directly. Otherwise the display currency of the
     * organisation element's default transaction currency is used.
     */
    private DisplayCurrency resolveDisplayCurrency(FinancialValueHolder fvh) throws ObjectNotFoundException, NameNotUniqueException, ExcelException {
        if (displayCurrencyOid > 0)
            return (DisplayCurrency) IdentifiableManager.current().getIdentifiableThrowRuntimeException(displayCurrencyOid);
        return fvh.getCurrencySupport().getDefaultTransactionCurrency().getDisplayCurrency();
    }
}
