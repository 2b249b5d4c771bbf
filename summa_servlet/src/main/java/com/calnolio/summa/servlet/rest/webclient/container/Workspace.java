package com.calnolio.summa.servlet.rest.webclient.container;

import java.util.List;

/**
 * This class contains the description of a workspace item containing certain data for UI consumption.
 */
public class Workspace {
    public long id;
    /**
     * parentId links an item to its parent; children hold the reverse direction.
     */
    public long parentId;
    public String name;
    public WorkspaceType workspaceType;
    
    /** A list of further workspace items as children of this workspace item */
    public List<Workspace> children;
}
