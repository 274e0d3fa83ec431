/*
 * Collects the files needed to keep an outdoor object available offline. Each handle overload
 * receives one object type and appends download items to a FIFO queue. Every handled type except
 * Document and Image queues its images, plus audio where an image has valid audio info, and
 * Facility also queues its documents. While queuing images it remembers the item of a primary
 * image, which callers read back through getPrimaryDownload alongside the queue itself.
 */
package app.offline2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport;
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.CrossCountrySkiRun;
import com.zendelix.sdk.objects.ooi.verbose.CustomPage;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Guide;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.ooi.verbose.LandingPage;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.MountainLift;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.SkiRun;
import com.zendelix.sdk.objects.ooi.verbose.SledgingTrack;
import com.zendelix.sdk.objects.ooi.verbose.SnowShoeingTrack;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;
import com.zendelix.sdk.objects.ooi.verbose.Story;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.ooi.verbose.Webcam;
import com.zendelix.sdk.objects.ooi.verbose.WinterHikingTrack;
import com.zendelix.showcase.offline.AudioDownload;
import com.zendelix.showcase.offline.DocumentDownload;
import com.zendelix.showcase.offline.ImageDownload;
import com.zendelix.showcase.offline.OfflineDownloadItem;

import java.util.LinkedList;
import java.util.Queue;

public class OfflineDownloadQueue
        implements OoiDetailedAction
{

    /**
     * Items are appended in discovery order, and nothing here removes or deduplicates them, so
     * handling the same object twice queues its files twice.
     */
    public final Queue<OfflineDownloadItem> downloads;

    public final OAX oax;
    public final OfflineMapsRepository repository;

    /**
     * Null until an image with the IS_PRIMARY relation is queued; if several images carry it, the
     * last one queued wins.
     */
    public OfflineDownloadItem primaryDownload;

    /**
     * The OAX client and repository are only passed on to each download item created.
     */
    public OfflineDownloadQueue(OAX oax, OfflineMapsRepository repository)
    {
        this.oax = oax;
        this.repository = repository;
        this.downloads = new LinkedList<>();
    }

    /**
     * Returns the live queue, not a copy, so a caller that polls it consumes the same items this
     * object holds.
     */
    public Queue<OfflineDownloadItem> getDownloads()
    {
        return downloads;
    }

    @Nullable
    public OfflineDownloadItem getPrimaryDownload()
    {
        return primaryDownload;
    }

    /**
     * For each image, its ImageDownload is queued before its AudioDownload, so the two stay
     * adjacent. For example, images [A primary, B with valid audio] queue A, then B, then B's
     * audio, and primaryDownload becomes A's item.
     */
    public final void queueImageDownloads(OoiDetailed ooi)
    {
        // getImages is called again for the loop; the empty check only skips the loop.
        if (!ooi.getImages()
                .isEmpty()) {
            for (Image img : ooi.getImages()) {
                // Every image is queued whatever its relations; the relation only decides
                // primaryDownload.
                OfflineDownloadItem imageItem = new ImageDownload(oax, repository, ooi.getId(), img);
                downloads.add(imageItem);
                if (img.hasRelation(ImageSnippet.Relation.IS_PRIMARY)) {
                    primaryDownload = imageItem;
                }
                // Audio is queued only when audio info exists and reports itself valid; the null
                // check runs first so isValid is never called on null.
                if (img.getAudioInfo() != null && img.getAudioInfo()
                        .isValid()) {
                    AudioDownload audioDownload = new AudioDownload(oax, repository, ooi.getId(),
                            img);
                    downloads.add(audioDownload);
                }
            }
        }
    }

    @Override
    public void handle(@NonNull Document document)
    {
        // Handled in handle(facility);
    }

    @Override
    public void handle(@NonNull Image image)
    {
        //No downloads here
    }

    /**
     * This and every later overload except Facility only queue the object's images.
     */
    @Override
    public void handle(@NonNull Tour tour)
    {
        queueImageDownloads(tour);
    }

    @Override
    public void handle(@NonNull Track track)
    {
        queueImageDownloads(track);
    }

    @Override
    public void handle(@NonNull Poi poi)
    {
        queueImageDownloads(poi);
    }

    @Override
    public void handle(@NonNull Webcam webcam)
    {
        queueImageDownloads(webcam);
    }

    @Override
    public void handle(@NonNull Gastronomy gastronomy)
    {
        queueImageDownloads(gastronomy);
    }

    @Override
    public void handle(@NonNull Region region)
    {
        queueImageDownloads(region);
    }

    @Override
    public void handle(@NonNull AvalancheReport avalancheReport)
    {
        queueImageDownloads(avalancheReport);
    }

    @Override
    public void handle(@NonNull AccessibilityReport accessibilityReport)
    {
        queueImageDownloads(accessibilityReport);
    }

    @Override
    public void handle(@NonNull Comment comment)
    {
        queueImageDownloads(comment);
    }

    @Override
    public void handle(@NonNull Condition condition)
    {
        queueImageDownloads(condition);
    }

    @Override
    public void handle(@NonNull Event event)
    {
        queueImageDownloads(event);
    }

    @Override
    public void handle(@NonNull Lodging lodging)
    {
        queueImageDownloads(lodging);
    }

    @Override
    public void handle(@NonNull Offer offer)
    {
        queueImageDownloads(offer);
    }

    @Override
    public void handle(@NonNull Story story)
    {
        queueImageDownloads(story);
    }

    @Override
    public void handle(@NonNull SkiResort skiResort)
    {
        queueImageDownloads(skiResort);
    }

    @Override
    public void handle(@NonNull Literature literature)
    {
        queueImageDownloads(literature);
    }

    @Override
    public void handle(@NonNull Basket basket)
    {
        queueImageDownloads(basket);
    }

    @Override
    public void handle(@NonNull Hut hut)
    {
        queueImageDownloads(hut);
    }

    @Override
    public void handle(@NonNull User user)
    {
        queueImageDownloads(user);
    }

    @Override
    public void handle(@NonNull Guide guide)
    {
        queueImageDownloads(guide);
    }

    @Override
    public void handle(@NonNull CustomPage customPage)
    {
        queueImageDownloads(customPage);
    }

    @Override
    public void handle(@NonNull LandingPage landingPage)
    {
        queueImageDownloads(landingPage);
    }

    @Override
    public void handle(@NonNull KnowledgePage knowledgePage)
    {
        queueImageDownloads(knowledgePage);
    }

    @Override
    public void handle(@NonNull Organization organization)
    {
        queueImageDownloads(organization);
    }

    /**
     * Images are queued before documents, so a facility's image and audio items come first,
     * followed by its documents in list order.
     */
    @Override
    public void handle(@NonNull Facility facility)
    {
        queueImageDownloads(facility);
        if (!facility.getDocuments()
                .isEmpty()) {
            for (Document document : facility.getDocuments()) {
                // Documents with a null or empty URL are skipped. For example, three documents
                // where the second has an empty URL queue only the first and third.
                if (document.getUrl() != null && !document.getUrl()
                        .isEmpty()) {
                    // Like the image items, each document item is keyed by the facility's id, not
                    // by the document's own id.
                    OfflineDownloadItem documentDownload = new DocumentDownload(oax, repository,
                            facility.getId(), document);
                    downloads.add(documentDownload);
                }
            }
        }
    }

    @Override
    public void handle(@NonNull Task task)
    {
        queueImageDownloads(task);
    }

    @Override
    public void handle(@NonNull Challenge challenge)
    {
        queueImageDownloads(challenge);
    }

    @Override
    public void handle(@NonNull SocialGroup socialGroup)
    {
        queueImageDownloads(socialGroup);
    }

    @Override
    public void handle(@NonNull TeamActivity teamActivity)
    {
        queueImageDownloads(teamActivity);
    }

    @Override
    public void handle(@NonNull CrossCountrySkiRun crossCountrySkiRun)
    {
        queueImageDownloads(crossCountrySkiRun);

    }

    @Override
    public void handle(@NonNull MountainLift mountainLift)
    {
        queueImageDownloads(mountainLift);
    }

    @Override
    public void handle(@NonNull SkiRun skiRun)
    {
        queueImageDownloads(skiRun);
    }

    @Override
    public void handle(@NonNull SledgingTrack sledgingTrack)
    {
        queueImageDownloads(sledgingTrack);
    }

    @Override
    public void handle(@NonNull SnowShoeingTrack snowShoeingTrack)
    {
        queueImageDownloads(snowShoeingTrack);
    }

    @Override
    public void handle(@NonNull WinterHikingTrack winterHikingTrack)
    {
        queueImageDownloads(winterHikingTrack);
    }
}
