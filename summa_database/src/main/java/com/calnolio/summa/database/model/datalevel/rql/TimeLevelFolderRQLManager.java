/*
 * Manages time-level folders as a persistent REST resource. It creates folders from a
 * name-and-attributes request, resolves child folders by path segment through the inherited
 * readResource lookup, and gates use through a license check and two permission checks. Creation
 * runs in a fixed order: it validates the name, builds the folder, requires a time-level folder
 * parent, then applies the name and attributes. The last two constructors only pass their element
 * to the superclass.
 */
package com.calnolio.summa.database.model.datalevel.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.datalevel.TimeLevelElement;
import com.calnolio.summa.database.model.datalevel.TimeLevelFolder;
import com.calnolio.summa.database.model.datalevel.rql._message._TimeLevelFolderRQLManager;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.EnumSet;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.imdb.Persistent;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

@Persistent
public class TimeLevelFolderRQLManager extends AbstractDynamicRQLResourceManager<TimeLevelFolder> implements LicenseModuleCheckerCapable, DefaultObjectGraphMember {

    public static String ID = "TimeLevelFolderRQLManager";

    private static int sequence = 0;

    public TimeLevelFolderRQLManager() {
        // The string passed to the superclass differs from the one ValuationLevelFolderRQLManager
        // passes, so each manager gets its own value there.
        super("PH");
    }

    @Create
    public TimeLevelFolder create(_TimeLevelFolderRQLManager.Create create) throws ResourceException {
        NameAndAttributes nameAndAttributes = create.getNameAndAttributes();
        // A null request value and a NIL value are both rejected before any folder object is
        // built.
        if (nameAndAttributes == null || nameAndAttributes.isNIL()) {
            throw new IllegalUserActionException((Data) UIText.DE("Bitte geben Sie den Namen des Ordners an!"));
        }
        TimeLevelFolder folder = new TimeLevelFolder((NameData) nameAndAttributes.getGlobalElementName());
        // parent
        TimeLevelElement parent = (TimeLevelElement) create.getParent();
        // instanceof is also false for a null parent, so a missing parent gets the same error as a
        // parent of the wrong kind.
        if (parent instanceof TimeLevelFolder) {
            folder.setParent((TimeLevelFolder) parent);
        } else {
            throw new IllegalUserActionException((Data) UIText.DE("Für Datenebenen muss das Elternelement ein Ordner für Datenebenen sein!"));
        }
        // Name and attributes come from the same request value that supplied the global element
        // name, and they are applied only after the parent is set.
        RQLUtil.updateNameAndAttributes(folder, nameAndAttributes);

        return folder;
    }

    @Child
    public TimeLevelFolderRQLCapable getChild(URIPathSegment pathSegment) throws OperationException {
        // The inherited lookup runs with this manager as owner, and its result is cast, so
        // whatever it resolves must implement TimeLevelFolderRQLCapable.
        return (TimeLevelFolderRQLCapable) readResource(pathSegment, this);
    }

    @Override
    public void checkLicenseModule() {
        LicenseModule fiBasis = LicenseModule.FI_BASIS;
        // The set holds only FI_BASIS, and its technical name replaces %1 in the message when the
        // license is missing.
        if (!SarahServerUtil.allLicensesMatch(EnumSet.of(fiBasis))) {
            throw new IllegalUserActionException(UIText.textDE(
                    "Ihnen fehlt die Lizenz '%1', um Ordner im Arbeitsbereich 'Datenebenen' verwenden zu können!")
                    .param("%1", (Data) fiBasis.getTechnicalName()).build());
        }
    }

    @Override
    public String getIdentificationName() {
        // Returns the same text as ID.
        return "TimeLevelFolderRQLManager";
    }

    @Override
    public boolean hasStructureReadAccess() {
        // Read access needs SHOW_TIME_LEVELS and write access needs CONFIGURE_TIME_LEVELS; the two
        // are checked separately, so here one does not imply the other.
        return com.calnolio.permission.SecurityManager.current()
                .hasPermission(SummaPermissions.TimeLevelPermissions.SHOW_TIME_LEVELS);
    }

    public boolean hasStructureWriteAccess() {
        return com.calnolio.permission.SecurityManager.current()
                .hasPermission(SummaPermissions.TimeLevelPermissions.CONFIGURE_TIME_LEVELS);
    }

    public TimeLevelFolderRQLManager(LogConstructorElement element) {
        super(element);
    }

    public TimeLevelFolderRQLManager(InstanceConstructorElement element) {
        super(element);
    }
}
