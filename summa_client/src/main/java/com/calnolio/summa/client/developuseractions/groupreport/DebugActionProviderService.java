/*
 * Contract for contributing debug user actions. Each implementation returns factories that map a
 * UIContext to an AbstractUserAction, so an action can be built for each UI context.
 */
package com.calnolio.summa.client.developuseractions.groupreport;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;

import java.util.Collection;
import java.util.function.Function;

import ln.base_lang.MultipleInstancesAllowedService;

public interface DebugActionProviderService extends MultipleInstancesAllowedService {
    Collection<Function<UIContext, AbstractUserAction>> getDebugUserActions();
}
