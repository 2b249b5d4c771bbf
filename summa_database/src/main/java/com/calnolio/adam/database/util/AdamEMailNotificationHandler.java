/*
 * Builds one HTML reminder e-mail for a user from the memo index. findReminders collects the
 * user's REMINDER memos, and groupMemosByCategory sorts them into three buckets: overdue, rest of
 * this week, and next week. HtmlMailBuilder is a plain append buffer, so the calls must run in
 * order. The header opens the body and the table, category rows go inside the table, and the
 * footer closes both. The result is null when the user has no mail recipient, is not activated, or
 * has no reminders.
 */
package com.calnolio.adam.database.util;

import com.calnolio.adam.database.model.sales.Memo;
import com.calnolio.adam.shared.MemoType;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.task.EMailNotificationHandler;
import com.calnolio.sarah.server.config.server.ServerConfig;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.user.database.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.DateTime;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;
import ln.mail.HTMLMailPart;
import ln.mail.MailMessage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static ln.base_data.locale.DisplayDataFormatContextManager.toDisplayString;

public class AdamEMailNotificationHandler implements EMailNotificationHandler
{
    /**
     * These are boxed map keys. groupMemosByCategory always stores a list under each of the three,
     * so the get calls below never return null for them.
     */
    private static final Byte overdueCategory = 1;
    private static final Byte thisWeekCategory = 2;
    private static final Byte nextWeekCategory = 3;

    /**
     * getLastDayOfCurrentWeek is applied first, so any day of the current week, not only its last
     * one, gives the first day of the next week.
     */
    private Date startOfNextWeek(Date endOfThisWeek)
    {
        return endOfThisWeek.getLastDayOfCurrentWeek().next();
    }

    private Date endOfNextWeek(Date endOfThisWeek)
    {
        return startOfNextWeek(endOfThisWeek).getLastDayOfCurrentWeek();
    }

    /** {@inheritDoc} */
    @Nullable
    public MailMessage createMailForUser(final @NotNull ProcessLogger logger, final @NotNull User user)
    {
        // This returns before any index scan, so users who cannot receive mail cost nothing.
        if (user.getMailRecipient() == null || !user.isActivated())
        {
            // if the user does not have an email address or is not activated
            // then don't send mail
            return null;
        }

        DataFormatContext dataFormatContext = user.buildDataFormatContext();

        List<Memo> reminders = findReminders(user);
        Map<Byte, List<Memo>> groupedMemoList = groupMemosByCategory(reminders);

        HtmlMailBuilder builder = new HtmlMailBuilder();

        // Memos dated after next week count here but fall into no category. If all reminders are
        // such, the mail holds only the header and footer.
        if (reminders.size() == 0)
        {
            try
            {
                // An abort during logging is swallowed, because the method returns null either
                // way.
                logger.logInfo(UIText.textDE("Keine Wiedervorlagen vorhanden f\u00fcr Benutzer '%1'.").param("%1", user.getNameData()).build());
            }
            catch (UserAbortedException ignored)
            {
                // no mail is sent either way
            }
            return null;
        }

        // The order matters: appendHeader opens the table that appendFooter closes.
        appendHeader(builder, user, dataFormatContext);
        appendCategoryRows(builder, overdueCategory, groupedMemoList.get(overdueCategory), dataFormatContext);
        appendCategoryRows(builder, thisWeekCategory, groupedMemoList.get(thisWeekCategory), dataFormatContext);
        appendCategoryRows(builder, nextWeekCategory, groupedMemoList.get(nextWeekCategory), dataFormatContext);
        appendFooter(builder, dataFormatContext);

        return buildMailMessage(builder.toHtml(), user);
    }

    private MailMessage buildMailMessage(String htmlContent, User user)
    {
        String subject = toDisplayString((Data) UIText.DE("Wiedervorlagen"), user.buildDataFormatContext());
        MailMessage message = new MailMessage(subject);
        message.addMailPart(new HTMLMailPart(htmlContent));
        message.addRecipient(user.getMailRecipient());
        return message;
    }

    private Map<Byte, List<Memo>> groupMemosByCategory(List<Memo> reminders)
    {
        List<Memo> overdueList = new ArrayList<Memo>();
        List<Memo> thisWeekList = new ArrayList<Memo>();
        List<Memo> nextWeekList = new ArrayList<Memo>();
        Map<Byte, List<Memo>> map = new HashMap<Byte, List<Memo>>();

        // This sorts the caller's list in place by Memo's natural order, which sets the row order
        // within each category.
        Collections.sort(reminders);

        for (Memo memo : reminders)
        {
            Date remindeDate = memo.getDateTime().getDate();
            Date today = Date.today();
            // Suppose today is a Wednesday. A memo dated that Wednesday or earlier is overdue,
            // because the comparison is <= 0. A Thursday in the same week goes to this week, a
            // date in the following week goes to next week, and anything later is dropped.
            if (remindeDate.compareTo(today) <= 0)
            {
                overdueList.add(memo);
            }
            else if(remindeDate.compareTo(today) > 0 && remindeDate.compareTo(today.getLastDayOfCurrentWeek()) <= 0)
            {
                thisWeekList.add(memo);
            }
            else if(remindeDate.compareTo(startOfNextWeek(today)) >= 0 && remindeDate.compareTo(endOfNextWeek(today)) <= 0)
            {
                nextWeekList.add(memo);
            }
        }

        // All three keys are present, possibly with empty lists.
        map.put(overdueCategory, overdueList);
        map.put(thisWeekCategory, thisWeekList);
        map.put(nextWeekCategory, nextWeekList);

        return map;
    }

    private void appendCategoryRows(HtmlMailBuilder b, Byte category, List<Memo> memoList, DataFormatContext dataFormatContext)
    {
        // An empty category produces no rows at all, not even its header row.
        if (memoList.size() == 0)
        {
            return;
        }

        // The four columns are date, company, contact, and memo text, in that order for both
        // header and data rows.
        String[] headerRow = new String[4];

        if(Util.equals(category, overdueCategory))
        {
            headerRow[0] = "<nobr>" + toDisplayString((Data) UIText.DE("Bis heute"), dataFormatContext) + "</nobr>";
        }
        else if(Util.equals(category, thisWeekCategory))
        {
            headerRow[0] = toDisplayString((Data) UIText.DE("Diese Woche"), dataFormatContext);
        }
        else if(Util.equals(category, nextWeekCategory))
        {
            headerRow[0] = toDisplayString((Data) UIText.DE("N\u00e4chste Woche"), dataFormatContext);
        }
        else
        {
            // This can only be reached if a Byte other than the three constants is passed in.
            throw new IllegalArgumentException("Wrong Category" + category);
        }

        headerRow[1] = "<nobr>" + toDisplayString((Data) UIText.DE("Firma"), dataFormatContext) + "</nobr>";
        headerRow[2] = "<nobr>" + toDisplayString((Data) UIText.DE("Kontakt"), dataFormatContext) + "</nobr>";
        headerRow[3] = toDisplayString((Data) UIText.DE("Was?"), dataFormatContext);

        b.appendRow(headerRow,
                "padding-left: 5px; padding-right: 5px; padding-top: 2px; " +
                "padding-bottom: 5px; font-weight: bold; " +
                "border-top: #CCCCCC 1px solid;");

        String[] row = new String[4];

        for (Memo memo : memoList)
        {
            // Only the first two characters of the localized day name are kept. substring throws
            // if that name is shorter than two characters.
            String dayOfWeek = toDisplayString((Data) memo.getDateTime().getDate().getDayAsText(), dataFormatContext).substring(0, 2);
            row[0] = "<nobr>" + memo.getDateTime().getDate().format(dataFormatContext).stringValue() + " " + dayOfWeek + "</nobr>";
            if (memo.getCompany() != null)
            {
                String company = memo.getCompany().toString();
                // The name is cut to 20 characters before escaping, so the escaped text can be
                // longer than 20.
                if(company.length() > 20)
                {
                    company = company.substring(0, 20);
                }
                // Both the link target and the label are escaped, because cells go into the buffer
                // without any further escaping.
                row[1] = "<nobr><a href=\"" +
                        escapeHtml(String.valueOf(InternalURL.create(memo.getCompany().getObjectID()))) +
                        "\">" + escapeHtml(company) + "</a></nobr>";
            }
            else
            {
                row[1] = "&nbsp;";
            }
            // The link target comes from getPerson, while the label text comes from getContact.
            if (memo.getPerson() != null)
            {
                String contact = memo.getContact().toString();
                if(contact.length() > 15)
                {
                    contact = contact.substring(0, 15);
                }
                row[2] = "<nobr><a href=\"" +
                        escapeHtml(String.valueOf(InternalURL.create(memo.getPerson().getObjectID()))) +
                        "\">" + escapeHtml(contact) + "</a></nobr>";
            }
            else
            {
                row[2] = "&nbsp;";
            }
            row[3] = escapeHtml(memo.getName_2().stringValue());

            // The row array is reused across iterations, which works because appendRow copies the
            // cell strings into the buffer immediately.
            b.appendRow(row,
                    "padding-left:5px; padding-right:5px; " +
                    "padding-top: 1px; padding-bottom: 1px;");
        }
    }

    /**
     * Escapes the five HTML-special characters and turns null into an empty string. For example,
     * a<b becomes a&lt;b and "x" becomes &quot;x&quot;.
     */
    private static String escapeHtml(String text)
    {
        if (text == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private void appendFooter(HtmlMailBuilder builder, DataFormatContext context)
    {
        // The table is closed before the footer so that the footer paragraph sits below it rather
        // than inside it.
        builder.closeTable();
        UITextBlock lastLine = UITextBlock.textDE(
                "Diese Email wurde automatisch erstellt von %1 auf Computer %2\nZeit: %3")
            .param("%1", (Data) TextBlock.safeValueOf(ModelRoot.current().getSarahVersion().toString()))
            .param("%2", (Data) TextBlock.safeValueOf(ServerConfig.getInstance().getServerName()))
            .param("%3", (Data) DateTime.now()).build();

            // appendParagraph escapes the text but does not convert the newline, so it appears as
            // plain whitespace in HTML.
            builder.appendParagraph(lastLine, context);
        builder.closeBody();
    }

    private void appendHeader(HtmlMailBuilder b, User user, DataFormatContext dataFormatContext)
    {
        b.openBody("font-family: Arial, Verdana; font-size: 0.8em");

        // The user's salutation is followed directly by a comma.
        b.appendParagraph(
            UIText.textGlobal("%1%2").param("%1", user.getEMailSalutation()).param("%2", (Data) Text.valueOf(",")).build(), dataFormatContext);

        b.appendParagraph(UIText.DE("Sie haben folgende Wiedervorlagen:"), dataFormatContext);

        // This table stays open until appendFooter closes it, and every category row is appended
        // inside it.
        b.openTable("border: #CCCCCC 1px solid; font-size: 1.0em", "100%" );
    }

    /**
     * Helper class to build html mails
     */
    private static class HtmlMailBuilder
    {
        /**
         * The buffer performs no structure checks, so callers must balance each open call with its
         * close call.
         */
        private StringBuffer buffer = new StringBuffer();

        private void openBody(String styleDef)
        {
            buffer.append("<html><body style='");
            buffer.append(styleDef);
            buffer.append("'>");
        }

        private void closeBody()
        {
            buffer.append("</body></html>");
        }

        private void appendParagraph(@NotNull Data dataObject, DataFormatContext dataFormatContext)
        {
            buffer.append("<p>");
            // Paragraph text is escaped here. appendRow, in contrast, inserts cells as raw HTML,
            // which is why its callers escape cell content themselves and can include nobr markup.
            buffer.append(escapeHtml(toDisplayString(dataObject, dataFormatContext)));
            buffer.append("</p>");
        }

        private void openTable(String styleDef, String width)
        {
            buffer.append("<table style='");
            buffer.append(styleDef);
            buffer.append("' width='");
            buffer.append(width);
            buffer.append("' cellspacing='0' cellpadding='0' marginwidth='0'>");
        }

        private void closeTable()
        {
            buffer.append("</table>");
        }

        private void appendRow(String[] dataObjectList, String styleDef)
        {
            // A null or empty array still yields a row, with a single empty cell.
            if (dataObjectList != null && dataObjectList.length > 0)
            {
                buffer.append("<tr>");
                for (String cell : dataObjectList)
                {
                    buffer.append("<td align='left' valign='top'  style='");
                    buffer.append(styleDef);
                    buffer.append("'>");
                    buffer.append(cell);
                    buffer.append("</td>");
                }
                buffer.append("</tr>");
            }
            else
            {
                buffer.append("<tr><td></td></tr>");
            }
        }

        private String toHtml()
        {
            return buffer.toString();
        }
    }

    private List<Memo> findReminders(final User user)
    {
        // Every memo in the index is visited, and the filter below selects lazily as the iterator
        // is drained.
        Iterator<Memo> memos = SummaIndexManager.current().getMemoClassIndex().getAllElements();
        IteratorUtil.FilterIterator<Memo> remindersIterator = new IteratorUtil.FilterIterator<Memo>(memos)
        {
            @Override
            public boolean accept(Memo memo)
            {
                // Only memos of the given user whose type is REMINDER are kept.
                return Util.equals(memo.getUser(), user) &&
                        memo.getMemoType().equals(MemoType.REMINDER);
            }
        };
        // The result is a new mutable list, which groupMemosByCategory later sorts in place.
        return IteratorUtil.buildList(remindersIterator, new ArrayList<Memo>());
    }
}
