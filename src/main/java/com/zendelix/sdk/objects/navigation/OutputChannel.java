package com.zendelix.sdk.objects.navigation;

/**
 * Where navigation hints are given: on screen, by voice (all or only important ones), or on a
 * watch.
 */
public enum OutputChannel
{
    UI,
    SPEECH,
    SPEECH_IMPORTANT,
    WATCH
}
