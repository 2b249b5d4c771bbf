package com.calnolio.summa.database.model.webclient.settings;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.summa.database.model.webclient.WebClientSessionSubModelRoot;
import com.calnolio.user.database.model.User;
import com.calnolio.user.shared.misc.SessionUser;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import ln.base_util.Util;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * A {@code PersistentExpansionState} consists of a list of {@link PersistentExpansion}s
 * and a reference to a {@link User}. It represents the expansion state of all web clients
 * of a user. It can be created locally or restored via XML import. Its
 * {@link PersistentExpansion}s can be accessed and added to at any time.
 *
 * If its {@link User} is killed, this persistent object is removed.
 */
@Persistent
public class PersistentExpansionState extends DefaultPersistentObject implements PersistentSettings, PersistentListener {

    /**
     * Key under which PersistentSettingsInitializer finds this class's XML constructor, so
     * settings stored under an old value stop mapping here if it changes.
     */
    public static int SETTINGS_ID = 6158;

    private User user;
    private PersistentList<PersistentExpansion> expansions;

    public PersistentExpansionState(@NotNull SessionUser user) {
        this.expansions = new PersistentArrayList<>();
        // The session user is resolved to the persisted User so it can be registered as a listener
        // subject; the lookup throws if no object has that id.
        this.user = (User) IdentifiableManager.current().getIdentifiableThrowRuntimeException(user.getObjectID());
        // Fired last, once both fields are set.
        this.fireListenerModified();
    }

    /**
     * Reads the format written by createXMLElement: a "user" attribute holding the object id and
     * one Expansion child per entry, kept in document order.
     */
    PersistentExpansionState(@NotNull LNElement userElem) {
        this.expansions = new PersistentArrayList<>();
        this.user = (User) IdentifiableManager.current().getIdentifiableThrowRuntimeException(XMLUtil.getLong(userElem, "user"));

        for (LNElement expansionElem : (List<LNElement>) (List) userElem.getChildren(PersistentExpansion.ELEMENT_NAME)) {
            expansions.add(new PersistentExpansion(expansionElem));
        }

        this.fireListenerModified();
    }

    public static String createPersistenceKey(long userObjId) {
        // User 42 gives "PersistentExpansionState_42"; subjectKilled removes the entry under this
        // same key.
        return "PersistentExpansionState_" + userObjId;
    }

    @Override
    public void register(@NotNull ListenerRegistrationHelper helper) {
        // Subscribes to the owning user so subjectKilled runs when that user is killed.
        helper.register(this.user);
    }

    @Override
    public void subjectKilled(@NotNull PersistentListenerSubject subject) {
        // Kills of any other subject are ignored.
        if (Util.equals(this.user, subject)) {
            // remove web settings
            WebClientSessionSubModelRoot.current().getWebClientSettings().remove(PersistentExpansionState.createPersistenceKey(user.getObjectID()));
            this.fireListenerKilled();
        }
    }


    /**
     *
     * @param workspaceOid the workspace's oid
     * @param webReportOid the web report's oid
     * @param expandedNodes the oids of expanded elements
     */
    public void add(long workspaceOid, long webReportOid, @NotNull Set<String> expandedNodes) {
        // Nothing is replaced: adding the same workspace and report twice keeps both entries.
        expansions.add(new PersistentExpansion(workspaceOid, webReportOid, expandedNodes));
    }

    /**
     *
     * @return all PersistentExpansions of this state
     */
    public Stream<PersistentExpansion> getPersistentExpansions() {
        // Each call returns a new stream over the live list.
        return expansions.stream();
    }

    @Override
    public int getSettingsId() {
        return SETTINGS_ID;
    }

    @NotNull
    @Override
    public LNElement createXMLElement(@NotNull String elementName) {
        LNElement userElem = new LNElement(elementName);
        userElem.setAttribute("user", XMLUtil.toString(this.user.getObjectID()));

        for (PersistentExpansion expansion : expansions) {
            userElem.addChild(expansion.toXMLElement());
        }

        return userElem;
    }
}
