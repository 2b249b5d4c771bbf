/*
 * Models one folder in a tree of financial view configurations, where root folders have no parent.
 * The parentless folder with object ID 3701 is the public root, and every other parentless folder
 * is treated as private. isPublic answers by recursing up the parents. objectAllowsWriteAccess
 * then splits in two: public folders defer to the superclass check together with the edit-public
 * permission set, while private folders ask the owning user. That user is found by climbing to the
 * topmost folder of this class and asking the financial view config model of the current
 * SummaRoot. Children are limited to subfolders and view configs, and every child restored from
 * XML is built as a PersistentFinancialViewConfig.
 */
package com.calnolio.summa.database.model.financial.viewconfig;

import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.user.database.model.User;

import java.util.Optional;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PersistentFinancialViewConfigFolder extends AbstractFolder implements FinancialViewConfigFolderElement,
    DefaultObjectGraphMember {

    private static int counter = 0;

    /**
     * One permission set shared by all instances and handed out by getWriteAccessPermissions;
     * Set.of makes it immutable.
     */
    private static Set<Permission> editPublicPermissions = Set.of(SummaPermissions.EDIT_PUBLIC_FINANCIAL_VIEW_CONFIGS);

    public PersistentFinancialViewConfigFolder(NameData name) {
        super(name);
    }

    public PersistentFinancialViewConfigFolder(LNElement xmlElement) {
        super(xmlElement);
    }

    PersistentFinancialViewConfigFolder(long id, NameData name) {
        super(id, name);
    }

    /**
     * Creates a copy.
     */
    private PersistentFinancialViewConfigFolder(AbstractFolder folder) {
        super(folder);
    }

    @Override
    @NotNull
    public NameData getNameData() {
        // Root folders ignore the stored name and get a fixed German UI name chosen by object ID,
        // while nested folders use the name kept by the superclass.
        if (getParent() == null) {
            if (getObjectID() == 3701L) {
                return (NameData) UIName.DE("\u00d6ffentlich");
            } else {
                return (NameData) UIName.DE("Privat");
            }
        }
        return super.getNameData();
    }

    @Override
    public String getNameAsString() {
        // Builds the display string from getNameData, so root folders show their fixed German name
        // here too.
        return DisplayDataFormatContextManager.toDisplayString(getNameData());
    }

    @Override
    public boolean isPublic() {
        // True if this folder or any ancestor is the public root. For example, a folder two levels
        // below it recurses twice and returns true, while a chain that ends at any other root
        // returns false. Each parent is cast to this class, so ancestors must be folders of this
        // type.
        if (getObjectID() == 3701L) {
            return true;
        }
        if (getParent() == null) {
            return false;
        }
        return ((PersistentFinancialViewConfigFolder) getParent()).isPublic();
    }

    @Override
    public AttributableDimensionType getAttributableDimensionType() {
        return null;
    }

    @Override
    public InternalNavigationPoint createNavigationPoint() throws NavigationException {
        return null;
    }

    @Override
    public short getChangeEventCategoryID() {
        return 157;
    }

    @Override
    public NotificationKey getNotificationKey() {
        return new ClassNotificationKey(FinancialViewConfigFolderElement.class.getName());
    }

    @Override
    public boolean objectAllowsWriteAccess() {
        // Private folders are writable only through their owner: if no user is found for the root,
        // the Optional is empty and the result is false.
        if (isPublic()) {
            return super.objectAllowsWriteAccess();
        }

        return getOwningUser().map(User::objectAllowsWriteAccess).orElse(false);
    }

    @Override
    @Nullable
    public Set<Permission> getWriteAccessPermissions() {
        // Only public folders are expected to reach this method, because private ones answer
        // objectAllowsWriteAccess through the owning user instead.
        assert isPublic();

        return editPublicPermissions;
    }

    @Override
    protected HelpID getFolderElementHelpID() {
        return null;
    }

    @Override
    protected void validate(FolderElement newElement) throws IllegalUserActionException {
        // Subfolders and view configs are accepted. Any other element is rejected with a German
        // message that names the element.
        if (newElement instanceof PersistentFinancialViewConfigFolder) {
            return;
        }

        if (newElement instanceof PersistentFinancialViewConfig) {
            return;
        }

        throw new IllegalUserActionException(
            UIText
                .textDE(
                    "Das Element '%1' kann nicht eingef\u00fcgt werden, da es weder ein FinancialViewConfig-Ordner noch ein FinancialViewConfig ist!")
                .param("%1", (Data) newElement.getName()).build());
    }

    @Override
    protected FolderElement createChildByXMLElement(LNElement xmlElement) {
        // The parent of every restored child is this folder.
        return new PersistentFinancialViewConfig(this, xmlElement);
    }

    @Override
    protected void enrichChildXMLElement(LNElement xmlElement, FolderElement parentFolder) {
    }

    @Override
    protected AbstractFolder createFolderCopy() {
        // Uses the private copy constructor so the copy keeps this class's behavior.
        return new PersistentFinancialViewConfigFolder(this);
    }

    @Override
    protected boolean isChildElementCopyable(FolderElement element) {
        return true;
    }

    @Override
    protected int getRootFolderListIndex() {
        // Sorts the public root before the private roots.
        if (isPublic()) {
            return 0;
        } else {
            return 1;
        }
    }

    @NotNull
    private Optional<User> getOwningUser() {
        // Public folders have no owning user.
        if (isPublic()) {
            return Optional.empty();
        }

        Folder folder;

        // walk up to the topmost folder of this kind
        for (folder = this; folder.getParent() instanceof PersistentFinancialViewConfigFolder;
            folder = folder.getParent()) {
        }

        // The cast holds because the loop starts at this and only moves to parents of this class.
        return SummaRoot.current().getFinancialViewConfigModel()
            .getUserForRootFolder((PersistentFinancialViewConfigFolder) folder);
    }

    public PersistentFinancialViewConfigFolder(LogConstructorElement element) {
        super(element);
    }

    public PersistentFinancialViewConfigFolder(InstanceConstructorElement element) {
        super(element);
    }

}
