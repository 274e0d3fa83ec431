package com.zendelix.sdk.objects.project;

/**
 * Visitor over the kinds of {@link PageWidgetItem}: {@link PageWidgetItem#apply} calls the
 * overload that matches the item.
 */
public interface PageWidgetItemAction
{
    void handle(PageWidgetImageItem item);

    void handle(PageWidgetTextItem item);

    void handle(PageWidgetDatalistItem item);

    void handle(PageWidgetTeaserItem item);

    void handle(PageWidgetMapItem item);

    void handle(PageWidgetDividerItem item);

    void handle(PageWidgetButtonItem item);

    void handle(PageWidgetGalleryItem item);
}
