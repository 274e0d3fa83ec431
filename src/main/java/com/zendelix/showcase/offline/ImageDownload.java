/*
 * Saves one image of an offline object as one item of an offline download; the base class reruns
 * download on each status request until an attempt succeeds.
 */
package com.zendelix.showcase.offline;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.objects.ooi.verbose.Image;

/**
 * Saves an image of an offline object.
 */
public class ImageDownload
        extends OfflineDownloadItem
{
    protected final Image image;

    public ImageDownload(OAX oax, OfflineMapsRepository repository, String ooiId, Image image)
    {
        super(oax, repository, ooiId);
        this.image = image;
    }

    @Override
    protected boolean download()
    {
        // Blocks until the repository answers; the attempt counts as successful only when the
        // result is not null.
        return repository.relatedOois()
                         .downloadImage(ooiId, image)
                         .sync() != null;
    }
}
