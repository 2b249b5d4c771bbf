/*
 * Licence administration calls under servlet key 4008. Licences are named by object id, and the
 * two calls that return reports give them as SimpleTableReport tables.
 */
package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteReading;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.util.Collection;

import ln.base_data.text.Text;

/**
 * Licences of the licence administration.
 */
@Servlet(4008)
public interface License11Servlet extends PackagedResponseServlet {

	/**
	 * Returns the licences that have no customer id as a table report.
	 */
	@ExecuteReading @MethodKey(40121)
	SimpleTableReport executeReadingLicensesWithoutCustomerId() throws ServerAccessException;

	@Update @MethodKey(40122)
	SimpleTableReport updateBulkCustomerId(Collection<String> customerIds) throws ServerAccessException;

	/**
	 * Takes the licence id and an address given as a Text, not a String, and returns nothing.
	 */
	@ExecuteReading @MethodKey(40123)
	void executeReadingSendActivationCodeEmail(long licenseObjectID, Text emailAddress) throws ServerAccessException;

	/**
	 * Unlocks the licence with the given id; updateLockLicense is its counterpart.
	 */
	@Update @MethodKey(40124)
	void updateUnlockLicense(long licenseObjectID) throws ServerAccessException;

	/**
	 * Locks the licence with the given id.
	 */
	@Update @MethodKey(40125)
	void updateLockLicense(long licenseObjectID) throws ServerAccessException;

	/** Replaces the lists of apps that licences of the model may grant: standard apps and apps of the app platform. */
	@Update @MethodKey(40171)
	void updateLicensableApps(java.util.List<com.calnolio.sarah.shared.datamodel.app.AvailableAppInfo> standardApps,
			java.util.List<com.calnolio.sarah.shared.datamodel.app.AvailableYouniversalAppInfo> youniversalApps) throws ServerAccessException;
}
