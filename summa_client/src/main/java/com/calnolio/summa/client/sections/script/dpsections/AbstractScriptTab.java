/*
 * Base for detail panel tabs that show a script dashboard for the currently selected object. While
 * the tab is active it listens to the script property and any additional properties of the section
 * model. Each change removes the current dashboard and starts an asynchronous load through the
 * resource manager, with a progress indicator shown meanwhile. The loader callback either replaces
 * the indicator with a dashboard or reports a load or licensing failure and hides the tab, but
 * only while the loaded owner still matches the current script view. Subclasses supply the script
 * node, the initially selected element and the data provider. initDPSection must run before
 * activate, because loading reads the section model and context it stores.
 */
package com.calnolio.summa.client.sections.script.dpsections;

import com.calnolio.common.dom.dashboard.elements.DashboardComponentElement;
import com.calnolio.common.dom.script.elements.Script;
import com.calnolio.common.dom.script.util.DOMVariableDataProvider;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.lisa.widgets.util.ProgressIndicator;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.shared.misc.LinkTreeDataNode;
import com.calnolio.summa.client.sections.script.ScriptDashboard;
import com.calnolio.summa.client.sections.script.etlprocesses.AbstractScriptETLProcess;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractScriptTab extends DPSectionTab {

    private final String scriptPropertyName;
    private final List<String> additionalPropertyNames = new ArrayList<>();

    private DetailPanelContext detailContext;
    private DPSectionModel sectionModel;
    private ScriptDashboard dashboard;

    /**
     * A single listener instance is kept so that deactivate removes exactly the listener that
     * activate registered.
     */
    private final PropertyChangeListener propertyListener = evt -> reload();

    private final ResourceManager.ResourceLoaderCallback<Script> loaderCallback =
            new ResourceManager.ResourceLoaderCallback<Script>() {

        @Override
        public void resourceLoaded(final IdentifiableView owner, final Script resource) {
            // Results for an owner that is no longer the current script view are dropped, for
            // example when the selection changed while a load was running.
            if (isCurrentView(owner)) {
                removeDashboard();
                showDashboard(owner, resource);
            }
        }

        @Override
        public void resourceLoadingFailed(final IdentifiableView owner, final ExecutionException e) {
            if (isCurrentView(owner)) {
                LNExceptionDialogCreator.newDialog(detailContext)
                        .withTitle(UIText.DE("Skriptdatei laden"))
                        .withMessage(UIText.DE("Die Skriptdatei konnte nicht geladen werden."))
                        .withThrowable(e)
                        .show();
                // The tab is hidden because no dashboard can be shown for this owner.
                setShow(false);
            }
        }

        @Override
        public void licensingFailed(final IdentifiableView owner) {
            if (isCurrentView(owner)) {
                LNOptionPane.showErrorMessage(detailContext.getXWindow(), UIText.DE("Skriptdatei laden"),
                        LicenseException.ERROR_MESSAGE);
                setShow(false);
            }
        }

        private boolean isCurrentView(final IdentifiableView owner) {
            // Compares against a freshly resolved view, so the check follows link nodes to their
            // owner before comparing.
            return owner.equals(resolveScriptView(getScriptNode()));
        }
    };

    /**
     * Instantiates a new {@code AbstractScriptTab}.
     *
     * @param title Title of tab
     * @param scriptPropertyName Name of property of section model which identifies the resource with which a
     *                           script is associated
     * @param additionalPropertyNames Names of properties of the section model which the section tab should register to
     */
    public AbstractScriptTab(@NotNull final Data title, final String scriptPropertyName,
            final String... additionalPropertyNames) {
        super(title, true);

        this.scriptPropertyName = scriptPropertyName;
        // The varargs are copied into the list; with none given, only the script property is
        // listened to.
        this.additionalPropertyNames.addAll(Arrays.asList(additionalPropertyNames));
    }

    protected abstract DOMVariableDataProvider createDataProvider(IdentifiableView resource, Script script);

    protected abstract DashboardComponentElement getInitialSelectedElement(Script script);

    protected abstract IdentifiableView getScriptNode();

    @Override
    protected void initDPSection(final DPSection parent) {
        this.sectionModel = parent.getDPSectionModel();
        this.detailContext = parent.getDetailPanelContext();
    }

    @Override
    protected void activate() {
        // Loading happens before registering, so the current state is shown even if no property
        // changes later.
        reload();
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener(scriptPropertyName, propertyListener);
        for (final String name : additionalPropertyNames) {
            sectionModel.getPropertyChangeFacade().addPropertyChangeListener(name, propertyListener);
        }
    }

    @Override
    protected void deactivate() {
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener(scriptPropertyName, propertyListener);
        for (final String name : additionalPropertyNames) {
            sectionModel.getPropertyChangeFacade().removePropertyChangeListener(name, propertyListener);
        }
        removeDashboard();
    }

    @Override
    protected void initUI() {
        getFormLayout().addColumnToFillIfSpaceAvailable(0);
        getFormLayout().addRowToFillIfSpaceAvailable(0);
    }

    protected final DPSectionModel getDPSectionModel() {
        return sectionModel;
    }

    protected final DetailPanelContext getDetailPanelContext() {
        return detailContext;
    }

    /**
     * Package-private and overridable within the package; this version always clears the dashboard
     * and then loads.
     */
    void reload() {
        removeDashboard();
        loadScript();
    }

    final void loadScript() {
        final IdentifiableView scriptView = resolveScriptView(getScriptNode());
        // A null script node also ends up here, since resolveScriptView returns a non-link view,
        // including null, unchanged.
        if (scriptView == null) {
            setShow(false);
        }
        else {
            showProgress();
            // The property value is cast to String and passed as the resource identifier; a
            // non-String value would throw a ClassCastException.
            final String oid = (String) sectionModel.get(scriptPropertyName);
            ResourceManager.getInstance().getOrLoadResourceAsynchronous(detailContext, scriptView, oid,
                    AbstractScriptETLProcess.SCRIPT_RESOURCE_CREATOR, loaderCallback);
        }
    }

    final void removeDashboard() {
        // The null check makes repeated calls harmless, and clearing the field afterwards means
        // each dashboard is killed only once.
        if (dashboard != null) {
            getContentPanelLayout().removeLayoutComponent(dashboard);
            dashboard.kill();
            dashboard = null;
        }
    }

    private IdentifiableView resolveScriptView(final IdentifiableView view) {
        // Follows owner links recursively until a non-link view is reached; for example, a link
        // whose owner is another link whose owner is a script node resolves to that script node.
        if (view instanceof LinkTreeDataNode) {
            return resolveScriptView(((LinkTreeDataNode) view).getOwner());
        }
        else {
            return view;
        }
    }

    private void showDashboard(final IdentifiableView owner, final Script script) {
        // Clears the progress indicator added by showProgress before the dashboard takes its
        // place.
        removeAll();

        dashboard = new ScriptDashboard(owner, sectionModel.getContext(), script, getInitialSelectedElement(script),
                createDataProvider(owner, script));
        // A dashboard without GUI stays in the field but is not added, and the tab is then hidden.
        if (dashboard.hasGUI()) {
            getContentPanelLayout().add(0, 0, dashboard, FormAlignment.BOTH_FILL);
            // Carries the tab's current isUsable state over to the new dashboard.
            LNSwingUtilities.updateUsability(dashboard, null, isUsable());
            LNSwingUtilities.validateAndRepaint(this);
        }
        setShow(dashboard.hasGUI());
    }

    private void showProgress() {
        removeAll();

        final FormPanel formPanel = new FormPanel(true);
        formPanel.add(0, 0, new ProgressIndicator(), FormAlignment.BOTH_FILL);
        formPanel.addColToFillIfSpaceAvailable(0);
        formPanel.addRowToFillIfSpaceAvailable(0);

        getFormLayout().add(0, 0, formPanel, FormAlignment.BOTH_FILL);
        LNSwingUtilities.validateAndRepaint(this);
        // The tab is shown during loading so the indicator is visible; the loader callback later
        // shows or hides it.
        setShow(true);
    }
}
