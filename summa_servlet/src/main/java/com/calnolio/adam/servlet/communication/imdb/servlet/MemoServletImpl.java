/*
 * Returns the containers of all memos that pass a filter built from a MemoFilterContainer. The
 * keyword text is parsed once, then a lazy filtering iterator walks every memo in the memo class
 * index, and the containers of the accepted memos are collected into a list. A memo must be in the
 * requested tree; it must also belong to the chosen user unless all users are requested, be a
 * reminder if only reminders are requested, fall in the day range unless the total range is
 * requested, and contain at least one keyword if any keywords were given. Each check rejects early
 * with false, so later checks run only for memos that passed the earlier ones.
 */
package com.calnolio.adam.servlet.communication.imdb.servlet;

import com.calnolio.adam.database.model.sales.Memo;
import com.calnolio.adam.shared.MemoFilterContainer;
import com.calnolio.adam.shared.MemoType;
import com.calnolio.adam.shared.communication.servlet.imdb.MemoServlet;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.summa.database.model.SummaIndexManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ln.base_util.IteratorUtil;
import ln.base_util.LNStringTokenizer;

public class MemoServletImpl extends AbstractIMDBServlet implements MemoServlet
{
    @Override
    @SuppressWarnings("unchecked")
    public List readMemos (final MemoFilterContainer filterContainer)
    {
        // Parsing happens once, outside the filter, so every memo is tested against the same
        // array; null means no keyword restriction.
        final String[] contentArray = MemoServletImpl.parseKeywords (filterContainer.getContent ());
        // The raw Iterator from the index is why readMemos suppresses unchecked warnings.
        final Iterator allMemos = SummaIndexManager.current ().getMemoClassIndex ().getAllElements ();
        final Iterator filterIt = new IteratorUtil.FilterIterator<Memo> (allMemos)
        {
            @Override
            public boolean accept (final Memo memo)
            {
                final Tree tree = memo.getContact ().getTree ();
                // The tree check is applied unconditionally: a memo whose contact has no tree is
                // dropped even when every other filter is off.
                if (tree == null || tree.getObjectID () != filterContainer.getTreeOID ())
                {
                    return false;
                }

                if (!filterContainer.isAllUsers ())
                {
                    // With a specific user selected, memos without a user are excluded, and users
                    // are compared by object ID rather than by reference.
                    if (memo.getUser () == null ||
                            filterContainer.getUser ().getObjectID () != memo.getUser ().getObjectID ())
                    {
                        return false;
                    }
                }

                if (filterContainer.isOnlyReminders ())
                {
                    if (!memo.getMemoType ().equals (MemoType.REMINDER))
                    {
                        return false;
                    }
                }

                if (!filterContainer.isTotalRange ())
                {
                    // Only the date part of the memo's date-time is tested, so the time of day
                    // does not affect the range check.
                    if (!filterContainer.getDayRange ().contains (memo.getDateTime ().getDate ()))
                    {
                        return false;
                    }
                }

                if (contentArray == null)
                {
                    return true;
                }

                // Keywords combine with OR: for "offer;invoice" a memo containing either word is
                // accepted, and one containing neither is rejected at the return below.
                for (final String element : contentArray)
                {
                    if (memo.containsContent (element))
                    {
                        return true;
                    }
                }
                return false;
            }

        };

        final List result = new ArrayList ();
        while (filterIt.hasNext ())
        {
            final Memo memo = (Memo) filterIt.next ();
            // The list receives memo.getContainer(), not the memo itself.
            result.add (memo.getContainer ());
        }
        return result;
    }

    /**
     * Splits on ';', lowercases and trims each token and drops empty ones; for example " Foo ;
     * ;bar" yields ["foo", "bar"], while null, "" or ";;" yield null.
     */
    private static String[] parseKeywords (final String content)
    {
        if (content == null)
        {
            return null;
        }
        final List words = new ArrayList ();
        final LNStringTokenizer tok = new LNStringTokenizer (content, ";");
        while (tok.hasMoreTokens ())
        {
            final String token = tok.nextToken ().toLowerCase ().trim ();
            if (token.length () > 0)
            {
                words.add (token);
            }
        }
        // Null rather than an empty array is required here: an empty array would skip the keyword
        // loop in accept and reject every memo.
        if (words.isEmpty ())
        {
            return null;
        }
        return (String[]) words.toArray (new String[words.size ()]);
    }

}
