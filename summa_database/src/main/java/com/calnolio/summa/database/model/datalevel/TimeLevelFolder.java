/*
 * Defines the folder type of the time-level tree. Its children may only be further folders of this
 * type or TimeLevel objects, and its parent must be a folder of this type. One instance,
 * recognized by a fixed object ID, is the root: it gets domain ID 1 when built from XML, a fixed
 * German display name, no help ID and attributes that cannot be updated. Children are written to
 * XML with a type byte from TimeLevelElement and rebuilt from that byte. The kill-rejecting
 * reasons link the children that have reasons of their own.
 */
package com.calnolio.summa.database.model.datalevel;

import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.datalevel.rql.TimeLevelFolderRQLCapable;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Folder that can contain either TimeLevels or TimeLevelFolders for TimeLevel structure.
 */
public class TimeLevelFolder extends AbstractFolder implements TimeLevelFolderRQLCapable, DefaultObjectGraphMember {

    /**
     * Shared by all instances and keyed by the class name, so getNotificationKey returns the same
     * key for every folder.
     */
    private static ClassNotificationKey notificationKey = new ClassNotificationKey(TimeLevelFolder.class.getName());
    /**
     * An immutable set holding only CONFIGURE_TIME_LEVELS, returned by getWriteAccessPermissions.
     */
    private static Set<Permission> writeAccessPermissions = Set.of(SummaPermissions.TimeLevelPermissions.CONFIGURE_TIME_LEVELS);
    private static int FIELD_INDEX_OFFSET = 0;

    public TimeLevelFolder(NameData nameData) {
        super(nameData);

        // Each constructor that builds a new folder ends with handleDomainID.
        handleDomainID();
    }

    public TimeLevelFolder(LNElement element) {
        super(element);

        // assignRootDomainID runs before handleDomainID, so for the root the domain ID is already
        // 1 when handleDomainID runs.
        assignRootDomainID();
        handleDomainID();
    }

    TimeLevelFolder(long objectId, int domainId) {
        // Starts with the name Name.NIL; for the root, getNameData supplies the displayed name
        // instead.
        super(objectId, domainId, (NameData) Name.NIL);

        handleDomainID();
    }

    /*
	 * Copy constructor
     */
    private TimeLevelFolder(TimeLevelFolder copyTemplate) {
        // Called only by createFolderCopy, and handleDomainID runs again for the copy.
        super(copyTemplate);

        handleDomainID();
    }

    public boolean isAttributableUpdatable() {
        // False only for the root, which is the one folder whose attributes cannot be updated.
        return !isRoot();
    }

    public boolean isRoot() {
        // object ID of the root time level folder
        return getObjectID() == 1202L;
    }

    @Override
    public NotificationKey getNotificationKey() {
        return notificationKey;
    }

    public final InternalNavigationPoint createNavigationPoint() throws NavigationException {
        // The navigation point is built from the prefix timeLevelSection_, the display name and
        // the object ID, and carries a check for SHOW_TIME_LEVELS.
        return new ObjectIDNavigationPoint("timeLevelSection_", getNameData(), getObjectID())
                .checkPermission(SummaPermissions.TimeLevelPermissions.SHOW_TIME_LEVELS);
    }

    public short getChangeEventCategoryID() {
        return 72;
    }

    @Override
    public AttributableDimensionType getAttributableDimensionType() {
        return AttributableDimensionType.TIMELEVEL;
    }

    protected int getRootFolderListIndex() {
        return 0;
    }

    @Override
    @NotNull
    public Set<Permission> getWriteAccessPermissions() {
        return writeAccessPermissions;
    }

    @SuppressWarnings("deprecation")
    @Override
    @NotNull
    public Map<String, Object> getPanelData() {
        final Map<String, Object> panelData = super.getPanelData();
        // True only for the root folder, because isAttributableUpdatable is false only there.
        panelData.put("isFolderWithDisableAttributes", !isAttributableUpdatable());
        return panelData;
    }

    @Override
    protected void validateParent(Folder parentFolder) {
        // The superclass checks run first. Then any parent that is not a TimeLevelFolder is
        // refused with an IllegalUserActionException.
        super.validateParent(parentFolder);

        if (!(parentFolder instanceof TimeLevelFolder)) {
            throw new IllegalUserActionException((Data) UIText.DE("Das Elternelement muss ein Ordner für Datenebenen sein!"));
        }
    }

    /**
     * A folder is kept while one of its elements is (a plan level's bookings), refused under the folder's own error code,
     * as only a level is deleted anyway (TimeLevelServlet.deleteTimeLevelAnyway). The elements that keep it are linked
     * as a journal folder links them: at most 10, e.g. 13 give 10 links and "3 weitere...".
     */
    @Override
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {
        super.fillWithKillRejectingReasons(reasons);
        // count covers every child that has reasons, while only the first ten in getChildren order
        // get a link. The header is singular when exactly one child has reasons.
        int count = 0;
        ListBlock listBlock = new ListBlock(false);
        for (FolderElement child : getChildren()) {
            if (child.getKillRejectingReasons().isPresent()) {
                if (count < 10) {
                    listBlock.addBullet(new ListBulletBlock(new ParagraphBlock(new HyperlinkContent(child.getNameData(),
                            InternalURL.create(child.getObjectID()).toString()))));
                }
                count++;
            }
        }
        // When no child has reasons nothing is added, so only the superclass's reasons remain.
        if (count > 0) {
            reasons.add(new ParagraphBlock(new TextContent(count > 1 ? UIText.DE("Es bestehen noch folgende Abhängigkeiten:")
                    : UIText.DE("Es besteht noch folgende Abhängigkeit:"))));
            if (count > 10) {
                listBlock.addBullet(new ListBulletBlock(new ParagraphBlock(new TextContent(UIText.textDE("%1 weitere...")
                        .param("%1", count - 10).build()))));
            }
            reasons.add(listBlock);
        }
    }

    protected HelpID getFolderElementHelpID() {
        // The root has no help ID; every other folder uses GroupElements.
        if (isRoot()) {
            return null;
        }
        return HelpID.create("GroupElements");
    }

    @Override
    @NotNull
    public NameData getNameData() {
        // The root's name is fixed, whatever name it was created with.
        if (isRoot()) {
            return (NameData) UIName.DE("Datenebenen");
        }
        return super.getNameData();
    }

    @Override
    public String getNameAsString() {
        // Goes through getNameData, so the root shows its fixed name here too.
        return DisplayDataFormatContextManager.toDisplayString(getNameData());
    }

    protected void enrichChildXMLElement(LNElement childElement, FolderElement userElement) {
        // Tags each child's XML with the type byte that createChildByXMLElement reads back: 1 for
        // a planning level and 2 for an actual level. Any other element throws
        // IllegalArgumentException.
        byte type;
        if (userElement instanceof PlanningTimeLevel) {
            type = TimeLevelElement.PLANNING_TIME_LEVEL;
        } else if (userElement instanceof ActualTimeLevel) {
            type = TimeLevelElement.ACTUAL_TIME_LEVEL;
        } else {
            throw new IllegalArgumentException("snh: invalid userElement: " + userElement.getClass().getSimpleName());
        }
        childElement.setAttribute("type", XMLUtil.toString(type));
    }

    protected void validate(FolderElement element) throws IllegalUserActionException {
        // Accepts TimeLevelFolder and TimeLevel elements and refuses anything else with an
        // IllegalUserActionException that names the element.
        if (element instanceof TimeLevelFolder) {
            return;
        }
        if (element instanceof TimeLevel) {
            return;
        }
        throw new IllegalUserActionException(
                UIText.textDE("Das Element '%1' kann nicht hinzugefügt werden, da es weder eine Plandatenebene noch ein Plandatenebenen-Ordner ist!")
                        .param("%1", (Data) element.getName()).build());
    }

    @Override
    protected TimeLevelFolder createFolderCopy() {
        return new TimeLevelFolder(this);
    }

    protected boolean isChildElementCopyable(FolderElement element) {
        // No child element is reported as copyable.
        return false;
    }

    @Override
    protected TimeLevelElement createChildByXMLElement(LNElement element) {
        // Reads the type byte written by enrichChildXMLElement. A value of 2 builds an
        // ActualTimeLevel, 1 builds a PlanningTimeLevel, and any other value throws
        // IllegalArgumentException.
        byte type = XMLUtil.getByte(element, "type");
        if (type == TimeLevelElement.ACTUAL_TIME_LEVEL) {
            return new ActualTimeLevel(element);
        } else if (type == TimeLevelElement.PLANNING_TIME_LEVEL) {
            return new PlanningTimeLevel(element);
        } else {
            throw new IllegalArgumentException("snh: invalid element-type: " + type);
        }
    }

    private void assignRootDomainID() {
        // Only the root is changed; every other folder keeps the domain ID it was built with.
        if (isRoot()) {
            setDomainID(1);
        }
    }

    /**
     * These constructors only pass the element on and do not call handleDomainID.
     */
    public TimeLevelFolder(LogConstructorElement element) {
        super(element);
    }

    public TimeLevelFolder(InstanceConstructorElement element) {
        super(element);
    }

}
