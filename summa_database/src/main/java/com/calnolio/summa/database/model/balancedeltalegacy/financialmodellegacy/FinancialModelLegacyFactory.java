/*
 * Dispatches a legacy XML file to the balance, delta or statistic converter chosen by XML_SOURCE.
 * It returns without work for a null reader or a root element with no children.
 */
package com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy;

import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.balance.FPBalancePositionsToLedgerPositionLegacy;
import com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.delta.FPDeltaPositionToLedgerPositionLegacy;
import com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.statistic.StatisticPositionsToLedgerPositionLegacy;

public final class FinancialModelLegacyFactory 
{
    private FinancialModelLegacyFactory()
    {
        throw new UnsupportedOperationException("snh");
    }
    
    public static enum XML_SOURCE 
    {
    	BALANCE,
    	DELTA,
    	STATISTIC
    };
    
    /**
     * Each call creates a fresh converter instance, so no converter state is carried from one file
     * to the next.
     */
    public static void doLegacy(XML_SOURCE xmlSourceType, XMLFileReader xmlFileReader)
    {
        // The null check comes first, so getRootElement() is never called on a null reader.
        if (xmlFileReader == null || xmlFileReader.getRootElement().getChildren().isEmpty())
        {
            return;
        }
        switch( xmlSourceType)
    	{
    	case BALANCE:
    		(new FPBalancePositionsToLedgerPositionLegacy()).doLegacy(xmlFileReader);
    		break;
    	case DELTA:
    		(new FPDeltaPositionToLedgerPositionLegacy()).doLegacy(xmlFileReader);
    		break;
    	case STATISTIC:
    		(new StatisticPositionsToLedgerPositionLegacy()).doLegacy(xmlFileReader);
    		break;
    	default:
    		throw new IllegalArgumentException("snh");
    	}
    }
}
