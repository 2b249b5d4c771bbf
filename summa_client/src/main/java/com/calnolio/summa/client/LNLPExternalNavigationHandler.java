/*
 * Turns URLs passed from outside the running client into navigation events by way of a
 * single-instance mechanism. The SingleInstance set is built lazily and stored in the application
 * cache under CACHE_ID, so later calls reuse it. executeStart attaches the activation listener to
 * each instance and then navigates to the initial URL taken from the program environment.
 * executeStop detaches the listener and destroys each instance. navigateToUrl first records a URL
 * as the current initial URL and then notifies navigation listeners.
 */
package com.calnolio.summa.client;

import com.calnolio.lisa.application.installation.InstallationApplicationPathes;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.program.ProgramEnvironment;
import com.calnolio.sarah.client.DefaultExternalNavigationHandler;
import com.calnolio.singleinstance.SingleInstance;
import com.calnolio.singleinstance.SingleInstanceListener;
import com.calnolio.singleinstance.SingleInstanceManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import ln.application.Application;
import ln.application.cache.CacheID;
import ln.application.cache.CacheOwner;
import ln.application.cache.CollectionBasedCacheContent;
import ln.base_data.text.Text;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LNLPExternalNavigationHandler extends DefaultExternalNavigationHandler implements CacheOwner<CollectionBasedCacheContent<Set<SingleInstance>>> {
    /**
     * Key under which the single-instance set is stored in the application cache.
     */
    public static final CacheID CACHE_ID = new CacheID(LNLPExternalNavigationHandler.class);
    /**
     * Runs on the Swing event thread. Only the first parameter is used, and it must start with the
     * CalnoLio protocol. Empty, null or foreign values are logged and ignored.
     */
    private final SingleInstanceListener activationListener = (parameters) -> {
        SwingUtilities.invokeLater(() -> {
            if (parameters != null && parameters.length != 0) {
                if (parameters.length > 1) {
                    Logger.warning(Text.safeValueOf(String.format("Received activate with too many parameters. ('%s')%nNavigating to first parameter.", Arrays.toString(parameters))));
                }

                String uri = parameters[0];
                if (uri != null && InternalURL.startsWithCalnoLioProtocol(uri)) {
                    this.navigateToUrl(uri);
                } else {
                    Logger.warning(Text.safeValueOf(String.format("Navigation aborted. '%s' is not a valid goto uri.", uri)));
                }
            } else {
                Logger.warning(Text.valueOf("Received activation with empty parameters"));
            }
        });
    };

    /**
     * Stores the URL derived from the program environment so that executeStart can navigate to it.
     */
    LNLPExternalNavigationHandler(@NotNull ProgramEnvironment programEnvironment) {
        this.updateInitialNavigationUrl(createInitialNavigationUrl(programEnvironment));
    }

    public CacheID getCacheID() {
        return CACHE_ID;
    }

    @Override
    public CollectionBasedCacheContent<Set<SingleInstance>> getCacheContent() {
        // A null result means nothing is cached under CACHE_ID yet. Only then is a single instance
        // initialised and added to the cache, so later calls return that same content.
        CollectionBasedCacheContent content = (CollectionBasedCacheContent) CacheOwner.super.getCacheContent();
        if (content == null) {
            try {
                // The installation directory is passed to the single-instance setup, which
                // requires the application paths to be InstallationApplicationPathes. An
                // IOException from the setup is rethrown unchecked.
                content = new CollectionBasedCacheContent(Collections.singleton(SingleInstanceManager.initSingleInstance(((InstallationApplicationPathes)Application.getApplicationPaths()).getInstallationDir(), Logger::fatal)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }

            Application.getApplicationCache().addCacheContent(this.getCacheID(), content);
        }

        return content;
    }

    /**
     * The listener is registered before the initial navigation fires, so activations arriving
     * during startup are not lost. The superclass start runs last.
     */
    @Override
    protected void executeStart() {
        ((Set)this.getCacheContent().getCollection()).forEach((Consumer<SingleInstance>) (instance) -> {
            instance.addSingleInstanceListener(this.activationListener);
        });
        // The initial URL may be null, and it is passed on unchanged.
        this.navigateToUrl(this.getInitialNavigationURL());
        super.executeStart();
    }

    /**
     * If destroying one instance fails, the error is logged and the loop goes on with the others.
     * The superclass stop always runs afterwards.
     */
    @Override
    protected void executeStop() {
        ((Set)this.getCacheContent().getCollection()).forEach((Consumer<SingleInstance>) (instance) -> {
            instance.removeSingleInstanceListener(this.activationListener);

            try {
                instance.destroy();
            } catch (IOException e) {
                Logger.fatal(Text.valueOf("Deletion of single instance failed!"), e);
            }

        });
        super.executeStop();
    }

    /**
     * Updating the initial URL first makes getInitialNavigationURL report the latest target once
     * the event has fired.
     */
    private void navigateToUrl(@Nullable String uri) {
        this.updateInitialNavigationUrl(uri);
        this.fireNavigationPerformed(uri);
    }
}
