/*
 * Holds the shared state for one restore of older account XML. It groups account elements by class
 * name, keeps the two rounding-error account OIDs and several OID maps, and the account converters
 * fill these in and read them back. initDatabaseLegacyContext registers an instance with
 * XMLRestoreContext under the BALANCE_DELTA_LEGACY key, and getContext fetches it again, so init
 * must run before any converter calls getContext. The getters hand out the live collections, so
 * callers change them in place.
 */
package com.calnolio.summa.database.model.balancedeltalegacy;

import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.server.model.xml.StructureAdjusterImportHandlerKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.xml.LNElement;

public final class DatabaseBalanceDeltaLegacyContext {

	/**
	 * Filled by AccountInitializerFactory.addXMLElement, with each list in arrival order, and
	 * cleared once every class has been converted.
	 */
	private Map<String, List<LNElement>> oldAccountClassNameToXMLAccountData = new LinkedHashMap<>();
	/**
	 * Stays 0 until ConsolidationRoundingErrorAccountLegacyConverter sets it; a later element of
	 * that class overwrites it.
	 */
	private long balanceConsolidationRoundingErrorAccountOID;
	/**
	 * Stays 0 until CurrencyRoundingErrorAccountLegacyConverter sets it; a later element
	 * overwrites it.
	 */
	private long balanceCurrencyRoundingErrorAccountOID;
	
	/**
	 * Gets an entry only for retained-earnings elements that carry a transactionTypeOID attribute.
	 */
	private final Map<Long, Long> retainedEarningsAccountOIDToTransactionTypeOID = new HashMap<>();
	/**
	 * Saldo switch account OID to its master OID; the values are what
	 * isMasterSaldoSwitchBookableAccount checks.
	 */
	private final Map<Long, Long> saldoSwitchAccountOIDToMasterAccountOID = new HashMap<>();
	
	private final Map<Long, Long> fakeDeltaAccountOIDToRetainedEarningsAccountOIDMap = new HashMap<>();
	
	private final Map<Long, String> workspaceOIDToPositionModelTypeMap = new HashMap<>();
	private final Set<Long> positionSaldoSwitchAccounts = new HashSet<>();
	
	/**
	 * Each call registers a new, empty instance.
	 */
	public static void initDatabaseLegacyContext(){
		XMLRestoreContext.putImportHandler(StructureAdjusterImportHandlerKey.BALANCE_DELTA_LEGACY, new DatabaseBalanceDeltaLegacyContext());
	}
	
	public static DatabaseBalanceDeltaLegacyContext getContext(){
		return XMLRestoreContext.getImportHandlerFor(StructureAdjusterImportHandlerKey.BALANCE_DELTA_LEGACY);
	}
	
	/**
	 * Private, so instances come only from initDatabaseLegacyContext.
	 */
	private DatabaseBalanceDeltaLegacyContext(){
		//do nothing
	}
	
	public Map<String, List<LNElement>> getOldAccountClassNameToXMLAccountData() {
		return oldAccountClassNameToXMLAccountData;
	}

	public long getBalanceConsolidationRoundingErrorAccountOID() {
		return balanceConsolidationRoundingErrorAccountOID;
	}

	public void setBalanceConsolidationRoundingErrorAccountOID(long balanceConsolidationRoundingErrorAccountOID) {
		this.balanceConsolidationRoundingErrorAccountOID = balanceConsolidationRoundingErrorAccountOID;
	}

	public long getBalanceCurrencyRoundingErrorAccountOID() {
		return balanceCurrencyRoundingErrorAccountOID;
	}

	public void setBalanceCurrencyRoundingErrorAccountOID(long balanceCurrencyRoundingErrorAccountOID) {
		this.balanceCurrencyRoundingErrorAccountOID = balanceCurrencyRoundingErrorAccountOID;
	}

	public Map<Long, Long> getRetainedEarningsAccountOIDToTransactionTypeOID(){
		return retainedEarningsAccountOIDToTransactionTypeOID;
	}
	
	public Map<Long, Long> getSaldoSwitchAccountOIDToMasterAccountOID(){
		return saldoSwitchAccountOIDToMasterAccountOID;
	}
	
	/**
	 * containsValue scans every entry, so the check is linear in the number of saldo switch
	 * accounts; it is true when the account is the master of at least one of them.
	 */
	public boolean isMasterSaldoSwitchBookableAccount(long accountOID){
		return saldoSwitchAccountOIDToMasterAccountOID.containsValue(accountOID);
	}
	
	/**
	 * A repeated accountOid replaces the earlier retained-earnings OID.
	 */
	public void addFakeDeltaAccount(long accountOid, long retainedEarningsAccount){
		fakeDeltaAccountOIDToRetainedEarningsAccountOIDMap.put(accountOid, retainedEarningsAccount);
	}
	
	public Map<Long, Long> getFakeDeltaAccountOIDToRetainedEarningsAccountOIDMap(){
		return fakeDeltaAccountOIDToRetainedEarningsAccountOIDMap;
	}

	public Map<Long, String> getWorkspaceOIDToPositionModelTypeMap(){
		return workspaceOIDToPositionModelTypeMap;
	}
	
	public Set<Long> getPositionSaldoSwitchAccounts(){
		return positionSaldoSwitchAccounts;
	}
}
