/*
 * Exposes the release keys of the SummaRoot's SourceCodeStringManager as a REST collection under
 * the "KN" segment, with read, create and child-lookup handlers. It stores no keys itself: read,
 * create and removal go through getStringManager, resolved from SummaRoot.current() on each call,
 * while child lookup uses the inherited readResource. SourceRQLCapable.deleteResource calls back
 * into removeCapable to drop a key. Both structure checks need the at-least-one-translation
 * permission, and the license check needs LN_BASIS.
 */
package com.calnolio.adam.database.model.translation.rql;

import com.calnolio.adam.database.model.translation.ReleaseKey;
import com.calnolio.adam.database.model.translation.SourceCodeStringManager;
import com.calnolio.adam.database.model.translation.rql._message._SourceRQLManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.summa.database.model.SummaRoot;

import java.util.EnumSet;
import java.util.function.Consumer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

public final class SourceRQLManager extends AbstractDynamicRQLResourceManager<ReleaseKey> implements LicenseModuleCheckerCapable, DefaultObjectGraphMember {

    public static String SEGMENT_STRING = "KN";
    public static String ID = "SourceRQLManager";

    private static int counter = 0;

    public SourceRQLManager() {
        // The segment is passed as the literal "KN", equal to SEGMENT_STRING; changing one does
        // not change the other.
        super("KN");
    }

    public void checkLicenseModule() {
        if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.LN_BASIS))) {
            // When LN_BASIS is not licensed, throws an IllegalUserActionException with a German UI
            // text whose %1 placeholder is filled with LN_BASIS's technical name.
            throw new IllegalUserActionException(
                    UIText.textDE("Ihnen fehlt die Lizenz '%1', um Branch-Schlüssel verwenden zu können!")
                            .param("%1", (Data) LicenseModule.LN_BASIS.getTechnicalName())
                            .build());
        }
    }

    @Read
    public void read(_SourceRQLManager.Read read) {
        // Writes one row per release key, in the order getReleaseKeys yields them, reusing the
        // same Read message for each.
        this.getStringManager()
                .getReleaseKeys()
                .forEach(writeSource(read));
    }

    @Create
    public SourceRQLCapable create(_SourceRQLManager.Create create) throws ResourceException {
        // The new key is built from the requested name's string value, added to the string
        // manager, and returned as the created resource, since ReleaseKey is a SourceRQLCapable.
        ReleaseKey newReleaseKey = new ReleaseKey(create.getName().stringValue());

        this.getStringManager().addReleaseKey(newReleaseKey);

        return newReleaseKey;
    }

    @Child
    public SourceRQLCapable getChild(URIPathSegment pathSegment) throws OperationException {
		// The cast throws ClassCastException if readResource resolves the segment to anything
		// other than a SourceRQLCapable.
		return (SourceRQLCapable) readResource(pathSegment, this);
    }

    public String getIdentificationName() {
        return ID;
    }

    @Override
    public boolean hasStructureReadAccess() {
        return com.calnolio.permission.SecurityManager.current()
                .hasPermission(TranslationUtil.AT_LEAST_ONE_TRANSLATION_PERMISSION);
    }

    public boolean hasStructureWriteAccess() {
        return com.calnolio.permission.SecurityManager.current()
                .hasPermission(TranslationUtil.AT_LEAST_ONE_TRANSLATION_PERMISSION);
    }

    void removeCapable(SourceRQLCapable sourceRQLCapable) {
        // Removes the ReleaseKey behind the resource from the string manager;
        // SourceRQLCapable.deleteResource calls this after deleting the object.
        this.getStringManager().removeReleaseKey(sourceRQLCapable.getCastedInstance());
    }

    private SourceCodeStringManager getStringManager() {
        return SummaRoot.current().getSourceCodeStringManager();
    }

    private Consumer<ReleaseKey> writeSource(_SourceRQLManager.Read read) {
        return releaseKey -> {
            read.setSourceRQLCapable(releaseKey);
            read.write();
        };
    }

    public SourceRQLManager(LogConstructorElement element) {
        super(element);
    }

    public SourceRQLManager(InstanceConstructorElement element) {
        super(element);
    }
}
