package com.zendelix.sdk.objects.project.menu;

/**
 * Visitor over the kinds of {@link Menu}: {@link Menu#apply} calls the overload that matches the
 * menu.
 */
public interface MenuAction
{
    void handle(GroupMenu menu);

    void handle(ContentMenu menu);

    void handle(CategoryMenu menu);

    void handle(LinkMenu menu);

    void handle(AppMenu menu);
}
