/*
 * Lets a client lock and unlock tree nodes, ask who holds a node's lock, and pass an upload to a
 * node. init creates one exclusive lock owner per servlet instance, named after the user, and
 * every lock, unlock and ownership check uses that same owner. So init must run before any lock
 * method, and readLockOwner can tell this user's lock from another owner's by comparing
 * references.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.database.model.tree.AbstractPersistentDOMNode;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.container.dom.PersistentDOMNodeUpdateContainer;
import com.calnolio.summa.shared.communication.servlet.imdb.DOMNodeServlet;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;
import ln.imdb.locking.LockOwner;
import ln.imdb.util.LockingException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DOMNodeServletImpl extends AbstractIMDBServlet implements DOMNodeServlet {


    /**
     * Null until init runs. Locks taken through this instance are held by this owner, so
     * deleteNodeLock releases only the locks it created.
     */
    private LockOwner lockOwner;

    @Override
    public void init(final Session session) {
        super.init(session);
        lockOwner = LockOwner.createExclusiveLockOwner(getUserName());
    }

    @Override
    public void createNodeLock(final long nodeId) throws ServerAccessException {
        Identifiable node = IdentifiableManager.current().getIdentifiableThrowRuntimeException(nodeId);
        try {
            // A failed lock is reported to the client as a ServerAccessException.
            lnfcSession().lock(node, lockOwner);
        } catch (LockingException e) {
            throw new ServerAccessException(e);
        }
    }

    @Override
    public void deleteNodeLock(final long nodeId) {
        Identifiable node = IdentifiableManager.current().getIdentifiableThrowRuntimeException(nodeId);
        lnfcSession().unlock(node, lockOwner);
    }

    @Nullable
    @Override
    public IdentifiableView readLockOwner(long nodeId) {
        Identifiable node = IdentifiableManager.current().getIdentifiableThrowRuntimeException(nodeId);
        LockOwner lockOwner = lnfcSession().getLockOwner(node);
        // References are compared. This instance's own lock yields a view with the session user's
        // id and a NIL path, another owner's lock yields a view with only the owner's name, and an
        // unlocked node yields null.
        if (lockOwner == this.lockOwner) {
            return new IdentifiableView(getSession().getSessionUser().getObjectID(),
                (NameData) this.lockOwner.getNameData(),
                URIPath.NIL);
        } else {
            if (lockOwner != null) {
                return new IdentifiableView((NameData) lockOwner.getNameData(), null);
            }
        }
        return null;
    }

    @Override
    public void executeWritingUploadFile(final long nodeId, @Nullable final String uploadKey, @NotNull final PersistentDOMNodeUpdateContainer persConv)
        throws ServerAccessException {
        try {
            // getIdentifiable throws a checked not-found exception, which is wrapped. The object
            // must be an AbstractPersistentDOMNode, and uploadKey, which may be null, is passed on
            // to it unchanged.
            AbstractPersistentDOMNode node = (AbstractPersistentDOMNode)IdentifiableManager.current().getIdentifiable(nodeId);
            node.uploadFile(uploadKey, persConv);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    private LNFCSession lnfcSession() {
        return (LNFCSession) getSession();
    }

}
