package com.calnolio.summa.servlet.model.structureio;

/**
 * this class holds some of the constants which are used by different classes
 * 
 */
public abstract class Constants {


	/**
	 * Keys looked up in the request's URL property map. The ignore_update_tasks key is written by
	 * ChangeFactsExecutor itself before each executor is created.
	 */
	public static final String URL_PROPERTY_CATEGORY = "category";
	public static final String URL_PROPERTY_ID = "id";
	public static final String URL_PROPERTY_ID_ATTRIBUTE = "id_attribute";
	public static final String URL_PROPERTY_IGNORE_UPDATE_TASKS = "ignore_update_tasks";

}
