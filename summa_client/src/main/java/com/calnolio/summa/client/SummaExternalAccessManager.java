/*
 * Implements the external access contract for this client. It resolves display names for
 * identifiers, checks whether a node exists, reads the license and REST path reports from the
 * server, and hands out the data-model, connection and event-handling services. Name lookup goes
 * through a static map from identifiable key to a function that maps a long identifier to name
 * data. That map is filled once when the class loads: first with two built-in delegates, then with
 * those of every discovered NameFunctionsProviderService. Server reads go through servlet proxies;
 * on ServerAccessException they show an error dialog and return null instead of throwing.
 */
package com.calnolio.summa.client;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.connections.jdbc.ConnectionNodesModelAccessService;
import com.calnolio.lisa.license.License;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.MiscServlet;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.sections.connection.modelaccess.ScriptSummaConnectionNodesModelAccessService;
import com.calnolio.summa.client.sections.fi.modelaccess.ide.IDESummaClientFIDataModelAccess;
import com.calnolio.summa.client.sections.script.ScriptSummaClientFIDataModelAccess;
import com.calnolio.summa.shared.NameFunctionsProviderService;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaDataModel;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.LongFunction;
import java.util.function.Supplier;

import ln.application.spi.ApplicationComponentBuilder;
import ln.application.spi.DefaultApplicationComponentBuilder;
import ln.base_data.Data;
import ln.base_data.identifier.OID;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;
import ln.base_lang.ServiceProvider;

import calnolio.api.dashboard.fidataaccess.ExternalAccessManager;
import calnolio.api.dashboard.fidataaccess.FIDataModelAccess;
import calnolio.api.dashboard.fidataaccess.IdentifierFieldDataType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SummaExternalAccessManager extends ExternalAccessManager {

    /**
     * Written only in the static block below and only read afterwards, by getIdentifiableName. The
     * built-in delegates fall back to Name.NIL when their lookup finds nothing.
     */
    private static Map<IdentifiableKey, LongFunction<NameData>> nameDelegates = new HashMap<>();
    static {
        // Reads the accounting area from the data model registered for
        // AccountingAreaElementDataModelGenerator; an unknown identifier gives null here and thus
        // Name.NIL.
        nameDelegates.put(IdentifiableKey.ACCOUNTING_AREA_KEY, (identifier) -> {
            AccountingAreaTreeDataNode accountingArea =
                ((AccountingAreaDataModel) DataModelAccess.get(AccountingAreaElementDataModelGenerator.class)).getAccountingArea(identifier);
            return accountingArea != null ? accountingArea.getNameData() : (NameData) Name.NIL;
        });

        // Fallback key that asks the server for the identifiable view. A missing view and a failed
        // call, which fetchIdentifiableView has already reported in a dialog, both give Name.NIL.
        nameDelegates.put(IdentifiableKey.DEFAULT, (identifier) -> {
            IdentifiableView identifiableView = fetchIdentifiableView(identifier);
            return identifiableView != null ? identifiableView.getNameData() : (NameData) Name.NIL;
        });

        // The supplier leaves creating the ServiceLoader to ServiceProvider, and loading with this
        // class's class loader finds the providers visible to that loader.
        Supplier<ServiceLoader<NameFunctionsProviderService>> supplier = () -> ServiceLoader.load(NameFunctionsProviderService.class, SummaExternalAccessManager.class.getClassLoader());
        Iterator<NameFunctionsProviderService> nameProviderService = ServiceProvider.getServiceIteratorIfPresent(NameFunctionsProviderService.class, supplier);

        // Provider delegates are put after the built-ins, so a provider that returns
        // ACCOUNTING_AREA_KEY or DEFAULT replaces the built-in delegate. When two providers supply
        // the same key, the one iterated last wins.
        while (nameProviderService.hasNext()) {
            nameProviderService.next().getIdentifiableNameDelegates().forEach((x, y) -> nameDelegates.put(x, y));
        }
    }

    /**
     * Returned for every identifier field type except URI; created once per manager and reused on
     * every call.
     */
    private final FIDataModelAccess<OID> scriptDataModelAccess = new ScriptSummaClientFIDataModelAccess();

    /**
     * Returned only for IdentifierFieldDataType.URI.
     */
    private final FIDataModelAccess<URIPath> ideDataModelAccess = new IDESummaClientFIDataModelAccess();

    private SummaExternalAccessManager() {
        // prevent consumers from calling the constructor
    }

    /**
     * The builder receives the private constructor as its factory, which is how instances are
     * obtained outside this class.
     */
    public static ApplicationComponentBuilder createApplicationComponentBuilder() {
        return new DefaultApplicationComponentBuilder(APPLICATION_COMPONENT_ID, false,
                                                      SummaExternalAccessManager::new);
    }

    /**
     * Returns false both when the server yields no view and when the request fails, because
     * fetchIdentifiableView turns a ServerAccessException into null after showing the error.
     */
    public boolean nodeExists(long identifier) {
        return fetchIdentifiableView(identifier) != null;
    }

    @Override
    public @NotNull License getLicense() {
        return getSarahAccessBridge().getLicense();
    }

    @Override
    public NameData getIdentifiableName(@NotNull IdentifiableKey identifiableKey, long identifier) {
        // A key registered neither built in nor by any provider finds no delegate and ends in the
        // exception below rather than in a null name.
        LongFunction<NameData> nameDelegate = nameDelegates.get(identifiableKey);
        if (nameDelegate != null) {
            return nameDelegate.apply(identifier);
        } else {
            throw new IllegalArgumentException("snh: identifiable key unknown: " + identifiableKey);
        }
    }

    /**
     * Shared by nodeExists and the DEFAULT name delegate, and static because that delegate is
     * created in the static initializer. Shows the error with no parent component and swallows the
     * exception, so callers only ever see null.
     */
    private static @Nullable IdentifiableView fetchIdentifiableView(long identifier) {
        try {
            return ServletAccess.get(MiscServlet.class).readIdentifiableView(identifier);
        } catch (ServerAccessException x) {
            ServerAccessUIUtil.showErrorMessage(null, x);
            return null;
        }
    }

    /**
     * Returns null when the servlet call fails, after the error dialog, so callers must handle a
     * null report.
     */
    @Override
    public SimpleTableReport getURIPathes(List<String> uriPathList, String replaceFormat) {
        try {
            return ServletAccess.get(DevelopActionsServlet.class).readRestUriPaths(uriPathList, replaceFormat);
        } catch (ServerAccessException x) {
            ServerAccessUIUtil.showErrorMessage(null, x);
            return null;
        }
    }

    @Override
    public @NotNull FIDataModelAccess<? extends Data> getFIDataModelAccess(IdentifierFieldDataType identifierFieldDataType) {

        FIDataModelAccess<? extends Data> fiDataModelAccess = scriptDataModelAccess;

        // Identity comparison on the enum constant: any other value, including null, keeps the
        // script access.
        if (identifierFieldDataType == IdentifierFieldDataType.URI)
            fiDataModelAccess = ideDataModelAccess;


        return fiDataModelAccess;

    }

    @Override
    public ConnectionNodesModelAccessService getConnectionNodeModelAccess() {
        // Creates a new service on each call, unlike the data model accesses, which are held in
        // fields.
        return new ScriptSummaConnectionNodesModelAccessService();
    }

    @Override
    public void setEventHandlingEnabled(boolean b) {
        // Forwards the flag to the AccountManager singleton, so the setting lives there and not in
        // this manager.
        AccountManager.getInstance().setEventsEnabled(b);
    }

    private static SarahAccessBridge getSarahAccessBridge() {
        // Fetches the bridge inside doPrivileged so that the call runs with this class's own
        // permissions rather than those of the calling code.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

}
