/*
 * Configuration tab for a script node. It gives the script a data provider tied to the section
 * model's "userDefinedParameterList" property and opens on the panel that the script's UI root
 * names for display by script nodes.
 */
package com.calnolio.summa.client.sections.script.dpsections;

import com.calnolio.common.dom.dashboard.elements.DashboardComponentElement;
import com.calnolio.common.dom.script.elements.Script;
import com.calnolio.common.dom.script.util.DOMVariableDataProvider;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.client.etl.fsa.script.DPSectionModelDataProvider;
import com.calnolio.summa.client.sections.script.dataproviders.SummaScriptDataProvider;

import ln.base_data.i18n.UIName;

import calnolio.api.dashboard.systemvariable.SystemVariableType;

public class ScriptNodeScriptTab extends AbstractScriptWithLicenseInformationTab {

    public ScriptNodeScriptTab() {
        super(UIName.DE("Konfiguration"), "checkSum", "userDefinedParameterList");
    }

    @Override
    protected DOMVariableDataProvider createDataProvider(IdentifiableView explorerNodeView, Script script) {
       // The inner provider gets the script, the toString text of the current explorer node and
       // the viewed node's object ID. The wrapper adds the section model and the property name,
       // and EXECUTED_BY_DESIGNER is set to false before the provider is returned.
       SummaScriptDataProvider dataProvider =
                new SummaScriptDataProvider(script, getDPSectionModel().getContext().getCurrentExplorerNode().toString(), explorerNodeView.getObjectID());

        DPSectionModelDataProvider result = new DPSectionModelDataProvider(dataProvider, getDPSectionModel(), "userDefinedParameterList");
        result.initSystemVariableValue(SystemVariableType.EXECUTED_BY_DESIGNER, false);
        return result;
    }

    @Override
    protected DashboardComponentElement getInitialSelectedElement(Script script) {
        return script.getRootElementUI().getShowByScriptNodePanel();
    }

    @Override
    protected IdentifiableView getScriptNode() {
        // The current explorer node must be an IdentifiableView, or this cast fails.
        return (IdentifiableView)getDetailPanelContext().getCurrentExplorerNode();
    }
}
