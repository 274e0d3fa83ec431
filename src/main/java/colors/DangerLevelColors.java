package colors;

import com.zendelix.sdk.R;

/**
 * The color resources of the avalanche danger levels 1 to 5 (the European danger scale), of an
 * unknown level and of the text beside a danger triangle.
 */
public final class DangerLevelColors {

    public static final int LEVEL_1 = R.color.avalanche_danger_level_1;
    public static final int LEVEL_2 = R.color.avalanche_danger_level_2;
    public static final int LEVEL_3 = R.color.avalanche_danger_level_3;
    public static final int LEVEL_4 = R.color.avalanche_danger_level_4;
    public static final int LEVEL_5 = R.color.avalanche_danger_level_5;
    public static final int DEFAULT = R.color.avalanche_danger_level_unknown;
    public static final int ADDITIONAL_TEXT = R.color.avalanche_danger_additional_text;

    private DangerLevelColors() {
    }
}
