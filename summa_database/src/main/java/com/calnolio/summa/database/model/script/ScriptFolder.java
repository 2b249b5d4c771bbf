/*
 * Models a folder in the script section's folder tree that holds script nodes and nested script
 * folders, plus one persisted flag of its own, "ignoreErrors". The flag sits in slot 8, after the
 * superclass's eight persisted slots, and class code reads and writes it through the current
 * transaction's change manager. It moves in and out through the XML constructor and
 * getLNXMLElement, the panel data map, and the copy constructor. When children are written,
 * enrichChildXMLElement tags each one with a "childType" attribute, and createChildByXMLElement
 * reads that tag back to rebuild the right class. createScriptFolderNodeTree turns the folder and
 * everything below it into a container tree for the auto-execution context.
 */
package com.calnolio.summa.database.model.script;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.database.model.autoexecute.AutoTaskable;
import com.calnolio.sarah.shared.autoexecute.AutoExecutionClassContext;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.autoexecute.SimpleScriptAutoExecutionContext;
import com.calnolio.summa.shared.etl.fsa.ScriptContainer;
import com.calnolio.summa.shared.etl.fsa.ScriptFolderContainer;

import java.util.List;
import java.util.Map;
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
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScriptFolder extends AbstractFolder implements AutoTaskable, DefaultObjectGraphMember {

    /**
     * These are the values of the "childType" XML attribute: enrichChildXMLElement writes them and
     * createChildByXMLElement matches them, so the two methods must use the same numbers.
     */
    private static final byte NODE_CHILD_TYPE = 1;
    private static final byte FOLDER_CHILD_TYPE = 2;

    /**
     * One set shared by every instance, returned as-is by getWriteAccessPermissions.
     */
    private static Set<Permission> editPermissions = Set.of(SummaPermissions.ScriptPermissions.EDIT_PERMISSIONS);

    /**
     * Backing field for local slot 0 (absolute slot 8); the framework reaches it through
     * _ln_getFieldValue/_ln_setFieldValue, while the class's own methods go through
     * getLocalFieldValue inside a transaction.
     */
    private boolean ignoreErrors;
    /**
     * Local index; getLocalFieldValue and setLocalFieldValue add 8 to turn it into the absolute
     * slot.
     */
    private static int IGNORE_ERRORS_INDEX = 0;
    private static int LOCAL_FIELD_COUNT = 1;

    /**
     * Reads the flag from the element's "ignoreErrors" attribute, and the flag becomes true when
     * the attribute is absent; a current transaction must exist.
     */
    public ScriptFolder(LNElement e) {
        super(e);
        Transaction txn = Transaction.current();
        setLocalFieldValue(XMLUtil.getBoolean(e, "ignoreErrors", true), IGNORE_ERRORS_INDEX, txn);
    }

    /**
     * Sets only the ID and name; the flag slot is left untouched here.
     */
    public ScriptFolder(long id, NameData name) {
        super(id, name);
    }

    /**
     * A newly named folder starts with ignoreErrors set to true.
     */
    public ScriptFolder(NameData name) {
        super(name);
        Transaction txn = Transaction.current();
        setLocalFieldValue(true, IGNORE_ERRORS_INDEX, txn);
    }

    /**
     * Used by createFolderCopy; the flag is read from the source and written to the copy through
     * the change manager, and the Boolean cast expects the source slot to hold a value.
     */
    private ScriptFolder(ScriptFolder source) {
        super(source);
        Transaction txn = Transaction.current();
        setLocalFieldValue(((Boolean) source.getLocalFieldValue(IGNORE_ERRORS_INDEX, txn)).booleanValue(), IGNORE_ERRORS_INDEX, txn);
    }

    @Override
    public AutoExecutionClassContext getAutoTaskExecutionContext() {
        // Starts the recursive build with a null parent, so this folder becomes the top of the
        // container tree.
        return new SimpleScriptAutoExecutionContext(createScriptFolderNodeTree(null));
    }

    @Override
    public NotificationKey getNotificationKey() {
        // The key names the ScriptNode class rather than ScriptFolder, so folder changes are
        // reported under the script-node key.
        return new ClassNotificationKey(ScriptNode.class.getName());
    }

    public AttributableDimensionType getAttributableDimensionType() {
        return null;
    }

    public short getChangeEventCategoryID() {
        return 132;
    }

    public InternalNavigationPoint createNavigationPoint() throws NavigationException {
        return new ObjectIDNavigationPoint("scriptSection_", getNameData(), getObjectID());
    }

    @Override
    public @NotNull
    NameData getNameData() {
        // A folder without a parent is the root and always shows this fixed name, whatever name is
        // stored.
        if (getParent() == null) {
            return (NameData) UIName.DE("Skripte");
        }
        return super.getNameData();
    }

    @Override
    public String getNameAsString() {
        // Goes through getNameData, so the root also gets the fixed name here.
        return DisplayDataFormatContextManager.toDisplayString(getNameData());
    }

    @Override
    public @NotNull
    Map<String, Object> getPanelData() {
        Transaction txn = Transaction.current();
        Map<String, Object> map = super.getPanelData();
        // The "ignoreErrors" key is the same one setPanelData expects back.
        map.put("ignoreErrors", Boolean.valueOf((boolean) getLocalFieldValue(IGNORE_ERRORS_INDEX, txn)));
        return map;
    }

    @Override
    public void setPanelData(Map<String, Object> map) {
        Transaction txn = Transaction.current();
        super.setPanelData(map);
        // The map must hold a Boolean under "ignoreErrors"; if the entry is missing, unboxing
        // throws NullPointerException before the edit event is scheduled.
        setLocalFieldValue(((Boolean) map.get("ignoreErrors")).booleanValue(), IGNORE_ERRORS_INDEX, txn);
        scheduleModelEditEvent();
    }

    @Override
    public @NotNull
    Set<Permission> getWriteAccessPermissions() {
        return editPermissions;
    }

    @Override
    public LNElement getLNXMLElement(String elementName) {
        Transaction txn = Transaction.current();
        LNElement e = super.getLNXMLElement(elementName);
        // The XML constructor reads this attribute back; if it is absent there, the flag becomes
        // true.
        e.setAttribute("ignoreErrors", XMLUtil.toString((boolean) getLocalFieldValue(IGNORE_ERRORS_INDEX, txn)));
        return e;
    }

    /**
     * Accepts only script nodes and script folders as children; any other element is rejected with
     * a user-facing exception.
     */
    protected void validate(FolderElement element) throws IllegalUserActionException {
        if (element instanceof ScriptNode) {
            return;
        } else if (element instanceof ScriptFolder) {
            return;
        } else {
            throw new IllegalUserActionException((Data) UIText.DE("Das einzuf\u00fcgende Element ist kein Skript Element."));
        }
    }

    @Override
    protected AbstractFolder createFolderCopy() {
        return new ScriptFolder(this);
    }

    /**
     * Every child is copied along with the folder.
     */
    protected boolean isChildElementCopyable(FolderElement element) {
        return true;
    }

    protected HelpID getFolderElementHelpID() {
        return HelpID.create("ScriptSection");
    }

    protected int getRootFolderListIndex() {
        return 0;
    }

    /**
     * Erzeugt je nach Attribut "childType" einen Skript-Knoten oder einen Unterordner.
     */
    @Override
    protected FolderElement createChildByXMLElement(LNElement childElement) {
        // A missing attribute yields 0, which matches neither constant and ends in
        // IllegalStateException; for example, childType=2 builds a ScriptFolder, which in turn
        // reads its own flag and children from the element.
        byte type = XMLUtil.getByte(childElement, "childType", (byte) 0);
        switch (type) {
            case NODE_CHILD_TYPE:
                return new ScriptNode(childElement);
            case FOLDER_CHILD_TYPE:
                return new ScriptFolder(childElement);
            default:
                throw new IllegalStateException("unknown childtype: " + type);
        }
    }

    protected void enrichChildXMLElement(LNElement childElement, FolderElement child) {
        // Folders are tagged 2 and script nodes 1; any other child gets no tag, so it would read
        // back as 0 and be rejected when loaded.
        if (child instanceof ScriptFolder) {
            childElement.setAttribute("childType", XMLUtil.toString(FOLDER_CHILD_TYPE));
            return;
        }

        if (child instanceof ScriptNode) {
            childElement.setAttribute("childType", XMLUtil.toString(NODE_CHILD_TYPE));
            return;
        }
    }

    /**
     * Erzeugt rekursiv den Container-Baum dieses Ordners und seiner Kinder.
     */
    public ScriptFolderContainer createScriptFolderNodeTree(@Nullable ScriptFolderContainer parent) {
        // Each child ScriptFolder recurses with the new container as its parent, and every other
        // child is wrapped as a ScriptContainer over its identifiable view, keeping the order of
        // getChildren.
        Transaction txn = Transaction.current();
        ScriptFolderContainer foldernode = new ScriptFolderContainer(getObjectID(), parent,
                (Boolean) getLocalFieldValue(IGNORE_ERRORS_INDEX, txn), getNameData());
        // Double cast that views the child list as FolderElement so instanceof can sort the
        // children.
        for (FolderElement e : (List<FolderElement>) (List) getChildren()) {
            if (e instanceof ScriptFolder) {
                foldernode.addChild(((ScriptFolder) e).createScriptFolderNodeTree(foldernode));
            } else {
                foldernode.addChild(new ScriptContainer(foldernode, e.createIdentifiableView()));
            }
        }
        return foldernode;
    }

    // Indizes unter 8 gehören zur Oberklasse, ab 8 zu den Feldern dieser Klasse.
    @Override
    public Object _ln_getFieldValue(int i) {
        // For example, i=8 maps to local case 0 and returns ignoreErrors, while i=9 or above
        // throws IllegalStateException.
        if (i < 8) {
            return super._ln_getFieldValue(i);
        }
        switch (i - 8) {
            case 0:
                return ignoreErrors;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    @Override
    public void _ln_setFieldValue(int i, Object o) {
        if (i < 8) {
            super._ln_setFieldValue(i, o);
            return;
        }
        switch (i - 8) {
            case 0:
                ignoreErrors = (Boolean) o;
                return;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    @Override
    public int _ln_getFieldCount() {
        // Eight inherited slots plus the single ignoreErrors slot.
        return 9;
    }

    @Override
    public String _ln_getFieldName(int i) {
        if (i < 8) {
            return super._ln_getFieldName(i);
        }
        switch (i - 8) {
            case 0:
                return "ignoreErrors";
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    @Override
    public boolean _ln_isSwappedField(int i) {
        // The flag is never swapped out; it stays in the object.
        if (i < 8) {
            return super._ln_isSwappedField(i);
        }
        switch (i - 8) {
            case 0:
                return false;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    private Object getLocalFieldValue(int i, Transaction transaction) {
        // Local index 0 becomes absolute slot 8, the same slot that _ln_getFieldValue serves
        // through case 0.
        return _ln_getChangeManager(transaction).getFieldValue(this, i + 8, transaction);
    }

    private void setLocalFieldValue(Object o, int i, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, i + 8, o, transaction);
    }

    private Object readSwapFieldValue(int i, Transaction transaction) {
        // Offsets by the superclass's reported field count rather than by the literal 8 used in
        // getLocalFieldValue.
        return transaction.readSwapData(this, i + super._ln_getFieldCount());
    }

    private void writeSwapFieldValue(Object o, int i, Transaction transaction) {
        transaction.writeSwapData(this, i + super._ln_getFieldCount(), (Data) o);
    }

    /**
     * Delegates entirely to the superclass; the flag is not set in this constructor.
     */
    public ScriptFolder(LogConstructorElement element) {
        super(element);
    }

    public ScriptFolder(InstanceConstructorElement element) {
        super(element);
    }

}
