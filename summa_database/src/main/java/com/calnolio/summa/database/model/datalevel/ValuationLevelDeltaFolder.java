/*
 * Models a folder in the valuation level delta tree that holds only ValuationLevelDelta objects
 * and further ValuationLevelDeltaFolders, and may itself only sit below another such folder. The
 * folder with a fixed root object ID always shows a fixed German name instead of its stored one.
 * Children rebuilt from XML are always created as ValuationLevelDelta, and copies go through a
 * private copy constructor. Every constructor except the log and instance-element ones calls
 * handleDomainID after the superclass has set up the folder.
 */
package com.calnolio.summa.database.model.datalevel;

import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.help.HelpID;

import java.util.Map;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"unchecked", "rawtypes"})
public class ValuationLevelDeltaFolder extends AbstractValuationLevelFolder implements DefaultObjectGraphMember {

    @SuppressWarnings("unused")
    private static int firstFieldIndex = 0;

    public ValuationLevelDeltaFolder(Long id, NameData folderName) {
        super(id.longValue(), folderName);
        handleDomainID();
    }

    public ValuationLevelDeltaFolder(Long id, int rootFolderIndex, @NotNull NameData folderName) {
        super(id.longValue(), rootFolderIndex, folderName);
        handleDomainID();
    }

    public ValuationLevelDeltaFolder(LNElement element) {
        super(element);
        handleDomainID();
    }

    public ValuationLevelDeltaFolder(NameData folderName) {
        super(folderName);
        handleDomainID();
    }

    /** Constructor for clones. */
    private ValuationLevelDeltaFolder(ValuationLevelDeltaFolder original) {
        super(original);
        handleDomainID();
    }

    public short getChangeEventCategoryID() {
        return 121;
    }

    @Override
    @NotNull
    public NameData getNameData() {
        // the root folder of the valuation levels has a fixed name
        if (getObjectID() == 1127L) {
            // The stored name of this folder is ignored, so renaming it has no visible effect.
            return (NameData) UIName.DE("Bewertungsebenen");
        }
        return super.getNameData();
    }

    @Override
    public String getNameAsString() {
        // Formats the possibly fixed name from getNameData for display in the current format
        // context.
        return DisplayDataFormatContextManager.toDisplayString(getNameData());
    }

    @Override
    @NotNull
    public Map<String, Object> getPanelData() {
        Map<String, Object> fields = super.getPanelData();
        // The flag is the negation of isAttributableUpdatable, so the client disables attribute
        // editing when attributes can't be updated.
        fields.put("isFolderWithDisableAttributes", !isAttributableUpdatable());
        return fields;
    }

    @Override
    protected void validateParent(Folder pp) {
        super.validateParent(pp);

        // A null parent also fails this check, since instanceof is false for null, so every delta
        // folder must sit inside another delta folder.
        if (!(pp instanceof ValuationLevelDeltaFolder)) {
            throw new IllegalUserActionException(UIText.DE("Das Elternelement muss ein Ordner für Bewertungsebenen sein!"));
        }
    }

    protected HelpID getFolderElementHelpID() {
        // A folder without a parent gets no help ID; every folder with a parent uses the
        // "GroupElements" help.
        if (getParent() == null) {
            return null;
        }
        return HelpID.create("GroupElements");
    }

    protected void validate(FolderElement element) throws IllegalUserActionException {
        // Only delta levels and delta folders pass; any other element is rejected with its name in
        // the message.
        boolean matches = element instanceof ValuationLevelDelta || (element instanceof ValuationLevelDeltaFolder);
        if (!matches) {
            throw new IllegalUserActionException(UIText.textDE(
                    "Das Element '%1' kann nicht eingefügt werden, da es kein Bewertungsebenen-Element ist!")
                    .param("%1", element.getName()).build());
        }
    }

    @Override
    protected ValuationLevelDeltaFolder createFolderCopy() {
        // Builds the copy with the private copy constructor, which also calls handleDomainID for
        // the new folder.
        return new ValuationLevelDeltaFolder(this);
    }

    protected int getRootFolderListIndex() {
        return 1;
    }

    @Override
    protected ValuationLevelDelta createChildByXMLElement(LNElement element) {
        // Every child element in the XML is rebuilt as a valuation level delta, whose XML
        // constructor restores its type.
        return new ValuationLevelDelta(element);
    }

    public ValuationLevelDeltaFolder(LogConstructorElement log) {
        super(log);
    }

    public ValuationLevelDeltaFolder(InstanceConstructorElement instanceCtorElem) {
        super(instanceCtorElem);
    }

}
