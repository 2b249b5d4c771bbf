/*
 * Wraps an Identifiable referenced by an audit trail check-point entry, so that the entry keeps a
 * display name after the target is killed. The wrapper observes its target, and on subjectKilled
 * it stores the target's name and drops the reference. After that, getName appends the localized
 * "gelöscht" text to the stored name. Its XML form holds the target's OID while the target is
 * live, and otherwise the stored name. Loading resolves the OID, and when no object is found it
 * falls back to the OID as the name, which an import finalizer may later replace with the name
 * recorded by the change event manager.
 */
package com.calnolio.summa.database.model.businessevent.audittrail;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateBE;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Helper Class:
 * <br>
 * Since the target Identifiable of the wrapper
 * can be killed by the underlying BE again, it has to be wrapped
 * and its name has to be extracted for display by AuditTrailCheckPointEntry.
 * <br>
 * Will not notify own varying status as registered PersistentListener but register to observe target Identifiable
 * to receive the necessary information.
 */

@DerivedObject(
    copyConstructor = false
)
public class KillableIdentifiableWrapper extends DefaultPersistentObject implements PersistentListener, DefaultObjectGraphMember {


    /**
     * Null after the target is killed, after an unresolved OID on load, or when loaded without an
     * OID.
     */
    private Identifiable target;

    /**
     * Meaningful only while target is null: the last known name, or the OID string until the
     * import finalizer runs.
     */
    private String targetName;

    public KillableIdentifiableWrapper(Identifiable target) {
        // The target must be a PersistentListenerSubject, because register casts it to that type
        // to observe it.
        if (!(target instanceof PersistentListenerSubject)) {
            throw new ClassCastException("Identifiable has to be a PersistentListenerSubject! " +
                    target.getClass().getName() + " is not.");
        }
        this.target = target;
        this.targetName = null;

        this.fireListenerModified();
    }

    public KillableIdentifiableWrapper(LNElement lnElement) {
        // All state comes from loadFromXml; no target is required.
        loadFromXml(lnElement);
    }

    public void register(ListenerRegistrationHelper helper) {
        // Once the target is gone there is nothing left to observe.
        if(target != null) {
            helper.register((PersistentListenerSubject) target);
        }
    }

    public void subjectKilled(PersistentListenerSubject subject) {
        // unregister this subject from observing,
        // since it is killed.
        if(subject.equals(target))
        {
            // The name is captured before the reference is cleared, because afterwards getName can
            // only fall back to targetName.
            targetName = target.getNameAsString();
            target = null;
        }
    }

    public String getName() {

        // Three cases: a live target's own name; a stored name followed by " - " and the deleted
        // marker; or the bare marker when no name is known, for example XML without a name
        // attribute.
        if( target != null) return target.getNameAsString();

        if( targetName != null) {
            return targetName + " - " + DisplayDataFormatContextManager.toDisplayString(UIText.DE("gelöscht"));
        }

        return DisplayDataFormatContextManager.toDisplayString(UIText.DE("gelöscht"));
    }

    public String createLinkOrNull() {
        // Returns null for killed or non-navigatable targets, and also when the navigation point
        // cannot be created.
        if(target instanceof Navigatable) {
            try {
                return ((Navigatable)target).createNavigationPoint().getInternalURL().toString();
            } catch (NavigationException e) {
                // no link available
            }
        }
        return null;
    }

    public void kill() {
        // Killing the wrapper only notifies its listeners; the target itself is not touched.
        this.fireListenerKilled();
    }

    public boolean shouldBeExported() {
        // Only a historical rate target can refuse export; any other target, including a null one,
        // is exported.
        return target instanceof PersistentHistoricalRateBE ?
                ((PersistentHistoricalRateBE)target).shouldBeExported()
                : true;
    }

    LNElement getLNXMLElement(String fieldName) {
        LNElement lnElement = new LNElement(fieldName);
        // Writes either the OID or the name, never both; loadFromXml chooses its branch by whether
        // the OID attribute is present.
        if(target != null) {
            lnElement.setAttribute("identifiableOID", XMLUtil.toString(target.getObjectID()));
        } else {
            lnElement.setAttribute("name", XMLUtil.toString(targetName));
        }
        return lnElement;
    }

    private void loadFromXml(LNElement lnElement) {
        if (XMLUtil.containsAttribute(lnElement, "identifiableOID"))
        {
            long id = XMLUtil.getLong(lnElement, "identifiableOID");

            try {
                target = IdentifiableManager.current().getIdentifiable(id);
                // On success the name is cleared, so getName uses the live target.
                targetName = null;
            } catch(IdentifiableNotFoundException exe) {
                // then use the OID as name for now
                Logger.fatal(Text.valueOf("no object for audit trail check point entry found, " +
                        "will apply legacy"), exe);

                this.target = null;
                // Example: OID 42 with no matching object leaves the name "42" until the finalizer
                // runs.
                this.targetName = Long.toString(id);

                // apply a ChangeEventManager finalizer, to reset the target name correctly.
                XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(() -> {
                    NameData nd = ModelRoot.current().getChangeEventManager().getNameForOID(id);
                    // Keeps the OID-based name when the change event manager knows no name for
                    // this OID.
                    if (!nd.isNIL()) {
                        targetName = nd.getGlobalName().stringValue();
                    }
                });
            }

        } else {
            this.target = null;
            // Without an OID, the name attribute is used, or null when it is absent.
            this.targetName = XMLUtil.getString(lnElement,"name", null);
        }

        // Listeners are notified once the target or the name has been set from XML.
        this.fireListenerModified();
    }


    public KillableIdentifiableWrapper(LogConstructorElement logConstructorElement) {
        super(logConstructorElement);

    }

    public KillableIdentifiableWrapper(InstanceConstructorElement instanceConstructorElement) {
        super(instanceConstructorElement);

    }



}
