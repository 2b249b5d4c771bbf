/*
 * Servlet entry points for creating planning time levels and synchronizing them through
 * TimeLevelSyncHandler. Sync-all reads every unsynchronized, non-archived level in one read
 * access, synchronizes the open ones one after another and collects the closed ones. It reports
 * every level still asynchronous as a document of links, while a single sync throws an error
 * instead. The static synchronizeTimeLevel is also called by PlanningTimeLevelCreator. The
 * instance methods lock the servlet instance and the static method locks the class.
 */
package com.calnolio.summa.servlet.communication.plain;

import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.sarah.server.communication.framework.servlet.AbstractPlainServlet;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.server.session.CalnoLioDatabaseUserSession;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.delayedExecution.SchedulableRequestMethodParameter;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.timelevelsync.TimeLevelSyncHandler;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.shared.communication.servlet.plain.TimeLevelSyncServlet;
import com.calnolio.summa.shared.delayedexecution.CreateTimeLevelParameter;
import com.calnolio.summa.shared.delayedexecution.SynchronizeTimeLevelParameter;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class TimeLevelSyncServletImpl extends AbstractPlainServlet implements TimeLevelSyncServlet {
    public synchronized void executeCreatePlanningTimeLevel(CreateTimeLevelParameter parameter) throws ServerAccessException {
        TimeLevelCreator.createTimeLevel((CalnoLioDatabaseUserSession) this.getSession(), parameter);
    }

    public synchronized MediaDocument executeSynchronizeAllPlanningTimeLevels(SchedulableRequestMethodParameter parameterBase) throws ServerAccessException {
        // Filled with the closed levels during the read, then passed on to each synchronization,
        // which can add further levels.
        final ArrayList asynchronousTimeLevels = new ArrayList();
        List timeLevelOIDs = new ArrayList();
        SarahReadAccess sarahReadAccess = new SarahReadAccess(this.getAnonymousUser(), "TimeLevelServlet.synchronizeAllPlanningTimeLevels.readTimeLevelOIDs") {
            protected void execute() {
                Iterator timeLevelIterator = SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(true);

                while(timeLevelIterator.hasNext()) {
                    TimeLevel timeLevel = (TimeLevel)timeLevelIterator.next();
                    // Archived levels are skipped entirely; a closed, unsynchronized level is only
                    // reported, and an open one is queued for synchronization.
                    if (!timeLevel.getSyncState().isSynchronized() && !timeLevel.isArchived()) {
                        if (!timeLevel.isClosed()) {
                            timeLevelOIDs.add(timeLevel.getObjectID());
                        } else {
                            asynchronousTimeLevels.add(timeLevel.createTimeLevelTreeDataNode());
                        }
                    }
                }

            }
        };

        try {
            DatabaseAccessExecutor2.executeAccess((CalnoLioDatabaseUserSession) this.getSession(), sarahReadAccess);
        } catch (UserAbortedException e) {
            throw new ServerAccessException(e);
        }

        // The loop body sits in the update clause; each queued OID is synchronized with
        // logChangeEvent set to true.
        for(Iterator timeLevelOID = timeLevelOIDs.iterator(); timeLevelOID.hasNext(); this.synchronizeWithList((Long)timeLevelOID.next(), true, asynchronousTimeLevels)) {
        }

        // The result is null when no level remains asynchronous.
        return this.buildAsyncReport(asynchronousTimeLevels);
    }

    public synchronized void executeSynchronizePlanningTimeLevel(SynchronizeTimeLevelParameter parameter) throws ServerAccessException {
        ArrayList asynchronousTimeLevels = new ArrayList();
        this.synchronizeWithList(parameter.getPlanningTimeLevelOID(), parameter.isLogChangeEvent(), asynchronousTimeLevels);
        // Any level left asynchronous after this one sync is reported as a failure rather than
        // returned.
        if (!asynchronousTimeLevels.isEmpty()) {
            throw new ServerAccessException(UIText.DE("Die Plan-Datenebene ist weiterhin asynchron, da sie entweder geschlossen oder archiviert ist oder Werte in der Ist-Datenebene verändert wurden!"));
        }
    }

    /**
     * The list may be null, as the creator passes it, and followupWriteTxn is handed to the
     * handler unchanged.
     */
    static synchronized void synchronizeTimeLevel(@NotNull CalnoLioDatabaseUserSession session, long timeLevelOID, boolean logChangeEvent, String context, List<TimeLevelTreeDataNode> asynchronousTimeLevels, @NotNull Optional<Runnable> followupWriteTxn) throws UserAbortedException, ServerAccessException {
        (new TimeLevelSyncHandler(session, timeLevelOID, logChangeEvent, context)).synchronizeTimeLevelMultiTxn(asynchronousTimeLevels, followupWriteTxn);
    }

    private MediaDocument buildAsyncReport(List<TimeLevelTreeDataNode> asynchronousTimeLevels) {
        if (asynchronousTimeLevels.size() > 0) {
            List content = new ArrayList();
            // One level gets the singular sentence, and two or more get the plural one.
            if (asynchronousTimeLevels.size() > 1) {
                content.add(new ParagraphBlock(new TextContent(UIText.DE("Die folgenden Plan-Datenebenen sind weiterhin asynchron, da sie entweder geschlossen oder archiviert sind oder Werte in der Ist-Datenebene verändert wurden."))));
            } else {
                content.add(new ParagraphBlock(new TextContent(UIText.DE("Die folgende Plan-Datenebene ist weiterhin asynchron, da sie entweder geschlossen oder archiviert ist oder Werte in der Ist-Datenebene verändert wurden."))));
            }

            ListBlock listBlock = new ListBlock(false);
            Iterator bulletBlock = asynchronousTimeLevels.iterator();

            while(bulletBlock.hasNext()) {
                TimeLevelTreeDataNode node = (TimeLevelTreeDataNode)bulletBlock.next();
                // Each bullet shows the level's name as a link to the internal URL of its object
                // ID.
                ListBulletBlock paragraph = new ListBulletBlock(new ParagraphBlock(new HyperlinkContent(node.getNameData(), InternalURL.create(node.getObjectID()).toString())));
                listBlock.addBullet(paragraph);
            }

            content.add(listBlock);
            return MediaDocument.createMediaDocument(content);
        } else {
            return null;
        }
    }

    private synchronized void synchronizeWithList(long planningTimeLevelOID, boolean logChangeEvent, List<TimeLevelTreeDataNode> asynchronousTimeLevels) throws ServerAccessException {
        try {
            synchronizeTimeLevel((CalnoLioDatabaseUserSession) this.getSession(), planningTimeLevelOID, logChangeEvent, "TIME_LEVEL_SYNCHRONISATION", asynchronousTimeLevels, Optional.empty());
        } catch (UserAbortedException e) {
            // Synchronization started from this servlet is treated as non-abortable, so an abort
            // becomes an IllegalStateException.
            throw new IllegalStateException("snh: You cannot abort this.");
        }
    }
}
