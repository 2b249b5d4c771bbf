/*
 * Tree section generator whose only change is to supply a FormDialogRequest as the explorer detail
 * section's toolbar, passing on the section, the data model generator class and its parameter.
 */
package com.calnolio.adam.client.sections.sales;

import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSectionToolBar;
import com.calnolio.sarah.client.misc.SectionGenerators;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;

public class ContactSectionGenerator extends SectionGenerators.TreeSectionGenerator {

	@Override
	protected ExplorerDetailSectionToolBar createToolBar(DefaultExplorerDetailSection section,
			Class<? extends DataModelGenerator> dataModelGenerator, ObjectDataModelGeneratorParameter dataModelGeneratorParameter) {
		return new FormDialogRequest(section, dataModelGenerator, dataModelGeneratorParameter);
	}

}
