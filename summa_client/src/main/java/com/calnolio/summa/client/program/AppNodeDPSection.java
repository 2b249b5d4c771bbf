/*
 * Program dashboard section for app nodes that reads its state from the model's "appState" value
 * as AppsServlet.AppState. It extends the superclass title components with change-event and
 * taskable ones. When unwrapping a program, it returns the main class's runnable and enables the
 * title panel component only when that main class has a help configuration.
 */
package com.calnolio.summa.client.program;

import com.calnolio.common.ide.io.IDEProgram;
import com.calnolio.common.ide.nodes.mainclasses.HelpConfiguration;
import com.calnolio.common.ide.nodes.mainclasses.IDEMainClass;
import com.calnolio.common.ide.nodes.mainclasses.IDERunnable;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.shared.communication.servlet.imdb.AppsServlet;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppNodeDPSection extends AbstractProgramDashboardDPSection {
    
    public AppNodeDPSection() {
        super(false, model -> (AppsServlet.AppState) model.getValue("appState"));
    }
    
    @NotNull
    @Override
    protected List<DetailPanelTitleComponent> getTitlePanelComponents() {
        List<DetailPanelTitleComponent> components = new ArrayList<>(super.getTitlePanelComponents());
        components.add(new ChangeEventDetailPanelTitleComponent(context));
        components.add(new TaskableDetailPanelTitleComponent(context, () -> model));
        return components;
    }
    
    @Nullable
    @Override
    protected IDERunnable unwrapRunnable(IDEProgram program) {
        IDEMainClass idemc = program.findMainClass();
        // Enabled for every help type except NONE; this happens on each unwrap, so it follows the
        // program last unwrapped.
        getOrCreateTitlePanelComponent().setEnabled(idemc.getHelpConfiguration().getHelpType() != HelpConfiguration.HelpType.NONE);
        return idemc.getRunnable();
    }
}
