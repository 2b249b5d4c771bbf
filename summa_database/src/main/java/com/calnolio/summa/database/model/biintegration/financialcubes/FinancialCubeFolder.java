/*
 * Folder node in the financial cube tree that accepts only subfolders and FinancialViewCube
 * elements, rejecting anything else in validate with a German error text naming the element.
 * Children read back from XML always come back as FinancialViewCube. The folder with object ID
 * 4120 acts as root: getNameData gives it a fixed display name in place of its stored one, and the
 * XML constructor writes that name back through forceName. createFolderCopy copies through the
 * private copy constructor.
 */
package com.calnolio.summa.database.model.biintegration.financialcubes;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.summa.database.model.biintegration.AbstractBIIntegrationFolder;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class FinancialCubeFolder extends AbstractBIIntegrationFolder
implements FinancialCubeTreeElement, DefaultObjectGraphMember {
    static private int placeholderFlag;

    public FinancialCubeFolder(NameData name) {
        super(name);
    }

    public FinancialCubeFolder(LNElement xml) {
        super(xml);

        // fixed object ID of the financial cubes root folder
        long oid = getObjectID();
        // This runs after super(xml), so the object ID is already loaded, and getNameData returns
        // the fixed name here, so forceName overwrites whatever name the XML carried.
        if (oid == 4120L) {
            forceName(getNameData());
        }
    }

    public FinancialCubeFolder(long oid, NameData name) {
        super(oid, name);
    }

    @Override
    @NotNull
    public NameData getNameData() {
        long oid = getObjectID();
        // Only the root folder ignores its stored name; every other folder uses the superclass
        // name.
        if (oid == 4120L) {
            return UIName.DE("Financial Cubes");
        } else {
            return super.getNameData();
        }
    }

    @Override
    public String getNameAsString() {
        return DisplayDataFormatContextManager.toDisplayString(getNameData());
    }

    protected HelpID getFolderElementHelpID() {
        // A folder without a parent, such as the root, gets no help ID.
        return (getParent() == null) ? null : HelpID.create("GroupElements");
    }

    protected void validate(FolderElement e) throws IllegalUserActionException {
        // FinancialPostingCube extends FinancialViewCube, so posting cubes pass this check too.
        if (e instanceof FinancialCubeFolder) return;
        if (e instanceof FinancialViewCube) return;

        throw new IllegalUserActionException(UIText.textDE("Das Element '%1' kann nicht eingefügt werden, da es kein " +
                "Financial Cube-Element ist!").param("%1", (Data) e.getName()).build());
    }

    @Override
    protected FolderElement createChildByXMLElement(LNElement xml) {
        // Every child read through this hook becomes a FinancialViewCube, whatever the XML element
        // holds.
        return new FinancialViewCube(xml);
    }

    protected int getRootFolderListIndex() {
        return 1;
    }

    @Override
    protected FinancialCubeFolder createFolderCopy() {
        return new FinancialCubeFolder(this);
    }

    /**
     * Adds nothing to a child's XML beyond what the caller has already written.
     */
    protected void enrichChildXMLElement(LNElement child, FolderElement element) {
        return;
    }

    private FinancialCubeFolder(FinancialCubeFolder source) {
        super(source);
    }

    public FinancialCubeFolder(LogConstructorElement element) {
        super(element);
    }

    public FinancialCubeFolder(InstanceConstructorElement element) {
        super(element);
    }
}
