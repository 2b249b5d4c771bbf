/*
 * Holds one development order of the backlog, with every field final and filled once from a
 * DevOrderContainerBuilder. The builder carries the shared fields through
 * AbstractDevContainerBuilder and adds the parent feature's ID and name, the state, the order
 * type, issue references, the sprint, an important-information flag and one DevTeamContainer for
 * each of four teams. Callers chain the setters and call build(), which passes the builder to the
 * constructor; super(builder) takes the shared fields before the order fields are copied. Unlike a
 * feature, an order reports the feature ID it was given rather than its own ID.
 */
package com.calnolio.adam.shared.develop;

import com.calnolio.lisa.util.Builder;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.util.Arrays;
import java.util.List;

import ln.base_data.text.NameData;

/**
 * This class is used for DevOrder that are inside the backlog
 */
public class DevOrderContainer extends AbstractDevContainer {

    /* ID of feature which this devOrder is assigned to*/
    private final long featureObjectID;
    /* Status - use {@link DevState} */
    private final DevState state;
    /* type of order */
    private final DevOrderType devOrderType;
    /* Name of the feature which this devOrder is assigned to */
    private final NameData featureName;
    /* JIRA issue number */
    private final String jiraIssue;
    /* JIRA test issue number */
    private final String testIssue;
    /* Sprint this Order is assigned to */
    private final String sprint;
    /* Flag that shows if order has Important information */
    private final boolean importantInformation;

    /**
     * One slot per team type. A slot is null when the builder never set it. The DevTeamContainer
     * objects are shared by reference with the builder and can still change through their own
     * setters.
     */
    private final DevTeamContainer productDesignTeam;
    private final DevTeamContainer softwareDevelopmentTeam;
    private final DevTeamContainer documentationTeam;
    private final DevTeamContainer qualityAssuranceTeam;

    /**
     * Public, unlike the feature constructor, so an order can also be made by passing a builder
     * here instead of calling build(). The builder's fields are read only once, so changing the
     * builder afterwards leaves this order as it is.
     */
    public DevOrderContainer(DevOrderContainerBuilder builder) {
        super(builder);
        this.featureName = builder.featureName;
        this.featureObjectID = builder.featureObjectID;
        this.importantInformation = builder.importantInformation;
        this.sprint = builder.sprint;
        this.devOrderType = builder.devOrderType;
        this.jiraIssue = builder.jiraIssue;
        this.testIssue = builder.testIssue;
        this.state = builder.state;
        this.productDesignTeam = builder.productDesignTeam;
        this.softwareDevelopmentTeam = builder.softwareDevelopmentTeam;
        this.documentationTeam = builder.documentationTeam;
        this.qualityAssuranceTeam = builder.qualityAssuranceTeam;
    }

    @Override
    public long getFeatureObjectID() {
        // Returns the value given to setFeatureObjectID, or 0 if it was never set. It does not
        // depend on getObjectID.
        return featureObjectID;
    }

    public NameData getFeatureName() {
        return featureName;
    }

    public boolean hasImportantInformation() {
        return importantInformation;
    }

    public String getSprint() {
        return sprint;
    }

    public DevOrderType getDevOrderType() {
        return devOrderType;
    }

    public String getJIRAIssue() {
        return jiraIssue;
    }

    public String getTestIssue() {
        return testIssue;
    }

    /**
     * get all DevTeamContainer for this DevOrder
     * @return a list of DevTeamContainer
     */
    public List<DevTeamContainer> getTeams() {
        // Builds a new fixed-size list on every call, in the same order as the DevTeamType
        // constants: design, development, documentation, quality assurance. Teams that were never
        // set appear as null entries, so the size is always four. add or remove throws
        // UnsupportedOperationException, and set changes only the returned list, not this order.
        return Arrays.asList(productDesignTeam, softwareDevelopmentTeam, documentationTeam, qualityAssuranceTeam);
    }

    /**
     * get the DesignTeam
     */
    public DevTeamContainer getProductDesignTeam(){
        return productDesignTeam;
    }

    /**
     * get the DevelopmentTeam
     */
    public DevTeamContainer getSoftwareDevelopmentTeam(){
        return softwareDevelopmentTeam;
    }

    /**
     * get the DocuTeam
     */
    public DevTeamContainer getDocumentationTeam() {
        return documentationTeam;
    }

    /**
     * get the QATeam
     */
    public DevTeamContainer getQualityAssuranceTeam() {
        return qualityAssuranceTeam;
    }

    /**
     * Typed as the DevState interface, so any implementing state can be stored here. It holds
     * whatever was passed to setDevState on the builder.
     */
    public DevState getState() {
        return state;
    }

    /**
     * Builder class implementing the builder pattern to construct {@link DevOrderContainer}
     */
    public static class DevOrderContainerBuilder extends AbstractDevContainerBuilder implements Builder<DevOrderContainer> {

        private long featureObjectID;
        private DevState state;
        private DevOrderType devOrderType;
        private NameData featureName;
        private String jiraIssue;
        private String testIssue;
        private String sprint;
        private boolean importantInformation;
        private DevTeamContainer productDesignTeam;
        private DevTeamContainer softwareDevelopmentTeam;
        private DevTeamContainer documentationTeam;
        private DevTeamContainer qualityAssuranceTeam;

        /**
         * Each call makes a new order from the builder's current values, so one builder can
         * produce several orders that share the same team container objects.
         */
        @Override
        public DevOrderContainer build() {
            return new DevOrderContainer(this);
        }

        public DevOrderContainerBuilder setFeatureName(NameData featureName) {
            this.featureName = featureName;
            return this;
        }

        public DevOrderContainerBuilder setFeatureObjectID(long featureObjectID){
            this.featureObjectID = featureObjectID;
            return this;
        }

        public DevOrderContainerBuilder setHasImportantInformation(boolean importantInformation) {
            this.importantInformation = importantInformation;
            return this;
        }

        public DevOrderContainerBuilder setJIRAIssue(String jiraIssue) {
            this.jiraIssue = jiraIssue;
            return this;
        }

        public DevOrderContainerBuilder setTestIssue(String testIssue) {
            this.testIssue = testIssue;
            return this;
        }

        public DevOrderContainerBuilder setSprint(String sprint) {
            this.sprint = sprint;
            return this;
        }

        /**
         * Named setDevState rather than setState; the value given here is what getState returns.
         */
        public DevOrderContainerBuilder setDevState(DevState state) {
            this.state = state;
            return this;
        }

        /**
         * The four team setters fill the slots that getTeams and the single-team getters return.
         */
        public DevOrderContainerBuilder setProductDesignTeam(DevTeamContainer productDesignTeam) {
            this.productDesignTeam = productDesignTeam;
            return this;
        }

        public DevOrderContainerBuilder setSoftwareDevelopmentTeam(DevTeamContainer softwareDevelopmentTeam) {
            this.softwareDevelopmentTeam = softwareDevelopmentTeam;
            return this;
        }

        public DevOrderContainerBuilder setDocumentationTeam(DevTeamContainer documentationTeam) {
            this.documentationTeam = documentationTeam;
            return this;
        }

        public DevOrderContainerBuilder setQualityAssuranceTeam(DevTeamContainer qualityAssuranceTeam) {
            this.qualityAssuranceTeam = qualityAssuranceTeam;
            return this;
        }

        public DevOrderContainerBuilder setDevOrderType(DevOrderType devOrderType){
            this.devOrderType = devOrderType;
            return this;
        }

        /**
         * These overrides narrow the return type so a chain such as setName(n).setSprint(s) keeps
         * the order builder type. The casts cannot fail because each parent setter returns this.
         */
        @Override
        public DevOrderContainerBuilder setObjectID(long objectID) {
            return (DevOrderContainerBuilder) super.setObjectID(objectID);
        }

        @Override
        public DevOrderContainerBuilder setName(NameData name) {
            return (DevOrderContainerBuilder) super.setName(name);
        }

        @Override
        public DevOrderContainerBuilder setIsNew(boolean isNew) {
            return (DevOrderContainerBuilder) super.setIsNew(isNew);
        }

        @Override
        public DevOrderContainerBuilder setAssignment(Object assignment) {
            return (DevOrderContainerBuilder) super.setAssignment(assignment);
        }

        @Override
        public DevOrderContainerBuilder setSDTeam(Object sdTeam) {
            return (DevOrderContainerBuilder) super.setSDTeam(sdTeam);
        }

        @Override
        public DevOrderContainerBuilder setRelease(String release) {
            return (DevOrderContainerBuilder) super.setRelease(release);
        }

        @Override
        public DevOrderContainerBuilder setOwner(UserTreeDataNode owner) {
            return (DevOrderContainerBuilder) super.setOwner(owner);
        }
    }
}
