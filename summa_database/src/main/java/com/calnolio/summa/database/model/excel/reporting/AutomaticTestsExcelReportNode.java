/*
 * An Excel report node for automated tests that requires a test-system license. The file-based,
 * element-based and private copy constructors check the license and throw
 * IllegalUserActionException when it is not a test system. The node registers itself in a
 * dedicated class index next to the one the superclass maintains. generateAndGetReportFile
 * produces a report from the node's own placeholder map.
 */
package com.calnolio.summa.database.model.excel.reporting;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.shared.NodeIDs;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;

import java.io.File;
import java.util.HashMap;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import calnolio.service.excel.ExcelException;

/**
 * @see com.calnolio.summa.shared.NodeIDs#AUTOMATIC_TESTS_EXCEL_REPORT
 */
public class AutomaticTestsExcelReportNode extends ExcelReportNode implements DefaultObjectGraphMember {

    private static int instanceCount = 0;

    public AutomaticTestsExcelReportNode(
            File pExcelFile,
            String pReportingAlias,
            ExcelReportingPlaceholderMap pExcelReportingPlaceholderMap
    ) {
        super(pExcelFile, pReportingAlias, pExcelReportingPlaceholderMap);
        // The license is checked after the superclass constructor has run, so the superclass state
        // is already built when this check throws.
        checkTestLicense();
    }

    public AutomaticTestsExcelReportNode(LNElement pElement) {
        super(pElement);
        checkTestLicense();
    }

    private AutomaticTestsExcelReportNode() {
        checkTestLicense();
    }

    @Override
    public NodeID getNodeID() {
        return NodeIDs.AUTOMATIC_TESTS_EXCEL_REPORT;
    }

    public File generateAndGetReportFile() throws ExcelException {
        // Passes the result of createPlaceholderMap and an empty HashMap to the two-argument
        // overload.
        return generateAndGetReportFile(createPlaceholderMap(), new HashMap<>());
    }

    @Override
    protected void addToIndex() {
        // The superclass index is updated first, then this class's own index; removeFromIndex
        // follows the same order.
        super.addToIndex();
        SummaIndexManager.current().getAutomaticTestsExcelReportNodeClassIndex().getOrAdd(this);
    }

    @Override
    protected void removeFromIndex() {
        super.removeFromIndex();
        SummaIndexManager.current().getAutomaticTestsExcelReportNodeClassIndex().remove(this);
    }

    @Override
    protected HierarchyElement newInstance(CopyContext context) {
        // Copies go through the private constructor, so copying a node also requires a test
        // license.
        return new AutomaticTestsExcelReportNode();
    }

    private void checkTestLicense() {
        try {
            // Any license that is not a test system is rejected with IllegalUserActionException.
            if (!LicenseController.getInstance().getLicense().isTestSystem()) {
                throw new IllegalUserActionException((Data) UIText.DE(
                        "Zum Einspielen dieser Datensicherung benötigen Sie eine Examplesoft.Test Server-Lizenz!")
                );
            }
        } catch (IllegalUserActionException ex) {
            // unwrapException returns its argument, so the catch rethrows exactly the exception
            // thrown above.
            throw unwrapException(ex);
        }
    }

    /**
     * Unlike the other constructors, this one and the InstanceConstructorElement constructor do
     * not call checkTestLicense.
     */
    public AutomaticTestsExcelReportNode(LogConstructorElement pElement) {
        super(pElement);
    }

    public AutomaticTestsExcelReportNode(InstanceConstructorElement pElement) {
        super(pElement);
    }

    private static IllegalUserActionException unwrapException(IllegalUserActionException pException) {
        return pException;
    }
}
