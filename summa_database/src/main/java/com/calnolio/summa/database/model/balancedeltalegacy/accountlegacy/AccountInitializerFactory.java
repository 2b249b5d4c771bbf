/*
 * Collects legacy account XML elements by class name, then converts them class by class in a fixed
 * order. addXMLElement accepts only class names that have a registered converter and stores the
 * elements in the shared context. execute walks the converter map in insertion order. Saldo switch
 * elements are therefore handled before position and bookable ones, and
 * BookableAccountLegacyConverter reads the saldo-switch-to-master map that
 * SaldoSwitchAccountLegacyConverter fills. Checked reflection exceptions from converters are
 * rethrown as IllegalArgumentException naming the class.
 */
package com.calnolio.summa.database.model.balancedeltalegacy.accountlegacy;

import com.calnolio.summa.database.model.balancedeltalegacy.DatabaseBalanceDeltaLegacyContext;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import ln.base_log.Logger;
import ln.xml.LNElement;

public final class AccountInitializerFactory {

	private static final String currencyRoundingErrorAccountClassName = "com.calnolio.summa.database.model.account.CurrencyRoundingErrorAccount";
	private static final String consolidationReferenceRoundingErrorAccountClassName = "com.calnolio.summa.database.model.account.ConsolidationReferenceRoundingErrorAccount";
	private static final String saldoSwitchAccountClassName = "com.calnolio.summa.database.model.account.SaldoSwitchAccount";
	private static final String positionSaldoSwitchAccountClassName = "com.calnolio.summa.database.model.account.PositionSaldoSwitchAccount";
	private static final String retainedEarningsAccountClassName = "com.calnolio.summa.database.model.account.RetainedEarningsAccount";

	/**
	 * Insertion order here is the conversion order, so moving an entry changes which context data
	 * the later converters can see.
	 */
	private static Map<String, AccountLegacyConverter> accountLegacyConverters = new LinkedHashMap<>();
	
	static {
		accountLegacyConverters.put("com.calnolio.summa.database.model.account.FakeDeltaAccount", new FakeDeltaAccountLegacyConverter());
		accountLegacyConverters.put(retainedEarningsAccountClassName, new RetainedEarningsAccountLegacyConverter());
		accountLegacyConverters.put(currencyRoundingErrorAccountClassName, new CurrencyRoundingErrorAccountLegacyConverter());
		accountLegacyConverters.put(consolidationReferenceRoundingErrorAccountClassName, new ConsolidationRoundingErrorAccountLegacyConverter());
		accountLegacyConverters.put(saldoSwitchAccountClassName, new SaldoSwitchAccountLegacyConverter());
		accountLegacyConverters.put(positionSaldoSwitchAccountClassName, new PositionSaldoSwitchAccountLegacyConverter());
		accountLegacyConverters.put("com.calnolio.summa.database.model.account.PositionAccount", new PositionAccountLegacyConverter());
		accountLegacyConverters.put("com.calnolio.summa.database.model.account.BookableAccount", new BookableAccountLegacyConverter());
	}
	
	private AccountInitializerFactory(){
		// Throws, so the class cannot be created even through reflection.
		throw new UnsupportedOperationException("snh");
	}
	
	/**
	 * An unknown class name raises IllegalArgumentException instead of being dropped; the list for
	 * a class is created on its first element.
	 */
	public static void addXMLElement(String className, LNElement element){
		if(accountLegacyConverters.containsKey(className)){
			Map<String, List<LNElement>> oldAccountClassNameToXMLAccountData = DatabaseBalanceDeltaLegacyContext.getContext().getOldAccountClassNameToXMLAccountData();
			List<LNElement> list = oldAccountClassNameToXMLAccountData.get(className);
			if(list == null){
				list = new ArrayList<>();
				oldAccountClassNameToXMLAccountData.put(className, list);
			}
			list.add(element);
		}else{
			throw new IllegalArgumentException("XYZ & QRS do it: " + className);
		}
	}
	
	public static void execute(){
		
		convertAllAccounts();
	}
	
	private static void convertAllAccounts(){
		Map<String, List<LNElement>> oldAccountClassNameToXMLAccountData = DatabaseBalanceDeltaLegacyContext.getContext().getOldAccountClassNameToXMLAccountData();

		for(Entry<String, AccountLegacyConverter> entry : accountLegacyConverters.entrySet()){
			AccountLegacyConverter converter = entry.getValue();
			convertAccountsOfClass(oldAccountClassNameToXMLAccountData, entry.getKey(), converter);
		}
		// Cleared only after every class succeeded, so a second execute does not convert the same
		// elements twice; if a converter throws, the elements stay.
		oldAccountClassNameToXMLAccountData.clear();
	}
	
	/**
	 * A class with no collected elements has a null list and is skipped. An exception stops the
	 * rest of that class and every later class.
	 */
	private static void convertAccountsOfClass(Map<String, List<LNElement>> oldAccountClassNameToXMLAccountData, String className, AccountLegacyConverter converter){
		try {
			List<LNElement> list = oldAccountClassNameToXMLAccountData.get(className);
			if(list != null){
				for (LNElement element : list) {
					converter.convert(element);
				}
			}
		} catch (NoSuchMethodException | SecurityException | ClassNotFoundException | InstantiationException
				| IllegalAccessException | IllegalArgumentException e) {
			throwConversionError(className, e);
		} catch (InvocationTargetException e) {
			Logger.fatal(e);
			throwConversionError(className, e.getTargetException());
		}
	}
	
	/**
	 * Always throws and never returns normally.
	 */
	private static void throwConversionError(String className, Throwable e){
		throw new IllegalArgumentException("Could not instantiate Account of Class " + className + ": " + e.getMessage(), e);
	}
}
