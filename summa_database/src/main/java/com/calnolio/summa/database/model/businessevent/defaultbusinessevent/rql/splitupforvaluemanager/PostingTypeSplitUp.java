/*
 * Expands each key into one key per posting type, taking every PostingType constant in declaration
 * order without filtering. Each constant is written into the key through
 * RQLReadValueRequestHandler.setPostingType.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql.splitupforvaluemanager;

import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.model.PostingType;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql.RQLReadValueRequestHandler;

import java.util.Arrays;
import java.util.Iterator;

public class PostingTypeSplitUp extends SplitUp<PostingType> {
    public PostingTypeSplitUp() {
        super(RQLReadValueRequestHandler::setPostingType);
    }

    @Override
    protected Iterator<PostingType> getElementIterator(MutableValueKey mutableValueKey) {
        return Arrays.asList(PostingType.values()).iterator();
    }
}
