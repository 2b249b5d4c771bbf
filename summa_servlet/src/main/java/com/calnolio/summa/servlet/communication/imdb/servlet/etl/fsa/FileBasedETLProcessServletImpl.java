/*
 * Answers script-node queries for the file-based ETL view on a process holder, which is either an
 * ETLProcessNode or an LNScriptDataSource. readIsETLProcessHolder is the lenient check and returns
 * false instead of throwing. The other methods look the oid up with
 * getIdentifiableThrowRuntimeException and then branch or cast on the runtime type of the result.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.etl.fsa;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.summa.database.etl.fsa.AppETLProcessNode;
import com.calnolio.summa.database.etl.fsa.DOMETLProcessNode;
import com.calnolio.summa.database.etl.fsa.ETLProcessNode;
import com.calnolio.summa.database.model.susaimport.LNScriptDataSource;
import com.calnolio.summa.shared.communication.servlet.imdb.FileBasedETLProcessServlet;
import com.calnolio.summa.shared.etl.fsa.LNFWHVersion;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FileBasedETLProcessServletImpl extends AbstractIMDBServlet implements FileBasedETLProcessServlet {

  /**
   * An unknown oid gives false rather than an exception, and so does any object of neither holder
   * type.
   */
  public boolean readIsETLProcessHolder(long etlProcessHolderOid) {
    try {
      Identifiable etlProcessHolder = IdentifiableManager.current().getIdentifiable(etlProcessHolderOid);

      return etlProcessHolder instanceof ETLProcessNode ||
             etlProcessHolder instanceof LNScriptDataSource;
    } catch (IdentifiableNotFoundException e) {
      return false;
    }
  }

  @NotNull
  public List<? extends IdentifiableView> readScriptNodeList(long etlProcessHolderOid) {
    Identifiable etlProcessHolder =
            IdentifiableManager.current().getIdentifiableThrowRuntimeException(etlProcessHolderOid);

    // DOM processes and script data sources build a view list from their script nodes, while
    // application processes expose their programs instead. An ETLProcessNode of any other subclass
    // passes readIsETLProcessHolder yet reaches the exception here.
    if (etlProcessHolder instanceof DOMETLProcessNode) {
      DOMETLProcessNode domEtlProcessNode = (DOMETLProcessNode) etlProcessHolder;
      return domEtlProcessNode.createScriptNodeViewList();

    } else if (etlProcessHolder instanceof AppETLProcessNode) {
      AppETLProcessNode appEtlProcessNode = (AppETLProcessNode) etlProcessHolder;
      return appEtlProcessNode.getProgramsAsIdentifiableViewList();

    } else if (etlProcessHolder instanceof LNScriptDataSource) {
      LNScriptDataSource lnScriptDataSource = (LNScriptDataSource) etlProcessHolder;
      return lnScriptDataSource.createScriptNodeViewList();

    } else {
      throw new IllegalArgumentException("oid '" + etlProcessHolderOid + "' does not represent an etl-process holder");
    }
  }

  @NotNull
  public JDBCDatabaseConfig readFWHDatabaseConfig(long etlProcessNodeOid) {
    // The cast is not guarded, so an LNScriptDataSource oid, although it is a valid holder, throws
    // ClassCastException here.
    ETLProcessNode etlProcessNode =
            (ETLProcessNode) IdentifiableManager.current().getIdentifiableThrowRuntimeException(etlProcessNodeOid);
    return etlProcessNode.getFinancialWarehouseDatabaseConfig();
  }

  @NotNull
  public JDBCDatabaseConfig readTemporaryFWHDatabaseConfig(long etlProcessNodeOid) {
    ETLProcessNode etlProcessNode =
            (ETLProcessNode) IdentifiableManager.current().getIdentifiableThrowRuntimeException(etlProcessNodeOid);
    return etlProcessNode.getTemporaryFinancialWarehouseDatabaseConfig();
  }

  @NotNull
  public LNFWHVersion readScriptVersion(long etlProcessNodeOid) {
    Identifiable etlProcessNode =
            IdentifiableManager.current().getIdentifiableThrowRuntimeException(etlProcessNodeOid);

    // Only an ETLProcessNode supplies a version, so an LNScriptDataSource oid is rejected with
    // IllegalArgumentException even though readIsETLProcessHolder accepts it.
    if (etlProcessNode instanceof ETLProcessNode) {
      return ((ETLProcessNode) etlProcessNode).getVersion();
    } else {
      throw new IllegalArgumentException("oid '" + etlProcessNodeOid + "' does not represent an etl-process holder");
    }
  }
}
