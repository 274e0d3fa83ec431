/*
 * A final class that declares no constants or other members.
 */
package com.zendelix.showcase.settings;

public final class SettingsConstants {
}
