package com.calnolio.summa.client.serveraccess;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.calnolio.app_base.context_provider.ContextProvider;
import com.calnolio.fi_app_integration.PreferencesStore;
import com.calnolio.fi_app_ui.dimensionsupport.DimensionSupportFacade;
import com.calnolio.fi_app_ui.dimensionsupport.PartnerSupportFacade;
import com.calnolio.lisa.application.viewconfig.UserViewConfig;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.platform_client.YouniversalAppsClientComponent;
import com.calnolio.summa.client.program.dimensionsupport.AssistantDimensionSupport;
import com.calnolio.summa.client.program.preferences.PreferencesViewConfig;

/**
 * The context an app's assistant runs in on the client, made as YouniversalAppAssistantTask makes it, finds the client's
 * APIs: the dimension support with its facades and the user's preferences.
 */
class AppContextProvidersTest {

	@Test
	void anAppsContextFindsTheClientsApis() {
		UIController.install(new UIController(new UserViewConfig(), stored -> { }));
		ContextProvider context = YouniversalAppsClientComponent.instance().createContextProvider(4711L, null, null, Map.of());
		DimensionSupportFacade dimensions = context.get(DimensionSupportFacade.class);
		assertInstanceOf(AssistantDimensionSupport.class, dimensions);
		assertSame(dimensions.partnerSupportFacade(), context.get(PartnerSupportFacade.class));
		assertSame(PreferencesViewConfig.getPreferencesViewConfig().getPreferencesStore(), context.get(PreferencesStore.class));
	}
}
