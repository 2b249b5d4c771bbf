/*
 * Serves data levels to an actor API from one per-session store that holds both a flat list and a
 * tree of named refs. The list and the tree are handed out as observable promises, while creating
 * and looking up a level go through named read or write access wrappers. Model events for actual
 * and planning time levels and for folders are passed on to the store. A relevant locale change
 * instead schedules a full rebuild after the current database access: every time level is
 * converted again, and the tree is rebuilt from the time level root folder. Either way, the result
 * replaces the store's list and tree together.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.datalevel;

import com.calnolio.actor.Actor;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.base.collection.tree.WNode;
import com.calnolio.base.time.MonthOfYearInterval;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.datalevel.DataLevel;
import com.calnolio.fi_api.datalevel.DataLevelApi;
import com.calnolio.fi_api.datalevel.DataLevelRef;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.server.modelaccess.ScheduledSingleMAPostDatabaseAccessRunner;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevelFolder;
import com.calnolio.summa.database.model.datalevel.TimeLevelModel;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.AbstractActorAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.AccessRegistry;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.converter.SummaTreeDataNodeToFiBranchConverter;

import java.util.concurrent.Callable;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;
import ln.imdb.DatabaseAccess;

import org.jetbrains.annotations.NotNull;

/**
 * Concrete actor access implementation for data levels
 */
public final class DataLevelAccess extends AbstractActorAccess<DataLevel>
        implements DataLevelApi {

    private final DataLevelStore store;

    public DataLevelAccess(@NotNull String sessionID, @NotNull Actor actor) {
        super(AccessRegistry.Type.DATA_LEVEL, sessionID, actor);
        // The store receives the session ID set by the super call and runInActor as the way it
        // runs work in this actor.
        this.store = new DataLevelStore(this.sessionID, this::runInActor);
    }

    @Override
    public @NotNull ObservePromise<RList<DataLevel>> dataLevelList() {
        // Returns the store's list without a read access wrapper, so no database access is opened
        // for it.
        return ObservePromise.of(store.dataLevels());
    }

    @Override
    public Promise<DataLevelRef> newPlanningDataLevel(String name, MonthOfYearInterval interval) {
        // The cast gives the lambda a Callable target type, so the ref returned by the store
        // becomes the promise's value under the named write access.
        return executeWriteAccess("actor/fi/dataLevelApi/newPlanningDataLevel", (Callable<DataLevelRef>) () -> {
            return store.newPlanningDataLevel(name, interval);
        });
    }

    @Override
    public Promise<DataLevel> lookupDataLevel(DataLevelRef ref) {
        // The store lookup runs inside a read access labelled with the API path.
        return executeReadAccess("actor/fi/dataLevelApi/lookupDataLevel", () -> {
            return store.lookupDataLevel(ref);
        });
    }

    @Override
    public ObservePromise<RTree<NamedRef>> dataLevelTree() {
        return ObservePromise.of(store.tree());
    }

    /* notification handling */

    public void modelChanged(@NotNull ModelEvent event) {
        // Locale changes replace the whole data model, because display names depend on the locale.
        // Such events that are not relevant for the current user are dropped and never reach the
        // store.
        if (isModelLocaleChangeEvent(event)) {
            if (isRelevantForCurrentUser(event)) {
                scheduleDataLevelReset();
            }
        } else {
            // Every other subscribed event goes to the store to update it in place.
            store.onModelEvent(event);
        }
    }

    @Override
    protected IList<NotificationKey> getNotificationKeys() {
        // These keys decide which model events this access listens for; modelChanged treats the
        // locale key separately from the three class keys.
        return IList.of(
                new ClassNotificationKey(ActualTimeLevel.class.getName()),
                new ClassNotificationKey(TimeLevelFolder.class.getName()),
                new ClassNotificationKey(PlanningTimeLevel.class.getName()),
                MODEL_LOCALE_CHANGE_NOTIFICATION_KEY
        );
    }

    private void scheduleDataLevelReset() {
        ScheduledSingleMAPostDatabaseAccessRunner runner = new ScheduledSingleMAPostDatabaseAccessRunner(
                "Resetting data level list", true) {
            @Override
            public void run() {
                // The runner reads the current model afresh, so the rebuild sees the state after
                // the access it was scheduled behind.
                TimeLevelModel timeLevelModel = SummaRoot.current().getTimeLevelModel();

                // prepare time levels
                WList<DataLevel> timeLevels = WList.of();
                // Each time level from the iterator is converted with convert, so a non-TimeLevel
                // element would fail the whole rebuild.
                timeLevelModel.getTimeLevelIterator(false)
                        .forEachRemaining(timeLevel -> timeLevels.inject(convert(timeLevel)));

                // prepare tree
                TreeDataNode treeNode = new TreeDataNode(
                        1200L, (NameData) UIName.DE("Datenebenen"), timeLevelModel.getClass().getName(), URIPath.NIL);
                // The synthetic root node gets folder-root formatting, and the converted root
                // folder becomes its only child.
                treeNode.setRowFormatID(Resources.FORMAT_FOLDER_ROOT);
                treeNode.setSymbol(Symbol.FOLDER_ROOT_16);
                treeNode.addChild(SummaTreeDataNodeToFiBranchConverter.convertToTreeDataNode(timeLevelModel.getTimeLevelRootFolder()));
                // Each node is mapped by DataLevelConverter.convertNode. The root node is not a
                // TimeLevelTreeDataNode, so it becomes a FolderRef.
                WNode<NamedRef> tree = SummaTreeDataNodeToFiBranchConverter.convertTreeDataNode(treeNode, DataLevelConverter::convertNode);

                // List and tree are replaced in one call so that they stay consistent with each
                // other.
                store.resetContents(timeLevels, tree);
            }
        };

        // The runner is registered under this name on the current database access rather than run
        // right away.
        DatabaseAccess.current().addScheduledPostDatabaseAccessRunner(
                "actor/fi/dataLevelApi/resetDataLevelDataModels",
                runner);
    }

    @Override
    @NotNull
    public DataLevel convert(@NotNull Identifiable identifiable) {
        return DataLevelConverter.convert(identifiable);
    }

    /**
     * Replaces the store contents directly with the given list and tree, without reading the
     * model.
     */
    public void setDataModel(RList<DataLevel> timeLevels, WNode<NamedRef> tree) {
        store.resetContents(timeLevels, tree);
    }
}
