/*
 * Holds a postal address on top of the id handling of IdObject, as an immutable value built
 * through the nested Builder that Jackson also uses. The Builder extends IdObject.BaseBuilder, so
 * the parent's fields pass through super(builder) and super(object) while the four address strings
 * are copied here; the with... helpers hand further fields to the inherited set method.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

@JsonDeserialize(builder = Address.Builder.class)
public class Address extends IdObject {
    private final String mStreetAddress;
    private final String mZipcode;
    private final String mTown;
    private final String mCountry;

    protected Address(Builder builder) {
        // The IdObject part is filled first from the same builder, since a constructor must call
        // super before its own assignments.
        super(builder);
        mStreetAddress = builder.mStreetAddress;
        mZipcode = builder.mZipcode;
        mTown = builder.mTown;
        mCountry = builder.mCountry;
    }

    @JsonProperty("streetAddress")
    public String getStreetAddress() { return mStreetAddress; }

    @JsonProperty("zipcode")
    public String getZipcode() { return mZipcode; }

    @JsonProperty("town")
    public String getTown() { return mTown; }

    @JsonProperty("country")
    public String getCountry() { return mCountry; }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder extends IdObject.BaseBuilder<Builder, Address> {
        String mStreetAddress;
        String mZipcode;
        String mTown;
        String mCountry;

        public Builder() { }

        public Builder(Address object) {
            // Lets the base builder take over the IdObject fields from object before the address
            // fields are copied.
            super(object);
            mStreetAddress = object.mStreetAddress;
            mZipcode = object.mZipcode;
            mTown = object.mTown;
            mCountry = object.mCountry;
        }

        /**
         * Returns this builder under its own type, matching the first type argument given to
         * BaseBuilder.
         */
        @Override
        public Builder self() { return this; }

        @Override
        public Address build() { return new Address(this); }

        @JsonProperty("streetAddress")
        public Builder streetAddress(String streetAddress) { mStreetAddress = streetAddress; return this; }

        @JsonProperty("zipcode")
        public Builder zipcode(String zipcode) { mZipcode = zipcode; return this; }

        @JsonProperty("town")
        public Builder town(String town) { mTown = town; return this; }

        @JsonProperty("country")
        public Builder country(String country) { mCountry = country; return this; }

        /**
         * Title, county and state have no field of their own here; these helpers pass them to the
         * inherited set under those fixed key names, and no getter of this class returns them.
         */
        public Builder withTitle(String title) { return set("title", title); }
        public Builder withCounty(String county) { return set("county", county); }
        public Builder withState(String state) { return set("state", state); }
    }
}
