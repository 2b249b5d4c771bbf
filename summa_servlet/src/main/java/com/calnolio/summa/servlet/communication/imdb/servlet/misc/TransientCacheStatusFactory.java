/*
 * Builds a MediaDocument that reports the state of a collection of transient caches: an opening
 * paragraph, then one chapter per cache with its computing size and write-through count, followed
 * by one nested chapter per revision. The revisions are walked from the current transaction's
 * revision back through each base revision, and each revision chapter lists that revision's
 * clearings and cache parts, so Transaction.current() must be available on the calling thread.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.lisa.doc.html.ChapterBlock;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;

import java.util.Collection;

import ln.imdb.Revision;
import ln.imdb.caching.CacheClearing;
import ln.imdb.caching.NavigationalCachePart;
import ln.imdb.caching.TransientCache;
import ln.imdb.caching.ValueCachePart;
import ln.imdb.txn.Transaction;

public class TransientCacheStatusFactory {

    /**
     * Private constructor, since every method is static.
     */
    private TransientCacheStatusFactory() {}

    public static MediaDocument createStatusMediaDocument(Collection<TransientCache> managedCachesOfThread) {
        MediaDocument mediaDocument = new MediaDocument();
        mediaDocument.addBlock(new ParagraphBlock(new TextContent("The following transient caches are present.")));

        // Caches appear in the iteration order of the given collection; an empty collection yields
        // only the opening paragraph.
        for (TransientCache cache : managedCachesOfThread) {
            mediaDocument.addBlock(createCacheBlock(cache));
        }

        return mediaDocument;
    }

    private static MediaBlock createCacheBlock(TransientCache cache) {
        ChapterBlock cacheBlock = new ChapterBlock(cache.getName());

        // Each cache restarts the walk from the current transaction's revision, so every cache
        // chapter lists the same revision chain.
        Revision revision = Transaction.current().getRevision();
        cacheBlock.addBlock(new ParagraphBlock(new TextContent("The cache is currently computing: " + cache.currentlyComputingSize())));
        cacheBlock.addBlock(new ParagraphBlock(new TextContent("The cache has been written through " + cache.getWriteThroughCount() + " revisions.")));

        // Newest revision first; the walk ends after the revision whose base revision is null.
        while (revision != null) {
            cacheBlock.addBlock(createRevisionBlock(revision, cache));
            revision = revision.getBaseRevision();
        }

        return cacheBlock;
    }

    private static MediaBlock createRevisionBlock(Revision revision, TransientCache cache) {
        ChapterBlock revisionBlock = new ChapterBlock(revision.toString());

        CacheClearing cacheClearing = cache.getClearings(revision);
        // A null clearing is reported as fixed text; otherwise the CacheClearing's toString is
        // embedded in the sentence.
        if (cacheClearing == null) {
            revisionBlock.addBlock(new ParagraphBlock(new TextContent("Cache contains no clearings.")));
        } else {
            revisionBlock.addBlock(new ParagraphBlock(new TextContent("Cache contains clearings for parts: " + cacheClearing)));
        }

        NavigationalCachePart cacheParts = cache.getCacheParts(revision);
        if (cacheParts == null) {
            revisionBlock.addBlock(new ParagraphBlock(new TextContent("The cache contains no cacheparts.")));
        } else {

            revisionBlock.addBlock(new ParagraphBlock(new TextContent("Cache contains a total of: " + cacheParts.getTotalCached() + " objects.")));
            revisionBlock.addBlock(createCachePartsBlock(cacheParts));
        }

        return revisionBlock;
    }

    private static MediaBlock createCachePartsBlock(NavigationalCachePart cacheParts) {
        ChapterBlock block = new ChapterBlock("Values");
        for (ValueCachePart part : cacheParts.getAllValueCacheParts()) {
            // Each value part gets an untitled chapter holding only its toString.
            ChapterBlock navigationBlock = new ChapterBlock("");
            navigationBlock.addBlock(new ParagraphBlock(new TextContent(part.toString())));
            block.addBlock(navigationBlock);
        }

        return block;
    }

}
