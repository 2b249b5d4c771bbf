/*
 * Builds the year-to-date data model for clients and keeps it current. generateDataModel reads the
 * current root's year-to-date model and returns thirteen tree nodes: the actual value first, then
 * the values for indexes 1 to 12. Only YearToDateValue class notifications are listened to. An
 * edit event becomes an edit-child update that carries the edited value's fresh tree node, and any
 * other event type is rejected with an exception.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractModelAccessDMG;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.AbstractDataModelUpdate;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.yeartodate.YearToDateModel;
import com.calnolio.summa.database.model.yeartodate.YearToDateValue;
import com.calnolio.summa.shared.communication.datamodel.YearToDateDataModelGenerator;
import com.calnolio.summa.shared.datamodel.YearToDateDataModel;
import com.calnolio.summa.shared.datamodel.YearToDateDataModelUpdate;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.text.Text;

/**
 * implementation of {@link YearToDateDataModelGenerator}
 */
public class YearToDateDataModelGeneratorImpl extends AbstractModelAccessDMG<YearToDateDataModel> implements YearToDateDataModelGenerator {

    @Override
    public void modelChanged(ModelEvent evt) {
        // Only edits are accepted, because these values are fixed in number. An insert or delete
        // event of this class falls to the else branch and raises IllegalUserActionException.
        if (evt instanceof IdentifiableEditEvent) {
            final IdentifiableEditEvent editEvent = (IdentifiableEditEvent) evt;

            // The cast relies on getNotificationKeys limiting delivered events to YearToDateValue
            // instances.
            final YearToDateValue yValue = (YearToDateValue) editEvent.getIdentifiable();

            addUpdateOperation(YearToDateDataModelUpdate.createEditChild(yValue.createTreeDataNode()), evt.getEventCallback());
        } else {
            throw new IllegalUserActionException((Data) Text.valueOf("year to date values cannot be inserted or deleted!"));
        }
    }

    @Override
    protected NotificationKey[] getNotificationKeys() {
        // A single class-level key, so edits of every YearToDateValue reach modelChanged.
        return new NotificationKey[]{new ClassNotificationKey(YearToDateValue.class.getName())};
    }


    @Override
    protected AbstractDataModelUpdate createDataModelUpdate(DataModelGeneratorParameter dmgParameter) {
        return new YearToDateDataModelUpdate(dmgParameter);
    }


    @Override
    protected YearToDateDataModel generateDataModel() {
        //get all the yeartodate values as tree data nodes
        final YearToDateModel yearToDate = SummaRoot.current().getYearToDateModel();
        // Order is the contract: index 0 holds the actual value and indexes 1 to 12 hold the
        // year-to-date values, so the list has 13 entries.
        final List yearToDateValues = new ArrayList<>();
        yearToDateValues.add(yearToDate.getActualValue().createTreeDataNode());

        // followed by the 12 year to date values
        for (int index = 1; index <= 12; index++) {
            // The index is 1-based and inclusive, so getYearToDateValue is called with 1 through
            // 12, never 0.
            yearToDateValues.add(yearToDate.getYearToDateValue(index).createTreeDataNode());
        }

        return new YearToDateDataModel(this.dataModelGeneratorParameter, yearToDateValues);
    }
}
