/*
 * Saves one document of an offline object as one item of an offline download; the base class
 * repeats download on each status request until it reports success, counting every attempt.
 */
package com.zendelix.showcase.offline;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.objects.ooi.verbose.Document;

/**
 * Saves a document of an offline object (e.g. a facility's).
 */
public class DocumentDownload
        extends OfflineDownloadItem
{
    protected final Document document;

    public DocumentDownload(OAX oax, OfflineMapsRepository repository, String ooiId, Document document)
    {
        super(oax, repository, ooiId);
        this.document = document;
    }

    @Override
    protected boolean download()
    {
        // Waits for the repository call to end; a non-null result means the document was saved,
        // null means the attempt failed and may be retried.
        return repository.relatedOois()
                         .downloadDocument(ooiId, document)
                         .sync() != null;
    }
}
