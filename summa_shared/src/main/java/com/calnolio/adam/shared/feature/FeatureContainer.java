/*
 * Describes one backlog feature for transport. Object id, name and new flag go to the
 * AbstractBackLogEntryContainer superclass; title, release, reference lists, tags, state and role
 * assignments are kept here. Instances can only be made through the nested
 * FeatureContainerBuilder, whose setters each store one value and return the builder for chaining.
 * build() hands the builder to the private constructor, which copies the three lists into new
 * ArrayLists, so later changes to a list given to the builder do not reach a built container.
 */
package com.calnolio.adam.shared.feature;

import com.calnolio.adam.shared.develop.AbstractBackLogEntryContainer;
import com.calnolio.lisa.util.Builder;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;

public class FeatureContainer extends AbstractBackLogEntryContainer {
    private String title;
    private String release;
    private List<String> normativeReferences;
    private List<String> informativeReferences;
    private List<String> tags;
    private FeatureState state;
    private String stakeholder;
    private String captain;
    private String flightMgr;
    private String solArc;
    private String swDev;
    private String qaEng;
    private String techWriter;

    /**
     * The normative references, informative references and tags must all be set to non-null lists
     * before build(). The builder leaves them null by default, and ArrayList's copy constructor
     * throws NullPointerException on null.
     */
    private FeatureContainer(final FeatureContainerBuilder builder) {
        // A Name that is not a NameData fails this cast with ClassCastException. A null name
        // passes the cast unchanged.
        super(builder.objectId, (NameData) builder.name, builder.isNew);
        this.title = builder.title;
        this.release = builder.release;
        this.normativeReferences = new ArrayList<>(builder.normativeReferences);
        this.informativeReferences = new ArrayList<>(builder.informativeReferences);
        this.tags = new ArrayList<>(builder.tags);
        this.state = builder.state;
        this.stakeholder = builder.stakeholder;
        this.captain = builder.captain;
        this.flightMgr = builder.flightMgr;
        this.solArc = builder.solArc;
        this.swDev = builder.swDev;
        this.qaEng = builder.qaEng;
        this.techWriter = builder.techWriter;
    }

    /**
     * Getters return stored values as they are; any string or state never set on the builder comes
     * back as null.
     */
    public String getTitle() {
        return title;
    }

    public String getRelease() {
        return release;
    }

    /**
     * Returns the container's own list, not a copy, so callers can change its contents in place;
     * the same holds for the informative references and tags.
     */
    public List<String> getNormativeReferences() {
        return normativeReferences;
    }

    public List<String> getInformativeReferences() {
        return informativeReferences;
    }

    public List<String> getTags() {
        return tags;
    }

    public FeatureState getState() {
        return state;
    }

    public String getStakeholder() {
        return stakeholder;
    }

    public String getCaptain() {
        return captain;
    }

    public String getFlightMgr() {
        return flightMgr;
    }

    public String getSolArc() {
        return solArc;
    }

    public String getSwDev() {
        return swDev;
    }

    public String getQaEng() {
        return qaEng;
    }

    public String getTechWriter() {
        return techWriter;
    }

    /**
     * Unset builder values default to objectId 0, isNew false and null for every reference.
     * build() can be called more than once, and each call creates a separate container from the
     * builder's current values.
     */
    public static class FeatureContainerBuilder implements Builder<FeatureContainer> {
        private long objectId;
        private Name name;
        private boolean isNew;
        private String title;
        private String release;
        private List<String> normativeReferences;
        private List<String> informativeReferences;
        private List<String> tags;
        private FeatureState state;
        private String stakeholder;
        private String captain;
        private String flightMgr;
        private String solArc;
        private String swDev;
        private String qaEng;
        private String techWriter;

        @Override
        public FeatureContainer build() {
            return new FeatureContainer(this);
        }

        public FeatureContainerBuilder setObjectID(long oid) {
            this.objectId = oid;
            return this;
        }

        public FeatureContainerBuilder setName(Name name) {
            this.name = name;
            return this;
        }

        public FeatureContainerBuilder setIsNew(boolean isNew) {
            this.isNew = isNew;
            return this;
        }

        public FeatureContainerBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public FeatureContainerBuilder setRelease(String release) {
            this.release = release;
            return this;
        }

        /**
         * Only the reference is stored here; the copy happens in build(), so changes made to this
         * list before build() are captured and later ones are not.
         */
        public FeatureContainerBuilder setNormativeReferences(List<String> normativeReferences) {
            this.normativeReferences = normativeReferences;
            return this;
        }

        public FeatureContainerBuilder setInformativeReferences(List<String> informativeReferences) {
            this.informativeReferences = informativeReferences;
            return this;
        }

        public FeatureContainerBuilder setTags(List<String> tags) {
            this.tags = tags;
            return this;
        }

        public FeatureContainerBuilder setState(FeatureState state) {
            this.state = state;
            return this;
        }

        public FeatureContainerBuilder setStakeholder(String stakeholder) {
            this.stakeholder = stakeholder;
            return this;
        }

        public FeatureContainerBuilder setCaptain(String captain) {
            this.captain = captain;
            return this;
        }

        public FeatureContainerBuilder setFlightMgr(String flightMgr) {
            this.flightMgr = flightMgr;
            return this;
        }

        public FeatureContainerBuilder setSolArc(String solArc) {
            this.solArc = solArc;
            return this;
        }

        public FeatureContainerBuilder setSwDev(String swDev) {
            this.swDev = swDev;
            return this;
        }

        public FeatureContainerBuilder setQaEng(String qaEng) {
            this.qaEng = qaEng;
            return this;
        }

        public FeatureContainerBuilder setTechWriter(String techWriter) {
            this.techWriter = techWriter;
            return this;
        }
    }
}
