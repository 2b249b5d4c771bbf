/*
 * Produces, for one account or position in the cell's context, the tooltip text of the comments
 * found for that context. getSingleValue copies the element, partner, levels, value holder,
 * currencies, month range and a resolved transaction type into a CommentParameter. It then
 * searches for matching comments and hands each one, as a container, to
 * CommentContainer.buildToolTip. Combining several single values and using any formatter are both
 * refused with errors at the cell.
 */
package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.Token;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;
import com.calnolio.summa.database.model.excel.reporting.format.ExcelReportingFormatter;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.comment.Comment;
import com.calnolio.summa.database.model.financial.comment.CommentManager;
import com.calnolio.summa.database.model.financial.comment.CommentParameter;
import com.calnolio.summa.database.model.yeartodate.YearToDateValue;
import com.calnolio.summa.shared.SummaTokens;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.comment.CommentContainer;

import java.util.Iterator;
import java.util.StringTokenizer;

import ln.base_data.Data;
import ln.base_data.i18n.UITextBlock;
import ln.base_util.IteratorUtil;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelUtil;

class ExcelReportingCommentFunction extends AbstractExcelReportingValueFunction<String>
{
    ExcelReportingCommentFunction(
            ExcelCell cell,
            StringTokenizer paramTokens,
            String formatter) throws ExcelException
    {
        super(cell, paramTokens, formatter);
    }

    @Override
    protected ExcelReportingFormatter getFormatter(String formatterString) throws ExcelException
    {
        throw ExcelUtil.buildException(getCell(),
                (Data) UITextBlock.DE("Für die Funktion '~comment' bzw. '~kommentar' ist keine Formatierung erlaubt!"));
    }

    @Override
    protected String getSingleValue(
            ExcelReportingValueContext valueContext,
            ExcelReportingValueHolderContainer valueHolderContainer,
            FinancialValueHolder elementContainer,
            TimeLevel timeLevel,
            ValuationLevel valuationLevel,
            long[] identifiableIds,
            DisplayCurrency displayCurrency,
            TransactionCurrency transactionCurrency,
            YearToDateValue yearToDateType,
            LegalEntityPartner partnerContainer,
            Period period,
            TransactionType transactionType) throws ExcelException
    {
        CommentParameter commentParameter = new CommentParameter();

        // elementContainer must be an OrganisationElement; any other FinancialValueHolder fails
        // this cast with a ClassCastException.
        commentParameter.setConsolidable((OrganisationElement) elementContainer);
        commentParameter.setLegalEntityPartner(partnerContainer);
        commentParameter.setTimeLevel(timeLevel);
        commentParameter.setValuationLevel(valuationLevel);
        // The value holder and its reference parent both come from the same container.
        commentParameter.setValueHolder(valueHolderContainer.getValueHolder());
        commentParameter.setReferenceParent(valueHolderContainer.getParentReferencePosition());
        commentParameter.setDisplayCurrency(displayCurrency);
        commentParameter.setTransactionCurrency(transactionCurrency);
        // The search sees the period only as its month range.
        commentParameter.setMonthRange(period.toMonthRange());
        commentParameter.setTransactionType(
                resolveTransactionType(identifiableIds, valueHolderContainer.getValueHolder()));

        Iterator<Comment> comments =
                CommentManager.searchMatchingCommentsFor(commentParameter, true);

        // The anonymous UnwrapIterator maps each Comment to its container through
        // generateCommentContainer, so buildToolTip reads containers while the search yields
        // comments.
        String toolTip = CommentContainer.buildToolTip(new IteratorUtil.UnwrapIterator<CommentContainer, Comment>(comments)
        {
            @Override
            public CommentContainer unwrap(Comment wrapped)
            {
                return wrapped.generateCommentContainer();
            }
        });

        return toolTip;
    }

    @Override
    protected String calculateResultValue(String previousResult, String singleValue) throws ExcelException
    {
        // Always throws, so no previous result can be combined with a further single value. The
        // ExcelException built for this cell is wrapped in another ExcelException.
        throw new ExcelException(
                ExcelUtil.buildException(getCell(),
                (Data) UITextBlock.DE("Für die Funktion '~comment' bzw. '~kommentar' darf nur ein Konto/eine Position angegeben werden!")));
    }

    @Override
    protected Token getFormulaToken()
    {
        return SummaTokens.Functions.COMMENT;
    }

    /**
     * With one id and a type 11 parameter, for example id 42, that identifiable is returned. With
     * two or more ids, or no type 11 parameter, the account type decides: a null account type and
     * any value type other than 1 both lead to 1514.
     */
    private TransactionType resolveTransactionType(long[] identifiableIds, ValueHolder valueHolder)
        throws ExcelException
    {
        // an explicitly given transaction type parameter (type 11) takes precedence
        if (identifiableIds.length == 1 && containsParameter((byte) 11))
        {
            // The returned identifiable is cast to TransactionType, so an id of another type
            // raises a ClassCastException.
            return (TransactionType) IdentifiableManager.current().getIdentifiableThrowRuntimeException( identifiableIds[0]);
        }

        // otherwise a fixed transaction type is chosen by the account's value type
        AccountType accountType = valueHolder.getAccountType();
        if (accountType != null && accountType.getValueType() == 1)
        {
            return (TransactionType) IdentifiableManager.current().getIdentifiableThrowRuntimeException(1513L);
        }

        return (TransactionType) IdentifiableManager.current().getIdentifiableThrowRuntimeException(1514L);
    }
}
