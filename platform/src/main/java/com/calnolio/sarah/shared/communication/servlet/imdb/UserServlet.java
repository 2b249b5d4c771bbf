package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.user.shared.datamodel.PasswordSecurityConfiguration;

import ln.base_data.text.NameData;

/**
 * Users, their passwords and login settings.
 */
@Servlet(4005)
public interface UserServlet extends PackagedResponseServlet {

	@Read @MethodKey(40104)
	PasswordSecurityConfiguration readPasswordSecurityConfiguration() throws ServerAccessException;

	@Update @MethodKey(40105)
	void updatePasswordSecurityConfiguration(PasswordSecurityConfiguration configuration) throws ServerAccessException;

	@Update @MethodKey(40106)
	void updateGenerateNewPasswordAndSendActivationMail(long userObjectID, int validDurationHours) throws ServerAccessException;

	@Update @MethodKey(40107)
	void updateTwoFactorAuthenticationSecret(String loginName) throws ServerAccessException;

	@Read @MethodKey(40108)
	SimpleTableReport readPermanentLockReport() throws ServerAccessException;

	@Read @MethodKey(40109)
	boolean readAllUserHaveEMailAddresses() throws ServerAccessException;

	@Update @MethodKey(40110)
	void updateLockCalnoLioCertifiedProfessional() throws ServerAccessException;

	@Read @MethodKey(40111)
	boolean readIsExternalAuthenticationUser(long userObjectID) throws ServerAccessException;

	@Create @MethodKey(40112)
	long createNewUserGroup(NameData name, long parentObjectID) throws ServerAccessException;
}
