/*
 * Declares one remote update call under @Servlet(667) that sends a non-null ExcelAddressData,
 * returns nothing, and fails with ServerAccessException.
 */
package com.calnolio.adam.shared.communication.servlet.imdb;

import com.calnolio.adam.shared.ExcelAddressData;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import org.jetbrains.annotations.NotNull;

@Servlet(667)
public interface ExcelAddressDataServlet extends PackagedResponseServlet {

    /**
     * Key 106 falls between FlagServlet's keys 102 to 105 and ContactFilterServlet's keys 107 to
     * 109.
     */
    @Update
    @MethodKey(106)
    void updateWithExcelAddressData(@NotNull ExcelAddressData excelAddressData) throws ServerAccessException;
}
