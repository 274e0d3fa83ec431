/*
 * Renders a danger-level triangle as a bitmap. createTriangleViewBitmap fills an
 * AvalancheReportTriangleConfiguration with white text and a main color and label taken from the
 * main danger level. When the sub level differs, it adds a secondary color and label and switches
 * to a split mode. Additional text is only used in that split case. Two helpers map levels 1 to 5
 * to a color and a label, with a fallback for any other value.
 */
package com.zendelix.sdk.api.avalanchereport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import colors.ColorResolver;
import colors.DangerLevelColors;

public class AvalancheReportTriangleFactory {

    public static Bitmap createTriangleViewBitmap(Context context, int width, int height, int mainDangerLevel,
        int subDangerLevel, String additionalText) {
        AvalancheReportTriangleConfiguration triangleConfiguration =
            new AvalancheReportTriangleConfiguration(width, height);

        triangleConfiguration.setTextColor(Color.WHITE);

        triangleConfiguration.setMainColor(getColorForDangerLevel(context, mainDangerLevel));
        triangleConfiguration.setMainText(getStringForDangerLevel(mainDangerLevel));

        // When both levels are equal, the mode set here is skipped, so the sub level and
        // additionalText are ignored; e.g. levels 3 and 3 give a single-colored triangle labeled
        // "3".
        if (mainDangerLevel != subDangerLevel) {
            triangleConfiguration.setMode(AvalancheReportTriangleConfiguration.Mode.SPLIT);
            triangleConfiguration.setSecondaryColor(getColorForDangerLevel(context, subDangerLevel));
            triangleConfiguration.setSecondaryText(getStringForDangerLevel(subDangerLevel));

            if (additionalText != null) {
                // Replaces the SPLIT mode set just above, so split triangles with text use
                // SPLIT_TEXT_RIGHT instead.
                triangleConfiguration.setMode(AvalancheReportTriangleConfiguration.Mode.SPLIT_TEXT_RIGHT);
                triangleConfiguration.setAdditionalTextColor(ColorResolver.getColor(context, DangerLevelColors.ADDITIONAL_TEXT));
                triangleConfiguration.setAdditionalText(additionalText);
            }
        }

        return triangleConfiguration.createBitmap();
    }

    private static int getColorForDangerLevel(Context context, int dangerLevel) {
        switch (dangerLevel) {
            case 1:
                return ColorResolver.getColor(context, DangerLevelColors.LEVEL_1);
            case 2:
                return ColorResolver.getColor(context, DangerLevelColors.LEVEL_2);
            case 3:
                return ColorResolver.getColor(context, DangerLevelColors.LEVEL_3);
            case 4:
                return ColorResolver.getColor(context, DangerLevelColors.LEVEL_4);
            case 5:
                return ColorResolver.getColor(context, DangerLevelColors.LEVEL_5);
            // Any level outside 1 to 5, such as 0 or 6, gets the DEFAULT color, matching the "?"
            // label from getStringForDangerLevel.
            default:
                return ColorResolver.getColor(context, DangerLevelColors.DEFAULT);
        }
    }

    private static String getStringForDangerLevel(int dangerLevel) {
        // Out-of-range levels are labeled "?"; e.g. 7 gives "?" while 4 gives "4".
        if (dangerLevel <= 0 || dangerLevel > 5) {
            return "?";
        }
        return Integer.toString(dangerLevel);
    }

}
