/*
 * Declares the serial-letter calls under servlet key 665. They are a read of the send container
 * for a serial id, a create call that returns a send result, a read returning a send result from
 * the same inputs, and a read of the letter template download as a String.
 */
package com.calnolio.adam.shared.communication.servlet.imdb;

import com.calnolio.adam.shared.SerialLetterContainer;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.util.Set;

import calnolio.service.excel.ExcelVersion;

import org.jetbrains.annotations.NotNull;

@Servlet(665)
public interface SerialLetterServlet extends PackagedResponseServlet {

    @Read
    @MethodKey(99)
    @NotNull
    SerialLetterContainer.Send readSerialLetterSendContainer(long serialId) throws ServerAccessException;

    @Create
    @MethodKey(100)
    @NotNull
    SerialLetterContainer.SendResult createResultOfSendingSerialLetter(long serialId, Set<Long> userIds, ExcelVersion excelVersion) throws ServerAccessException;

    /**
     * Takes exactly the parameters of the create call above and returns the same result type, but
     * is marked as a read instead of a create.
     */
    @Read
    @MethodKey(101)
    @NotNull
    SerialLetterContainer.SendResult readTestFile(long serialId, Set<Long> userIds, ExcelVersion excelVersion) throws ServerAccessException;

    @Read
    @MethodKey(1868)
    String readDownloadLetterTemplateFile(long serialId) throws ServerAccessException;

}
