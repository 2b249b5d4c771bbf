/*
 * Models a valuation level delta: a persistent valuation level whose only extra state is a
 * ValuationLevelDeltaType, stored in field slot 6 after the six slots the superclass owns. The
 * type is read and written through the current Transaction's change manager
 * (readField/writeField), and the _ln_ methods map slot 6 to the valuationLevelDeltaType field.
 * Instances are made through create, which files them under the delta root folder when no parent
 * is given, or rebuilt from XML, where getLNXMLElement and loadDeltaTypeFromXML round-trip the
 * type. The class also builds the panel data, symbol and tree node the client shows, and lists the
 * reasons that block deleting a level.
 */
package com.calnolio.summa.database.model.datalevel;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.ManagedNameIdentifiable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.AttributeValueModel;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.EntryManager;
import com.calnolio.summa.database.model.businessevent.PlanningStartValueSynchronizer;
import com.calnolio.summa.database.model.datalevel.rql.ConsolidationValuationLevelRQLCapable;
import com.calnolio.summa.database.model.datalevel.rql.DefaultValuationLevelRQLCapable;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;
import com.calnolio.user.database.model.UserModel;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"unchecked", "rawtypes"})
public class ValuationLevelDelta extends ValuationLevel implements ManagedNameIdentifiable, ConsolidationValuationLevelRQLCapable, DefaultValuationLevelRQLCapable, DefaultObjectGraphMember {

    private ValuationLevelDeltaType valuationLevelDeltaType;

    // Index relative to this class's own fields; readField and writeField add 6, so 0 addresses
    // slot 6, the slot that _ln_getFieldValue maps to valuationLevelDeltaType.
    private static int typeFieldIndex = 0;
    @SuppressWarnings({"unused", "synthetic-access"})
    private static int secondFieldIndex = 1;

    /** Standard constructor. */
    private ValuationLevelDelta(NameData<?> folderName, Boolean isDefaultImport, ValuationLevelDeltaType type) {
        super(folderName, isDefaultImport);
        Transaction transaction = Transaction.current();
        // The type is stored through the transaction rather than assigned directly, so the write
        // is part of the current transaction.
        writeField(type, typeFieldIndex, transaction);
        // The creation permission is only granted once the model is initialized; instances built
        // before that get no permission entry here.
        if (ModelRoot.isModelInitialized()) {
            UserModel.currentUser().addCreationPermission(this, createPermission(true));
        }
        handleDomainID();
    }

    public ValuationLevelDelta(LNElement element) {
        super(element);
        // The XML constructor sets the type from the element and falls back to DEFAULT_DELTA when
        // the attribute is absent, so every instance built this way has a type.
        loadDeltaTypeFromXML(element);
        handleDomainID();
    }

    public static ValuationLevelDelta create(@NotNull NameData<?> folderName, boolean isDefaultImport, ValuationLevelDeltaType type, @Nullable Folder parent) {
        ValuationLevelDelta vl = new ValuationLevelDelta(folderName, Boolean.valueOf(isDefaultImport), type);
        // A null parent means the level goes into the delta root folder of the valuation level
        // model.
        if (parent == null) {
            parent = SummaRoot.current().getValuationLevelModel().getValuationLevelDeltaRoot();
        }
        vl.setParent(parent);
        return vl;
    }

    public static ValuationLevelDelta create(@NotNull NameData<?> folderName, boolean isDefaultImport, ValuationLevelDeltaType type, Folder parent, @NotNull Map<String, Object> attriuteValues) throws IdentifiableNotFoundException {
        ValuationLevelDelta vl = create(folderName, isDefaultImport, type, parent);
        // Looks up the attribute value model by a fixed object ID and throws
        // IdentifiableNotFoundException if it is absent; the level has already been created and
        // parented by then.
        final AttributeValueModel attributeValueModel = (AttributeValueModel) IdentifiableManager.current().getIdentifiable(3802L);
        attributeValueModel.updateAttributeValues(vl, attriuteValues);
        return vl;
    }

    /** Gets the type of level. */
    @SuppressWarnings({"synthetic-access"})
    @Override
    protected UIText getType() {
        Transaction transaction = Transaction.current();
        return ((ValuationLevelDeltaType) readField(typeFieldIndex, transaction)).getTitle();
    }

    // Collects the reasons that block deletion. The default import level gets one reason and
    // returns at once. Otherwise business events are split: each PlanningStartValueSynchronizer
    // adds its time level to a set (so each time level is listed once), and every other event is a
    // booking that is counted, with only the first ten linked.
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> rejectingReasons) {
        if (SummaRoot.current().getValuationLevelModel().getDefaultValuationLevel().equals(this)) {
            rejectingReasons.add(new ParagraphBlock(new TextContent(UIText.textDE("In der Bewertungsebene '%1' werden Datenimporte standardmäßig gespeichert!")
                    .param("%1", getModelLocaleName()).build())));
            return;
        }

        Iterator<BusinessEvent> beIt = EntryManager.getBusinessEvents(this);
        ListBlock list = new ListBlock(false);
        ListBlock tlList = new ListBlock(false);
        // tlList is only filled later, by addUnsynchronizedTimeLevels.
        Set<TimeLevel> timeLevels = new HashSet<TimeLevel>();
        int maxNumReasons = 10;
        int reason = 0;
        while (beIt.hasNext()) {
            BusinessEvent be = beIt.next();
            if (be instanceof PlanningStartValueSynchronizer) {
                timeLevels.add(be.getTimeLevel());
                continue;
            }
            // Every booking is counted, but only the first maxNumReasons get a link. With 13
            // bookings, 10 links are added and reason ends at 13.
            if (reason < maxNumReasons) {
                HyperlinkContent link = new HyperlinkContent(be.getFormattedName(), InternalURL.create(be.getObjectID()).toString());
                list.addBullet(new ListBulletBlock(new ParagraphBlock(link)));
            }
            reason++;
        }
        // With no bookings, no booking warning is added, even if time levels are reported below.
        if (list.getChildCount() > 0) {
            addBookingUsageWarning(rejectingReasons, list, maxNumReasons, reason);
        }

        if (!timeLevels.isEmpty()) {
            addUnsynchronizedTimeLevels(rejectingReasons, tlList, timeLevels);
        }
    }

    @Override
    public TreeDataNode createTreeDataNode(@NotNull Symbol symbol, int attributeValueFormatID) {
        // The node carries the delta type and whether this is the default import level, so the
        // client can show both without further requests.
        ValuationLevelTreeDataNode node = new ValuationLevelTreeDataNode(getObjectID(), getNameData(), getClass().getName(), getValuationLevelDeltaType(),
                IdentifiableUtil.getURIPath(this));
        node.setSymbol(symbol);
        node.setDefaultDataImportValuationLevel(isDefaultValuationLevel());
        node.setRowFormatID(attributeValueFormatID);
        node.setShowChangeEventProtocolEnabled();
        return node;
    }

    @SuppressWarnings("synthetic-access")
    public ValuationLevelDeltaType getValuationLevelDeltaType() {
        Transaction transaction = Transaction.current();
        return (ValuationLevelDeltaType) readField(typeFieldIndex, transaction);
    }

    @Override
    @NotNull
    public Map<String, Object> getPanelData() {
        // Each value the panel shows is read within the current transaction.
        Transaction transaction = Transaction.current();
        Map<String, Object> panelData = super.getPanelData();
        ValuationLevelModel valuationLevelModel = SummaRoot.current().getValuationLevelModel();
        boolean isDefaultLevel = Util.equals(this, valuationLevelModel.getDefaultValuationLevel());
        panelData.put("isDefaultImportValuationLevel", isDefaultLevel);
        // The lock flag is only reported as true when this level is the default and the model is
        // locked, so it is false for every other level.
        panelData.put("isLockedForManualBookings", isDefaultLevel && valuationLevelModel.isDefaultLocked());
        panelData.put("valuationLevelType", readField(typeFieldIndex, transaction));
        panelData.put("key_type", ((ValuationLevelDeltaType) readField(typeFieldIndex, transaction)).getTitle());
        return panelData;
    }

    @Override
    public void setPanelData(Map<String, Object> panelData) {
        // The map must hold a Boolean under "isDefaultImportValuationLevel"; unboxing a missing
        // value throws NullPointerException before the type is written.
        Transaction transaction = Transaction.current();
        super.setPanelData(panelData);
        ValuationLevelModel valuationLevelModel = SummaRoot.current().getValuationLevelModel();
        Boolean defaultPanelValuationLevel = (Boolean) panelData.get("isDefaultImportValuationLevel");
        // A false value does not clear the default, so a level that is already the default stays
        // the default.
        if (defaultPanelValuationLevel) {
            if (!Util.equals(valuationLevelModel.getDefaultValuationLevel(), this)) {
                // The events are created before setDefaultValuationLevel, while
                // getDefaultValuationLevel still returns the previous default, so one event goes
                // to the old level and one to this level. Nothing is logged when this level is
                // already the default.
                ChangeEventService.get().create(valuationLevelModel.getDefaultValuationLevel(), 5011, new ChangeEventParameter[0]);
                ChangeEventService.get().create(this, 5003, new ChangeEventParameter[0]);
            }
            valuationLevelModel.setDefaultValuationLevel(this);
            // The lock flag is taken from the panel only on this branch, so it is ignored when the
            // panel marks this level as not the default.
            valuationLevelModel.setDefaultLocked((Boolean) panelData.get("isLockedForManualBookings"));
        }
        // The type from the panel is written on every call, whichever branch ran above.
        writeField((ValuationLevelDeltaType) panelData.get("valuationLevelType"), typeFieldIndex, transaction);
        scheduleModelEditEvent();
    }

    @Override
    @NotNull
    public Symbol getSymbol() {
        Transaction transaction = Transaction.current();
        Symbol symbol = ((ValuationLevelDeltaType) readField(typeFieldIndex, transaction)).getSymbol();
        // The default level shows its type symbol combined with Symbol.DEFAULT_16, so it stands
        // out in trees and lists.
        return isDefaultValuationLevel() ? Symbol.createCascadingSymbol(new Symbol[]{symbol, Symbol.DEFAULT_16}) : symbol;
    }

    @Override
    @NotNull
    public Permission createPermission(boolean visible) {
        return SummaPermissions.createValuationLevelDeltaAccessPermission(getObjectID(), visible);
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> hints) {
        // Before the level is removed, it is taken out of every group that contains it. The
        // reduced list is passed back through setAssignedValuationLevels, so the group's stored
        // assignment changes too.
        for (ValuationLevelGroup group : SummaRoot.current().getValuationLevelModel().getAllValuationLevelGroups()) {
            if (group.containsValuationLevelDelta(this)) {
                List<ValuationLevelDelta> levels = group.getAssignedValuationLevels();
                levels.remove(this);
                group.setAssignedValuationLevels(levels);
            }
        }
        super.doKill(hints);
    }

    @Override
    protected void validateParent(Folder address) {
        super.validateParent(address);
        // A level must always sit in a folder; a null parent is rejected after the superclass
        // check has run.
        if (address == null) {
            throw new IllegalUserActionException(UIText.textDE("Für die Bewertungsebene '%1' muss ein Elternelement definiert sein!")
                    .param("%1", getName()).build());
        }
        if (!(address instanceof ValuationLevelDeltaFolder)) {
            throw new IllegalUserActionException(UIText.DE("Das Elternelement muss ein Ordner für Bewertungsebenen sein!"));
        }
    }

    private void addUnsynchronizedTimeLevels(List<MediaBlock> rejectingReasons, ListBlock tlList, Set<TimeLevel> timeLevels) {
        for (TimeLevel timeLevel : timeLevels) {
            // One linked bullet per unsynchronized time level; the set from the caller means no
            // time level appears twice.
            HyperlinkContent link = new HyperlinkContent(timeLevel.getNameData(), InternalURL.create(timeLevel.getObjectID()).toString());
            tlList.addBullet(new ListBulletBlock(new ParagraphBlock(link)));
        }
        // Singular or plural text is chosen by the number of bullets: one time level gives the
        // singular text, two or more give the plural.
        UIText part1 = tlList.getChildCount() > 1 ? UIText.DE("Folgende Datenebenen sind nicht synchronisiert. Bitte synchronisieren Sie diese Datenebenen zuerst.")
            : UIText.DE("Folgende Datenebene ist nicht synchronisiert. Bitte synchronisieren Sie diese Datenebene zuerst.");
        rejectingReasons.add(new ParagraphBlock(new TextContent(part1)));
        rejectingReasons.add(tlList);
    }


    private void addBookingUsageWarning(List<MediaBlock> rejectingReasons, ListBlock list, int maxNumReasons,
            int reason) {
        // reason is the total booking count, not the number of bullets shown, so with 13 bookings
        // the plural text is used.
        UIText part1 = reason > 1 ? UIText.DE("Folgende Buchungen verwenden diese Bewertungsebene. Bitte löschen Sie diese Buchung zuerst.")
                : UIText.DE("Folgende Buchung verwendet diese Bewertungsebene. Bitte löschen Sie diese Buchungen zuerst.");
        rejectingReasons.add(new ParagraphBlock(new TextContent(part1)));
        // When more bookings exist than were linked, a final bullet reports the rest: 13 bookings
        // with a limit of 10 add "3 weitere...".
        if (reason > maxNumReasons) {
            ParagraphBlock remainingBullet = new ParagraphBlock(new TextContent(UIText.textDE("%1 weitere...")
                    .param("%1", Math.abs(reason - maxNumReasons)).build()));
            list.addBullet(new ListBulletBlock(remainingBullet));
        }
        rejectingReasons.add(list);
    }

    @SuppressWarnings("synthetic-access")
    private boolean isDefaultValuationLevel() {
        return Util.equals(this, SummaRoot.current().getValuationLevelModel().getDefaultValuationLevel());
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public LNElement getLNXMLElement(String elementName) {
        Transaction transaction = Transaction.current();
        LNElement element = super.getLNXMLElement(elementName);
        // The enum constant name is written, which loadDeltaTypeFromXML reads back.
        element.setAttribute("valuationLevelDeltaType", XMLUtil.toString(((ValuationLevelDeltaType) readField(typeFieldIndex, transaction)).name()));
        return element;
    }

    /** Loads the delta type from the given XML element. */
    @SuppressWarnings("synthetic-access")
    private void loadDeltaTypeFromXML(LNElement element) {
        Transaction transaction = Transaction.current();
        if (XMLUtil.containsAttribute(element, "valuationLevelDeltaType")) {
            String deltaTypeXML = XMLUtil.getString(element, "valuationLevelDeltaType");
            // Two names are mapped to other constants: "CONSOLIDATION_UNIT" becomes DEFAULT_DELTA
            // and "CONSOLIDATION_GROUP" becomes CONSOLIDATION_DELTA. Any other name must match a
            // constant exactly, or valueOf throws IllegalArgumentException.
            switch (deltaTypeXML) {
                case "CONSOLIDATION_UNIT":
                    writeField(ValuationLevelDeltaType.DEFAULT_DELTA, typeFieldIndex, transaction);
                    break;
                case "CONSOLIDATION_GROUP":
                    writeField(ValuationLevelDeltaType.CONSOLIDATION_DELTA, typeFieldIndex, transaction);
                    break;
                default:
                    writeField(ValuationLevelDeltaType.valueOf(deltaTypeXML), typeFieldIndex, transaction);
                    break;
            }
        } else {
            writeField(ValuationLevelDeltaType.DEFAULT_DELTA, typeFieldIndex, transaction);
        }
    }

    @Override
    public Object _ln_getFieldValue(int index) {

        // Slots 0 to 5 belong to the superclass; slot 6 is this class's only field, and any higher
        // index throws.
        if (index < 6) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 6) {
            case 0: return valuationLevelDeltaType;
            default: throw new IllegalStateException("wrong index: " + index);
        }

    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {

        if (index < 6) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 6) {
            case 0: valuationLevelDeltaType = (ValuationLevelDeltaType)value; break;
            default: throw new IllegalStateException("wrong index: " + index);
        }

    }

    @Override
    public int _ln_getFieldCount() {

        // The six superclass slots plus the one type slot.
        return 7;

    }

    @Override
    public String _ln_getFieldName(int index) {

        if (index < 6) {
            return super._ln_getFieldName(index);
        }
        switch (index - 6) {
            case 0: return "valuationLevelDeltaType";
            default: throw new IllegalStateException("wrong index: " + index);
        }

    }

    @Override
    public boolean _ln_isSwappedField(int index) {

        if (index < 6) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 6) {
            // The type slot is held directly on the object rather than in swap storage.
            case 0: return false;
            default: throw new IllegalStateException("wrong index: " + index);
        }

    }

    private Object readField(int field, Transaction transaction) {

        // Converts the class-relative index to an absolute slot by adding the superclass's six
        // slots, and goes through the change manager so the value seen belongs to the given
        // transaction.
        return _ln_getChangeManager(transaction).getFieldValue(this, field + 6, transaction);

    }

    private void writeField(Object value, int field, Transaction transaction) {

        _ln_getChangeManager(transaction).setFieldValue(this, field + 6, value, transaction);

    }

    private Object readSwapField16(int field, Transaction transaction) {

        // Unlike readField, this offsets by the superclass's reported field count and reads
        // through the transaction's swap data.
        return transaction.readSwapData(this, field + super._ln_getFieldCount());

    }

    private void writeSwapField16(Object value, int field, Transaction transaction) {

        transaction.writeSwapData(this, field + super._ln_getFieldCount(), (Data) value);

    }

    // Only delegates to the superclass; unlike the other constructors, it neither writes the type
    // nor calls handleDomainID.
    public ValuationLevelDelta(LogConstructorElement logConstructorElement) {
        super(logConstructorElement);
    }

    public ValuationLevelDelta(InstanceConstructorElement elem) {
        super(elem);
    }

}
