/*
 * Describes one ticket under a feature. Id, name and new flag pass to
 * AbstractBackLogEntryContainer; feature and release satisfy FeatureDependentContainer; the
 * remaining fields record number, category, team, sprint, tags, state, captain, crew, and planned
 * versus actual time. Every field is final and set once by the private constructor, which is
 * reached only through TicketContainerBuilder.build(). At build time the tags and crew lists are
 * copied into new ArrayLists, so the built ticket no longer shares them with whoever filled the
 * builder.
 */
package com.calnolio.adam.shared.feature;

import com.calnolio.adam.shared.develop.AbstractBackLogEntryContainer;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.util.Builder;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;

public class TicketContainer extends AbstractBackLogEntryContainer implements FeatureDependentContainer {

    private final IdentifiableView feature;
    /**
     * Defaults to 0 when the builder never sets it; nothing here checks range or uniqueness.
     */
    private final int ticketNumber;
    private final TicketCategory category;
    private final String team;
    private final String release;
    private final String sprint;
    private final List<String> tags;
    private final TicketState state;
    private final String captain;
    private final List<String> crew;
    /**
     * planTime and actualTime are plain doubles with no unit or range check; both are 0.0 when
     * left unset.
     */
    private final double planTime;
    private final double actualTime;

    /**
     * Tags and crew must be set to non-null lists before build(), since copying a null list throws
     * NullPointerException. A Name that is not a NameData makes the cast fail with
     * ClassCastException.
     */
    private TicketContainer(final TicketContainerBuilder builder) {
        super(builder.objectId, (NameData) builder.name, builder.isNew);
        this.feature = builder.feature;
        this.ticketNumber = builder.ticketNumber;
        this.category = builder.category;
        this.team = builder.team;
        this.release = builder.release;
        this.sprint = builder.sprint;
        this.tags = new ArrayList<>(builder.tags);
        this.state = builder.state;
        this.captain = builder.captain;
        this.crew = new ArrayList<>(builder.crew);
        this.planTime = builder.planTime;
        this.actualTime = builder.actualTime;
    }

    @Override
    public IdentifiableView getFeature() {
        return feature;
    }

    public int getTicketNumber() {
        return ticketNumber;
    }

    public TicketCategory getCategory() {
        return category;
    }

    public String getTeam() {
        return team;
    }

    @Override
    public String getRelease() {
        return release;
    }

    public String getSprint() {
        return sprint;
    }

    /**
     * Returns the internal list; the field is final, but its contents can still be changed by
     * callers, and the same applies to getCrew.
     */
    public List<String> getTags() {
        return tags;
    }

    public TicketState getState() {
        return state;
    }

    public String getCaptain() {
        return captain;
    }

    public List<String> getCrew() {
        return crew;
    }

    public double getPlanTime() {
        return planTime;
    }

    public double getActualTime() {
        return actualTime;
    }

    /**
     * Each build() creates a new ticket from the builder's current values, so one builder can
     * produce several tickets that differ only in the fields changed between calls.
     */
    public static class TicketContainerBuilder implements Builder<TicketContainer> {
        private long objectId;
        private boolean isNew;
        private Name name;
        private IdentifiableView feature;
        private int ticketNumber;
        private TicketCategory category;
        private String team;
        private String release;
        private String sprint;
        private List<String> tags;
        private TicketState state;
        private String captain;
        private List<String> crew;
        private double planTime;
        private double actualTime;

        @Override
        public TicketContainer build() {
            return new TicketContainer(this);
        }

        public TicketContainerBuilder setObjectID(long oid) {
            this.objectId = oid;
            return this;
        }

        public TicketContainerBuilder setName(Name name) {
            this.name = name;
            return this;
        }

        public TicketContainerBuilder setIsNew(boolean isNew) {
            this.isNew = isNew;
            return this;
        }

        public TicketContainerBuilder setFeature(IdentifiableView feature) {
            this.feature = feature;
            return this;
        }

        public TicketContainerBuilder setTicketNumber(int ticketNumber) {
            this.ticketNumber = ticketNumber;
            return this;
        }

        public TicketContainerBuilder setCategory(TicketCategory category) {
            this.category = category;
            return this;
        }

        public TicketContainerBuilder setTeam(String team) {
            this.team = team;
            return this;
        }

        public TicketContainerBuilder setRelease(String release) {
            this.release = release;
            return this;
        }

        public TicketContainerBuilder setSprint(String sprint) {
            this.sprint = sprint;
            return this;
        }

        /**
         * Stores only the reference; the copy is taken in build(), so edits to this list before
         * build() are included.
         */
        public TicketContainerBuilder setTags(List<String> tags) {
            this.tags = tags;
            return this;
        }

        public TicketContainerBuilder setState(TicketState state) {
            this.state = state;
            return this;
        }

        public TicketContainerBuilder setCaptain(String captain) {
            this.captain = captain;
            return this;
        }

        public TicketContainerBuilder setCrew(List<String> crew) {
            this.crew = crew;
            return this;
        }

        public TicketContainerBuilder setPlanTime(double planTime) {
            this.planTime = planTime;
            return this;
        }

        public TicketContainerBuilder setActualTime(double actualTime) {
            this.actualTime = actualTime;
            return this;
        }
    }
}
