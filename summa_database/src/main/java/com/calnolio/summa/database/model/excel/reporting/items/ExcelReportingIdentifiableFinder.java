package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.ManagedNameIdentifiable;
import com.calnolio.identifiable.database.model.NameManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.NameNotUniqueException;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.sarah.server.modelaccess.ObjectNotFoundException;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.model.account.NameSpaceHandler;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.yeartodate.YearToDateValue;

import java.net.MalformedURLException;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelUtil;

import org.jetbrains.annotations.Nullable;

/**
 * Finds identifiable objects by some identifier during formula evaluation.
 */
class ExcelReportingIdentifiableFinder
{
    /**
     * Returns a workspaces object that contains the given position as an account and position namespace.
     *
     * @param name The position to put into the workspace
     * @return A workspace with the given position.
     */
    static ExcelReportingWorkspaces findWorkspaces(String name) throws ObjectNotFoundException, NameNotUniqueException
    {
        // Only financial positions are searched, so a matching name of another type is not found.
        // A name matching several positions surfaces as NameNotUniqueException from this search.
        FinancialPositionModel position = NameManager.search(name, FinancialPositionModel.class, null, true);
        // A missing position is reported as ObjectNotFoundException carrying the searched name, so
        // callers never get a null workspace.
        if (position == null)
        {
            throw new ObjectNotFoundException((Data) Text.safeValueOf(name));
        }

        // The workspace holds just this one position; its namespaces later narrow value holder
        // lookups in findValueHoldersInWorkspaces.
        ExcelReportingWorkspaces workspaces = new ExcelReportingWorkspaces();
        workspaces.addPosition(position);
        return workspaces;
    }

    /**
     * Finds value holders by name.
     *
     * @param context  The value context that contains all the objects
     * @param name     The name of the {@link ValueHolder}
     * @return A {@link ExcelReportingValueHolderContainer} of the value holder found by the name
     * @throws ObjectNotFoundException  If the value holder could not be found
     * @throws NameNotUniqueException   If more than one value holder was found with the given identifier
     * @throws MalformedURLException    If the identifier can not be parsed.
     */
    static List<ExcelReportingValueHolderContainer> findValueHolders(ExcelReportingValueContext context, String name)
            throws ObjectNotFoundException, NameNotUniqueException, MalformedURLException
    {
        // Without workspaces or URL, the search covers the default account and position
        // namespaces.
        return findValueHoldersInWorkspaces(context, name, null, null);
    }

    /**
     * Finds a value holder by name and within a workspace
     * @param context   The value context that contains all the objects
     * @param name      The name of the {@link ValueHolder}
     * @param workspaces The workspaces to search inside
     * @param url       Specifies the page of the object if necessary, otherwise leave <code>null</code>.
     * @return A {@link ExcelReportingValueHolderContainer} of the value holder found by the name
     * @throws ObjectNotFoundException  If the value holder could not be found
     * @throws NameNotUniqueException   If more than one value holder was found with the given identifier
     * @throws MalformedURLException    If the identifier can not be parsed.
     */
    static List<ExcelReportingValueHolderContainer> findValueHoldersInWorkspaces(ExcelReportingValueContext context,
                                                                                 String name, @Nullable ExcelReportingWorkspaces workspaces, @Nullable String url)
            throws ObjectNotFoundException, NameNotUniqueException, MalformedURLException
    {
        // Given workspaces replace the default namespaces entirely rather than adding to them.
        String[] spaces = workspaces != null ? workspaces.getNamespaces() : NameSpaceHandler.getAccountAndPositionNameSpaces();

        return context.getValueHolder(name, spaces, url);
    }

    /**
     * Finds an identifiable by the name and returns it. Only the following types are valid:
     * <ul>
     *     <li>Transaction Type</li>
     *     <li>Transaction Currency</li>
     *     <li>Display Currency</li>
     *     <li>Currency Conversion</li>
     *     <li>Year To Date</li>
     *     <li>Legal Entity Partner</li>
     *     <li>Organisation Element</li>
     *     <li>Valuation level</li>
     *     <li>Time Level</li>
     * </ul>
     *
     * @param context  The value context that contains all the objects
     * @param name   The name of the object
     * @param type   The type of the object
     * @return The found {@link Identifiable}
     * @throws ObjectNotFoundException If the identifiable could not be found by this name.
     * @throws NameNotUniqueException  If the name could match multiple values.
     * @throws ExcelException          If the lookup in the context fails.
     */
    static Identifiable findIdentifiableByType(ExcelReportingValueContext context, String name, byte type)
            throws ObjectNotFoundException, NameNotUniqueException, ExcelException
    {
        // The consolidation callback stays null for every type except organisation elements.
        Class<? extends Identifiable> clazz = null;
        String[] spaces = null;
        AccountValueAccessBridge.ConsolidationValueHolderFinderCallBack consolidation = null;
        // Each supported type code selects the identifiable class and the single namespace its
        // names live in. When adding a case here, keep the javadoc list of valid types in step.
        switch (type)
        {
            case 11:
                clazz = TransactionType.class;
                spaces = new String[]{ "namespaceTransactionType" };
                break;
            case 17:
                clazz = TransactionCurrency.class;
                spaces = new String[]{ "namespaceTransactionCurrency" };
                break;
            case 12:
                clazz = DisplayCurrency.class;
                spaces = new String[]{ "namespaceDisplayCurrency" };
                break;
            case 24:
                clazz = CurrencyConversion.class;
                spaces = new String[]{ "CurrencyConversion" };
                break;
            case 15:
                clazz = YearToDateValue.class;
                spaces = new String[]{ "namespaceYearToDate" };
                break;
            case 16:
                clazz = LegalEntityPartner.class;
                spaces = new String[]{ "namespaceLegalEntityPartner" };
                break;
            case 4:
                clazz = OrganisationElement.class;
                spaces = new String[]{ "namespaceConsolidatableHierarchyTreeElement" };
                // Organisation elements are the only type resolved with a consolidation value
                // holder callback.
                consolidation = new AccountValueAccessBridge.ConsolidationValueHolderFinderCallBack();
                break;
            case 2:
                clazz = ValuationLevel.class;
                spaces = new String[]{ "namespaceValuationLevel" };
                break;
            case 1:
                clazz = TimeLevel.class;
                spaces = new String[]{ "namespaceTimeLevel" };
                break;
        }

        return context.getIdentifiable(name, clazz, spaces, consolidation, null);
    }

    /**
     * Finds an identifiable by the reference. This can be the name of a value or an internal url.
     *
     *
     * @param reference The reference of the object.
     * @param cell  The cell of the command
     * @return The object referenced by either the name or url
     * @throws ExcelException  If one of the following checks is violated:
     *                         <ul>
     *                         <li>The Name Manager could not find an object with the given name.</li>
     *                         <li>The Name Manager found multiple objects with the given name.</li>
     *                         <li>The internal URL could not be parsed</li>
     *                         <li>The object referenced by the internal URL could not be found.</li>
     *                         </ul>
     */
    static Identifiable findIdentifiableByReference(String reference, ExcelCell cell) throws ExcelException
    {
        // References with the internal protocol are resolved by object ID; anything else is looked
        // up as a managed name.
        if (InternalURL.startsWithCalnoLioProtocol(reference))
        {
            try
            {
                InternalURL url = InternalURL.tryParseInternalReference(reference);

                // The 'oid' parameter names the object. 'ref' is read here but only used when that
                // object is a reference position.
                Identifiable position = IdentifiableManager.current().getIdentifiable(url.getLong("oid"));
                long id = url.getLong("ref");

                if (!(position instanceof ReferencePosition))
                {
                    // return the one that was found, if it is no reference position!
                    return position;
                }

                ReferencePosition referencePosition = (ReferencePosition) position;
                // A reference position may only point to one of its own value holders. A foreign
                // 'ref' is thrown as a malformed URL, which the catch below turns into the
                // invalid-URL error for the whole reference.
                if (!referencePosition.containsValueHolder(id))
                {
                    throw new MalformedURLException(DisplayDataFormatContextManager.toDisplayString(
                            (Data) UIText.DE("Die Kombination der Objekt-IDs ist fehlerhaft!")));
                }

                // Returns the referenced value holder, not the reference position itself.
                return IdentifiableManager.current().getIdentifiable(id);
            }
            catch (IdentifiableNotFoundException e)
            {
                // Lookup failures keep the original exception, tied to the command cell.
                throw ExcelUtil.buildException(cell, e);
            } catch (MalformedURLException e)
            {
                throw ExcelUtil.buildException(cell, UIText.textDE("Die URL '%1' ist ungültig!")
                        .param("%1", (Data) Text.safeValueOf(reference)).build());
            }
        }
        else
        {
            try
            {
                ManagedNameIdentifiable value = NameManager.search(reference, true);

                // An unknown name yields null rather than an exception, so it is mapped to a
                // not-found error here. Ambiguity arrives separately as NameNotUniqueException.
                if (value == null)
                {
                    throw ExcelUtil.buildException(cell, UITextBlock.textDE("Es wurde kein Objekt mit dem Namen '%1' gefunden!")
                            .param("%1", (Data) TextBlock.safeValueOf(reference)).build());
                }

                return value;
            } catch (NameNotUniqueException e)
            {
                throw ExcelUtil.buildException(cell, UITextBlock.textDE("Der Name '%1' ist nicht eindeutig!")
                        .param("%1", (Data) TextBlock.safeValueOf(reference)).build());
            }
        }
    }
}
