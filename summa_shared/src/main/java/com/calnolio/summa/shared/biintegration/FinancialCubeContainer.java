/*
 * Serializable, changeable snapshot of a financial cube: its name, description, object ID, type
 * and URI path. Values are copied into it from a FinancialCubeTreeDataNode, and a node can be
 * built from it again. An object ID of -1 marks an empty container. The no-arg constructor
 * produces one, and isValid reports it as false.
 */
package com.calnolio.summa.shared.biintegration;

import java.io.Serializable;

import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

public class FinancialCubeContainer implements Serializable {



    private NameData name;
    private String description;
    private long objectID;
    private CubeType cubeType;
    private URIPath uriPath;



    public FinancialCubeContainer(@NotNull NameData name, String description, long objectID, CubeType cubeType, URIPath uriPath) {
        this.name = name;
        this.description = description;
        this.objectID = objectID;
        this.cubeType = cubeType;
        this.uriPath = uriPath;
    }

    /**
     * Empty placeholder: name, description and type are null, the object ID is -1 and the path is
     * NIL.
     */
    public FinancialCubeContainer() {
        this.name = null;
        this.description = null;
        objectID = -1;
        cubeType = null;
        this.uriPath = URIPath.NIL;
    }

    public boolean isValid() {
        return (objectID != -1);
    }

    @NotNull
    public NameData getName() {
        return name;
    }

    public long getObjectID() {
        return objectID;
    }

    public CubeType getCubeType() {
        return cubeType;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Copies every field from the node, the object ID included. A node built from an empty
     * container therefore brings -1 back and leaves the container invalid.
     */
    public void updateBy(final FinancialCubeTreeDataNode node) {
        this.name = node.getNameData();
        this.description = node.getDescription();
        this.cubeType = node.getType();
        this.objectID = node.getObjectID();
        this.uriPath = node.getUriPath();
    }

    public URIPath getUriPath() {
        return uriPath;
    }

    @Override
    public String toString() {
        // The display text comes from the name through the formatting context.
        return DisplayDataFormatContextManager.toDisplayString(getName());
    }



}
