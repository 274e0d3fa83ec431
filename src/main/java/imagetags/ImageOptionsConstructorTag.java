package imagetags;

/**
 * A tag type selecting the builder based constructor of {@link com.zendelix.sdk.api.image.ImageOptions}.
 */
public final class ImageOptionsConstructorTag {
}
