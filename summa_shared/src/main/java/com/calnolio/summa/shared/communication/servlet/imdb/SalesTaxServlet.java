package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteWriting;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.container.SalesTaxConfigsContainer;

import java.util.List;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

/**
 * Server operations on sales tax configurations. Methods that change the tree (paste, sort,
 * transfer) are marked ExecuteWriting, creation is marked Create, and queries are marked Read.
 * Several calls take two OIDs: the direct parent under which elements are placed, and the owning
 * configs root. Both are passed separately and neither stands in for the other. Pasting with
 * copyNotCut false moves the elements, so they leave their current parent; with true they are
 * copied. Sort places the passed views under parentSalesTaxOid, inserted before
 * referenceSalesTaxOid. The servlet key 606 and the method keys 607 to 610, 1597 and 6192 are all
 * distinct within this interface, and a new method needs a key not already used here.
 */
@Servlet(606)
public interface SalesTaxServlet extends PackagedResponseServlet {

    /**
     * Deletes and pastes the given {@link IdentifiableView}s to the specified target,
     * which is either a {@link SalesTaxConfigsRoot} or a {@link SalesTax} configuration instance.
     * 
     * @param procedureElements
     *            An array of {@link IdentifiableView}s, before pasting they are removed from their
     *            current parent configuration
     * @param targetSalesTaxOid
     *            The oid of the new parent configuration
     * @param ownerOid
     *            The oid of the owning configuration
     * @param copyNotCut
     *            States if paste as operation should be cut or copy
     * @param inlineInsertion
     * @throws ServerAccessException
     */
    @ExecuteWriting
    @MethodKey(607)
    void executeWritingPasteSalesTaxElements(@NotNull IdentifiableView[] procedureElements, long targetSalesTaxOid,
            long ownerOid, boolean copyNotCut, boolean inlineInsertion) throws ServerAccessException;

    /**
     * Returns a List of Identifiable Views of all the children of the given parent sales tax
     * instance
     * 
     * @param parentOid
     *            The oid of the parent sales tax of which to read the children list
     * @return The list of Identifiable Views
     * @throws ServerAccessException
     */
    @Read
    @MethodKey(608)
    @NotNull
    List<IdentifiableView> readChildrenList(long parentOid, long ownerOid) throws ServerAccessException;

    /**
     * Moves the given list of {@link IdentifiableView sales tax} to and inserts them before the
     * specified referenceSalesTaxOid
     * 
     * @param parentSalesTaxOid
     *            The oid of the parent sales tax under which the given children should be sorted
     * @param referenceSalesTaxOid
     *            The oid of the sales tax, before which to insert the moved children
     * @param orderedSalesTaxesViews
     *            The sorted list of Identifiable Views
     * @throws ServerAccessException
     */
    @ExecuteWriting
    @MethodKey(609)
    void executeWritingSort(long parentSalesTaxOid, long referenceSalesTaxOid,
            List<IdentifiableView> orderedSalesTaxesViews) throws ServerAccessException;

    /**
     * Checks the salesTaxSetting value of the provided BalaceLead element
     * 
     * @param balanceLeadOid
     *            The oid of the balance lead
     * @throws ServerAccessException
     * 
     * @return true if the balance lead is marked as a sales tax balance lead, false otherwise
     */
    @Read
    @MethodKey(610)
    boolean readIsUsedInBalanceLeadOverBEs(long balanceLeadOid) throws ServerAccessException;

    /**
     * Creates a sales tax with the given properties
     *
     * @param name The sales tax name
     * @param isDefault Whenever it is or not the default sales tax
     * @param parentOid The parent TreeStructureElement of the new Sales Tax
     * @param ownerOid The owner Sales Tax configs root
     * @throws ServerAccessException
     */
    @Create
    @MethodKey(1597)
    void createSalesTax(Name name, boolean isDefault, long parentOid, long ownerOid) throws ServerAccessException;

    /**
     * Transfer sales tax into all configs
     *
     * @param data sales tax config container
     * @throws ServerAccessException
     */
    @ExecuteWriting
    @MethodKey(6192)
    void executeWritingTransferSalesTaxes(@NotNull SalesTaxConfigsContainer data) throws ServerAccessException;
}
