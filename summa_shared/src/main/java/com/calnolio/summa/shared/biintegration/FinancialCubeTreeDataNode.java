/*
 * Tree node for a financial cube, built either from raw values or from a FinancialCubeContainer.
 * Its icon stacks a base symbol with a status symbol. The status layer is the error icon when the
 * cube is invalid, and otherwise the cube type's symbol. It is chosen once, in the constructor.
 * updateBy copies type, description and validity from another cube node without rebuilding the
 * icon. stripToTreeDataNode makes a copy that keeps the already stacked icon.
 */
package com.calnolio.summa.shared.biintegration;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.lisa.util.Resources;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

public class FinancialCubeTreeDataNode extends TreeDataNode {

    private CubeType cubeType;
    private String description;
    private boolean valid;



    public FinancialCubeTreeDataNode(long objectID, @NotNull NameData data, String description, String delegateClass, CubeType cubeType, boolean valid,
                                     @NotNull Symbol symbol, int rowFormatID, URIPath uriPath) {
        super(objectID, data, delegateClass, uriPath);

        // Validity and type must be assigned before getStatusSymbol runs below, because it reads
        // both.
        this.valid = valid;
        this.cubeType = cubeType;
        this.description = description;

        // set status symbol
        final Symbol statusSym = getStatusSymbol();
        setSymbol(Symbol.createCascadingSymbol(new Symbol[]{symbol, statusSym}));

        setRowFormatID(rowFormatID);
    }

    public FinancialCubeTreeDataNode(final FinancialCubeContainer fcc) {
        // A node built from a container always gets the view cube class name as its delegate
        // class.
        super(fcc.getObjectID(), fcc.getName(),
                "com.calnolio.summa.database.model.biintegration.financialcubes.FinancialViewCube",
                fcc.getUriPath());
        this.cubeType = fcc.getCubeType();
        // A container with object ID -1 makes this node invalid, so the node shows the error icon.
        this.valid = fcc.isValid();
        this.description = fcc.getDescription();


        setSymbol(Symbol.createCascadingSymbol(new Symbol[]{Symbol.BII_CUBES_BLUE, getStatusSymbol()}));
        setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
    }



    public void setType(CubeType cubeType) { this.cubeType = cubeType; }

    public CubeType getType() {
        return cubeType;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public void updateBy(Updatable updatable) {
        super.updateBy(updatable);
        if(updatable instanceof FinancialCubeTreeDataNode) {
            this.cubeType = ((FinancialCubeTreeDataNode)updatable).cubeType;
            this.description = ((FinancialCubeTreeDataNode)updatable).description;
            this.valid = ((FinancialCubeTreeDataNode)updatable).valid;
        }
    }

    @Override
    public TreeDataNode stripToTreeDataNode() {
        FinancialCubeTreeDataNode node = new FinancialCubeTreeDataNode(getObjectID(), getNameData(), getDescription(), getDelegateClass(), getType(), this.valid, getSymbol(), getRowFormatID(), getUriPath());
        // keep the already cascaded symbol instead of layering the status symbol again
        node.setSymbol(getSymbol());
        if (isShowChangeEventProtocolEnabled()) {
            node.setShowChangeEventProtocolEnabled();
        }

        return node;
    }


    /**
     * Returns the status symbol: an error symbol if the cube is invalid,
     * otherwise the symbol of its cube type.
     *
     * @return Symbol
     */
    private Symbol getStatusSymbol() {
        // An invalid node never reads the cube type. A valid node with a null type throws a
        // NullPointerException here.
        if (!valid)
            return Symbol.SMALL_ERROR_16;
        else
            return cubeType.getSymbol();
    }

}
