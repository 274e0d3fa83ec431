/*
 * Decides whether a given content object may be synced. Each handle overload covers one concrete
 * OoiDetailed subtype and writes its verdict into a single boolean field, which isSyncable() then
 * returns. The result only reflects the object most recently handled by this instance, so a handle
 * overload has to run before isSyncable() is read. Most types use only the base rule: non-null,
 * with a local id, and valid. Tours, tracks, comments, tasks and users add stricter checks on top
 * of it.
 */
package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.objects.ooi.RelatedOoi;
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

class OoiDetailedIsSyncableAction
        implements OoiDetailedAction
{
    /**
     * Starts false, so isSyncable() reports false until some handle overload has run. Every
     * overload overwrites it, except the Comment and Task overloads, which return early on a null
     * argument and leave the previous object's verdict in place.
     */
    private boolean mIsSyncable = false;

    public OoiDetailedIsSyncableAction()
    {
    }

    /**
     * The checks short-circuit in order, so the null test guards the later calls. An object that
     * is valid but has no local id is still rejected.
     */
    private boolean defaultIsSyncable(OoiDetailed ooi)
    {
        return ooi != null && SyncUtils.getLocalId(ooi) != null && ooi.isValid();
    }

    /**
     * Both the metrics length and the path summary length must be positive. For example, metrics
     * length 1200 with a non-empty path whose summary length is 0.0 yields false. Each null check
     * comes before the getter it protects.
     */
    @Override
    public void handle(Tour ooi)
    {
        // Requires a positive length and a non-empty path with a positive summary length
        mIsSyncable = defaultIsSyncable(ooi)
                && ooi.getMetrics() != null
                && ooi.getMetrics().getLength() > 0
                && ooi.getPath() != null
                && !ooi.getPath().isEmpty()
                && ooi.getPath().getMeta() != null
                && ooi.getPath().getMeta().getSummary() != null
                && ooi.getPath().getMeta().getSummary().getLength() > 0.0;
    }

    /**
     * Applies exactly the same rule as the Tour overload, so a change to one usually belongs in
     * both.
     */
    @Override
    public void handle(Track ooi)
    {
        // Requires a positive length and a non-empty path with a positive summary length
        mIsSyncable = defaultIsSyncable(ooi)
                && ooi.getMetrics() != null
                && ooi.getMetrics().getLength() > 0
                && ooi.getPath() != null
                && !ooi.getPath().isEmpty()
                && ooi.getPath().getMeta() != null
                && ooi.getPath().getMeta().getSummary() != null
                && ooi.getPath().getMeta().getSummary().getLength() > 0.0;
    }

    /**
     * This and the other overloads that only call defaultIsSyncable apply no type-specific
     * requirement.
     */
    @Override
    public void handle(Poi ooi)
    {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(Gastronomy ooi)
    {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(Webcam ooi)
    {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(Region ooi)
    {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(AvalancheReport ooi)
    {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(AccessibilityReport ooi)
    {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(Comment comment)
    {
        // A null comment leaves mIsSyncable unchanged instead of setting it to false.
        if (comment == null) return;

        // textLong is null when the comment has no texts block, which the content check below
        // treats the same as an empty string.
        String textLong = comment.getTexts() != null ? comment.getTexts().getLong() : null;

        // Ok if there is a for object, and either a rating or some content
        mIsSyncable = defaultIsSyncable(comment)
                && comment.getFor().isValid()
                && (comment.getAssessment() > 0
                || (textLong != null && textLong.length() > 0)
                || (comment.getImages().size() > 0)
        );
    }

    @Override
    public void handle(Condition condition)
    {
        mIsSyncable = defaultIsSyncable(condition);
    }

    @Override
    public void handle(Event event)
    {
        mIsSyncable = defaultIsSyncable(event);
    }

    @Override
    public void handle(Lodging lodging)
    {
        mIsSyncable = defaultIsSyncable(lodging);
    }

    @Override
    public void handle(Offer offer)
    {
        mIsSyncable = defaultIsSyncable(offer);
    }

    @Override
    public void handle(Story story)
    {
        mIsSyncable = defaultIsSyncable(story);
    }

    @Override
    public void handle(SkiResort skiResort)
    {
        mIsSyncable = defaultIsSyncable(skiResort);
    }

    @Override
    public void handle(Literature literature)
    {
        mIsSyncable = defaultIsSyncable(literature);
    }

    @Override
    public void handle(Basket basket)
    {
        mIsSyncable = defaultIsSyncable(basket);
    }

    @Override
    public void handle(Hut hut)
    {
        mIsSyncable = defaultIsSyncable(hut);
    }

    @Override
    public void handle(User user)
    {
        // Only the user whose local id equals the default profile local id is syncable.
        // defaultIsSyncable runs first, so the local id is already known to be non-null when
        // equals is called.
        mIsSyncable = defaultIsSyncable(user)
                && SyncUtils.getLocalId(user).equals(UserProfileRepository.userProfileDefaultLocalId());
    }

    @Override
    public void handle(Guide guide)
    {
        mIsSyncable = defaultIsSyncable(guide);
    }

    @Override
    public void handle(CustomPage page)
    {
        mIsSyncable = defaultIsSyncable(page);
    }

    @Override
    public void handle(LandingPage page)
    {
        mIsSyncable = defaultIsSyncable(page);
    }

    @Override
    public void handle(KnowledgePage page)
    {
        mIsSyncable = defaultIsSyncable(page);
    }

    @Override
    public void handle(Organization organization)
    {
        mIsSyncable = defaultIsSyncable(organization);
    }

    @Override
    public void handle(Facility facility)
    {
        mIsSyncable = defaultIsSyncable(facility);
    }

    @Override
    public void handle(Task task)
    {
        // As with comments, a null task keeps whatever verdict the previous call produced.
        if (task == null) return;

        String title = task.getTitle();
        String textLong = task.getTexts() != null ? task.getTexts().getLong() : null;

        // Any one of four fields counts as content. For example, an empty title, no long text and
        // no images, but a non-empty date of inspection, gives hasContent true.
        boolean hasContent = (title != null && title.length() > 0) ||
                (textLong != null && textLong.length() > 0) ||
                !task.getImages().isEmpty() ||
                (task.getDateOfInspection() != null && !task.getDateOfInspection().isEmpty());

        RelatedOoi relatedOoi;

        // Only the first entry of the for-content list is inspected; later entries are ignored
        // even when the first one is invalid.
        relatedOoi = (task.getForContentList() != null && !task.getForContentList().isEmpty()) ? task.getForContentList().get(0) : null;
        // The task needs somewhere to attach to, either a valid first related object or a point,
        // as well as content. An empty for-content list with a null point fails however much
        // content the task has.
        mIsSyncable = defaultIsSyncable(task)
                && ((relatedOoi != null && relatedOoi.isValid()) || task.getPoint() != null)
                && hasContent;
    }

    @Override
    public void handle(Image image)
    {
        mIsSyncable = defaultIsSyncable(image);
    }

    @Override
    public void handle(Document document)
    {
        mIsSyncable = defaultIsSyncable(document);
    }

    @Override
    public void handle(Challenge challenge)
    {
        mIsSyncable = defaultIsSyncable(challenge);
    }

    @Override
    public void handle(SocialGroup socialGroup)
    {
        mIsSyncable = defaultIsSyncable(socialGroup);
    }

    @Override
    public void handle(TeamActivity teamActivity)
    {
        mIsSyncable = defaultIsSyncable(teamActivity);
    }

    @Override
    public void handle(CrossCountrySkiRun ooi)
    {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(MountainLift ooi)
    {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(SkiRun ooi)
    {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(SledgingTrack ooi)
    {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(SnowShoeingTrack ooi)
    {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(WinterHikingTrack ooi)
    {
        mIsSyncable = defaultIsSyncable(ooi);
    }
    
    /**
     * Returns the verdict from the most recent handle call on this instance, or false if none has
     * run.
     */
    public boolean isSyncable()
    {
        return mIsSyncable;
    }
}
