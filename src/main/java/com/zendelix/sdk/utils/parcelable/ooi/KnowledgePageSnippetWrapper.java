/*
 * Carries a KnowledgePageSnippet inside a Parcel or Bundle; the superclass does all reading and
 * writing of the value, and this class only names the type and supplies the creator.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.utils.parcelable.JsonParcelableWrapper;

/**
 * Carries a {@link KnowledgePageSnippet} through a Parcel.
 */
public class KnowledgePageSnippetWrapper
    extends JsonParcelableWrapper<KnowledgePageSnippet>
{
    /**
     * The static field Android looks up by name; createFromParcel hands the parcel to the private
     * constructor.
     */
    public static final Parcelable.Creator<KnowledgePageSnippetWrapper> CREATOR = new Parcelable.Creator<KnowledgePageSnippetWrapper>()
    {
        @Override
        public KnowledgePageSnippetWrapper createFromParcel(Parcel in)
        {
            return new KnowledgePageSnippetWrapper(in);
        }

        @Override
        public KnowledgePageSnippetWrapper[] newArray(int size)
        {
            return new KnowledgePageSnippetWrapper[size];
        }
    };

    public KnowledgePageSnippetWrapper(KnowledgePageSnippet value)
    {
        super(value);
    }

    private KnowledgePageSnippetWrapper(Parcel in)
    {
        super(in);
    }
}
