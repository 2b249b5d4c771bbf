/*
 * A folder that structures data transformations and nested folders in the import warehouse model.
 * It accepts only those two kinds of children and rebuilds every child read from XML as a data
 * transformation. Only transformations are copied along with it. A folder without a parent shows a
 * fixed German label instead of its stored name, and all instances share one class-level
 * notification key.
 */
package com.calnolio.summa.database.model.importwarehouse;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.database.model.AbstractFolder;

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

/**
 * Folder used by the import warehouse to hierarchically structure {@link DataTransformation}s.
 */
public class DataTransformationFolder extends AbstractImportWarehouseFolder implements DefaultObjectGraphMember {

    public DataTransformationFolder(LNElement element) {
        super(element);
    }

    /**
     * Constructor creating a new folder with the given name.
     */
    public DataTransformationFolder(NameData name) {
        super(name);
    }

    /**
     * Copy c'tor.
     */
    public DataTransformationFolder(AbstractFolder original) {
        super(original);
    }

    @Override
    public @NotNull NameData getNameData() {
        // Without a parent the folder counts as the root and shows the fixed label; otherwise the
        // stored name is used.
        return getParent() == null ? (NameData) UIName.DE("Datentransformationen") : super.getNameData();
    }

    @Override
    public String getNameAsString() {
        // Formats whatever getNameData returns, so the root label also appears in the string form.
        return DisplayDataFormatContextManager.toDisplayString(getNameData());
    }

    /**
     * One key for the whole class, created once and returned by every instance.
     */
    private static ClassNotificationKey classNotificationKey =
            new ClassNotificationKey(DataTransformationFolder.class.getName());

    @Override
    public NotificationKey getNotificationKey() {
        return classNotificationKey;
    }

    protected void validate(FolderElement child) throws IllegalUserActionException {
        // The empty branch accepts the child; any other type is rejected with a user-facing
        // message that names it.
        if (child instanceof DataTransformation || child instanceof DataTransformationFolder) {
        } else {
            throw new IllegalUserActionException(UIText.textDE(
                    "Das Element '%1' kann nicht eingef\u00fcgt werden, da es weder ein Datentransformations-Ordner, noch eine Datentransformation ist!")
                            .param("%1", (Data) child.getName()).build());
        }
    }

    @Override
    protected FolderElement createChildByXMLElement(LNElement xmlElement) {
        // Every child element read from XML is built as a DataTransformation.
        return new DataTransformation(xmlElement);
    }

    @Override
    protected boolean isChildElementCopyable(FolderElement child) {
        // Overrides the base default so transformations are copied along, while subfolders are
        // not.
        return child instanceof DataTransformation;
    }

    protected int getRootFolderListIndex() {
        return 1;
    }

    @Override
    protected AbstractFolder createFolderCopy() {
        // Copies go through the copy constructor, so the copy keeps this folder type.
        return new DataTransformationFolder(this);
    }

    public DataTransformationFolder(LogConstructorElement element) {
        super(element);
    }

    public DataTransformationFolder(InstanceConstructorElement element) {
        super(element);
    }
}
