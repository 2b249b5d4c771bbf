/*
 * An audit trail limited to currency conversions: it either covers every conversion, when
 * areAllCurrencyConversions is true, or only those held in its persistent list. Panel edits go
 * from setPanelData to replaceConversions. That method changes state only when the list or the
 * flag differs, and it then notifies listeners, records a change event and schedules a model edit
 * event. authorizesConversionChange checks coverage through isConversionAllowed before handing off
 * to the inherited month check. As a persistent listener, the trail observes each listed
 * conversion and drops any that is killed.
 */
package com.calnolio.summa.database.model.businessevent.audittrail;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailCheckPointEntryContainer;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailType;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import ln.base_data.text.Name;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;
import ln.xml.XMLReader;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

@DerivedObject(
    copyConstructor = true
)
public class CurrencyConversionAuditTrail extends AuditTrail implements PersistentListener, DefaultObjectGraphMember {

    /**
     * Conversions this trail covers; the list is consulted for authorization only while
     * areAllCurrencyConversions is false.
     */
    private PersistentList<CurrencyConversion> currencyConversions;
    /**
     * True means every conversion is covered; every constructor here starts it at true.
     */
    private boolean areAllCurrencyConversions;

    /**
     * Copies the template's entries into a fresh list, so adding to or removing from the copy's
     * list leaves the template's list object untouched.
     */
    private CurrencyConversionAuditTrail(CurrencyConversionAuditTrail template) {
        super(template);
        currencyConversions = new PersistentArrayList();
        areAllCurrencyConversions = true;

        currencyConversions.addAll(template.currencyConversions);
        areAllCurrencyConversions = template.areAllCurrencyConversions;

    }

    /**
     * The fields are initialized before readFromXml fills them, so a missing flag attribute keeps
     * the default of true.
     */
    CurrencyConversionAuditTrail(LNElement element, XMLReader reader) {
        super(element, reader);
        currencyConversions = new PersistentArrayList();
        areAllCurrencyConversions = true;

        readFromXml(element, reader);
    }

    public CurrencyConversionAuditTrail(Name name, AuditTrailFolder folder, boolean international) {
        super(name, folder, international, true);
        this.currencyConversions = new PersistentArrayList();
        areAllCurrencyConversions = true;
    }

    public short getChangeEventCategoryID() {
        return 115;
    }

    @Override
    public void register(ListenerRegistrationHelper helper) {
        // register to observe all current entries that have been records before.
        helper.registerAll(currencyConversions);
    }

    /**
     * Only a listed conversion triggers removal and a model edit event; any other killed subject
     * is ignored.
     */
    public void subjectKilled(PersistentListenerSubject subject) {
        // unregister killed subjects from observing.
        if (this.currencyConversions.contains(subject)) {
            this.currencyConversions.remove(subject);
            scheduleModelEditEvent();
        }
    }

    @NotNull
    @Override
    public Map<String, Object> getPanelData() {
        // Extends the inherited panel map with the conversions as identifiable views, the coverage
        // flag and the audit trail type tag.
        Map<String, Object> map = super.getPanelData();
        map.put("currencyConversionsies",
                SarahServerUtil.convertToIdentifiableViewArrayList(currencyConversions));
        map.put("areAllCurrencyConversions", this.areAllCurrencyConversions);
        map.put("type", (Object) AuditTrailType.CurrencyConversion);
        return map;
    }

    @Override
    public void setPanelData(Map<String, Object> panelData)
    {
        super.setPanelData(panelData);

        // panelData must hold a Boolean under the flag key, because it is unboxed directly, and a
        // list under the list key; replaceConversions may empty that list in place.
        replaceConversions(((boolean)panelData.get("areAllCurrencyConversions")),
                (List<CurrencyConversion>) panelData.get("currencyConversionsies"));
    }

    @Override
    public CurrencyConversionAuditTrail createCopy() {
        return new CurrencyConversionAuditTrail(this);
    }

    @Override
    protected KillableIdentifiableWrapper createNavigatableWrapper(Identifiable sub) {
        return new KillableIdentifiableWrapper(sub);
    }

    @Override
    protected KillableIdentifiableWrapper createNavigatableWrapperByXML(LNElement element) {
        return new KillableIdentifiableWrapper(element);
    }

    @Override
    protected AuditTrailCheckPointEntryContainer createContainerForCheckPointEntry(AuditTrailCheckPointEntry entry) {
        // The container pairs the entry's creation info with the wrapper's display name and its
        // link, which is null for killed or non-navigatable targets.
        KillableIdentifiableWrapper wrapper
                = entry.getIdentfiableWrapper();
        return new AuditTrailCheckPointEntryContainer(
            entry.getCreateInfo().createContainer(),
            wrapper.getName(),
                wrapper.createLinkOrNull()
        );
    }

    boolean authorizesConversionChange(CurrencyConversion currencyConversion, Month month) {
        // Example: with the flag false and the conversion not listed, the result is false without
        // consulting the month; otherwise the inherited authorizes decides.
        if (!isConversionAllowed(currencyConversion)) {
            return false;
        } else {
            return super.authorizes(currencyConversion, month);
        }
    }

    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> list) {
        // not needed by CurrencyConversionAuditTrail
    }

    /**
     *
     * Call this method from the outside with the information, which Identifiables can now be referenced by this
     * audit trail.
     * This method will compare the newly set list with the existing list and only updates the references,
     * notifies listeners and creates a change event if something changed.
     *
     * @param isAll whether all currency conversions are referenced; the given list is cleared then.
     * @param allAccountsOfEntity the new list.
     */
    private void replaceConversions(boolean isAll, List<CurrencyConversion> allAccountsOfEntity)
    {
        if (isAll)
        {
            // The caller's list is emptied in place, so a panel update that sets the flag stores
            // an empty conversion list.
            allAccountsOfEntity.clear();
        }

        // break if the lists are already in sync
        if (this.currencyConversions.equals(allAccountsOfEntity) &&
                this.areAllCurrencyConversions == isAll) {
            return;
        }

        // update the list and set back to this.
        this.currencyConversions.clear();
        // The list and the flag are updated before listeners are notified and the change event is
        // created, so both see the new state.
        this.currencyConversions.addAll(allAccountsOfEntity);
        areAllCurrencyConversions = isAll;
        this.fireListenerModified();

        ChangeEventService.get().create(this, 1007);

        scheduleModelEditEvent();
    }

    private boolean isConversionAllowed(CurrencyConversion currencyConversion)
    {
        // The flag short-circuits the list lookup, so covered-by-all trails ignore whatever the
        // list holds.
        if (this.areAllCurrencyConversions) {
            return true;
        } else {
            return this.currencyConversions.contains(currencyConversion);
        }
    }

    @Override
    void writeElement(String tagName, LNElement parent, Consumer<LNElement> consumer) {
        // The flag attribute hook is chained ahead of the caller's consumer, while the conversions
        // are written as OIDs under "CurrencyConversions" by a separate hook.
        Consumer<LNElement> consumer2 = e -> {
            e.setAttribute("areAllCurrencyConversions", XMLUtil.toString(areAllCurrencyConversions));
        };
        Consumer<LNElement> consumer3 = e -> {
            SarahServerUtil.addIdentifiableOIDsToLNElement(e, currencyConversions, "CurrencyConversions");
        };
        super.writeElementWithHooks(tagName, parent,
                consumer2.andThen(consumer),
                consumer3);
    }

    private void readFromXml(LNElement element, XMLReader reader) {
        // Defaults to true when the attribute is absent, matching the constructors.
        this.areAllCurrencyConversions = XMLUtil.getBoolean(element, "areAllCurrencyConversions", true);

        SarahServerUtil.getIdentifiablesFromXmlReader(
                currencyConversions, "CurrencyConversions", reader
                );

        // Listeners are notified only after both the flag and the list have been filled from XML.
        this.fireListenerModified();
    }


    /**
     * Delegates entirely to the superclass for construction from a log element.
     */
    public CurrencyConversionAuditTrail(LogConstructorElement logConstructorElement) {
        super(logConstructorElement);

    }

    public CurrencyConversionAuditTrail(InstanceConstructorElement instanceConstructorElement) {
        super(instanceConstructorElement);

    }


}
