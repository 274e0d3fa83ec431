/*
 * Actions a snippet can trigger, paired with a snippet in SnippetActionListener callbacks.
 */
package app.snippets

enum class SnippetAction {
    BASKET_STAR,
    BASKET_UNSTAR,

    CHALLENGE_SIGNUP,
    CHALLENGE_LEAVE,

    SOCIAL_GROUP_JOIN,
    SOCIAL_GROUP_LEAVE,
    SOCIAL_GROUP_REQUEST,
    SOCIAL_GROUP_ACCEPT,
    SOCIAL_FOLLOW,
    SOCIAL_UNFOLLOW,

    DOWNLOAD_MAP;
}
