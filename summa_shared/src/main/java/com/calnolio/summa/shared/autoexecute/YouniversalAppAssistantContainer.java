/*
 * An assistant node container that also carries an app ID, version, broken flag, group and
 * data-level OIDs, a month range and model bytes. All of these are fixed at construction and
 * exposed only through getters.
 */
package com.calnolio.summa.shared.autoexecute;

import com.calnolio.app_base.context_provider.AppVersion;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.MonthRange;

public final class YouniversalAppAssistantContainer extends SimpleAssistantAutoExecutionContext.NodeContainer {

  private final String appId;
  private final AppVersion version;
  private final boolean broken;

  private final long groupOid;
  private final long dataLevelOid;
  private final MonthRange monthRange;
  /**
   * The byte array is neither copied in the constructor nor in getModelBytes, so writes through
   * the returned array change this container's data.
   */
  private final byte[] modelBytes;

  public YouniversalAppAssistantContainer(IdentifiableView assistantNode, String appId, AppVersion version, boolean broken, long groupOid, long dataLevelOid, MonthRange monthRange, byte[] modelBytes ) {
    super(assistantNode);
    this.appId = appId;
    this.version = version;
    this.broken = broken;
    this.groupOid = groupOid;
    this.dataLevelOid = dataLevelOid;
    this.monthRange = monthRange;
    this.modelBytes = modelBytes;
  }

  /**
   * Only delegates to the parent, returning the same node it holds.
   */
  @Override
  public IdentifiableView getAssistantNode() {
    return super.getAssistantNode();
  }

  public String getAppId() {
    return appId;
  }

  public AppVersion getVersion() {
    return version;
  }

  public boolean isBroken() {
    return broken;
  }

  public long getGroupOid() {
    return groupOid;
  }

  public long getDataLevelOid() {
    return dataLevelOid;
  }

  public MonthRange getMonthRange() {
    return monthRange;
  }

  public byte[] getModelBytes() {
    return modelBytes;
  }
}
