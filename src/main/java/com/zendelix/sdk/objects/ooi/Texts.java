/*
 * Holds a set of free-text sections for one object, each a plain String keyed by its JSON name,
 * from tip and directions through to pricing. Jackson reads it through the nested Builder, which
 * skips unknown keys, and build() passes the builder to the protected constructor, which copies
 * each value across. Writing goes through the getters, and the class-level NON_NULL rule drops
 * every section that was never set, so a Texts with only a tip writes just {"tip":"..."}.
 * newBuilder() returns a builder preloaded from an instance for making an edited copy.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/** The long texts of an object. "long" and "short" are Java keywords, so their setters are longText and shortText. */
@JsonDeserialize(builder = Texts.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Texts {
    /**
     * Every field is a String and any of them may be null; none is parsed, trimmed or checked, so
     * the getters return exactly what the JSON held.
     */
    private final String mLongText;
    private final String mShortText;
    private final String mTip;
    private final String mDirections;
    private final String mStartingPoint;
    private final String mDestination;
    private final String mTerms;
    private final String mSafetyGuidelines;
    private final String mEquipment;
    private final String mAdditionalInformation;
    private final String mPublicTransit;
    private final String mGettingThere;
    private final String mParking;
    private final String mWelcomeText;
    private final String mReachabilityText;
    private final String mBusinessHours;
    private final String mWeatherDescription;
    private final String mRiskDescription;
    private final String mAboutMe;
    private final String mPlaceOfStartActivity;
    private final String mFee;
    private final String mServices;
    private final String mRules;
    private final String mPrizes;
    private final String mOnCompletionText;
    private final String mSkiText;
    private final String mNordicText;
    private final String mKitchenDescription;
    private final String mRoomsDescription;
    private final String mSurroundingsDescription;
    private final String mWellnessDescription;
    private final String mAvalancheDanger;
    private final String mHighlights;
    private final String mSnowpackStructure;
    private final String mTrend;
    private final String mSeminarDesc;
    private final String mWinterRoomDesc;
    private final String mKeyDesc;
    private final String mPricing;
    private final String mLocationDescription;

    /**
     * Copies each of the builder's values in declaration order; a line left out here would make
     * that section null in every built Texts even when the JSON carried it.
     */
    protected Texts(Builder builder) {
        mLongText = builder.mLongText;
        mShortText = builder.mShortText;
        mTip = builder.mTip;
        mDirections = builder.mDirections;
        mStartingPoint = builder.mStartingPoint;
        mDestination = builder.mDestination;
        mTerms = builder.mTerms;
        mSafetyGuidelines = builder.mSafetyGuidelines;
        mEquipment = builder.mEquipment;
        mAdditionalInformation = builder.mAdditionalInformation;
        mPublicTransit = builder.mPublicTransit;
        mGettingThere = builder.mGettingThere;
        mParking = builder.mParking;
        mWelcomeText = builder.mWelcomeText;
        mReachabilityText = builder.mReachabilityText;
        mBusinessHours = builder.mBusinessHours;
        mWeatherDescription = builder.mWeatherDescription;
        mRiskDescription = builder.mRiskDescription;
        mAboutMe = builder.mAboutMe;
        mPlaceOfStartActivity = builder.mPlaceOfStartActivity;
        mFee = builder.mFee;
        mServices = builder.mServices;
        mRules = builder.mRules;
        mPrizes = builder.mPrizes;
        mOnCompletionText = builder.mOnCompletionText;
        mSkiText = builder.mSkiText;
        mNordicText = builder.mNordicText;
        mKitchenDescription = builder.mKitchenDescription;
        mRoomsDescription = builder.mRoomsDescription;
        mSurroundingsDescription = builder.mSurroundingsDescription;
        mWellnessDescription = builder.mWellnessDescription;
        mAvalancheDanger = builder.mAvalancheDanger;
        mHighlights = builder.mHighlights;
        mSnowpackStructure = builder.mSnowpackStructure;
        mTrend = builder.mTrend;
        mSeminarDesc = builder.mSeminarDesc;
        mWinterRoomDesc = builder.mWinterRoomDesc;
        mKeyDesc = builder.mKeyDesc;
        mPricing = builder.mPricing;
        mLocationDescription = builder.mLocationDescription;
    }

    /**
     * The getter follows the JSON key while the field carries a Text suffix; the key string, not
     * the method name, is what ties this getter to its builder setter.
     */
    @JsonProperty("long")
    public String getLong() { return mLongText; }

    @JsonProperty("short")
    public String getShort() { return mShortText; }

    /**
     * From here on each getter's JSON key equals its field name without the m prefix, and the
     * builder setters repeat the same key.
     */
    @JsonProperty("tip")
    public String getTip() { return mTip; }

    @JsonProperty("directions")
    public String getDirections() { return mDirections; }

    @JsonProperty("startingPoint")
    public String getStartingPoint() { return mStartingPoint; }

    @JsonProperty("destination")
    public String getDestination() { return mDestination; }

    @JsonProperty("terms")
    public String getTerms() { return mTerms; }

    @JsonProperty("safetyGuidelines")
    public String getSafetyGuidelines() { return mSafetyGuidelines; }

    @JsonProperty("equipment")
    public String getEquipment() { return mEquipment; }

    @JsonProperty("additionalInformation")
    public String getAdditionalInformation() { return mAdditionalInformation; }

    /**
     * publicTransit and gettingThere are separate keys with separate fields; nothing merges them
     * or falls back from one to the other.
     */
    @JsonProperty("publicTransit")
    public String getPublicTransit() { return mPublicTransit; }

    @JsonProperty("gettingThere")
    public String getGettingThere() { return mGettingThere; }

    @JsonProperty("parking")
    public String getParking() { return mParking; }

    @JsonProperty("welcomeText")
    public String getWelcomeText() { return mWelcomeText; }

    @JsonProperty("reachabilityText")
    public String getReachabilityText() { return mReachabilityText; }

    /**
     * Kept as one string, not split into days or times.
     */
    @JsonProperty("businessHours")
    public String getBusinessHours() { return mBusinessHours; }

    @JsonProperty("weatherDescription")
    public String getWeatherDescription() { return mWeatherDescription; }

    @JsonProperty("riskDescription")
    public String getRiskDescription() { return mRiskDescription; }

    @JsonProperty("aboutMe")
    public String getAboutMe() { return mAboutMe; }

    @JsonProperty("placeOfStartActivity")
    public String getPlaceOfStartActivity() { return mPlaceOfStartActivity; }

    /**
     * The fee is text, not a number, so no amount or currency is extracted from it.
     */
    @JsonProperty("fee")
    public String getFee() { return mFee; }

    @JsonProperty("services")
    public String getServices() { return mServices; }

    @JsonProperty("rules")
    public String getRules() { return mRules; }

    @JsonProperty("prizes")
    public String getPrizes() { return mPrizes; }

    @JsonProperty("onCompletionText")
    public String getOnCompletionText() { return mOnCompletionText; }

    @JsonProperty("skiText")
    public String getSkiText() { return mSkiText; }

    @JsonProperty("nordicText")
    public String getNordicText() { return mNordicText; }

    @JsonProperty("kitchenDescription")
    public String getKitchenDescription() { return mKitchenDescription; }

    @JsonProperty("roomsDescription")
    public String getRoomsDescription() { return mRoomsDescription; }

    @JsonProperty("surroundingsDescription")
    public String getSurroundingsDescription() { return mSurroundingsDescription; }

    @JsonProperty("wellnessDescription")
    public String getWellnessDescription() { return mWellnessDescription; }

    /**
     * Held as free text like every other section; no level or scale is derived from it.
     */
    @JsonProperty("avalancheDanger")
    public String getAvalancheDanger() { return mAvalancheDanger; }

    @JsonProperty("highlights")
    public String getHighlights() { return mHighlights; }

    @JsonProperty("snowpackStructure")
    public String getSnowpackStructure() { return mSnowpackStructure; }

    @JsonProperty("trend")
    public String getTrend() { return mTrend; }

    /**
     * The keys seminarDesc, winterRoomDesc and keyDesc use the short Desc form while others spell
     * out Description; they must stay exactly as written for reading and writing to match.
     */
    @JsonProperty("seminarDesc")
    public String getSeminarDesc() { return mSeminarDesc; }

    @JsonProperty("winterRoomDesc")
    public String getWinterRoomDesc() { return mWinterRoomDesc; }

    @JsonProperty("keyDesc")
    public String getKeyDesc() { return mKeyDesc; }

    /**
     * Pricing, like fee, is stored as text with no numeric form.
     */
    @JsonProperty("pricing")
    public String getPricing() { return mPricing; }

    /**
     * Last section; adding one needs a field, a constructor line, a getter, a builder field, a
     * copy-constructor line and a builder setter, all using the same key.
     */
    @JsonProperty("locationDescription")
    public String getLocationDescription() { return mLocationDescription; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * ignoreUnknown lets a payload with sections not listed here still deserialize; those extra
     * keys are dropped, as would be a key whose getter and setter spellings drifted apart.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        /**
         * Builder fields start null, which is what any section absent from the JSON stays.
         */
        private String mLongText;
        private String mShortText;
        private String mTip;
        private String mDirections;
        private String mStartingPoint;
        private String mDestination;
        private String mTerms;
        private String mSafetyGuidelines;
        private String mEquipment;
        private String mAdditionalInformation;
        private String mPublicTransit;
        private String mGettingThere;
        private String mParking;
        private String mWelcomeText;
        private String mReachabilityText;
        private String mBusinessHours;
        private String mWeatherDescription;
        private String mRiskDescription;
        private String mAboutMe;
        private String mPlaceOfStartActivity;
        private String mFee;
        private String mServices;
        private String mRules;
        private String mPrizes;
        private String mOnCompletionText;
        private String mSkiText;
        private String mNordicText;
        private String mKitchenDescription;
        private String mRoomsDescription;
        private String mSurroundingsDescription;
        private String mWellnessDescription;
        private String mAvalancheDanger;
        private String mHighlights;
        private String mSnowpackStructure;
        private String mTrend;
        private String mSeminarDesc;
        private String mWinterRoomDesc;
        private String mKeyDesc;
        private String mPricing;
        private String mLocationDescription;

        public Builder() { }

        /**
         * Backs newBuilder(): copies every section so an edited copy keeps all the sections it
         * does not change.
         */
        public Builder(Texts object) {
            mLongText = object.mLongText;
            mShortText = object.mShortText;
            mTip = object.mTip;
            mDirections = object.mDirections;
            mStartingPoint = object.mStartingPoint;
            mDestination = object.mDestination;
            mTerms = object.mTerms;
            mSafetyGuidelines = object.mSafetyGuidelines;
            mEquipment = object.mEquipment;
            mAdditionalInformation = object.mAdditionalInformation;
            mPublicTransit = object.mPublicTransit;
            mGettingThere = object.mGettingThere;
            mParking = object.mParking;
            mWelcomeText = object.mWelcomeText;
            mReachabilityText = object.mReachabilityText;
            mBusinessHours = object.mBusinessHours;
            mWeatherDescription = object.mWeatherDescription;
            mRiskDescription = object.mRiskDescription;
            mAboutMe = object.mAboutMe;
            mPlaceOfStartActivity = object.mPlaceOfStartActivity;
            mFee = object.mFee;
            mServices = object.mServices;
            mRules = object.mRules;
            mPrizes = object.mPrizes;
            mOnCompletionText = object.mOnCompletionText;
            mSkiText = object.mSkiText;
            mNordicText = object.mNordicText;
            mKitchenDescription = object.mKitchenDescription;
            mRoomsDescription = object.mRoomsDescription;
            mSurroundingsDescription = object.mSurroundingsDescription;
            mWellnessDescription = object.mWellnessDescription;
            mAvalancheDanger = object.mAvalancheDanger;
            mHighlights = object.mHighlights;
            mSnowpackStructure = object.mSnowpackStructure;
            mTrend = object.mTrend;
            mSeminarDesc = object.mSeminarDesc;
            mWinterRoomDesc = object.mWinterRoomDesc;
            mKeyDesc = object.mKeyDesc;
            mPricing = object.mPricing;
            mLocationDescription = object.mLocationDescription;
        }

        /**
         * The annotation binds this setter to the "long" key that getLong() writes.
         */
        @JsonProperty("long")
        public Builder longText(String longText) { mLongText = longText; return this; }

        @JsonProperty("short")
        public Builder shortText(String shortText) { mShortText = shortText; return this; }

        /**
         * Each setter returns this so calls chain, as in builder().tip(a).parking(b).build().
         */
        @JsonProperty("tip")
        public Builder tip(String tip) { mTip = tip; return this; }

        @JsonProperty("directions")
        public Builder directions(String directions) { mDirections = directions; return this; }

        @JsonProperty("startingPoint")
        public Builder startingPoint(String startingPoint) { mStartingPoint = startingPoint; return this; }

        @JsonProperty("destination")
        public Builder destination(String destination) { mDestination = destination; return this; }

        @JsonProperty("terms")
        public Builder terms(String terms) { mTerms = terms; return this; }

        @JsonProperty("safetyGuidelines")
        public Builder safetyGuidelines(String safetyGuidelines) { mSafetyGuidelines = safetyGuidelines; return this; }

        @JsonProperty("equipment")
        public Builder equipment(String equipment) { mEquipment = equipment; return this; }

        @JsonProperty("additionalInformation")
        public Builder additionalInformation(String additionalInformation) { mAdditionalInformation = additionalInformation; return this; }

        @JsonProperty("publicTransit")
        public Builder publicTransit(String publicTransit) { mPublicTransit = publicTransit; return this; }

        @JsonProperty("gettingThere")
        public Builder gettingThere(String gettingThere) { mGettingThere = gettingThere; return this; }

        @JsonProperty("parking")
        public Builder parking(String parking) { mParking = parking; return this; }

        @JsonProperty("welcomeText")
        public Builder welcomeText(String welcomeText) { mWelcomeText = welcomeText; return this; }

        @JsonProperty("reachabilityText")
        public Builder reachabilityText(String reachabilityText) { mReachabilityText = reachabilityText; return this; }

        @JsonProperty("businessHours")
        public Builder businessHours(String businessHours) { mBusinessHours = businessHours; return this; }

        @JsonProperty("weatherDescription")
        public Builder weatherDescription(String weatherDescription) { mWeatherDescription = weatherDescription; return this; }

        @JsonProperty("riskDescription")
        public Builder riskDescription(String riskDescription) { mRiskDescription = riskDescription; return this; }

        @JsonProperty("aboutMe")
        public Builder aboutMe(String aboutMe) { mAboutMe = aboutMe; return this; }

        @JsonProperty("placeOfStartActivity")
        public Builder placeOfStartActivity(String placeOfStartActivity) { mPlaceOfStartActivity = placeOfStartActivity; return this; }

        /**
         * Later calls overwrite earlier ones; calling fee twice keeps the second value.
         */
        @JsonProperty("fee")
        public Builder fee(String fee) { mFee = fee; return this; }

        @JsonProperty("services")
        public Builder services(String services) { mServices = services; return this; }

        @JsonProperty("rules")
        public Builder rules(String rules) { mRules = rules; return this; }

        @JsonProperty("prizes")
        public Builder prizes(String prizes) { mPrizes = prizes; return this; }

        @JsonProperty("onCompletionText")
        public Builder onCompletionText(String onCompletionText) { mOnCompletionText = onCompletionText; return this; }

        @JsonProperty("skiText")
        public Builder skiText(String skiText) { mSkiText = skiText; return this; }

        @JsonProperty("nordicText")
        public Builder nordicText(String nordicText) { mNordicText = nordicText; return this; }

        @JsonProperty("kitchenDescription")
        public Builder kitchenDescription(String kitchenDescription) { mKitchenDescription = kitchenDescription; return this; }

        @JsonProperty("roomsDescription")
        public Builder roomsDescription(String roomsDescription) { mRoomsDescription = roomsDescription; return this; }

        @JsonProperty("surroundingsDescription")
        public Builder surroundingsDescription(String surroundingsDescription) { mSurroundingsDescription = surroundingsDescription; return this; }

        @JsonProperty("wellnessDescription")
        public Builder wellnessDescription(String wellnessDescription) { mWellnessDescription = wellnessDescription; return this; }

        /**
         * Passing null clears a section, which is then left out when the built object is written.
         */
        @JsonProperty("avalancheDanger")
        public Builder avalancheDanger(String avalancheDanger) { mAvalancheDanger = avalancheDanger; return this; }

        @JsonProperty("highlights")
        public Builder highlights(String highlights) { mHighlights = highlights; return this; }

        @JsonProperty("snowpackStructure")
        public Builder snowpackStructure(String snowpackStructure) { mSnowpackStructure = snowpackStructure; return this; }

        @JsonProperty("trend")
        public Builder trend(String trend) { mTrend = trend; return this; }

        @JsonProperty("seminarDesc")
        public Builder seminarDesc(String seminarDesc) { mSeminarDesc = seminarDesc; return this; }

        @JsonProperty("winterRoomDesc")
        public Builder winterRoomDesc(String winterRoomDesc) { mWinterRoomDesc = winterRoomDesc; return this; }

        @JsonProperty("keyDesc")
        public Builder keyDesc(String keyDesc) { mKeyDesc = keyDesc; return this; }

        @JsonProperty("pricing")
        public Builder pricing(String pricing) { mPricing = pricing; return this; }

        @JsonProperty("locationDescription")
        public Builder locationDescription(String locationDescription) { mLocationDescription = locationDescription; return this; }

        /**
         * Each call makes a new Texts from the builder's current values, so one builder can
         * produce several instances.
         */
        public Texts build() { return new Texts(this); }
    }
}
