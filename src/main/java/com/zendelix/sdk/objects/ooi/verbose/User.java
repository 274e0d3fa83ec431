/*
 * Carries a user's full profile on top of the snippet fields. This covers names, birthday, gender,
 * contact and membership data, consent attributes, linked accounts, images, unit choices,
 * permissions and a few flags. A user is made only through the nested Builder, which Jackson also
 * fills when reading JSON, and the annotated getters write it back. The list getters never return
 * null, and gender has a defaulted getter for callers next to a raw one used for serialization. To
 * edit, call newBuilder, make the changes, then build; the builder's consent and image methods
 * swap in new lists rather than altering the ones it holds.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.AccountSettings;
import com.zendelix.sdk.objects.ooi.Achievement;
import com.zendelix.sdk.objects.ooi.ConnectedAccount;
import com.zendelix.sdk.objects.ooi.ConsentAttribute;
import com.zendelix.sdk.objects.ooi.ConsentOption;
import com.zendelix.sdk.objects.ooi.ConsentSection;
import com.zendelix.sdk.objects.ooi.ConsentSetting;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.DistanceUnits;
import com.zendelix.sdk.objects.ooi.FeatureFlag;
import com.zendelix.sdk.objects.ooi.Gender;
import com.zendelix.sdk.objects.ooi.LogonOrganization;
import com.zendelix.sdk.objects.ooi.Membership;
import com.zendelix.sdk.objects.ooi.OutdoorQualification;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.TemperatureUnits;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.UserClientEdit;
import com.zendelix.sdk.objects.ooi.UserPermissions;
import com.zendelix.sdk.objects.ooi.WebProfile;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = User.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class User extends UserSnippet implements OoiDetailed {
    private final Texts mTexts;
    private final List<Image> mImages;
    private final String mFirstName;
    private final String mLastName;
    private final String mFullName;
    private final String mDisplayName;
    private final String mBirthday;
    /**
     * Null when no gender was given. getGender replaces null with a default, while getGenderValue
     * passes it through unchanged.
     */
    private final Gender mGender;
    private final String mCountry;
    private final Membership mMembership;
    private final Contact mContact;
    private final WebProfile mWebProfile;
    private final List<RelatedRegion> mRegions;
    private final List<FeatureFlag> mFeatureFlags;
    private final AccountSettings mAccountSettings;
    private final List<ConsentAttribute> mConsentAttributes;
    private final List<LogonOrganization> mLogonOrgs;
    private final List<OutdoorQualification> mOutdoorQualifications;
    private final List<String> mFavoredSports;
    private final List<Achievement> mAchievements;
    private final List<ConnectedAccount> mConnectedAccounts;
    private final ImageSnippet mProfileImage;
    private final ImageSnippet mBackgroundImage;
    private final UserClientEdit mClientEdit;
    private final DistanceUnits mDistanceUnits;
    private final TemperatureUnits mTemperatureUnits;
    private final UserPermissions mPermissions;
    /**
     * Primitives, so they are false when never set. Unlike the Boolean below, they cannot tell
     * "unset" from "false".
     */
    private final boolean mFacilityResponsible;
    private final boolean mOfflineAccess;
    private final Boolean mShowOffersPaywall;

    /**
     * The snippet part is set by super first, then every detailed field is taken straight from the
     * builder. Lists are kept by reference, so later changes to a list handed to the builder show
     * through this user.
     */
    protected User(Builder builder) {
        super(builder);
        mTexts = builder.mTexts;
        mImages = builder.mImages;
        mFirstName = builder.mFirstName;
        mLastName = builder.mLastName;
        mFullName = builder.mFullName;
        mDisplayName = builder.mDisplayName;
        mBirthday = builder.mBirthday;
        mGender = builder.mGender;
        mCountry = builder.mCountry;
        mMembership = builder.mMembership;
        mContact = builder.mContact;
        mWebProfile = builder.mWebProfile;
        mRegions = builder.mRegions;
        mFeatureFlags = builder.mFeatureFlags;
        mAccountSettings = builder.mAccountSettings;
        mConsentAttributes = builder.mConsentAttributes;
        mLogonOrgs = builder.mLogonOrgs;
        mOutdoorQualifications = builder.mOutdoorQualifications;
        mFavoredSports = builder.mFavoredSports;
        mAchievements = builder.mAchievements;
        mConnectedAccounts = builder.mConnectedAccounts;
        mProfileImage = builder.mProfileImage;
        mBackgroundImage = builder.mBackgroundImage;
        mClientEdit = builder.mClientEdit;
        mDistanceUnits = builder.mDistanceUnits;
        mTemperatureUnits = builder.mTemperatureUnits;
        mPermissions = builder.mPermissions;
        mFacilityResponsible = builder.mFacilityResponsible;
        mOfflineAccess = builder.mOfflineAccess;
        mShowOffersPaywall = builder.mShowOffersPaywall;
    }

    @JsonProperty("texts")
    public Texts getTexts() { return mTexts; }

    /**
     * A null list reads as an immutable empty list. NON_EMPTY leaves both null and empty lists out
     * of the JSON.
     */
    @JsonProperty("images")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Image> getImages() { return mImages != null ? mImages : Collections.emptyList(); }

    @JsonProperty("firstName")
    public String getFirstName() { return mFirstName; }

    @JsonProperty("lastName")
    public String getLastName() { return mLastName; }

    /**
     * Stored as given and read back as given; it is not computed from the first and last names.
     */
    @JsonProperty("fullName")
    public String getFullName() { return mFullName; }

    @JsonProperty("displayName")
    public String getDisplayName() { return mDisplayName; }

    /**
     * Kept as a plain string; no date format is parsed or checked here.
     */
    @JsonProperty("birthday")
    public String getBirthday() { return mBirthday; }

    /** Never null: a user who chose none prefers not to say. */
    @JsonIgnore
    public Gender getGender() { return mGender != null ? mGender : Gender.PREFER_NOT_TO_SAY; }

    /**
     * Private, and reached only by Jackson through the annotation. It writes the raw value, so a
     * missing gender is written as null rather than as PREFER_NOT_TO_SAY, and a round trip keeps
     * it missing.
     */
    @JsonProperty("gender")
    private Gender getGenderValue() { return mGender; }

    @JsonProperty("country")
    public String getCountry() { return mCountry; }

    @JsonProperty("membership")
    public Membership getMembership() { return mMembership; }

    @JsonProperty("contact")
    public Contact getContact() { return mContact; }

    @JsonProperty("webProfile")
    public WebProfile getWebProfile() { return mWebProfile; }

    /**
     * Like the other list getters here, it turns null into an immutable empty list, so the result
     * must not be modified. NON_EMPTY keeps null and empty lists out of the output.
     */
    @JsonProperty("regions")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<RelatedRegion> getRegions() { return mRegions != null ? mRegions : Collections.emptyList(); }

    @JsonProperty("featureFlags")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<FeatureFlag> getFeatureFlags() { return mFeatureFlags != null ? mFeatureFlags : Collections.emptyList(); }

    @JsonProperty("accountSettings")
    public AccountSettings getAccountSettings() { return mAccountSettings; }

    @JsonProperty("consentAttributes")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<ConsentAttribute> getConsentAttributes() { return mConsentAttributes != null ? mConsentAttributes : Collections.emptyList(); }

    @JsonProperty("logonOrgs")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<LogonOrganization> getLogonOrgs() { return mLogonOrgs != null ? mLogonOrgs : Collections.emptyList(); }

    @JsonProperty("outdoorQualifications")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<OutdoorQualification> getOutdoorQualifications() { return mOutdoorQualifications != null ? mOutdoorQualifications : Collections.emptyList(); }

    @JsonProperty("favoredSports")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<String> getFavoredSports() { return mFavoredSports != null ? mFavoredSports : Collections.emptyList(); }

    @JsonProperty("achievements")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Achievement> getAchievements() { return mAchievements != null ? mAchievements : Collections.emptyList(); }

    @JsonProperty("connectedAccounts")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<ConnectedAccount> getConnectedAccounts() { return mConnectedAccounts != null ? mConnectedAccounts : Collections.emptyList(); }

    @JsonProperty("profileImage")
    public ImageSnippet getProfileImage() { return mProfileImage; }

    @JsonProperty("backgroundImage")
    public ImageSnippet getBackgroundImage() { return mBackgroundImage; }

    /** Values the app sets on the profile for the server to apply, such as the chosen country. */
    @JsonProperty("clientEdit")
    public UserClientEdit getClientEdit() { return mClientEdit; }

    @JsonProperty("distanceUnits")
    public DistanceUnits getDistanceUnits() { return mDistanceUnits; }

    @JsonProperty("temperatureUnits")
    public TemperatureUnits getTemperatureUnits() { return mTemperatureUnits; }

    @JsonProperty("permissions")
    public UserPermissions getPermissions() { return mPermissions; }

    /**
     * The JSON key keeps the "is" prefix given in the annotation. NON_DEFAULT omits the value when
     * it is false.
     */
    @JsonProperty("isFacilityResponsible")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean isFacilityResponsible() { return mFacilityResponsible; }

    /**
     * The JSON key is "hasOfflineAccess" as annotated. NON_DEFAULT drops it when false, so absence
     * in the output means false.
     */
    @JsonProperty("hasOfflineAccess")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean hasOfflineAccess() { return mOfflineAccess; }

    /** Whether the server flags this user for offers, so the paywall may show again sooner; null when not sent. */
    @JsonProperty("showOffersPaywall")
    public Boolean getShowOffersPaywall() { return mShowOffersPaywall; }

    /**
     * Hands this object to action.handle with static type User, so the action receives the
     * User-typed call.
     */
    @Override
    public void apply(OoiDetailedAction action) { action.handle(this); }
    /** This user as a plain snippet (the detailed fields dropped). */
    public UserSnippet asSnippet() { return new UserSnippet.Builder(this).build(); }

    /**
     * Seeds a builder with every field of this user, so an edited copy can be built while this
     * object stays as it is.
     */
    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder extends UserBaseBuilder<Builder, User> implements OoiDetailedBuilder<Builder, User> {
        Texts mTexts;
        List<Image> mImages;
        String mFirstName;
        String mLastName;
        String mFullName;
        String mDisplayName;
        String mBirthday;
        Gender mGender;
        String mCountry;
        Membership mMembership;
        Contact mContact;
        WebProfile mWebProfile;
        List<RelatedRegion> mRegions;
        List<FeatureFlag> mFeatureFlags;
        AccountSettings mAccountSettings;
        List<ConsentAttribute> mConsentAttributes;
        List<LogonOrganization> mLogonOrgs;
        List<OutdoorQualification> mOutdoorQualifications;
        List<String> mFavoredSports;
        List<Achievement> mAchievements;
        List<ConnectedAccount> mConnectedAccounts;
        ImageSnippet mProfileImage;
        ImageSnippet mBackgroundImage;
        UserClientEdit mClientEdit;
        DistanceUnits mDistanceUnits;
        TemperatureUnits mTemperatureUnits;
        UserPermissions mPermissions;
        boolean mFacilityResponsible;
        boolean mOfflineAccess;
        Boolean mShowOffersPaywall;

        public Builder() { }

        /**
         * Lets super copy the snippet fields, then copies each detailed field. Lists and nested
         * objects are shared with the source user, which is why the list-changing methods below
         * build new lists.
         */
        public Builder(User object) {
            super(object);
            mTexts = object.mTexts;
            mImages = object.mImages;
            mFirstName = object.mFirstName;
            mLastName = object.mLastName;
            mFullName = object.mFullName;
            mDisplayName = object.mDisplayName;
            mBirthday = object.mBirthday;
            mGender = object.mGender;
            mCountry = object.mCountry;
            mMembership = object.mMembership;
            mContact = object.mContact;
            mWebProfile = object.mWebProfile;
            mRegions = object.mRegions;
            mFeatureFlags = object.mFeatureFlags;
            mAccountSettings = object.mAccountSettings;
            mConsentAttributes = object.mConsentAttributes;
            mLogonOrgs = object.mLogonOrgs;
            mOutdoorQualifications = object.mOutdoorQualifications;
            mFavoredSports = object.mFavoredSports;
            mAchievements = object.mAchievements;
            mConnectedAccounts = object.mConnectedAccounts;
            mProfileImage = object.mProfileImage;
            mBackgroundImage = object.mBackgroundImage;
            mClientEdit = object.mClientEdit;
            mDistanceUnits = object.mDistanceUnits;
            mTemperatureUnits = object.mTemperatureUnits;
            mPermissions = object.mPermissions;
            mFacilityResponsible = object.mFacilityResponsible;
            mOfflineAccess = object.mOfflineAccess;
            mShowOffersPaywall = object.mShowOffersPaywall;
        }

        @Override
        public Builder self() { return this; }

        /**
         * Each call makes a new User from the builder's current state. The builder can still be
         * changed afterwards, but users already built keep the list objects that were held at
         * build time.
         */
        @Override
        public User build() { return new User(this); }

        @JsonProperty("texts")
        public Builder texts(Texts texts) { mTexts = texts; return this; }

        @JsonProperty("images")
        public Builder images(List<Image> images) { mImages = images; return this; }

        @JsonProperty("firstName")
        public Builder firstName(String firstName) { mFirstName = firstName; return this; }

        @JsonProperty("lastName")
        public Builder lastName(String lastName) { mLastName = lastName; return this; }

        @JsonProperty("fullName")
        public Builder fullName(String fullName) { mFullName = fullName; return this; }

        @JsonProperty("displayName")
        public Builder displayName(String displayName) { mDisplayName = displayName; return this; }

        @JsonProperty("birthday")
        public Builder birthday(String birthday) { mBirthday = birthday; return this; }

        /**
         * Null is accepted and kept. The default is applied only when the value is read through
         * getGender.
         */
        @JsonProperty("gender")
        public Builder gender(Gender gender) { mGender = gender; return this; }

        @JsonProperty("country")
        public Builder country(String country) { mCountry = country; return this; }

        @JsonProperty("membership")
        public Builder membership(Membership membership) { mMembership = membership; return this; }

        @JsonProperty("contact")
        public Builder contact(Contact contact) { mContact = contact; return this; }

        @JsonProperty("webProfile")
        public Builder webProfile(WebProfile webProfile) { mWebProfile = webProfile; return this; }

        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> regions) { mRegions = regions; return this; }

        @JsonProperty("featureFlags")
        public Builder featureFlags(List<FeatureFlag> featureFlags) { mFeatureFlags = featureFlags; return this; }

        @JsonProperty("accountSettings")
        public Builder accountSettings(AccountSettings accountSettings) { mAccountSettings = accountSettings; return this; }

        @JsonProperty("consentAttributes")
        public Builder consentAttributes(List<ConsentAttribute> consentAttributes) { mConsentAttributes = consentAttributes; return this; }

        @JsonProperty("logonOrgs")
        public Builder logonOrgs(List<LogonOrganization> logonOrgs) { mLogonOrgs = logonOrgs; return this; }

        @JsonProperty("outdoorQualifications")
        public Builder outdoorQualifications(List<OutdoorQualification> outdoorQualifications) { mOutdoorQualifications = outdoorQualifications; return this; }

        @JsonProperty("favoredSports")
        public Builder favoredSports(List<String> favoredSports) { mFavoredSports = favoredSports; return this; }

        @JsonProperty("achievements")
        public Builder achievements(List<Achievement> achievements) { mAchievements = achievements; return this; }

        @JsonProperty("connectedAccounts")
        public Builder connectedAccounts(List<ConnectedAccount> connectedAccounts) { mConnectedAccounts = connectedAccounts; return this; }

        @JsonProperty("profileImage")
        public Builder profileImage(ImageSnippet profileImage) { mProfileImage = profileImage; return this; }

        @JsonProperty("backgroundImage")
        public Builder backgroundImage(ImageSnippet backgroundImage) { mBackgroundImage = backgroundImage; return this; }

        @JsonProperty("clientEdit")
        public Builder clientEdit(UserClientEdit clientEdit) { mClientEdit = clientEdit; return this; }

        @JsonProperty("distanceUnits")
        public Builder distanceUnits(DistanceUnits distanceUnits) { mDistanceUnits = distanceUnits; return this; }

        @JsonProperty("temperatureUnits")
        public Builder temperatureUnits(TemperatureUnits temperatureUnits) { mTemperatureUnits = temperatureUnits; return this; }

        @JsonProperty("permissions")
        public Builder permissions(UserPermissions permissions) { mPermissions = permissions; return this; }

        /**
         * The method name drops the "is" prefix, but the annotation ties it to the same
         * "isFacilityResponsible" key the getter writes, so reading and writing use one key.
         */
        @JsonProperty("isFacilityResponsible")
        public Builder facilityResponsible(boolean facilityResponsible) { mFacilityResponsible = facilityResponsible; return this; }

        /**
         * Bound to "hasOfflineAccess", the same key the getter writes, so a round trip keeps the
         * flag.
         */
        @JsonProperty("hasOfflineAccess")
        public Builder offlineAccess(boolean offlineAccess) { mOfflineAccess = offlineAccess; return this; }

        /**
         * A null argument is kept as null, which the getter then returns as "not sent".
         */
        @JsonProperty("showOffersPaywall")
        public Builder showOffersPaywall(Boolean showOffersPaywall) { mShowOffersPaywall = showOffersPaywall; return this; }

        /**
         * Replaces every consent setting whose key equals the given setting's key, in all attributes,
         * sections and options. A null setting, or one whose key is found nowhere, changes nothing.
         */
        public Builder updateConsentSetting(ConsentSetting setting) {
            // With no consent attributes held there is nothing to update, and the method returns
            // without creating a list.
            if (setting == null || mConsentAttributes == null) return this;
            // Rebuilds the whole tree, level by level from attribute to section to option, through
            // each level's newBuilder, so no object the builder already holds is changed. Matching
            // happens only at the setting level, and the order of entries is kept at every level.
            List<ConsentAttribute> attributes = new ArrayList<>();
            for (ConsentAttribute attribute : mConsentAttributes) {
                List<ConsentSection> sections = new ArrayList<>();
                for (ConsentSection section : attribute.getSections()) {
                    List<ConsentOption> options = new ArrayList<>();
                    for (ConsentOption option : section.getOptions()) {
                        List<ConsentSetting> settings = new ArrayList<>();
                        for (ConsentSetting existing : option.getSettings()) {
                            // A setting matches only when its own key is non-null and equal, so
                            // entries without a key always stay. A given setting with a null key
                            // matches nothing, because equals(null) is false. E.g. settings keyed
                            // [push, mail] and a setting keyed mail give [push, the given
                            // setting]; every equal key in every option receives the same
                            // instance.
                            boolean sameKey = existing.getKey() != null && existing.getKey().equals(setting.getKey());
                            settings.add(sameKey ? setting : existing);
                        }
                        // Each option is rebuilt with its new settings list even when none of its
                        // settings changed.
                        options.add(option.newBuilder().settings(settings).build());
                    }
                    sections.add(section.newBuilder().options(options).build());
                }
                attributes.add(attribute.newBuilder().sections(sections).build());
            }
            // A new list replaces the held one even when nothing matched.
            mConsentAttributes = attributes;
            return this;
        }

        /**
         * Matches by equals. An equal image is replaced in place when replaceExisting is true and
         * otherwise left alone; an image with no equal is appended. E.g. [A, B] plus B2 equal to B
         * gives [A, B2] with replace and [A, B] without. Works on a fresh ArrayList, so a list
         * shared with a built user, or an unmodifiable one, is never changed.
         */
        @Override
        public Builder addImage(Image image, boolean replaceExisting) {
            List<Image> images = mImages != null ? new ArrayList<>(mImages) : new ArrayList<>();
            int index = images.indexOf(image);
            if (index >= 0 && replaceExisting) images.set(index, image);
            else if (index < 0) images.add(image);
            mImages = images;
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            // With no list there is nothing to remove. Only the first equal image is dropped, and
            // an absent image leaves a copy with the same contents.
            if (mImages == null) return this;
            List<Image> images = new ArrayList<>(mImages);
            images.remove(image);
            mImages = images;
            return this;
        }
    }
}
