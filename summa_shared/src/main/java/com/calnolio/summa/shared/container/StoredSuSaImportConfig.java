/*
 * Holds the two SuSaImportConfig flags, closed and access to all valuation levels, as values fixed
 * at construction. The fields are not final, but nothing in the class changes them after the
 * constructor.
 */
package com.calnolio.summa.shared.container;

public class StoredSuSaImportConfig implements SuSaImportConfig
{
	private boolean closed;
	private boolean accessPermissionGrantedForAllValuationLevels;

	public StoredSuSaImportConfig(boolean closed, boolean accessPermissionGrantedForAllValuationLevels)
	{
		this.closed = closed;
		this.accessPermissionGrantedForAllValuationLevels = accessPermissionGrantedForAllValuationLevels;
	}

	@Override
	public boolean isAccessPermissionGrantedForAllValuationLevels()
	{
		return accessPermissionGrantedForAllValuationLevels;
	}

	@Override
	public boolean isClosed()
	{
		return closed;
	}
}
