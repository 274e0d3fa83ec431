/*
 * Groups the contact channels of one entry (phone, cell phone, fax, email, homepage and an
 * Address) as an immutable value that Jackson builds through the nested Builder and writes through
 * the annotated getters. Every field is a reference type, so any of them may be null, and the
 * class-level NON_NULL rule leaves null ones out of the JSON. newBuilder() seeds a Builder from an
 * existing contact so a single channel can be replaced without retyping the rest.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Contact.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Contact {
    private final String mPhone;
    private final String mCellPhone;
    private final String mFax;
    private final String mEmail;
    private final String mHomepage;
    /**
     * Held by reference, so the builder and any copies made from this contact share the same
     * Address instance.
     */
    private final Address mAddress;

    protected Contact(Builder builder) {
        mPhone = builder.mPhone;
        mCellPhone = builder.mCellPhone;
        mFax = builder.mFax;
        mEmail = builder.mEmail;
        mHomepage = builder.mHomepage;
        mAddress = builder.mAddress;
    }

    @JsonProperty("phone")
    public String getPhone() { return mPhone; }

    @JsonProperty("cellPhone")
    public String getCellPhone() { return mCellPhone; }

    @JsonProperty("fax")
    public String getFax() { return mFax; }

    @JsonProperty("email")
    public String getEmail() { return mEmail; }

    @JsonProperty("homepage")
    public String getHomepage() { return mHomepage; }

    @JsonProperty("address")
    public Address getAddress() { return mAddress; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * ignoreUnknown lets Jackson skip JSON keys that have no matching setter, so a payload with
     * extra contact fields still builds.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mPhone;
        private String mCellPhone;
        private String mFax;
        private String mEmail;
        private String mHomepage;
        private Address mAddress;

        public Builder() { }

        public Builder(Contact object) {
            mPhone = object.mPhone;
            mCellPhone = object.mCellPhone;
            mFax = object.mFax;
            mEmail = object.mEmail;
            mHomepage = object.mHomepage;
            mAddress = object.mAddress;
        }

        @JsonProperty("phone")
        public Builder phone(String phone) { mPhone = phone; return this; }

        @JsonProperty("cellPhone")
        public Builder cellPhone(String cellPhone) { mCellPhone = cellPhone; return this; }

        @JsonProperty("fax")
        public Builder fax(String fax) { mFax = fax; return this; }

        @JsonProperty("email")
        public Builder email(String email) { mEmail = email; return this; }

        @JsonProperty("homepage")
        public Builder homepage(String homepage) { mHomepage = homepage; return this; }

        @JsonProperty("address")
        public Builder address(Address address) { mAddress = address; return this; }

        public Contact build() { return new Contact(this); }
    }
}
