package com.calnolio.adam.shared.develop;

import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import ln.base_data.text.NameData;
import ln.base_locale.BaseLocaleManager;

import org.jetbrains.annotations.Nullable;

/**
 * This class provides fields and methods every {@link com.calnolio.adam.shared.develop.DevContainer} should or may have.
 */
public abstract class AbstractDevContainer extends AbstractBackLogEntryContainer implements DevContainer {

    /* owner of this feature*/
    private UserTreeDataNode owner;
    /*zugewiesener Mitarbeiter */
    private Object assignment;
    /*umsetzendes Team*/
    private Object sdTeam;

    /**
     * Kept as given; no format is checked, and it is null when the builder never set it.
     */
    private String release;

    /**
     * Copies every builder field once, so later builder changes do not reach the container. Fields
     * the builder never set arrive as objectID 0, isNew false and null references.
     */
    public AbstractDevContainer(AbstractDevContainerBuilder builder) {
        super(builder.objectID, builder.name, builder.isNew);
        owner = builder.owner;
        release = builder.release;
        assignment = builder.assignment;
        sdTeam = builder.sdTeam;
    }

    /**
     * FeatureObjectID of the parent feature. When the container is a feature, this method will return its own objectID.
     *
     * @return featureObjectID of the parent feature
     */
    @Override
    public abstract long getFeatureObjectID();

    /**
     * {ln.base_data.objects.DataObjectID} the containerObject is assigned to
     */
    @Override
    @Nullable
    public Object getAssignment() {
        return assignment;
    }

    /**
     * {ln.base_data.objects.DataObjectID} of the team that is working on the development
     */
    @Override
    @Nullable
    public Object getSDTeam() {
        return sdTeam;
    }

    /**
     * release of this Container.
     *
     * @return release represented by a string
     */
    @Override
    public String getRelease() {
        return release;
    }

    /**
     * customer this entry belongs to
     */
    @Override
    public UserTreeDataNode getOwner() {
        // Null when the builder never set an owner.
        return owner;
    }

    /**
     * Builder class implementing the builder pattern to construct AbstractDevContainers
     */
    public abstract static class AbstractDevContainerBuilder {

        private long objectID;
        private UserTreeDataNode owner;
        private Object assignment;
        private Object sdTeam;
        private NameData name;
        private String release;
        private boolean isNew;

        /**
         * Setters return this so calls can be chained; subclasses override them only to narrow the
         * return type.
         */
        public AbstractDevContainerBuilder setObjectID(long objectID){
            this.objectID = objectID;
            return this;
        }

        public AbstractDevContainerBuilder setName(NameData name){
            this.name = name;
            return this;
        }

        public AbstractDevContainerBuilder setIsNew(boolean isNew){
            this.isNew = isNew;
            return this;
        }

        public AbstractDevContainerBuilder setAssignment(Object assignment) {
            this.assignment = assignment;
            return this;
        }

        public AbstractDevContainerBuilder setSDTeam(Object sdTeam) {
            this.sdTeam = sdTeam;
            return this;
        }

        public AbstractDevContainerBuilder setRelease(String release) {
            this.release = release;
            return this;
        }

        public AbstractDevContainerBuilder setOwner(UserTreeDataNode owner) {
            this.owner = owner;
            return this;
        }

        @Override
        public String toString() {
            // Throws a NullPointerException if setName was never called, which also affects log or
            // debugger output of an incomplete builder.
            return name.format(BaseLocaleManager.getDataFormatContext()).stringValue();
        }
    }
}
