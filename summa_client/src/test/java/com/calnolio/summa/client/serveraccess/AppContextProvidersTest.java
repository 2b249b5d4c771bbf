/*
 * Checks that the context provider created for an app's assistant on the client resolves the
 * client's APIs. The first test finds the dimension support, whose partner facade is the same
 * instance the context returns, and the preferences store. The second test shows that the process
 * logger write access and the log actor API work together. A log created through one can have an
 * item written, be read back through the other with completion signalled, and then be shut down.
 */
package com.calnolio.summa.client.serveraccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.async.streams.Publisher;
import com.calnolio.api.processlogger.ProcessLoggerWriteAccess;
import com.calnolio.app_base.context_provider.ContextProvider;
import com.calnolio.fi_app_integration.PreferencesStore;
import com.calnolio.fi_app_ui.dimensionsupport.DimensionSupportFacade;
import com.calnolio.fi_app_ui.dimensionsupport.PartnerSupportFacade;
import com.calnolio.lisa.application.viewconfig.UserViewConfig;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.processlogger.ProcessLoggerErrorLevel;
import com.calnolio.platform_api.ProcessLoggerActorApi;
import com.calnolio.platform_api.processlogger.ProcessLogItem;
import com.calnolio.platform_client.YouniversalAppsClientComponent;
import com.calnolio.summa.client.program.dimensionsupport.AssistantDimensionSupport;
import com.calnolio.summa.client.program.preferences.PreferencesViewConfig;

/**
 * The context an app's assistant runs in on the client, made as YouniversalAppAssistantTask makes it, finds the client's
 * APIs: the dimension support with its facades and the user's preferences, and the process log the task opens for a run.
 */
class AppContextProvidersTest {

	@Test
	void anAppsContextFindsTheClientsApis() {
		// A UIController with a fresh UserViewConfig and a store callback that discards what it is
		// given is installed before the context is created.
		UIController.install(new UIController(new UserViewConfig(), stored -> { }));
		ContextProvider context = YouniversalAppsClientComponent.instance().createContextProvider(4711L, null, null, Map.of());
		DimensionSupportFacade dimensions = context.get(DimensionSupportFacade.class);
		assertInstanceOf(AssistantDimensionSupport.class, dimensions);
		// assertSame: the context must hand out the very facade the dimension support holds, not
		// an equal copy.
		assertSame(dimensions.partnerSupportFacade(), context.get(PartnerSupportFacade.class));
		// The preferences store must be the same instance the preferences view config already
		// holds.
		assertSame(PreferencesViewConfig.getPreferencesViewConfig().getPreferencesStore(), context.get(PreferencesStore.class));
	}

	@Test
	void anAppsRunLogsIntoAProcessLogOfTheClient() {
		ContextProvider context = YouniversalAppsClientComponent.instance().createContextProvider(4712L, null, null, Map.of());
		ProcessLoggerWriteAccess logs = context.get(ProcessLoggerWriteAccess.class);
		// createProcessLogger yields the address of a new log; all later calls name the log by
		// this address.
		ActorAddress log = logs.createProcessLogger().value();
		logs.log(log, new ProcessLogItem(ProcessLoggerErrorLevel.OK, "Schritt 1"));
		List<String> read = new ArrayList<>();
		// The subscriber records each item's message and then "Ende" when the stream completes, so
		// the recorded order shows that completion came after the item.
		context.get(ProcessLoggerActorApi.class).requestLogEntries(log).collect(new Publisher.Subscriber<ProcessLogItem>() {
			@Override
			public void onNext(ProcessLogItem item) {
				read.add(item.message());
			}

			@Override
			public void onComplete() {
				read.add("Ende");
			}
		});
		// The assertion expects "Ende" to be recorded by the time shutdownProcessLogger returns.
		logs.shutdownProcessLogger(log);
		assertEquals(List.of("Schritt 1", "Ende"), read);
	}
}
