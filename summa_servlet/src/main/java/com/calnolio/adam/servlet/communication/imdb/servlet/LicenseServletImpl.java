/*
 * Performs license operations on objects looked up by OID through IdentifiableManager.current():
 * lock state, hardware-ID reset, an upgrade, license-file creation in three legacy formats, and
 * reading stored hardware info. Each method fetches one object, casts it to the license class that
 * operation needs and hands the work to it, with no state kept between calls. The three update
 * methods use getIdentifiableThrowRuntimeException, so a missing OID surfaces as an unchecked
 * exception. The byte-returning methods use getIdentifiable and rewrap its checked
 * IdentifiableNotFoundException as the ServerAccessException they declare. An object of the wrong
 * class makes the cast throw ClassCastException.
 */
package com.calnolio.adam.servlet.communication.imdb.servlet;

import com.calnolio.adam.shared.communication.servlet.imdb.LicenseServlet;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.license.legacy.ActivatableLicenseNode;
import com.calnolio.sarah.database.model.license.legacy.LicenseNode;
import com.calnolio.sarah.database.model.license.legacy.LicenseNode9_0;
import com.calnolio.sarah.database.model.license.legacy.LicenseNode9_1;
import com.calnolio.sarah.database.model.license.legacy.NewLicenseNode;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;

import org.jetbrains.annotations.NotNull;

public class LicenseServletImpl extends AbstractIMDBServlet implements LicenseServlet
{
    @Override
    public void updateLicenseLockState (final long oid, final boolean locked,
            @NotNull final UITextBlock description)
    {
        // The unchecked lookup lets this method declare no throws clause; the lock flag and the
        // description block go to the node together in one call.
        final ActivatableLicenseNode node = (ActivatableLicenseNode) IdentifiableManager.current ()
                .getIdentifiableThrowRuntimeException (oid);
        node.setLicenseLockState (locked, description);
    }

    @Override
    public void updateLicenseResetHardwareID (final long oid, @NotNull final UITextBlock description)
    {
        final ActivatableLicenseNode node = (ActivatableLicenseNode) IdentifiableManager.current ()
                .getIdentifiableThrowRuntimeException (oid);
        // The reset itself happens entirely in the node; this method only supplies the object and
        // the description.
        node.resetHardwareID (description);
    }

    @Override
    public void updateLicense (final long licenseNodeOID)
    {
        final ActivatableLicenseNode licenseNode = (ActivatableLicenseNode) IdentifiableManager.current ()
                .getIdentifiableThrowRuntimeException (licenseNodeOID);

        // Two type requirements apply: the cast above needs an ActivatableLicenseNode, and only a
        // LicenseNode9_1 may go on, so any other activatable license gets a user-facing error
        // (German text) instead of a ClassCastException.
        if (!(licenseNode instanceof LicenseNode9_1))
        {
            throw new IllegalUserActionException (UIText.DE ("Für diese Lizenz kann kein Upgrade durchgeführt werden!"));
        }
        ((LicenseNode9_1) licenseNode).upgradeToLicense10 ();
    }

    @Override
    public byte[] createLicenseFile8_0 (final long licenseNodeOID) throws ServerAccessException
    {
        try
        {
            // Unlike the update methods, this lookup throws the checked
            // IdentifiableNotFoundException, which the catch below converts.
            final LicenseNode licenseNode = (LicenseNode) IdentifiableManager.current ()
                    .getIdentifiable (licenseNodeOID);
            return licenseNode.createLicenseFile ();
        }
        catch (final IdentifiableNotFoundException e)
        {
            // The caller sees ServerAccessException with the lookup failure as its cause, not a
            // not-found exception of its own kind.
            throw new ServerAccessException (e);
        }
    }

    @Override
    public byte[] createLicenseFile8_1 (final long licenseNodeOID) throws ServerAccessException
    {
        try
        {
            // Same lookup-and-delegate pattern as createLicenseFile8_0, but the object must be a
            // NewLicenseNode.
            final NewLicenseNode licenseNode = (NewLicenseNode) IdentifiableManager.current ()
                    .getIdentifiable (licenseNodeOID);

            return licenseNode.createLicenseFile ();
        }
        catch (final IdentifiableNotFoundException e)
        {
            throw new ServerAccessException (e);
        }
    }

    @Override
    public byte[] createLicenseFile9_0 (final long licenseNodeOID) throws ServerAccessException
    {
        try
        {
            // Here the object must be a LicenseNode9_0; each file format has its own node class
            // and its own createLicenseFile.
            final LicenseNode9_0 licenseNode = (LicenseNode9_0) IdentifiableManager.current ()
                    .getIdentifiable (licenseNodeOID);

            return licenseNode.createLicenseFile ();
        }
        catch (final IdentifiableNotFoundException e)
        {
            throw new ServerAccessException (e);
        }
    }

    @Override
    public byte[] readHardwareInfo (final long licenseNodeOID) throws ServerAccessException
    {
        try
        {
            // The bytes are whatever the node's getHardwareInfo returns; this method adds no
            // conversion.
            final ActivatableLicenseNode licenseNode = (ActivatableLicenseNode) IdentifiableManager.current ()
                    .getIdentifiable (licenseNodeOID);

            return licenseNode.getHardwareInfo ();
        }
        catch (final IdentifiableNotFoundException e)
        {
            throw new ServerAccessException (e);
        }
    }
}
