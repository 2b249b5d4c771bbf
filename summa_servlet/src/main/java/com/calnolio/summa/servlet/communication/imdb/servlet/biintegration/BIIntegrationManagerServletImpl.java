/*
 * Servlet endpoint that creates BI integration objects (dimension subsets, virtual databases and
 * view cubes) under a folder looked up by id, and reads dimension subset containers. Each create
 * method builds the object from a name, using a private switch on the requested enum where there
 * is one, then attaches it with setParent and returns nothing. Reads either pass straight to the
 * root's BIIntegrationManager or map a cube's dimensions to their containers.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.biintegration;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.biintegration.financialcubes.FinancialCubeFolder;
import com.calnolio.summa.database.model.biintegration.financialcubes.FinancialViewCube;
import com.calnolio.summa.database.model.biintegration.financialdimensions.AccountDimensionSubset;
import com.calnolio.summa.database.model.biintegration.financialdimensions.ConsolidatableDimensionSubset;
import com.calnolio.summa.database.model.biintegration.financialdimensions.DefaultDimensionSubset;
import com.calnolio.summa.database.model.biintegration.financialdimensions.FinancialDimensionFolder;
import com.calnolio.summa.database.model.biintegration.financialdimensions.FinancialDimensionSubset;
import com.calnolio.summa.database.model.biintegration.financialdimensions.LegalEntityPartnerDimensionSubset;
import com.calnolio.summa.database.model.biintegration.financialdimensions.PeriodDimensionSubset;
import com.calnolio.summa.database.model.biintegration.virtualdatabases.VirtualDatabase;
import com.calnolio.summa.database.model.biintegration.virtualdatabases.VirtualDatabaseFolder;
import com.calnolio.summa.shared.biintegration.CubeType;
import com.calnolio.summa.shared.biintegration.DimensionType;
import com.calnolio.summa.shared.biintegration.FinancialDimensionSubsetContainer;
import com.calnolio.summa.shared.communication.servlet.imdb.BIIntegrationManagerServlet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BIIntegrationManagerServletImpl extends AbstractIMDBServlet implements BIIntegrationManagerServlet {

  @Override
  public void createFinancialDimensionSubset(long parentFolderId, @NotNull Name content, @NotNull DimensionType dimension) {
    // The id must name a FinancialDimensionFolder; any other object fails the cast with
    // ClassCastException before a subset is built.
    FinancialDimensionFolder parentFolder = (FinancialDimensionFolder) IdentifiableManager.current().getIdentifiableThrowRuntimeException(parentFolderId);
    // The subset is built first and only then given its parent, so an unsupported dimension type
    // throws before anything is attached.
    createDimensionSubset(content, dimension).setParent(parentFolder);
  }

  @Override
  public void createVirtualDatabase(long parentFolderId, @NotNull Name virtualDatabaseName) {
    VirtualDatabaseFolder parentFolder = (VirtualDatabaseFolder) IdentifiableManager.current().getIdentifiableThrowRuntimeException(parentFolderId);
    VirtualDatabase created = new VirtualDatabase(virtualDatabaseName);
    created.setParent(parentFolder);
  }

  @Override
  public void createFinancialViewCube(long parentFolderId, @NotNull Name content, @NotNull CubeType dimension) {
    FinancialCubeFolder parentFolder = (FinancialCubeFolder) IdentifiableManager.current().getIdentifiableThrowRuntimeException(parentFolderId);
    createCube(content, dimension).setParent(parentFolder);
  }

  @NotNull
  @Override
  public List<FinancialDimensionSubsetContainer> readFinancialDimensionSubsetContainers(@Nullable DimensionType forDimension) {
    // A null forDimension is passed through unchanged; the manager decides what null selects.
    return SummaRoot.current().getBIIntegrationManager()
      .readFinancialDimensionContainer(forDimension);
  }

  @Override
  public @NotNull List<FinancialDimensionSubsetContainer> readFinancialDimensionSubsetContainersForCube(long viewCubeId) {
    // A negative id, such as -1, returns an empty list without any lookup; zero and positive ids
    // go to the lookup.
    if (viewCubeId < 0) { return Collections.emptyList(); }
    // In the non-negative branch the caller gets a fresh ArrayList it may modify, unlike the list
    // from Collections.emptyList() above.
    List<FinancialDimensionSubsetContainer> result = new ArrayList<>();
    result.addAll(
      ((FinancialViewCube) IdentifiableManager.current()
        .getIdentifiableThrowRuntimeException(viewCubeId))
        .getDimensions().stream()
        .map(FinancialDimensionSubset::getDimensionContainer)
        .collect(Collectors.toList()));
    return result;
  }

  /**
   * Only VIEW is mapped; switching on a null dimension throws NullPointerException before the case
   * is checked.
   */
  private FinancialViewCube createCube(@NotNull Name content, @NotNull CubeType dimension) {
    switch (dimension) {
      case VIEW:
        return new FinancialViewCube(content);
    }
    // Reached by any CubeType constant other than VIEW.
    throw new IllegalStateException("snh: unknown CubeType!");
  }

  /**
   * ACCOUNT, CONSOLIDATIONUNIT, PERIOD and LEGALENTITYPARTNER each get their own subset class; the
   * five types listed after them share DefaultDimensionSubset, which also stores the type. For
   * example, PERIOD yields a PeriodDimensionSubset, while YEARTODATE yields
   * DefaultDimensionSubset(content, YEARTODATE).
   */
  private FinancialDimensionSubset createDimensionSubset(@NotNull Name content, @NotNull DimensionType dimension) {
    switch (dimension) {
      case ACCOUNT:
        return new AccountDimensionSubset(content);
      case CONSOLIDATIONUNIT:
        return new ConsolidatableDimensionSubset(content);
      case PERIOD:
        return new PeriodDimensionSubset(content);
      case LEGALENTITYPARTNER:
        return new LegalEntityPartnerDimensionSubset(content);
      case DATALEVEL:
      case DISPLAYCURRENCY:
      case ADJUSTMENTLEVEL:
      case TRANSACTIONTYPE:
      case YEARTODATE:
        return new DefaultDimensionSubset(content, dimension);
    }
    // Reached by any DimensionType constant not listed in the switch.
    throw new IllegalStateException("snh: Unknown DimensionSubsetType!");
  }
}
