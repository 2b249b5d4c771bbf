/*
 * Declares license calls under @Servlet(659). Three updates address a license by ID, while the
 * create and read calls take a license root node ID and return raw bytes. Every method can throw
 * ServerAccessException.
 */
package com.calnolio.adam.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import ln.base_data.i18n.UITextBlock;

@Servlet(659)
public interface LicenseServlet extends PackagedResponseServlet {

    /**
     * lock selects locking or unlocking. The UITextBlock message has no nullability annotation.
     */
    @Update
    @MethodKey(51)
    void updateLicenseLockState(long licenseID, boolean lock, UITextBlock lockMessage) throws ServerAccessException;

    @Update
    @MethodKey(52)
    void updateLicenseResetHardwareID(long licenseID, UITextBlock resetHardwareIDMessage) throws ServerAccessException;

    @Update
    @MethodKey(53)
    void updateLicense(long licenseID) throws ServerAccessException;

    /**
     * The three file builders share one signature and differ only in name and key. Their byte[]
     * results carry no nullability annotation.
     */
    @Create @MethodKey(1828)
    byte[] createLicenseFile8_0(long licenseRootNodeID) throws ServerAccessException;

    @Create @MethodKey(1822)
    byte[] createLicenseFile8_1(long licenseRootNodeID) throws ServerAccessException;

    @Create @MethodKey(1827)
    byte[] createLicenseFile9_0(long licenseRootNodeID) throws ServerAccessException;

    @Read @MethodKey(1823)
    byte[] readHardwareInfo(long licenseRootNodeID) throws ServerAccessException;
}
