/*
 * Declares a servlet contract for setting up currencies in an accounting period. It creates
 * display and transaction currencies from arrays of code strings and conversions from lists of
 * transaction and display currency tree nodes. It also creates a historical-rate business event
 * handler between two conversions and checks whether any active conversion exists.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.util.List;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

@Servlet( 430 )
public interface Currency2PanelServlet extends PackagedResponseServlet {

// -------------------------------------------------------------------------------------------------------------------------
// Methods
// -------------------------------------------------------------------------------------------------------------------------

    @Create @MethodKey( 431 )
    public void createDisplayCurrencies( long aAccountingPeriodOid, @NotNull String[] aCurrencyTocCodeArray, int aPosition, boolean aActiv )
            throws ServerAccessException;

    /**
     * Takes exactly the same arguments as createDisplayCurrencies, so the compiler cannot catch a
     * call made to the wrong one of the two.
     */
    @Create @MethodKey( 432 )
    public void createTransactionCurrencies( long aAccountingPeriodOid, @NotNull String[] aCurrencyTocCodeArray, int aPosition, boolean aActiv )
            throws ServerAccessException;

    /**
     * Both lists are marked non-null, and one primitive oid is passed alongside them.
     */
    @Create @MethodKey( 433 )
    public void createCurrencyConversion( @NotNull List<TransactionCurrencyTreeDataNode> aTransactionCurrencyTreeDataNodeList,
        @NotNull List<DisplayCurrencyTreeDataNode> aDisplayCurrencyTreeDataNodeList, long aOid )
        throws ServerAccessException;


    /**
     * The two conversion oids are plain longs in from-to order, so swapping them still compiles.
     */
    @Create @MethodKey( 434 )
    public void createHistoricalRateBEHandlerByUser( Name aName, long aParentOid, long aConversionOidFrom, long aConversionOidTo )
            throws ServerAccessException;

    /**
     * Returns a primitive boolean, so there is no null answer. The check is limited to the given
     * accounting period.
     */
    @Read @MethodKey( 435 )
    public boolean readIsAtLeastOneActiveCurrencyConversionExisting( long aAccountingPeriodOid ) throws ServerAccessException;

}
