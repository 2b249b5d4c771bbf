/*
 * Declares one @Read call under @Servlet(660) that sends a MemoFilterContainer and returns a list.
 */
package com.calnolio.adam.shared.communication.servlet.imdb;

import com.calnolio.adam.shared.MemoFilterContainer;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.util.List;

@Servlet(660)
public interface MemoServlet extends PackagedResponseServlet {

    /**
     * The List is raw, so the signature does not fix its element type and callers must cast each
     * element.
     */
    @Read
    @MethodKey(1088)
    List readMemos(MemoFilterContainer memoFilterContainer) throws ServerAccessException;
}
