/*
 * Registers, for each API type, a factory that builds the object from a ContextProvider. The two
 * actor APIs get their address with the remote stage alias read from the AppContext.
 * DimensionSupportFacade is built from the UI context stored there. The category, partner,
 * adjustment level, transaction type and dialogs facades are all taken from whatever the provider
 * returns for DimensionSupportFacade, so they depend on that registration.
 */
package com.calnolio.summa.client.serveraccess;

import com.calnolio.app_api_base.MapBasedAccessProviderService;
import com.calnolio.app_base.AppContext;
import com.calnolio.app_base.context_provider.ContextProvider;
import com.calnolio.fi_api.FiBasisActorApi;
import com.calnolio.fi_api.FiCoActorApi;
import com.calnolio.fi_app_integration.PreferencesStore;
import com.calnolio.fi_app_ui.dimensionsupport.AdjustmentLevelSupportFacade;
import com.calnolio.fi_app_ui.dimensionsupport.CategorySupportFacade;
import com.calnolio.fi_app_ui.dimensionsupport.DialogsSupportFacade;
import com.calnolio.fi_app_ui.dimensionsupport.DimensionSupportFacade;
import com.calnolio.fi_app_ui.dimensionsupport.PartnerSupportFacade;
import com.calnolio.fi_app_ui.dimensionsupport.TransactionTypeSupportFacade;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.summa.client.program.dimensionsupport.AssistantDimensionSupport;
import com.calnolio.summa.client.program.preferences.PreferencesViewConfig;

public class SummaClientAccessProviderService extends MapBasedAccessProviderService {

    public SummaClientAccessProviderService() {
        register(FiBasisActorApi.class, provider -> FiBasisActorApi.of(FiBasisActorApi.ADDRESS
            .withRemoteStageAlias(resolveRemoteStage(provider))));
        register(FiCoActorApi.class, provider -> FiCoActorApi.of(FiCoActorApi.ADDRESS
            .withRemoteStageAlias(resolveRemoteStage(provider))));

        register(DimensionSupportFacade.class, provider -> new AssistantDimensionSupport(resolveUIContext(provider)));
        // Hands out the store of the shared preferences view configuration rather than building a
        // new one.
        register(PreferencesStore.class,
            provider -> PreferencesViewConfig.getPreferencesViewConfig().getPreferencesStore());

        register(CategorySupportFacade.class, provider -> provider.get(DimensionSupportFacade.class)
            .categorySupportFacade());
        register(PartnerSupportFacade.class,
            provider -> provider.get(DimensionSupportFacade.class).partnerSupportFacade());
        register(PartnerSupportFacade.class,
            provider -> provider.get(DimensionSupportFacade.class).partnerSupportFacade());
        register(AdjustmentLevelSupportFacade.class, provider -> provider.get(DimensionSupportFacade.class)
            .adjustmentLevelFacade());
        register(TransactionTypeSupportFacade.class, provider -> provider.get(DimensionSupportFacade.class)
            .transactionTypeFacade());
        register(DialogsSupportFacade.class,
            provider -> provider.get(DimensionSupportFacade.class).dialogsFacade());
    }

    private String resolveRemoteStage(ContextProvider provider) {
        // The value stored under "remoteStage" is cast to String; a value of any other type throws
        // ClassCastException.
        return (String) provider.get(AppContext.class).get("remoteStage");
    }

    private UIContext resolveUIContext(ContextProvider provider) {
        // Reads the "monolithUIContext" entry of the AppContext and casts it to UIContext.
        return (UIContext) provider.get(AppContext.class).get("monolithUIContext");
    }

}
