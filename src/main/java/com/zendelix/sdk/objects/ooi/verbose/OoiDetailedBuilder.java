package com.zendelix.sdk.objects.ooi.verbose;

import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;

import java.util.List;

/** What every detailed object's builder offers, whatever its type. */
public interface OoiDetailedBuilder<B extends OoiDetailedBuilder<B, T>, T extends OoiDetailed> {
    B id(String id);

    B set(String key, Object value);

    B title(String title);

    B meta(Meta meta);

    B texts(Texts texts);

    B images(List<Image> images);

    B primaryImage(ImageSnippet primaryImage);

    /** Adds the image at the end; an equal image already there is replaced in place when replaceExisting is set. */
    B addImage(Image image, boolean replaceExisting);

    B removeImage(Image image);

    T build();
}
