/*
 * Gives the Summa client's IDE code access to environment configuration, node resolution, closing
 * server model sessions and RQL compilation. Instances come only from createForEditor, which pairs
 * a new client environment configuration with a DefaultCachedNodeResolver. killSession talks to
 * the server through the access bridge's virtual socket, and compileRQLClasses through the RQL
 * compile servlet.
 */
package com.calnolio.summa.client.sections.project;

import com.calnolio.common.ide.credentials.IDEModelSessionKey;
import com.calnolio.common.ide.execution.DefaultCachedNodeResolver;
import com.calnolio.common.ide.external.EnvironmentConfiguration;
import com.calnolio.common.ide.external.IDEExternalAccessManager;
import com.calnolio.common.ide.java.CompilerException;
import com.calnolio.common.ide.nodes.NodeResolver;
import com.calnolio.lisa.util.compiler.CompilationResult;
import com.calnolio.lisa.util.compiler.CompilationUnit;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.sections.project.SummaClientEnvironmentConfiguration;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.ModelSessionKey;
import com.calnolio.summa.shared.communication.servlet.plain.RQLCompileServlet;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The {@link IDEExternalAccessManager} implementation for the Summa client.
 */
public final class SummaIDEExternalAccessManager implements IDEExternalAccessManager {

  /**
   * Each instance builds its own configuration, and the same object is returned on every
   * getEnvironmentConfiguration call.
   */
  private final EnvironmentConfiguration environmentConfiguration = new SummaClientEnvironmentConfiguration();
  private final NodeResolver nodeResolver;

  private SummaIDEExternalAccessManager() {
    this(new DefaultCachedNodeResolver());
  }

  /**
   * The resolver is kept for the instance's lifetime; the no-argument constructor is the only
   * caller.
   */
  private SummaIDEExternalAccessManager(final NodeResolver nodeResolver) {
    this.nodeResolver = nodeResolver;
  }

  /**
   * Creates a new {@link SummaIDEExternalAccessManager} that uses a {@link DefaultCachedNodeResolver}.
   *
   * @return a new {@link SummaIDEExternalAccessManager}
   */
  public static SummaIDEExternalAccessManager createForEditor() {
    return new SummaIDEExternalAccessManager();
  }

  @NotNull
  public EnvironmentConfiguration getEnvironmentConfiguration() {
    return environmentConfiguration;
  }

  @Override
  public NodeResolver getNodeResolver() {
    return nodeResolver;
  }

  public void killSession(@NotNull final IDEModelSessionKey modelSessionKey) {
    try {
      // Nothing happens when no one is logged in. Otherwise the key is rebuilt as model key plus
      // session ID plus the bridge's current user.
      if (getSarahAccessBridge().loggedIn()) {
        final ModelSessionKey theModelSessionKey = new ModelSessionKey(modelSessionKey.getModelKey(), modelSessionKey.getSessionID(),
                                                                       getSarahAccessBridge().getUser());
        // A ServerAccessException from any bridge call is swallowed, so killSession never reports
        // a failure to its caller.
        getSarahAccessBridge().getVirtualSocket().killModelSession(theModelSessionKey);
      }
    } catch (ServerAccessException ignored) {}
  }

  public CompilationResult compileRQLClasses(final List<CompilationUnit> compilationUnits) throws CompilerException {
    try {
      return ServletAccess.get(RQLCompileServlet.class).executeCompileRQLClasses(compilationUnits);
    } catch (ServerAccessException e) {
      // Server failures are wrapped so that callers only have to handle CompilerException.
      throw new CompilerException(e);
    }
  }

  private static SarahAccessBridge getSarahAccessBridge() {
    // The bridge is looked up inside doPrivileged on each call, so killSession performs this
    // lookup up to three times.
    return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
  }
}
