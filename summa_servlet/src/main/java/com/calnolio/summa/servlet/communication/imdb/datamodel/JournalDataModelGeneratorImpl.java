/*
 * Maintains one tree model per JournalKey; each key names a financial area and a time level, whose
 * journal supplies the folders and entries. executeReadingRegister registers each requested key
 * and builds its tree from the journal's root folder, or builds a placeholder node when the level
 * has no journal for that area. modelChanged then turns edit, insert and remove events into
 * changes at a single node. That node is addressed by a child index and the list of folder object
 * IDs running from the topmost folder down. When an event's parent is not a journal folder,
 * modelChanged instead rebuilds or drops the whole tree for the key. folderPathIDs and the
 * node-building methods produce the same node layout for both paths.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.server.modelaccess.NonBlockingEventCallback;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractMapTreeMADMG;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.MapTreeDataModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.InvisibleBusinessEvent;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.report.JournalElement;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.shared.communication.datamodel.JournalDataModelGenerator;
import com.calnolio.summa.shared.notification.JournalKey;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * Single point for JournalDataModels
 *
 */
public class JournalDataModelGeneratorImpl extends AbstractMapTreeMADMG implements JournalDataModelGenerator {

    public static final int MAX_EVENTS_FOR_REPORT = 100;

    @Override
    protected MapTreeDataModel createMapTreeDataModel() {
        return new MapTreeDataModel(dataModelGeneratorParameter);
    }

    public void executeReadingRegister(@NotNull List<JournalKey> keys) {
        // This path has no caller-supplied event callback, so one shared non-blocking callback
        // serves every key.
        NonBlockingEventCallback ec = NonBlockingEventCallback.INSTANCE;
        for (JournalKey jk : keys) {
            // a level deleted since the client asked has no journal; the client turns to the actual level with the removal
            if (IdentifiableManager.current().isDeleted(jk.getTimeLevelOID())) {
                continue;
            }
            // Registering the key lets later events under it reach modelChanged, where the key
            // selects which tree to change.
            registerNotificationKey(jk);
            putTreeDataModel(jk, buildJournalTreeDataModel(jk), ec);
        }
    }


    public void modelChanged(ModelEvent event) {

        // Every event is expected to carry a JournalKey as its notification key; a key of any
        // other type throws ClassCastException.
        JournalKey key = (JournalKey) event.getNotificationKey();

        if (event instanceof IdentifiableEditEvent) {

            IdentifiableEditEvent ev = (IdentifiableEditEvent) event;
            if (ev.getIdentifiable() instanceof JournalFolder) {
                JournalFolder jfold = (JournalFolder) ev.getIdentifiable();
                // A folder is addressed by its parent's path and by its index within that parent,
                // and the index comes from the event.
                edit(key, folderPathIDs(jfold.getParent()), ev.getListIndex(), createFolderNode(jfold),
                        event.getEventCallback());
            } else if (ev.getIdentifiable() instanceof JournalElement) {
                JournalElement jel = (JournalElement) ev.getIdentifiable();
                if (jel instanceof InvisibleBusinessEvent) {
                    // InvisibleBusinessEvents are skipped
                    return;
                }
                // The element's folder is searched for from the journal's root folder, and its
                // index comes from indexOf on that folder's children. indexOf yields -1 when the
                // element is not among them.
                JournalFolder jfold = findJournal(key).getJournalFolderHandler().getRootFolder().getParentOf(jel);
                edit(key, folderPathIDs(jfold), jfold.getChildren().indexOf(jel), createElementNode(jel),
                        event.getEventCallback());
            }
        } else if (event instanceof IdentifiableInsertEvent) {

            IdentifiableInsertEvent ev = (IdentifiableInsertEvent) event;
            if (ev.getParent() instanceof JournalFolder) {
                if (ev.isParentNewCreated()) {
                    // inserts into a newly created parent folder are skipped
                    return;
                }

                JournalFolder jfold = (JournalFolder) ev.getParent();
                TreeDataNode tn;
                if (ev.getInsertedChild() instanceof JournalFolder) {
                    // An inserted folder is built with its whole subtree, while an inserted
                    // element becomes a single node.
                    tn = buildFolderNode((JournalFolder) ev.getInsertedChild());
                } else if (ev.getInsertedChild() instanceof JournalElement) {
                    tn = createElementNode((JournalElement) ev.getInsertedChild());
                } else {
                    throw new ClassCastException("Class Unknown: " + ev.getInsertedChild().getClass().getName());
                }
                // The path is that of the receiving folder; for example, folder 5 directly under
                // root folder 1 gives [1, 5]. The index is taken from the event.
                insert(key, folderPathIDs(jfold), ev.getInsertedChildIndex(), tn, event.getEventCallback());
            } else {
                // When the insert's parent is not a journal folder, the whole tree for this key is
                // rebuilt and stored again.
                putTreeDataModel(key, buildJournalTreeDataModel(key), event.getEventCallback());
            }

        } else if (event instanceof IdentifiableRemoveEvent) {

            if (event instanceof BusinessEvent.BusinessEventRemoveEvent) {
                // BusinessEventRemoveEvents are not considered
                return;
            }

            //Check if the Event comes from a JournalFolder
            IdentifiableRemoveEvent ev = (IdentifiableRemoveEvent) event;
            if (ev.getParent() instanceof JournalFolder) {
                // A removal needs only the parent's path and the removed index, so no node is
                // built.
                remove(key, folderPathIDs((JournalFolder) ev.getParent()), ev.getRemovedChildIndex(), event.getEventCallback());
            }else{
                //We Treat this one case as a removal
                removeTreeDataModel(key, event.getEventCallback());
            }

        } else {
            // Any other event type is rejected with a ClassCastException rather than ignored.
            throw new ClassCastException(event.getClass().getName());
        }
    }

    /**
     * Walks up the parent chain and inserts each ID at the front, so the list runs from the
     * topmost folder down to jfold. For example, folder 9 inside folder 5 inside root 1 gives [1,
     * 5, 9]. A null folder gives an empty list.
     */
    private List<Long> folderPathIDs(JournalFolder jfold) {
        List<Long> pathIDs = new ArrayList<Long>();
        while (jfold != null) {
            pathIDs.add(0, jfold.getObjectID());
            jfold = jfold.getParent();
        }
        return pathIDs;
    }

    /**
     * Resolves both of the key's IDs through getObject and turns a not-found error into its
     * runtime exception, so a missing area or level fails the event being handled.
     */
    private Journal findJournal(JournalKey key) {
        try {
            FinancialArea fiArea = (FinancialArea) getObject(key.getFinancialAreaOID());
            return ((TimeLevel) getObject(key.getTimeLevelOID())).getJournal(fiArea);
        } catch (IdentifiableNotFoundException e) {
            throw e.getRuntimeException();
        }
    }

    /**
     * Both objects are looked up through IdentifiableManager, which throws at runtime if either is
     * missing. When getJournal returns null, the placeholder node is used instead of an error. The
     * model receives a new default parameter, not this generator's dataModelGeneratorParameter.
     */
    private TreeDataModel buildJournalTreeDataModel(JournalKey key) {
        TreeDataNode rootNode;

        FinancialArea fiArea = (FinancialArea) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
                key.getFinancialAreaOID());
        Journal j = ((TimeLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
                key.getTimeLevelOID())).getJournal(fiArea);
        if (j != null) {
            rootNode = buildFolderNode(j.getJournalFolderHandler().getRootFolder());
        } else {
            // create dummy node
            rootNode = createEmptyNode();
        }

        return new TreeDataModel(new DataModelGeneratorParameter(), rootNode);
    }

    private TreeDataNode createEmptyNode(){
        // This placeholder has a fixed German label and is built without an object ID.
        return new TreeDataNode((NameData) UIName.DE("Keine Buchungen vorhanden"), null);
    }

    /**
     * Recurses once per nested folder, so the node depth follows the folder nesting. Each child's
     * parent is set explicitly before the child is added.
     */
    private TreeDataNode buildFolderNode(JournalFolder jfold) {
        TreeDataNode tn = createFolderNode(jfold);

        for (Identifiable jh : (List<Identifiable>) (List) jfold.getChildren()) {
            if (jh instanceof JournalFolder) {
                TreeDataNode tnChild = buildFolderNode((JournalFolder) jh);
                tnChild.setParent(tn);
                tn.addChild(tnChild);
            } else if (jh instanceof JournalElement) {
                TreeDataNode tnJEl = createElementNode((JournalElement) jh);
                tnJEl.setParent(tn);
                tn.addChild(tnJEl);
            } else {
                // A child that is neither a folder nor a journal element aborts the whole build.
                throw new ClassCastException("Unknown Class: " + jh.getClass().getName() + " of Identifiable " + jh.getNameAsString());
            }
        }
        return tn;
    }

    private TreeDataNode createFolderNode(JournalFolder jfold) {
        TreeDataNode tn = (TreeDataNode) jfold.createIdentifiableView();
        // The folder's alphabetical-sort flag is copied onto the node, so the node's children are
        // ordered the same way as the folder's.
        tn.setSortChildren(jfold.isSortAlphabetically());
        return tn;
    }

    private TreeDataNode createElementNode(JournalElement jel) {
        return (TreeDataNode) jel.createIdentifiableView();
    }

}
