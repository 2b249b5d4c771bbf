/*
 * Manages valuation-level folders as a persistent REST resource. A read walks every folder below
 * the delta root and the group root and writes one row per folder. Create builds a folder of the
 * same kind as its parent after general and kind-specific parent validation, and children are
 * resolved by path segment through the inherited lookup. Use is gated on the FI_BASIS license.
 */
package com.calnolio.summa.database.model.datalevel.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.AbstractValuationLevelFolder;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDeltaFolder;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroupFolder;
import com.calnolio.summa.database.model.datalevel.rql._message._ValuationLevelFolderRQLManager;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.imdb.Persistent;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

@Persistent
public class ValuationLevelFolderRQLManager extends AbstractDynamicRQLResourceManager<ValuationLevelFolderRQLCapable>
        implements ValuationLevelStructureResource, LicenseModuleCheckerCapable, DefaultObjectGraphMember {

    public static String ID = "ValuationLevelFolderRQLManager";

    private static int sequence = 0;

    public ValuationLevelFolderRQLManager() {
        super("ZH");
    }

    @Read
    public void read(_ValuationLevelFolderRQLManager.Read read) {
        // Each collected folder is written through one shared read message. Because the set is a
        // HashSet, row order does not follow the tree.
        collectFolders().forEach(folderWriter(read));
    }

    @Create
    public ValuationLevelFolderRQLCapable create(_ValuationLevelFolderRQLManager.Create create) throws ResourceException {
        NameAndAttributes nameAndAttributes = create.getNameAndAttributes();
        // A null or NIL name is rejected before the parent is looked at or any folder is built.
        if (nameAndAttributes == null || nameAndAttributes.isNIL()) {
            throw new IllegalUserActionException((Data) UIText.DE("Bitte geben Sie den Namen des Ordners an!"));
        }
        Name elementName = nameAndAttributes.getGlobalElementName();

        // parent
        ValuationLevelFolderRQLCapable parent = (ValuationLevelFolderRQLCapable) create.getParent();
        // The general parent validation runs for every kind; the kind-specific checks below run
        // only after it.
        ValuationLevelRestUtil.validateValuationLevelNodeParent((NameData) elementName, parent);

        AbstractValuationLevelFolder folder;
        // The kind of the new folder follows the parent: under a ValuationLevelDeltaFolder it
        // becomes a delta folder, and under a ValuationLevelGroupFolder it becomes a group folder.
        // A parent of neither kind that passes the validation above ends in the
        // IllegalStateException.
        if (parent instanceof ValuationLevelDeltaFolder) {
            ValuationLevelDeltaFolder deltaFolder = new ValuationLevelDeltaFolder((NameData) elementName);
            // The delta folder is constructed before this validation, so a rejected parent still
            // leaves a built object behind, though it is never assigned to folder or returned.
            ValuationLevelRestUtil.validateValuationLevelNodeParentForDelta(parent);
            deltaFolder.setParent((ValuationLevelDeltaFolder) parent);
            folder = deltaFolder;
        } else if (parent instanceof ValuationLevelGroupFolder) {
            ValuationLevelGroupFolder groupFolder = new ValuationLevelGroupFolder((NameData) elementName);
            ValuationLevelRestUtil.validateValuationLevelNodeParentForGroup(parent);
            groupFolder.setParent((ValuationLevelGroupFolder) parent);
            folder = groupFolder;
        } else {
            throw new IllegalStateException("snh: Unknown valuation level folder");
        }

        // Name and attributes are applied only after the folder kind and parent are settled.
        RQLUtil.updateNameAndAttributes(folder, nameAndAttributes);

        return folder;
    }

    @Child
    public ValuationLevelFolderRQLCapable getChild(URIPathSegment pathSegment) throws OperationException {
        // The resolved resource is cast, so the inherited lookup must yield a
        // ValuationLevelFolderRQLCapable.
        return (ValuationLevelFolderRQLCapable) readResource(pathSegment, this);
    }

    @Override
    public void checkLicenseModule() {
        LicenseModule fiBasis = LicenseModule.FI_BASIS;
        // The set holds only FI_BASIS, and its technical name replaces %1 in the message.
        if (!SarahServerUtil.allLicensesMatch(EnumSet.of(fiBasis))) {
            throw new IllegalUserActionException(UIText.textDE(
                    "Ihnen fehlt die Lizenz '%1', um Ordner im Arbeitsbereich 'Bewertungsebenen' verwenden zu können!")
                    .param("%1", (Data) fiBasis.getTechnicalName()).build());
        }
    }

    /**
     * Neither root is added itself, only the folders below it; the set also absorbs any folder
     * reached twice.
     */
    private Set<AbstractValuationLevelFolder> collectFolders() {
        Set<AbstractValuationLevelFolder> folders = new HashSet<>();

        ValuationLevelDeltaFolder deltaRoot = SummaRoot.current().getValuationLevelModel().getValuationLevelDeltaRoot();
        ValuationLevelGroupFolder groupRoot = SummaRoot.current().getValuationLevelModel().getValuationLevelGroupRoot();

        collectChildFolders(deltaRoot, folders);
        collectChildFolders(groupRoot, folders);

        return folders;
    }

    // recursively adds all sub folders below the given folder
    private void collectChildFolders(AbstractValuationLevelFolder folder, Set<AbstractValuationLevelFolder> folders) {
        // The raw list may hold non-folder children. These are skipped and not descended into, so
        // folders under a non-folder child are not reached. For example, root → A (folder) → B
        // (folder) plus root → X (non-folder) collects A and B.
        List children = folder.getChildren();
        if (!children.isEmpty()) {
            children.stream()
                    .filter(e -> e instanceof AbstractValuationLevelFolder)
                    .forEach(e -> {
                        folders.add((AbstractValuationLevelFolder)e);
                        // Recursion ends at a folder whose children include no folders.
                        collectChildFolders((AbstractValuationLevelFolder)e, folders);
                    });
        }
    }

    private Consumer<AbstractValuationLevelFolder> folderWriter(_ValuationLevelFolderRQLManager.Read read) {
        // The same read message is reused for every folder: each call sets the folder and writes
        // at once, so every row carries the folder set just before it.
        return folder -> {
            read.setValuationLevelFolderRQLCapable(folder);
            read.write();
        };
    }

    @Override
    public String getIdentificationName() {
        // Returns the same text as ID.
        return "ValuationLevelFolderRQLManager";
    }

    public ValuationLevelFolderRQLManager(LogConstructorElement element) {
        super(element);
    }

    public ValuationLevelFolderRQLManager(InstanceConstructorElement element) {
        super(element);
    }
}
