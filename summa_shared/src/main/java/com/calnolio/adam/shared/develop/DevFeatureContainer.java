/*
 * Holds one backlog feature, and DevFeatureContainerBuilder is the only way to create it because
 * the constructor is private. The builder collects the shared fields declared in
 * AbstractDevContainerBuilder plus the feature's state, customer-request flag, relevance and two
 * time figures. build() hands the builder to the constructor, which passes it up to
 * AbstractDevContainer before copying the feature fields. A feature counts as its own feature, so
 * getFeatureObjectID reports its own object ID.
 */
package com.calnolio.adam.shared.develop;

import com.calnolio.lisa.util.Builder;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import ln.base_data.text.NameData;

/**
 * This class is used for Features that are inside the backlog
 *
 */
public class DevFeatureContainer extends AbstractDevContainer {


  /** Status of this feature */
  private ProductionState state;
  /* flag indicating if this feature is requested by customer*/
  private boolean customerRequest;
  /**relevance of this feature*/
  private double relevance;
  /** time for grooming */
  private double groomingTime;
  /** time for producing */
  private double producingTime;

  /**
   * super(builder) must run first; it copies object ID, name, new flag, owner, release, assignment
   * and team from the same builder. A field never set on the builder arrives with its default: a
   * null state, false, or 0.0.
   */
  private DevFeatureContainer(DevFeatureContainerBuilder builder) {
    super(builder);
    state = builder.state;
    customerRequest = builder.customerRequest;
    relevance = builder.relevance;
    groomingTime = builder.groomingTime;
    producingTime = builder.producingTime;
  }

  /**
   * FeatureObjectID of the parent feature. When the container is a feature, this method will return its own objectID.
   *
   * @return featureObjectID of the parent feature
   */
  @Override
  public long getFeatureObjectID() {
    // Reads the current object ID rather than a stored copy, so after a later setObjectID(42) this
    // also returns 42.
    return getObjectID();
  }

  public ProductionState getState() {
    return state;
  }

  public boolean isCustomerRequest() {
    return customerRequest;
  }

  public double getRelevance() {
    return relevance;
  }

  public double getGroomingTime() {
    return groomingTime;
  }

  public double getProducingTime() {
    return producingTime;
  }

  /**
   * Builder class implementing the builder pattern to construct DevFeatureContainers
   */
  public static class DevFeatureContainerBuilder extends AbstractDevContainerBuilder implements Builder<DevFeatureContainer> {

    private ProductionState state;
    private boolean customerRequest;
    private double relevance;
    private double groomingTime;
    private double producingTime;

    /**
     * Makes a new container on each call from the builder's current values, so setters called on
     * the builder afterwards do not affect containers already built.
     */
    @Override
    public DevFeatureContainer build() {
      return new DevFeatureContainer(this);
    }

    public DevFeatureContainerBuilder setProductionState(ProductionState state) {
      this.state = state;
      return this;
    }

    public DevFeatureContainerBuilder setIsCustomerRequest(boolean customerRequest) {
      this.customerRequest = customerRequest;
      return this;
    }

    public DevFeatureContainerBuilder setRelevance(double relevance) {
      this.relevance = relevance;
      return this;
    }

    public DevFeatureContainerBuilder setGroomingTime(double groomingTime) {
      this.groomingTime = groomingTime;
      return this;
    }

    public DevFeatureContainerBuilder setProducingTime(double producingTime) {
      this.producingTime = producingTime;
      return this;
    }

    /**
     * These overrides only narrow the return type so chains keep the feature builder type, e.g.
     * setName(n).setRelevance(0.5). The casts cannot fail because each parent setter returns this.
     */
    @Override
    public DevFeatureContainerBuilder setObjectID(long objectID) {
      return (DevFeatureContainerBuilder) super.setObjectID(objectID);
    }

    @Override
    public DevFeatureContainerBuilder setName(NameData name) {
      return (DevFeatureContainerBuilder) super.setName(name);
    }

    @Override
    public DevFeatureContainerBuilder setIsNew(boolean isNew) {
      return (DevFeatureContainerBuilder) super.setIsNew(isNew);
    }

    @Override
    public DevFeatureContainerBuilder setAssignment(Object assignment) {
      return (DevFeatureContainerBuilder) super.setAssignment(assignment);
    }

    @Override
    public DevFeatureContainerBuilder setSDTeam(Object sdTeam) {
      return (DevFeatureContainerBuilder) super.setSDTeam(sdTeam);
    }

    @Override
    public DevFeatureContainerBuilder setRelease(String release) {
      return (DevFeatureContainerBuilder) super.setRelease(release);
    }

    @Override
    public DevFeatureContainerBuilder setOwner(UserTreeDataNode owner) {
      return (DevFeatureContainerBuilder) super.setOwner(owner);
    }
  }
}
