/*
 * Holds a menu entry that opens an app feature, as read from JSON. On top of what Menu holds, it
 * has the feature type and a params string. apply() passes the entry to the AppMenu overload of a
 * MenuAction.
 */
package com.zendelix.sdk.objects.project.menu;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A menu entry that opens a feature of the app, with optional query parameters.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppMenu
    extends Menu
{
    @JsonProperty("appType")
    private Type mAppType;
    /**
     * Kept as the raw string from the JSON; nothing in this class parses it.
     */
    @JsonProperty("params")
    private String mParams;

    @JsonProperty("appType")
    public Type getAppType()
    {
        return mAppType;
    }

    @JsonProperty("params")
    public String getParams()
    {
        return mParams;
    }

    @Override
    public void apply(MenuAction action)
    {
        // Calls the MenuAction handle(AppMenu) overload, because the static type of this here is
        // AppMenu.
        action.handle(this);
    }

    /**
     * The app features a menu entry can open; the raw value is the entry's "appType".
     */
    public enum Type
    {
        BASKET("basket"),
        MIDALOR("midalor"),
        TRACKRECORDER("trackrecorder"),
        AVALANCHE_REPORT("avalancheReport"),
        GUIDE("guide"),
        CHALLENGES("challenges"),
        SOCIAL_GROUP("socialGroup"),
        JOINT_TRIP("jointTrip"),
        TOUR("tour"),
        CONDITION("condition"),
        STORY("story"),
        HUT("hut"),
        SKIRESORT("skiresort"),
        OFFER("offer"),
        POI("poi"),
        LODGING("lodging"),
        GASTRONOMY("gastronomy"),
        WEBCAM("webcam"),
        LITERATURE("literature"),
        EVENT("event"),
        MAP("map");

        public final String mRawValue;

        Type(String rawValue)
        {
            mRawValue = rawValue;
        }

        @JsonValue
        public String getRawValue()
        {
            return mRawValue;
        }
    }
}
