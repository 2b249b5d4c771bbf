package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.Delete;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteWriting;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.sarah.shared.container.dom.PersistentDOMNodeUpdateContainer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Node locks come as a create and delete pair, each keyed by a primitive node oid. The two lock
 * methods leave out public, which changes nothing because interface methods are implicitly public.
 * readLockOwner may return null. executeWritingUploadFile accepts a null file name but needs a
 * non-null update container.
 */
@Servlet( 401 )
public interface DOMNodeServlet extends PackagedResponseServlet {


// -------------------------------------------------------------------------------------------------------------------------
// Methods
// -------------------------------------------------------------------------------------------------------------------------


    /**
     * TODO: delete if obsolete
     * @param aNodeOid node on which lock shall be set
     */
    @Create @MethodKey( 185 )
    void createNodeLock( long aNodeOid ) throws ServerAccessException;

    /**
     * @param aNodeOid node on which lock shall be deleted
     */
    @Delete @MethodKey( 186 )
    void deleteNodeLock( long aNodeOid ) throws ServerAccessException;

    /**
     * @param aNodeOid node for which lock owner name shall be read
     * @return Contains Name of the owner in a Name Property - will be wrapped into a tree data node.
     */
    @Read @MethodKey( 187 ) @Nullable
    public IdentifiableView readLockOwner( long aNodeOid ) throws ServerAccessException;

    /**
     * @param aNodeOid node on which the file to upload shall be set
     * @param aFileName the name of the File
     * @param aNodeUpdateContainer the update container to slightly modify it without storing it to the database.
     */
    @ExecuteWriting @MethodKey( 1863 )
    public void executeWritingUploadFile( long aNodeOid, @Nullable String aFileName, @NotNull PersistentDOMNodeUpdateContainer aNodeUpdateContainer ) throws ServerAccessException;

}
