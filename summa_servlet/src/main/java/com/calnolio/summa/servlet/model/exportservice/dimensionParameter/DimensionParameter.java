/*
 * Immutable base holder for one exported dimension member: its object id, its display name and an
 * attribute name.
 */
package com.calnolio.summa.servlet.model.exportservice.dimensionParameter;

public class DimensionParameter {

    private final long oid;
    private final String name;
    /**
     * The exporter passes the member's GMT attribute value here, and formatLine writes it next to
     * the name.
     */
    private final String attributeName;

    public DimensionParameter(long oid, String name, String attributeName) {
        super();
        this.oid = oid;
        this.name = name;
        this.attributeName = attributeName;
    }

    public long getOid() {
        return oid;
    }

    public String getName() {
        return name;
    }

    public String getAttributeName() {
        return attributeName;
    }
}
