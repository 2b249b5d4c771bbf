/*
 * Lets one node type present itself as a consolidation, smart-accounting or generic application
 * resource, choosing from getProgramType which parent interface's default to use. Path segment,
 * parent resource and the child resource under "P" all switch on the same type, so the three stay
 * consistent for a given node. Any type value other than the three handled ones raises
 * IllegalArgumentException.
 */
package com.calnolio.summa.database.apps;

import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes.ConsolidationApplicationRQLCapable;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes.SmartAccountingApplicationRQLCapable;
import com.calnolio.summa.database.model.workspace.rql.ApplicationRQLCapable;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;

public interface AppNodeDomainActions extends ConsolidationApplicationRQLCapable, SmartAccountingApplicationRQLCapable, ApplicationRQLCapable {

  /**
   * {@inheritDoc}
   * <p>
   * NOTE: path segment is determined by {@link #getProgramType()}.
   */
  @Override default URIPathSegment getPathSegment() {
    // Each case calls the chosen interface's default explicitly. All three super-interfaces supply
    // one, and Java requires this override to pick between them.
    switch (getProgramType()) {
      case CONSOLIDATION:
        return ConsolidationApplicationRQLCapable.super.getPathSegment();
      case SMART_ACCOUNTING:
        return SmartAccountingApplicationRQLCapable.super.getPathSegment();
      case OTHER:
        return ApplicationRQLCapable.super.getPathSegment();
      default:
        // Reached only by a ProgramType constant that is not listed above.
        throw new IllegalArgumentException("snh: unknown ProgramType: " + getProgramType());
    }
  }

  /**
   * {@inheritDoc}
   * <p>
   * NOTE: parent resource is determined by {@link #getProgramType()}.
   */
  @Override default Resource getParentResource() {
    switch (getProgramType()) {
      case CONSOLIDATION:
        return ConsolidationApplicationRQLCapable.super.getParentResource();
      case SMART_ACCOUNTING:
        return SmartAccountingApplicationRQLCapable.super.getParentResource();
      case OTHER:
        return ApplicationRQLCapable.super.getParentResource();
      default:
        throw new IllegalArgumentException("snh: unknown ProgramType: " + getProgramType());
    }
  }

  /**
   * Delegate to implementation manager depending on ProgramType.
   */
  @Child("P")
  default Resource getChild() {
    // The child is the IMDB-modules RQL manager of the interface matching the program type.
    switch (getProgramType()) {
      case CONSOLIDATION:
        return ConsolidationApplicationRQLCapable.super.getConsolidationApplicationIMDBModulesRQLManager();
      case SMART_ACCOUNTING:
        return SmartAccountingApplicationRQLCapable.super.getSmartAccountingApplicationIMDBModulesRQLManager();
      case OTHER:
        return ApplicationRQLCapable.super.getAppIMDBModulesRQLManager();
      default:
        throw new IllegalArgumentException("snh: unknown ProgramType: " + getProgramType());
    }
  }

  /**
   * Drives all three switches; a value outside the three handled constants makes each of them
   * throw.
   */
  ProgramNode.ProgramType getProgramType();

  default NameData.NameDataType getNameDataType() {
    // Names of these nodes use the plain Name type.
    return Name.TYPE;
  }

}
