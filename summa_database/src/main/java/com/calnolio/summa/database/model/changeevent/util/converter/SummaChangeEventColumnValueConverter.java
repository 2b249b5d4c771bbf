/*
 * Implements ChangeEventColumnValueConverter as a persistent object with no fields of its own.
 * Each interface method passes its argument straight to a static converter: action IDs go to
 * SummaActionIDConverter, category IDs to SummaCategoryIDConverter, and parameters to
 * SummaChangeEventParameterConverter. Each of those falls back to its Sarah counterpart for
 * numbers it does not handle.
 */
package com.calnolio.summa.database.model.changeevent.util.converter;

import com.calnolio.changeevent.database.model.ChangeEventColumnValueConverter;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.changeevent.server.PersistentChangeEventParameter;

import ln.base_data.i18n.UIText;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

public class SummaChangeEventColumnValueConverter extends DefaultPersistentObject implements ChangeEventColumnValueConverter, DefaultObjectGraphMember {

    private static int instanceCount;


    public SummaChangeEventColumnValueConverter() {

    }

    /**
     * Both constructors that take an element only pass it on to DefaultPersistentObject; this
     * class adds no setup of its own.
     */
    public SummaChangeEventColumnValueConverter(LogConstructorElement constructorElement) {
        super(constructorElement);
    }

    public SummaChangeEventColumnValueConverter(InstanceConstructorElement constructorElement) {
        super(constructorElement);
    }

    @Override
    public UIText convertActionID(int actionID) {
        return SummaActionIDConverter.convert(actionID);
    }

    @Override
    public UIText convertCategoryID(short categoryID) {
        return SummaCategoryIDConverter.convert(categoryID);
    }

    @Override
    public ChangeEventParameter convertParameter(PersistentChangeEventParameter persistentChangeEventParameter) {
        return SummaChangeEventParameterConverter.convert(persistentChangeEventParameter);
    }

}
