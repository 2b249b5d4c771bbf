/*
 * Keeps one user's list of saved drill-downs, each a report, a workspace and a selection map, and
 * writes them to and reads them from XML. An instance is made either from a session user or from
 * an XML element shaped like createXMLElement's output. It listens to its own user, and when that
 * user is killed it removes its entry from the web client settings under the key from
 * createPersistenceKey and then fires its own kill. SETTINGS_ID is how
 * PersistentSettingsInitializer picks the XML constructor.
 */
package com.calnolio.summa.database.model.webclient.settings;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.summa.database.model.webclient.WebClientSessionSubModelRoot;
import com.calnolio.user.database.model.User;
import com.calnolio.user.shared.misc.SessionUser;

import java.util.List;
import java.util.Map;

import ln.base_util.Util;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

@Persistent
public class PersistentDrillDownConfiguration extends DefaultPersistentObject implements PersistentSettings, PersistentListener {

    /**
     * Key in PersistentSettingsInitializer's factory map that leads back to the package-private
     * XML constructor.
     */
    public static int SETTINGS_ID = 6188;

    private User user;
    private PersistentList<PersistentDrillDown> drillDowns;

    /**
     * Starts with no drill-downs and resolves the session user's object id to the stored User; a
     * missing identifiable throws a runtime exception.
     */
    public PersistentDrillDownConfiguration(@NotNull SessionUser user) {
        this.drillDowns = new PersistentArrayList<>();
        this.user = (User) IdentifiableManager.current().getIdentifiableThrowRuntimeException(user.getObjectID());
        this.fireListenerModified();
    }

    /**
     * Reads the "user" attribute and rebuilds one drill-down per matching child element, in
     * document order.
     */
    PersistentDrillDownConfiguration(@NotNull LNElement lnElement) {
        this.drillDowns = new PersistentArrayList<>();
        this.user = (User) IdentifiableManager.current().getIdentifiableThrowRuntimeException(XMLUtil.getLong(lnElement, "user"));

        // The double cast is needed because getChildren hands back a raw List.
        for (LNElement ddElem : (List<LNElement>) (List) lnElement.getChildren(PersistentDrillDown.elementName)) {
            drillDowns.add(new PersistentDrillDown(ddElem));
        }

        this.fireListenerModified();
    }

    @NotNull
    public static String createPersistenceKey(long userObjId) {
        return "PersistentDrillDownConfiguration_" + userObjId;
    }

    @Override
    public void register(@NotNull ListenerRegistrationHelper helper) {
        helper.register(this.user);
    }

    @Override
    public void subjectKilled(@NotNull PersistentListenerSubject subject) {
        // Other subjects are ignored; the settings entry is removed before fireListenerKilled is
        // called.
        if (Util.equals(this.user, subject)) {
            // remove web settings
            WebClientSessionSubModelRoot.current().getWebClientSettings().remove(PersistentDrillDownConfiguration.createPersistenceKey(user.getObjectID()));
            this.fireListenerKilled();
        }
    }

    @NotNull
    @Override
    public LNElement createXMLElement(@NotNull String elementName) {
        LNElement userElem = new LNElement(elementName);
        userElem.setAttribute("user", XMLUtil.toString(this.user.getObjectID()));

        for (PersistentDrillDown drillDown : drillDowns) {
            userElem.addChild(drillDown.toXMLElement());
        }

        return userElem;
    }

    @Override
    public int getSettingsId() {
        return SETTINGS_ID;
    }

    /**
     * Appends without any duplicate check, so one report and workspace can be stored more than
     * once.
     */
    public void add(long report, long workspace, Map<String, String> selection) {
        drillDowns.add(new PersistentDrillDown(report, workspace, selection));
    }

    /**
     * Hands out the stored list itself, not a copy.
     */
    public Iterable<PersistentDrillDown> getPersistentDrillDowns() {
        return this.drillDowns;
    }

}
