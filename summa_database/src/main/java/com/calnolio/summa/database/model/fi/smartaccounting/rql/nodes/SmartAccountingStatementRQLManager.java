/*
 * Serves the REST resource that lists and creates Smart Accounting statements. Every operation is
 * first gated by checkLicenseModule, which requires both the FI_BASIS and FAST_CLOSE licenses.
 * read walks the Smart Accounting workspace along the accounting-area dimension and writes one
 * response row per statement found. create builds a SmartAccountingFinancialStatementNode from the
 * request and attaches it under a parent the caller may change. Checked exceptions raised inside
 * the tree-walk callback are rethrown unchecked through sneakyThrow.
 */
package com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.rql.RQLDirectoryElement;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.database.model.datalevel.rql.MonthRangeRestUtil;
import com.calnolio.summa.database.model.fi.FIUtil;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.SmartAccountingStatementRQLUtil;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes._message._SmartAccountingStatementRQLManager;
import com.calnolio.summa.database.model.smartaccounting.SmartAccountingFinancialStatementNode;

import java.util.EnumSet;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Bool;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import lombok.SneakyThrows;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

public class SmartAccountingStatementRQLManager extends AbstractDynamicRQLResourceManager<SmartAccountingStatementRQLCapable> implements LicenseModuleCheckerCapable, DefaultObjectGraphMember {

  private static int counter = 0;
  /**
   * Holds the same string that getIdentificationName returns.
   */
  public static String ID = "SmartAccountingStatementRQLManager";

  public SmartAccountingStatementRQLManager() {
    super("KOP");
  }

  /**
   * allLicensesMatch is given both modules in one set, so the call fails if either one is missing,
   * and the message names both.
   */
  @Override
  @SneakyThrows
  public void checkLicenseModule() {
      // throws an exception, if required licenses are missing
      if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.FI_BASIS, LicenseModule.FAST_CLOSE))) {
        throw new IllegalUserActionException(
            UIText.textDE("Ihnen fehlen die Lizenzen '%1' und '%2', um Smart Accounting verwenden" +
                " zu können!")
                .param("%1", LicenseModule.FI_BASIS.getTechnicalName())
                .param("%2", LicenseModule.FAST_CLOSE.getTechnicalName())
                .build()
        );
      }
  }

  /**
   * The cast assumes readResource resolved the segment to a statement; any other resource type
   * fails with a ClassCastException.
   */
  @Child
  public SmartAccountingStatementRQLCapable getChild(URIPathSegment segment) throws OperationException {
    return (SmartAccountingStatementRQLCapable) readResource(segment, this);
  }

  @Read
  public void read(_SmartAccountingStatementRQLManager.Read response) throws ResourceException {
    // The callback is invoked for every element in the walk, but only statement elements produce
    // rows; each setStatement is followed by write, so rows appear in walk order.
    FIUtil.walkThroughTimelevelAndFinancialDimTree(SmartAccountingStatementRQLUtil.findSmartAccountingWorkspace(), TreeDimension.ACCOUNTING_AREA,
        element -> {
          try {
            if (element instanceof SmartAccountingStatementRQLCapable) {
              response.setSmartAccountingStatementRQLCapable((SmartAccountingStatementRQLCapable) element);
              response.write();
            }
          } catch (Throwable thrown) {
            // the callback cannot declare checked exceptions, so they are passed on unchecked
            throw sneakyThrow(thrown);
          }
        });

    // Runs after the walk has finished, so that the response's own row data comes after the
    // statement rows.
    response.fillRowData();
  }

  @Create
  @SneakyThrows
  public SmartAccountingStatementRQLCapable create(_SmartAccountingStatementRQLManager.Create create) throws ResourceException {
      Name name = create.getName();
      MonthRange range = MonthRangeRestUtil.createMonthRange(create.getPeriodFrom(), create.getPeriodTo());
      // An absent continueIfFailure flag defaults to FALSE.
      boolean continueIfFailure = create.getContinueIfFailure(Bool.FALSE).booleanValue();
      // The cast requires the request's Name to be a NameData instance. The node is built before
      // the parent and access checks, so it is discarded if either check throws.
      SmartAccountingFinancialStatementNode smartAccountingFinancialStatementNode = new SmartAccountingFinancialStatementNode((NameData) name, range, continueIfFailure);

      RQLDirectoryElement parent = (RQLDirectoryElement) create.getParent();
      // Throws if the caller lacks STRUCTURE_WRITE on the parent, so nothing is added to the tree.
      parent.checkAccess(Resource.AccessType.STRUCTURE_WRITE);
      // A null result means the parent cannot hold the node; the user then gets the German message
      // that names the requested statement.
      Node parentNode = SmartAccountingStatementRQLUtil.getUnwrapParent(parent);
      if (parentNode != null) {
          parentNode.addChild(smartAccountingFinancialStatementNode);
      } else {
        throw new IllegalUserActionException(
            UIText.textDE("Bitte geben Sie ein Elternelement für den Einzelabschluss '%1' an!")
                .param("%1", create.getName())
                .build()
        );
      }
      return smartAccountingFinancialStatementNode;
  }

  @Override
  public String getIdentificationName() {
    return "SmartAccountingStatementRQLManager";
  }

  /**
   * Both element constructors pass their argument straight to the superclass and set no state of
   * their own.
   */
  public SmartAccountingStatementRQLManager(LogConstructorElement element) {
    super(element);
  }

  public SmartAccountingStatementRQLManager(InstanceConstructorElement element) {
    super(element);
  }

  /**
   * The unchecked cast to T is erased at runtime, so any Throwable, checked or not, is thrown as
   * it is without wrapping.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
