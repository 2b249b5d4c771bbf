/*
 * Navigation point that, when followed, builds a section dialog creator by reflection from a class
 * name. It navigates that dialog's section to a delegate point made from pointType and objectID,
 * then shows the dialog. Equality and hashing use pointType, objectID and creatorClassName, but
 * not the name.
 */
package com.calnolio.summa.shared;

import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationObserver;
import com.calnolio.lisa.panelwidgets.DefaultExplorerDetailSectionDialogCreator;
import com.calnolio.lisa.ui.UIContext;

import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;
import ln.base_reflection.ReflectionUtil;

import org.jetbrains.annotations.NotNull;

public class SectionDialogNavigationPoint extends InternalNavigationPoint {

    private final String pointType;
    private final long objectID;
    private final String creatorClassName;

    public SectionDialogNavigationPoint(@NotNull NameData nameData, long objectID, String pointType, String sectionDialogCreatorClassName) {
        super("DEFAULT_HISTORY", nameData);
        this.objectID = objectID;
        this.pointType = pointType;
        creatorClassName = sectionDialogCreatorClassName;
    }

    public InternalURL getInternalURL() {
        // The URL holds only the name's display string and the object ID; pointType and the
        // creator class are not part of it.
        InternalURL internalURL = InternalURL.create(DisplayDataFormatContextManager.toDisplayString(getName()));
        internalURL.putObjectID(objectID);
        return internalURL;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        SectionDialogNavigationPoint that = (SectionDialogNavigationPoint) o;

        // pointType and creatorClassName must be non-null, or equals and hashCode throw.
        return objectID == that.objectID
                && creatorClassName.equals(that.creatorClassName)
                && pointType.equals(that.pointType);
    }

    @Override
    public int hashCode() {
        int tmpResult = pointType.hashCode();
        // Folds the long's high and low halves together, as Long.hashCode does.
        tmpResult = 31 * tmpResult + (int) (objectID ^ objectID >>> 32);
        return 31 * tmpResult + creatorClassName.hashCode();
    }

    protected void navigate(UIContext uiContext, NavigationObserver navigationObserver) {
        // The named class must extend DefaultExplorerDetailSectionDialogCreator, or the cast
        // fails. It is created with the UI container, UI context and view config as arguments.
        DefaultExplorerDetailSectionDialogCreator detailSectionDialogCreator = (DefaultExplorerDetailSectionDialogCreator) ReflectionUtil.newInstanceForClassName(
                creatorClassName, new Object[]{uiContext.getUiContainer(), uiContext, uiContext.getAppFrameViewConfig()}
        );
        // Navigation is started before showDialog is called.
        detailSectionDialogCreator.getSection().getNavigationController().navigateTo(createDelegateNavigationPoint(pointType, objectID), navigationObserver);
        detailSectionDialogCreator.showDialog();
    }

    /**
     * Subclasses override this to supply another delegate point.
     */
    protected InternalNavigationPoint createDelegateNavigationPoint(String pointType, long objectID) {
        return new ObjectIDNavigationPoint(pointType, getName(), objectID);
    }
}
