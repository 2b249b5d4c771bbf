/*
 * Builds and describes the dimensions of an LNOLAPCube from a FinancialDimensionSubset.
 * createDimension first looks up the subset's object ID in the LNOLAPDatabase and returns the
 * cached dimension if one exists. Otherwise it picks the subclass from the dimension type and
 * registers the new instance before returning it. The constructor reads the ID, name, type,
 * description and attribute containers from the subset once. Equality then rests on object ID and
 * concrete class, and each dimension exposes exactly one subclass-supplied hierarchy.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure.dimension;

import com.calnolio.base.collection.JdkCollectionBridge;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.summa.database.model.biintegration.caching.LNOLAPException;
import com.calnolio.summa.database.model.biintegration.caching.structure.LNOLAPCube;
import com.calnolio.summa.database.model.biintegration.caching.structure.LNOLAPDatabase;
import com.calnolio.summa.database.model.biintegration.financialdimensions.FinancialDimensionSubset;
import com.calnolio.summa.shared.biintegration.DimensionAttributeContainer;
import com.calnolio.summa.shared.biintegration.DimensionType;

import ln.base_binding.object.ObjectProperty;
import ln.base_binding.object.SimpleObjectProperty;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.modeling.cube.Dimension;
import ln.modeling.cube.DimensionMember;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dimension of {@link LNOLAPCube}.
 */
public abstract class LNOLAPDimension implements Dimension {
    /**
     * The subset's object ID serves as the cache key in LNOLAPDatabase and is the only field
     * compared by equals and hashCode.
     */
    private final long objectID;
    @NotNull
    private final ObjectProperty<Name> nameProperty;
    @NotNull
    private final ObjectProperty<Text> idProperty;
    @NotNull
    private final DimensionType dimensionType;
    @NotNull
    private String description;
    @NotNull
    private WList<DimensionAttributeContainer> attributes;

    protected boolean isInitialized = false;

    @NotNull
    public static LNOLAPDimension createDimension(@NotNull FinancialDimensionSubset subset,
                                                  @NotNull LNOLAPDatabase database) {
        // A cache hit returns the existing instance, so repeated calls for the same subset yield
        // the same object whatever its type.
        if (database.containsDimension(subset.getObjectID())) {
            return database.getCachedDimension(subset.getObjectID());
        }
        LNOLAPDimension dimension;
        switch (subset.getType()) {
            case ACCOUNT:
                dimension = new LNOLAPAccountDimension(subset);
                break;
            case PERIOD:
                dimension = new LNOLAPPeriodDimension(subset);
                break;
            case CONSOLIDATIONUNIT:
                dimension = new LNOLAPConsolidatableDimension(subset);
                break;
            case LEGALENTITYPARTNER:
                dimension = new LNOLAPLegalEntityPartnerElementDimension(subset);
                break;
            case DISPLAYCURRENCY:
            case DATALEVEL:
            case ADJUSTMENTLEVEL:
            case TRANSACTIONTYPE:
            case YEARTODATE:
                // The five default types share one class and differ only in their stored
                // dimensionType.
                dimension = new LNOLAPDefaultDimension(subset);
                break;
            default:
                throw new IllegalStateException("snh: unknown enum type");
        }
        // The dimension is registered before it is returned, so the next call with the same subset
        // takes the cached branch above.
        database.addCachedDimension(dimension);
        return dimension;
    }

    protected LNOLAPDimension(@NotNull FinancialDimensionSubset subset) {
        this.objectID = subset.getObjectID();
        // The raw casts adapt the untyped SimpleObjectProperty to the typed fields.
        this.nameProperty = (ObjectProperty) new SimpleObjectProperty(subset.getName());
        // The ID text is the object ID in decimal, so object ID 42 gives the ID "42".
        this.idProperty = (ObjectProperty) new SimpleObjectProperty(Text.valueOf(Long.toString(objectID)));
        this.dimensionType = subset.getType();
        // The attribute containers are read from the subset only here, at construction time.
        this.attributes = WList.ofAll(JdkCollectionBridge.asYdkObjectIterable(subset.getDimensionAttributeContainerList()));
        this.description = subset.getDescription();
    }

    public int getDimensionMemberCount() {
        try {
            //for all non-specialized dimensions there is only one hierarchy
            return getLNOLAPHierarchy().getNumberOfElements();
        } catch (LNOLAPException e) {
            // The checked LNOLAPException from getLNOLAPHierarchy is rethrown unchecked, so
            // callers of the count need no handler.
            throw new IllegalStateException(e);
        }
    }

    @Override
    @NotNull
    public ObjectProperty<Name> propName() {
        return nameProperty;
    }

    @NotNull
    public ObjectProperty<Text> propID() {
        return idProperty;
    }

    public long getObjectID() {
        return objectID;
    }

    @NotNull
    public String getDescription() {
        return description;
    }

    @NotNull
    public DimensionType getDimensionType() {
        return dimensionType;
    }

    public int getPosition(@NotNull LNOLAPCube cube) {
        // The position is the index of this dimension in the cube's dimension list, found through
        // equals, that is, by object ID and class.
        return cube.getDimensions().indexOf(this);
    }


    @NotNull
    public RList<DimensionAttributeContainer> getAttributes() {
        return attributes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass is compared, an account dimension and a default dimension that share an
        // object ID are never equal.
        if (o == null || getClass() != o.getClass()) return false;

        LNOLAPDimension dimension = (LNOLAPDimension) o;

        return objectID == dimension.objectID;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit ID into 32 bits by XOR-ing its high and low halves. For example, (1L <<
        // 32) | 1 gives 0. Equal objects share objectID, so their hashes match.
        return (int) (objectID ^ (objectID >>> 32));
    }

    @NotNull
    public abstract LNOLAPHierarchy getLNOLAPHierarchy();

    @NotNull
    @Override
    public RList<LNOLAPHierarchy> propHierarchies() {
        // Always a one-element list holding the subclass's single hierarchy.
        return (RList) IList.of(getLNOLAPHierarchy());
    }

    // do not need dimension members; however, the method must exist
    @Override
    @Nullable
    public DimensionMember getDimensionMemberByIdentifier(Text identifier) {
        // Always throws, whatever the identifier.
        throw new UnsupportedOperationException("snh: LNOLAPDimension has no DimensionMember");
    }
}
