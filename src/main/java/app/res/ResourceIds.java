/*
 * Keeps fixed tables of integer ids as public int arrays, plus int constants that name a position
 * inside some of those arrays, so a reader can write ATTRS_n[ATTRS_n_INDEX_k] instead of counting
 * entries. The class has no methods. Each array is built once when the class is initialized, and
 * every caller then shares that one instance through the field, so its elements must be treated as
 * read-only. The INDEX constants are compile-time constants, so callers embed their values and see
 * a change here only after they are recompiled. An index constant belongs to its own array alone,
 * because one id often sits at different positions in different arrays.
 */
package app.res;

/**
 * Styleable attribute id arrays. Each ATTRS_n_INDEX_k constant is the position k
 * of an attribute within the array ATTRS_n.
 */
public final class ResourceIds {

	/**
	 * Twenty-nine ids in ascending order, with no named positions, so a caller has to count to
	 * reach an entry; position 13 holds 2130969239. The value 2130969101 sits at position 12 here
	 * but at position 3 in ATTRS_11, which shows why positions cannot be carried from one array to
	 * another.
	 */
	public static final int[] ATTRS_1 = {2130968667, 2130968675, 2130968676, 2130968971, 2130968972, 2130968973,
			2130968974, 2130968975, 2130968976, 2130969016, 2130969045, 2130969047, 2130969101, 2130969239, 2130969247,
			2130969256, 2130969257, 2130969261, 2130969287, 2130969314, 2130969470, 2130969766, 2130969842, 2130969864,
			2130969865, 2130970047, 2130970051, 2130970205, 2130970221};

	/**
	 * Single-element array. Its one id is also the first entry of ATTRS_43, ATTRS_68 and
	 * ATTRS_101, so ATTRS_2[0] and ATTRS_101[ATTRS_101_INDEX_0] read the same value from different
	 * array objects.
	 */
	public static final int[] ATTRS_2 = {16842931};

	/**
	 * Holds one id that also opens ATTRS_27 and sits at position 11 of both ATTRS_38 and ATTRS_41.
	 */
	public static final int[] ATTRS_3 = {16843071};

	/**
	 * Empty array of length 0, so any indexed read throws ArrayIndexOutOfBoundsException and a
	 * loop over it runs zero times. ATTRS_14 is also empty but is a separate object, so the two
	 * compare unequal with == while Arrays.equals reports them equal.
	 */
	public static final int[] ATTRS_4 = {};

	/**
	 * Six ids, and every one except 2130968898 also appears in ATTRS_1 at another position:
	 * 2130969239 is at 3 here and at 13 there.
	 */
	public static final int[] ATTRS_5 = {2130968667, 2130968675, 2130968898, 2130969239, 2130970051, 2130970221};

	public static final int[] ATTRS_6 = {2130969134, 2130969293};

	/**
	 * Eight ids in ascending order. The first, 16842994, also opens ATTRS_142? No: it sits at
	 * position 1 of both ATTRS_128 and ATTRS_142.
	 */
	public static final int[] ATTRS_7 = {16842994, 2130968749, 2130968752, 2130969459, 2130969460, 2130969761,
			2130969970, 2130969992};

	/**
	 * Holds the same six values in the same order as ATTRS_123, but as a distinct array object.
	 * Writing an element of one leaves the other unchanged, and an identity check between the two
	 * is false.
	 */
	public static final int[] ATTRS_8 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

	/**
	 * Two ids. The second, 16843161, is also the only entry of ATTRS_124 and the first entry of
	 * ATTRS_10, so it is at position 1 here but at position 0 in both of those.
	 */
	public static final int[] ATTRS_9 = {16842960, 16843161};

	public static final int[] ATTRS_10 = {16843161, 16843849, 16843850, 16843851};

	/**
	 * Nine ids, and the constants below name every position from 0 to 8.
	 * ATTRS_11[ATTRS_11_INDEX_8] is the last entry, 2130970036, so none of this array's constants
	 * reaches past its end.
	 */
	public static final int[] ATTRS_11 = {16842964, 16843919, 16844096, 2130969101, 2130969135, 2130969447,
			2130969448, 2130969449, 2130970036};
	/**
	 * Each constant equals its own suffix. Because it is a compile-time constant, its value is
	 * copied into any class that uses it, and reading it does not by itself initialize this class,
	 * so no array is built just to read an index.
	 */
	public static final int ATTRS_11_INDEX_0 = 0;
	public static final int ATTRS_11_INDEX_1 = 1;
	public static final int ATTRS_11_INDEX_2 = 2;
	public static final int ATTRS_11_INDEX_3 = 3;
	public static final int ATTRS_11_INDEX_4 = 4;
	public static final int ATTRS_11_INDEX_5 = 5;
	public static final int ATTRS_11_INDEX_6 = 6;
	public static final int ATTRS_11_INDEX_7 = 7;
	public static final int ATTRS_11_INDEX_8 = 8;

	public static final int[] ATTRS_12 = {2130970027, 2130970028, 2130970032, 2130970033};

	/**
	 * Three consecutive ids, with positions 0 to 2 named; ATTRS_13[ATTRS_13_INDEX_1] yields
	 * 2130969441.
	 */
	public static final int[] ATTRS_13 = {2130969440, 2130969441, 2130969442};
	public static final int ATTRS_13_INDEX_0 = 0;
	public static final int ATTRS_13_INDEX_1 = 1;
	public static final int ATTRS_13_INDEX_2 = 2;

	/**
	 * A second empty array of length 0. Reads and loops behave exactly as they do for ATTRS_4.
	 */
	public static final int[] ATTRS_14 = {};

	public static final int[] ATTRS_15 = {16843033, 2130970016, 2130970202, 2130970203};

	public static final int[] ATTRS_16 = {16843074, 2130970197, 2130970198, 2130970199};

	/**
	 * Seven ids led by 16842804, a value that also opens ATTRS_18, ATTRS_29, ATTRS_86, ATTRS_113,
	 * ATTRS_114, ATTRS_133 and ATTRS_135.
	 */
	public static final int[] ATTRS_17 = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};

	/**
	 * Twenty-two ids: 16842804 first, then larger values in ascending order. The ids 2130969210,
	 * 2130969220, 2130970102 and 2130970159 reappear at positions 12, 13, 14 and 15 of ATTRS_130.
	 */
	public static final int[] ATTRS_18 = {16842804, 2130968660, 2130968661, 2130968662, 2130968663, 2130968664,
			2130969077, 2130969078, 2130969079, 2130969081, 2130969083, 2130969084, 2130969085, 2130969086, 2130969105,
			2130969172, 2130969210, 2130969220, 2130969343, 2130969451, 2130970102, 2130970159};

	/**
	 * A long list of ascending ids with no named positions: two small ids come first, then the
	 * larger ones. Because nothing is named, a reader must count; for example, position 2 holds
	 * 2130968578.
	 */
	public static final int[] ATTRS_19 = {16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581,
			2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590,
			2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600,
			2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609,
			2130968610, 2130968616, 2130968625, 2130968626, 2130968627, 2130968628, 2130968657, 2130968721, 2130968741,
			2130968742, 2130968743, 2130968744, 2130968745, 2130968755, 2130968756, 2130968829, 2130968840, 2130968912,
			2130968913, 2130968914, 2130968916, 2130968917, 2130968918, 2130968919, 2130968939, 2130968941, 2130968952,
			2130968986, 2130969036, 2130969041, 2130969042, 2130969052, 2130969057, 2130969092, 2130969093, 2130969097,
			2130969098, 2130969100, 2130969256, 2130969277, 2130969455, 2130969456, 2130969457, 2130969458, 2130969461,
			2130969462, 2130969463, 2130969464, 2130969465, 2130969466, 2130969467, 2130969468, 2130969469, 2130969812,
			2130969813, 2130969814, 2130969841, 2130969843, 2130969872, 2130969880, 2130969881, 2130969882, 2130969922,
			2130969929, 2130969931, 2130969932, 2130970003, 2130970004, 2130970064, 2130970125, 2130970127, 2130970128,
			2130970129, 2130970131, 2130970132, 2130970133, 2130970134, 2130970146, 2130970147, 2130970225, 2130970226,
			2130970228, 2130970229, 2130970275, 2130970290, 2130970291, 2130970292, 2130970293, 2130970294, 2130970295,
			2130970296, 2130970297, 2130970298, 2130970299};

	/**
	 * Twelve ids, and every position from 0 to 11 is named below. ATTRS_20_INDEX_11 therefore
	 * reads the last entry, 2130970273.
	 */
	public static final int[] ATTRS_20 = {2130968668, 2130968679, 2130968680, 2130968682, 2130968683, 2130968684,
			2130969258, 2130969259, 2130969655, 2130969777, 2130970272, 2130970273};
	/**
	 * Positions 0 to 5 hold the six ids below 2130969000, and positions 6 to 11 hold the larger
	 * ones; for example, ATTRS_20[ATTRS_20_INDEX_6] is 2130969258.
	 */
	public static final int ATTRS_20_INDEX_0 = 0;
	public static final int ATTRS_20_INDEX_1 = 1;
	public static final int ATTRS_20_INDEX_2 = 2;
	public static final int ATTRS_20_INDEX_3 = 3;
	public static final int ATTRS_20_INDEX_4 = 4;
	public static final int ATTRS_20_INDEX_5 = 5;
	public static final int ATTRS_20_INDEX_6 = 6;
	public static final int ATTRS_20_INDEX_7 = 7;
	public static final int ATTRS_20_INDEX_8 = 8;
	public static final int ATTRS_20_INDEX_9 = 9;
	public static final int ATTRS_20_INDEX_10 = 10;
	public static final int ATTRS_20_INDEX_11 = 11;

	/**
	 * Nine ids with no named positions. The id 2130970238 is at position 6 here and at position 19
	 * in ATTRS_118, and neither array names that spot.
	 */
	public static final int[] ATTRS_21 = {16843065, 2130969244, 2130969288, 2130969703, 2130969953, 2130969957,
			2130970238, 2130970241, 2130970246};

	/**
	 * Seventeen ids. The ids 2130969792, 2130969794 and 2130969795 sit at positions 13, 14 and 15
	 * here, at 17, 18 and 19 in ATTRS_24, and at 3, 4 and 5 in ATTRS_60.
	 */
	public static final int[] ATTRS_22 = {2130968621, 2130968677, 2130969101, 2130969156, 2130969157, 2130969158,
			2130969159, 2130969160, 2130969161, 2130969162, 2130969248, 2130969698, 2130969765, 2130969792, 2130969794,
			2130969795, 2130969893};

	/**
	 * Three ids, all with named positions. ATTRS_23[ATTRS_23_INDEX_0] is 16843072, which sits at
	 * position 1 in ATTRS_27 and at position 5 in ATTRS_135, so this constant gives the wrong
	 * position for those arrays.
	 */
	public static final int[] ATTRS_23 = {16843072, 2130968959, 2130969308};
	public static final int ATTRS_23_INDEX_0 = 0;
	public static final int ATTRS_23_INDEX_1 = 1;
	public static final int ATTRS_23_INDEX_2 = 2;

	/**
	 * Twenty-four ids at positions 0 to 23. The constants below name positions 0 to 21 and 23.
	 * Position 22, which holds 2130969946, has no named constant.
	 */
	public static final int[] ATTRS_24 = {16843039, 16843040, 16843840, 2130968677, 2130968696, 2130968697,
			2130968698, 2130968699, 2130968700, 2130968702, 2130968703, 2130968704, 2130968705, 2130969229, 2130969594,
			2130969595, 2130969596, 2130969792, 2130969794, 2130969795, 2130969798, 2130969938, 2130969946, 2130969952};
	/**
	 * Each constant equals its suffix. Inserting an id before position k would move every entry
	 * from k onward up by one. Every later constant would then point at the neighbouring id until
	 * it was renumbered as well.
	 */
	public static final int ATTRS_24_INDEX_0 = 0;
	public static final int ATTRS_24_INDEX_1 = 1;
	public static final int ATTRS_24_INDEX_2 = 2;
	public static final int ATTRS_24_INDEX_3 = 3;
	public static final int ATTRS_24_INDEX_4 = 4;
	public static final int ATTRS_24_INDEX_5 = 5;
	public static final int ATTRS_24_INDEX_6 = 6;
	public static final int ATTRS_24_INDEX_7 = 7;
	public static final int ATTRS_24_INDEX_8 = 8;
	public static final int ATTRS_24_INDEX_9 = 9;
	public static final int ATTRS_24_INDEX_10 = 10;
	public static final int ATTRS_24_INDEX_11 = 11;
	public static final int ATTRS_24_INDEX_12 = 12;
	public static final int ATTRS_24_INDEX_13 = 13;
	public static final int ATTRS_24_INDEX_14 = 14;
	public static final int ATTRS_24_INDEX_15 = 15;
	public static final int ATTRS_24_INDEX_16 = 16;
	public static final int ATTRS_24_INDEX_17 = 17;
	public static final int ATTRS_24_INDEX_18 = 18;
	public static final int ATTRS_24_INDEX_19 = 19;
	public static final int ATTRS_24_INDEX_20 = 20;
	public static final int ATTRS_24_INDEX_21 = 21;
	public static final int ATTRS_24_INDEX_23 = 23;

	public static final int[] ATTRS_25 = {2130968635};

	public static final int[] ATTRS_26 = {2130969871, 2130969950};

	/**
	 * Thirteen ids. The last five, 2130968977, 2130968978, 2130968980, 2130968981 and 2130968983,
	 * also appear in ATTRS_116 at positions 0, 1, 3, 4 and 6, where 2130968979 and 2130968982 fill
	 * the gaps.
	 */
	public static final int[] ATTRS_27 = {16843071, 16843072, 2130968759, 2130968760, 2130968761, 2130968763,
			2130968764, 2130968765, 2130968977, 2130968978, 2130968980, 2130968981, 2130968983};

	public static final int[] ATTRS_28 = {16843016, 2130968826, 2130968827, 2130968828};

	/**
	 * Forty-two ids at positions 0 to 41. Entries 0 to 6 are the seven small ids, and entries from
	 * 7 onward are larger values in ascending order. The constants below name every position
	 * except 2, which holds 16842904, and 38, which holds 2130969946.
	 */
	public static final int[] ATTRS_29 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237,
			2130968832, 2130968833, 2130968837, 2130968838, 2130968841, 2130968842, 2130968843, 2130968845, 2130968846,
			2130968847, 2130968848, 2130968849, 2130968850, 2130968851, 2130968856, 2130968857, 2130968858, 2130968860,
			2130968891, 2130968892, 2130968893, 2130968894, 2130968895, 2130968896, 2130968897, 2130969121, 2130969245,
			2130969263, 2130969268, 2130969899, 2130969938, 2130969946, 2130969964, 2130970148, 2130970166};
	/**
	 * ATTRS_29[ATTRS_29_INDEX_37] is 2130969938 and ATTRS_29[ATTRS_29_INDEX_39] is 2130969964; the
	 * step from 37 to 39 passes over one entry.
	 */
	public static final int ATTRS_29_INDEX_0 = 0;
	public static final int ATTRS_29_INDEX_1 = 1;
	public static final int ATTRS_29_INDEX_3 = 3;
	public static final int ATTRS_29_INDEX_4 = 4;
	public static final int ATTRS_29_INDEX_5 = 5;
	public static final int ATTRS_29_INDEX_6 = 6;
	public static final int ATTRS_29_INDEX_7 = 7;
	public static final int ATTRS_29_INDEX_8 = 8;
	public static final int ATTRS_29_INDEX_9 = 9;
	public static final int ATTRS_29_INDEX_10 = 10;
	public static final int ATTRS_29_INDEX_11 = 11;
	public static final int ATTRS_29_INDEX_12 = 12;
	public static final int ATTRS_29_INDEX_13 = 13;
	public static final int ATTRS_29_INDEX_14 = 14;
	public static final int ATTRS_29_INDEX_15 = 15;
	public static final int ATTRS_29_INDEX_16 = 16;
	public static final int ATTRS_29_INDEX_17 = 17;
	public static final int ATTRS_29_INDEX_18 = 18;
	public static final int ATTRS_29_INDEX_19 = 19;
	public static final int ATTRS_29_INDEX_20 = 20;
	public static final int ATTRS_29_INDEX_21 = 21;
	public static final int ATTRS_29_INDEX_22 = 22;
	public static final int ATTRS_29_INDEX_23 = 23;
	public static final int ATTRS_29_INDEX_24 = 24;
	public static final int ATTRS_29_INDEX_25 = 25;
	public static final int ATTRS_29_INDEX_26 = 26;
	public static final int ATTRS_29_INDEX_27 = 27;
	public static final int ATTRS_29_INDEX_28 = 28;
	public static final int ATTRS_29_INDEX_29 = 29;
	public static final int ATTRS_29_INDEX_30 = 30;
	public static final int ATTRS_29_INDEX_31 = 31;
	public static final int ATTRS_29_INDEX_32 = 32;
	public static final int ATTRS_29_INDEX_33 = 33;
	public static final int ATTRS_29_INDEX_34 = 34;
	public static final int ATTRS_29_INDEX_35 = 35;
	public static final int ATTRS_29_INDEX_36 = 36;
	public static final int ATTRS_29_INDEX_37 = 37;
	public static final int ATTRS_29_INDEX_39 = 39;
	public static final int ATTRS_29_INDEX_40 = 40;
	public static final int ATTRS_29_INDEX_41 = 41;

	/**
	 * Seven ids. The ids 2130969933 and 2130969995 sit at positions 4 and 6 here, but they close
	 * ATTRS_75 at positions 2 and 3.
	 */
	public static final int[] ATTRS_30 = {2130968831, 2130968852, 2130968853, 2130968854, 2130969933, 2130969993,
			2130969995};

	public static final int[] ATTRS_31 = {2130969289, 2130969291, 2130969292};

	/**
	 * Both positions are named, and ATTRS_32[ATTRS_32_INDEX_1] is 2130968890. With a length of 2,
	 * any index of 2 or higher throws ArrayIndexOutOfBoundsException.
	 */
	public static final int[] ATTRS_32 = {2130968887, 2130968890};
	public static final int ATTRS_32_INDEX_0 = 0;
	public static final int ATTRS_32_INDEX_1 = 1;

	/**
	 * Three ids. The id 2130969635 at position 1 here is also the only entry of ATTRS_107, where
	 * ATTRS_107_INDEX_0 reaches it, so the same id has index constants 1 and 0 in the two arrays.
	 */
	public static final int[] ATTRS_33 = {2130968888, 2130969635, 2130969935};
	public static final int ATTRS_33_INDEX_0 = 0;
	public static final int ATTRS_33_INDEX_1 = 1;
	public static final int ATTRS_33_INDEX_2 = 2;

	/**
	 * Twenty-four ids with no named positions. The id 2130970205 at position 18 also appears at
	 * position 27 of ATTRS_1 and in ATTRS_134.
	 */
	public static final int[] ATTRS_34 = {2130968903, 2130968904, 2130968905, 2130968984, 2130969138, 2130969139,
			2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969155, 2130969222, 2130969659,
			2130969910, 2130969912, 2130970037, 2130970205, 2130970207, 2130970209, 2130970216, 2130970220, 2130970224};

	public static final int[] ATTRS_35 = {2130969355, 2130969356};

	/**
	 * Five ids. The first, 16843173, also opens ATTRS_58 and sits at position 2 of ATTRS_98, where
	 * ATTRS_98_INDEX_2 reaches it.
	 */
	public static final int[] ATTRS_36 = {16843173, 16843551, 16844359, 2130968636, 2130969339};

	/**
	 * Four ids. The first two, 16843015 and 2130968746, also lead ATTRS_79. The id 2130968757 at
	 * position 3 here is at position 5 of ATTRS_79 and at position 0 of ATTRS_82.
	 */
	public static final int[] ATTRS_37 = {16843015, 2130968746, 2130968757, 2130968758};

	/**
	 * A long list with no named positions: small ids first, then larger ones in ascending order.
	 * Much of it recurs in ATTRS_39, ATTRS_41 and ATTRS_66 with entries shifted, so 16843071 is at
	 * position 11 here but at 16 in ATTRS_39.
	 */
	public static final int[] ATTRS_38 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000,
			16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554,
			16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
			2130968642, 2130968646, 2130968691, 2130968692, 2130968693, 2130968823, 2130968966, 2130968967, 2130969075,
			2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198,
			2130969199, 2130969200, 2130969201, 2130969202, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208,
			2130969232, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969363, 2130969364,
			2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969371, 2130969372, 2130969373,
			2130969374, 2130969375, 2130969376, 2130969377, 2130969378, 2130969379, 2130969380, 2130969381, 2130969382,
			2130969383, 2130969384, 2130969385, 2130969386, 2130969387, 2130969388, 2130969389, 2130969390, 2130969391,
			2130969392, 2130969393, 2130969394, 2130969395, 2130969396, 2130969397, 2130969398, 2130969399, 2130969400,
			2130969401, 2130969402, 2130969404, 2130969405, 2130969409, 2130969410, 2130969411, 2130969412, 2130969413,
			2130969414, 2130969415, 2130969421, 2130969446, 2130969755, 2130969756, 2130969820, 2130969830, 2130969839,
			2130969866, 2130969867, 2130969868, 2130970249, 2130970251, 2130970253, 2130970280};

	/**
	 * ATTRS_39[0] and ATTRS_38[0] are both 16842948, but the two arrays diverge from position 1:
	 * this array holds 16842965 there, while ATTRS_38 holds 16842960.
	 */
	public static final int[] ATTRS_39 = {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972,
			16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071,
			16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968691, 2130968692,
			2130968693, 2130968823, 2130968879, 2130968880, 2130968881, 2130968882, 2130968883, 2130968963, 2130968966,
			2130968967, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197,
			2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969204, 2130969205, 2130969206, 2130969207,
			2130969208, 2130969232, 2130969346, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362,
			2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969371,
			2130969372, 2130969373, 2130969374, 2130969375, 2130969376, 2130969377, 2130969378, 2130969379, 2130969380,
			2130969381, 2130969382, 2130969383, 2130969384, 2130969385, 2130969386, 2130969387, 2130969388, 2130969389,
			2130969390, 2130969391, 2130969392, 2130969393, 2130969394, 2130969395, 2130969396, 2130969397, 2130969398,
			2130969399, 2130969400, 2130969401, 2130969402, 2130969404, 2130969405, 2130969409, 2130969410, 2130969411,
			2130969412, 2130969413, 2130969414, 2130969415, 2130969421, 2130969438, 2130969446};

	public static final int[] ATTRS_40 = {2130968969, 2130969835};

	/**
	 * Close to ATTRS_38, but it includes 16843189 and 16843190 right after 16843072. As a result,
	 * 16843551 is at position 15 here and at position 13 in ATTRS_38.
	 */
	public static final int[] ATTRS_41 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000,
			16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552,
			16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702,
			16843770, 16843840, 2130968642, 2130968646, 2130968691, 2130968692, 2130968693, 2130968823, 2130968962,
			2130968966, 2130968967, 2130969034, 2130969075, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194,
			2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969204,
			2130969205, 2130969206, 2130969207, 2130969208, 2130969232, 2130969357, 2130969358, 2130969359, 2130969360,
			2130969361, 2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369,
			2130969370, 2130969371, 2130969372, 2130969373, 2130969374, 2130969376, 2130969377, 2130969378, 2130969379,
			2130969380, 2130969381, 2130969382, 2130969383, 2130969384, 2130969385, 2130969386, 2130969387, 2130969388,
			2130969389, 2130969390, 2130969391, 2130969392, 2130969393, 2130969394, 2130969395, 2130969396, 2130969397,
			2130969399, 2130969400, 2130969401, 2130969402, 2130969404, 2130969405, 2130969409, 2130969410, 2130969411,
			2130969412, 2130969413, 2130969414, 2130969415, 2130969421, 2130969446, 2130969755, 2130969756, 2130969820,
			2130969830, 2130969839, 2130969868, 2130970251, 2130970253};

	public static final int[] ATTRS_42 = {2130969338, 2130970035};

	public static final int[] ATTRS_43 = {16842931, 2130969350, 2130969351, 2130969353, 2130969403, 2130969419,
			2130969420};

	public static final int[] ATTRS_44 = {2130968655, 2130969010, 2130969011, 2130969012, 2130969013, 2130969014,
			2130969015, 2130969017, 2130969018, 2130969019, 2130969700};

	public static final int[] ATTRS_45 = {2130968653, 2130968654, 2130968687, 2130968911, 2130969082, 2130969228,
			2130970002, 2130970178};

	/**
	 * A single id, 2130969101, which also appears in ATTRS_1, ATTRS_11, ATTRS_22, ATTRS_47,
	 * ATTRS_49, ATTRS_74, ATTRS_99, ATTRS_101, ATTRS_113 and ATTRS_120, at differing positions.
	 */
	public static final int[] ATTRS_46 = {2130969101};

	public static final int[] ATTRS_47 = {2130968902, 2130969101, 2130969146, 2130969147, 2130969245, 2130969964,
			2130969983};

	/**
	 * Two ids, both with named positions. ATTRS_48[ATTRS_48_INDEX_0] is 2130968694, which is also
	 * the only entry of ATTRS_50, so ATTRS_48_INDEX_0 and ATTRS_50_INDEX_0 both equal 0 and reach
	 * that id in their own arrays.
	 */
	public static final int[] ATTRS_48 = {2130968694, 2130968695};
	public static final int ATTRS_48_INDEX_0 = 0;
	public static final int ATTRS_48_INDEX_1 = 1;

	/**
	 * Seventeen ids at positions 0 to 16. The constants name positions 0 to 12, 15 and 16.
	 * Positions 13 and 14, which hold 2130969938 and 2130969946, have no named constant.
	 */
	public static final int[] ATTRS_49 = {16842766, 2130968677, 2130968678, 2130968720, 2130969101, 2130969121,
			2130969163, 2130969164, 2130969245, 2130969260, 2130969657, 2130969861, 2130969899, 2130969938, 2130969946,
			2130969964, 2130970264};
	/**
	 * ATTRS_49[ATTRS_49_INDEX_4] is 2130969101, the same id that ATTRS_11_INDEX_3 reaches in
	 * ATTRS_11. Using ATTRS_11_INDEX_3 on this array would read 2130968720 instead.
	 */
	public static final int ATTRS_49_INDEX_0 = 0;
	public static final int ATTRS_49_INDEX_1 = 1;
	public static final int ATTRS_49_INDEX_2 = 2;
	public static final int ATTRS_49_INDEX_3 = 3;
	public static final int ATTRS_49_INDEX_4 = 4;
	public static final int ATTRS_49_INDEX_5 = 5;
	public static final int ATTRS_49_INDEX_6 = 6;
	public static final int ATTRS_49_INDEX_7 = 7;
	public static final int ATTRS_49_INDEX_8 = 8;
	public static final int ATTRS_49_INDEX_9 = 9;
	public static final int ATTRS_49_INDEX_10 = 10;
	public static final int ATTRS_49_INDEX_11 = 11;
	public static final int ATTRS_49_INDEX_12 = 12;
	public static final int ATTRS_49_INDEX_15 = 15;
	public static final int ATTRS_49_INDEX_16 = 16;

	public static final int[] ATTRS_50 = {2130968694};
	public static final int ATTRS_50_INDEX_0 = 0;

	public static final int[] ATTRS_51 = {2130969325, 2130969452};

	/**
	 * Seven consecutive ids from 2130969211 to 2130969217, so entry k is 2130969211 + k.
	 */
	public static final int[] ATTRS_52 = {2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216,
			2130969217};

	/**
	 * Ten ids: five small ones at positions 0 to 4, then values from 2130969209 upward. The id
	 * 2130969220 at position 7 also appears in ATTRS_18 and at position 13 of ATTRS_130.
	 */
	public static final int[] ATTRS_53 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969209, 2130969219,
			2130969220, 2130969221, 2130970258};

	/**
	 * Three ids, every position named; ATTRS_54[ATTRS_54_INDEX_2] is 2130969224.
	 */
	public static final int[] ATTRS_54 = {16843017, 16843264, 2130969224};
	public static final int ATTRS_54_INDEX_0 = 0;
	public static final int ATTRS_54_INDEX_1 = 1;
	public static final int ATTRS_54_INDEX_2 = 2;

	/**
	 * Three ids. ATTRS_56 is this array without its middle entry, so 16842961 is at position 2
	 * here but at position 1 there.
	 */
	public static final int[] ATTRS_55 = {16842755, 16842960, 16842961};

	public static final int[] ATTRS_56 = {16842755, 16842961};

	public static final int[] ATTRS_57 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265,
			16843275, 16844048, 16844049, 16844050, 16844051};

	public static final int[] ATTRS_58 = {16843173, 16844052};

	public static final int[] ATTRS_59 = {2130968639, 2130968712, 2130968739, 2130968985, 2130969007, 2130969278,
			2130969279, 2130969280, 2130969282, 2130969790, 2130969901, 2130969904, 2130969907, 2130970282};

	/**
	 * Seven ids that match positions 14 to 20 of ATTRS_24 in order, so ATTRS_60[k] equals
	 * ATTRS_24[k + 14]; k = 6 gives 2130969798 in both. No positions are named for this array.
	 */
	public static final int[] ATTRS_60 = {2130969594, 2130969595, 2130969596, 2130969792, 2130969794, 2130969795,
			2130969798};

	/**
	 * Nineteen ids. The first ten, 16843551 to 16843560, are consecutive and appear in the same
	 * order in ATTRS_38 and ATTRS_41.
	 */
	public static final int[] ATTRS_61 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557,
			16843558, 16843559, 16843560, 16843770, 16843840, 2130969009, 2130969226, 2130969755, 2130969757,
			2130970249, 2130970251, 2130970253};

	/**
	 * Twenty-one ids. This array and ATTRS_64 match at positions 0 to 15 and differ only in the
	 * last five, which run from 2130970284 to 2130970288 here and from 2130970283 to 2130970287
	 * there.
	 */
	public static final int[] ATTRS_62 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
			16843560, 16843770, 16843840, 2130969009, 2130969226, 2130969755, 2130969757, 2130970251, 2130970253,
			2130970284, 2130970285, 2130970286, 2130970287, 2130970288};

	public static final int[] ATTRS_63 = {2130969009, 2130969075, 2130969226, 2130969336, 2130969757, 2130969820,
			2130969823, 2130969824, 2130969825, 2130969826, 2130969996, 2130970251};

	/**
	 * Matches ATTRS_62 at positions 0 to 15. From position 17 on, each entry equals the entry of
	 * ATTRS_62 one place earlier, so ATTRS_64[k + 1] equals ATTRS_62[k] for k from 16 to 19.
	 */
	public static final int[] ATTRS_64 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
			16843560, 16843770, 16843840, 2130969009, 2130969226, 2130969755, 2130969757, 2130970251, 2130970253,
			2130970283, 2130970284, 2130970285, 2130970286, 2130970287};

	public static final int[] ATTRS_65 = {2130969226, 2130969757, 2130969758, 2130969759, 2130969779, 2130969781,
			2130969782, 2130970255, 2130970256, 2130970257, 2130970277, 2130970278, 2130970279};

	/**
	 * A long list with no named positions. It begins with 16842948 like ATTRS_38, ATTRS_39 and
	 * ATTRS_41, but it omits 16842960, so its second entry is 16842996.
	 */
	public static final int[] ATTRS_66 = {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
			16843701, 16843702, 2130968691, 2130968692, 2130968693, 2130968823, 2130968966, 2130968967, 2130969232,
			2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365,
			2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969371, 2130969372, 2130969373, 2130969374,
			2130969375, 2130969376, 2130969377, 2130969378, 2130969379, 2130969380, 2130969381, 2130969382, 2130969383,
			2130969384, 2130969385, 2130969386, 2130969387, 2130969388, 2130969389, 2130969390, 2130969392, 2130969393,
			2130969394, 2130969395, 2130969396, 2130969397, 2130969398, 2130969399, 2130969400, 2130969401, 2130969402,
			2130969404, 2130969405, 2130969409, 2130969410, 2130969411, 2130969412, 2130969413, 2130969414, 2130969415,
			2130969421, 2130969446, 2130969656, 2130969662, 2130969702, 2130969707};

	public static final int[] ATTRS_67 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130969047, 2130969055,
			2130969680, 2130969963};

	public static final int[] ATTRS_68 = {16842931, 16842996, 16842997, 16843137};

	public static final int[] ATTRS_69 = {2130969286, 2130969290};

	public static final int[] ATTRS_70 = {16843436, 16843437};

	public static final int[] ATTRS_71 = {2130968670, 2130968671, 2130968672, 2130968673};

	public static final int[] ATTRS_72 = {2130969607, 2130969608, 2130969609, 2130969610, 2130969611, 2130969612};

	/**
	 * Six ids, every position named. Position 1 holds 16843916, and positions 2 to 5 hold the
	 * consecutive ids 2130969987 to 2130969990.
	 */
	public static final int[] ATTRS_73 = {16843296, 16843916, 2130969987, 2130969988, 2130969989, 2130969990};
	public static final int ATTRS_73_INDEX_0 = 0;
	public static final int ATTRS_73_INDEX_1 = 1;
	public static final int ATTRS_73_INDEX_2 = 2;
	public static final int ATTRS_73_INDEX_3 = 3;
	public static final int ATTRS_73_INDEX_4 = 4;
	public static final int ATTRS_73_INDEX_5 = 5;

	/**
	 * Twenty-two ids. The constants name positions 0 to 16 and 19 to 21; positions 17 and 18,
	 * which hold 2130969938 and 2130969946, have no named constant. Positions 1 to 4 hold 16843191
	 * to 16843194, the same four ids that open ATTRS_77.
	 */
	public static final int[] ATTRS_74 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968677,
			2130968678, 2130968995, 2130969101, 2130969261, 2130969264, 2130969265, 2130969266, 2130969269, 2130969270,
			2130969899, 2130969938, 2130969946, 2130970038, 2130970039, 2130970223};
	/**
	 * ATTRS_74[ATTRS_74_INDEX_9] is 2130969101. ATTRS_74_INDEX_16 reaches 2130969899, the last
	 * entry before the unnamed pair.
	 */
	public static final int ATTRS_74_INDEX_0 = 0;
	public static final int ATTRS_74_INDEX_1 = 1;
	public static final int ATTRS_74_INDEX_2 = 2;
	public static final int ATTRS_74_INDEX_3 = 3;
	public static final int ATTRS_74_INDEX_4 = 4;
	public static final int ATTRS_74_INDEX_5 = 5;
	public static final int ATTRS_74_INDEX_6 = 6;
	public static final int ATTRS_74_INDEX_7 = 7;
	public static final int ATTRS_74_INDEX_8 = 8;
	public static final int ATTRS_74_INDEX_9 = 9;
	public static final int ATTRS_74_INDEX_10 = 10;
	public static final int ATTRS_74_INDEX_11 = 11;
	public static final int ATTRS_74_INDEX_12 = 12;
	public static final int ATTRS_74_INDEX_13 = 13;
	public static final int ATTRS_74_INDEX_14 = 14;
	public static final int ATTRS_74_INDEX_15 = 15;
	public static final int ATTRS_74_INDEX_16 = 16;
	public static final int ATTRS_74_INDEX_19 = 19;
	public static final int ATTRS_74_INDEX_20 = 20;
	public static final int ATTRS_74_INDEX_21 = 21;

	/**
	 * Four ids, every position named. ATTRS_75[ATTRS_75_INDEX_0] is 16842766, which is also the
	 * first entry of ATTRS_49, ATTRS_89 and ATTRS_118.
	 */
	public static final int[] ATTRS_75 = {16842766, 2130968830, 2130969933, 2130969995};
	public static final int ATTRS_75_INDEX_0 = 0;
	public static final int ATTRS_75_INDEX_1 = 1;
	public static final int ATTRS_75_INDEX_2 = 2;
	public static final int ATTRS_75_INDEX_3 = 3;

	/**
	 * Ten ids at positions 0 to 9. The constants name positions 1 to 4 and 6 to 9. Position 0,
	 * which holds 16843277, and position 5, which holds 2130969774, have no named constant.
	 */
	public static final int[] ATTRS_76 = {16843277, 2130969020, 2130969021, 2130969022, 2130969023, 2130969774,
			2130969874, 2130970300, 2130970301, 2130970302};
	/**
	 * ATTRS_76_INDEX_4 reaches 2130969023, the last of four consecutive ids that begin at position
	 * 1. ATTRS_76_INDEX_6 then reaches 2130969874.
	 */
	public static final int ATTRS_76_INDEX_1 = 1;
	public static final int ATTRS_76_INDEX_2 = 2;
	public static final int ATTRS_76_INDEX_3 = 3;
	public static final int ATTRS_76_INDEX_4 = 4;
	public static final int ATTRS_76_INDEX_6 = 6;
	public static final int ATTRS_76_INDEX_7 = 7;
	public static final int ATTRS_76_INDEX_8 = 8;
	public static final int ATTRS_76_INDEX_9 = 9;

	/**
	 * Ten ids, every position named. Positions 0 to 3 hold the same ids as positions 1 to 4 of
	 * ATTRS_74, so ATTRS_77[k] equals ATTRS_74[k + 1] for k from 0 to 3.
	 */
	public static final int[] ATTRS_77 = {16843191, 16843192, 16843193, 16843194, 2130969306, 2130969318, 2130969319,
			2130969326, 2130969327, 2130969331};
	public static final int ATTRS_77_INDEX_0 = 0;
	public static final int ATTRS_77_INDEX_1 = 1;
	public static final int ATTRS_77_INDEX_2 = 2;
	public static final int ATTRS_77_INDEX_3 = 3;
	public static final int ATTRS_77_INDEX_4 = 4;
	public static final int ATTRS_77_INDEX_5 = 5;
	public static final int ATTRS_77_INDEX_6 = 6;
	public static final int ATTRS_77_INDEX_7 = 7;
	public static final int ATTRS_77_INDEX_8 = 8;
	public static final int ATTRS_77_INDEX_9 = 9;

	/**
	 * Thirteen ids with no named positions. The ids 2130968832 and 2130968837 here also sit at
	 * positions 7 and 9 of ATTRS_29.
	 */
	public static final int[] ATTRS_78 = {16843237, 2130968762, 2130968832, 2130968834, 2130968835, 2130968836,
			2130968837, 2130969899, 2130969938, 2130969946, 2130970029, 2130970038, 2130970039};

	/**
	 * Eleven ids. The constants name positions 0 to 4 and 6 to 10; position 5, which holds
	 * 2130968757, has no named constant. The last entry, 2130970266, is also the only entry of
	 * ATTRS_127 and position 1 of ATTRS_82.
	 */
	public static final int[] ATTRS_79 = {16843015, 2130968746, 2130968748, 2130968750, 2130968751, 2130968757,
			2130968822, 2130968839, 2130969124, 2130969131, 2130970266};
	public static final int ATTRS_79_INDEX_0 = 0;
	public static final int ATTRS_79_INDEX_1 = 1;
	public static final int ATTRS_79_INDEX_2 = 2;
	public static final int ATTRS_79_INDEX_3 = 3;
	public static final int ATTRS_79_INDEX_4 = 4;
	public static final int ATTRS_79_INDEX_6 = 6;
	public static final int ATTRS_79_INDEX_7 = 7;
	public static final int ATTRS_79_INDEX_8 = 8;
	public static final int ATTRS_79_INDEX_9 = 9;
	public static final int ATTRS_79_INDEX_10 = 10;

	public static final int[] ATTRS_80 = {2130970030, 2130970031};

	public static final int[] ATTRS_81 = {2130969048, 2130969053, 2130969054, 2130969056, 2130969344};

	/**
	 * Two ids, both named. The id 2130968757 at ATTRS_82_INDEX_0 sits at position 5 of ATTRS_79
	 * and at position 3 of ATTRS_37.
	 */
	public static final int[] ATTRS_82 = {2130968757, 2130970266};
	public static final int ATTRS_82_INDEX_0 = 0;
	public static final int ATTRS_82_INDEX_1 = 1;

	/**
	 * Two ids, both named: 2130969938 at position 0 and 2130969946 at position 1. The same
	 * adjacent pair recurs in many arrays of this class, for example at positions 13 and 14 of
	 * ATTRS_49 and at 60 and 61 of ATTRS_132.
	 */
	public static final int[] ATTRS_83 = {2130969938, 2130969946};
	public static final int ATTRS_83_INDEX_0 = 0;
	public static final int ATTRS_83_INDEX_1 = 1;

	public static final int[] ATTRS_84 = {2130970183, 2130970184, 2130970185, 2130970242, 2130970243, 2130970244};

	/**
	 * Three ids, all named. ATTRS_86 differs from this array only at position 0, so the INDEX_1
	 * and INDEX_2 constants of both arrays reach the same ids, 16844159 and 2130969451.
	 */
	public static final int[] ATTRS_85 = {16843958, 16844159, 2130969451};
	public static final int ATTRS_85_INDEX_0 = 0;
	public static final int ATTRS_85_INDEX_1 = 1;
	public static final int ATTRS_85_INDEX_2 = 2;

	/**
	 * Starts with 16842804 where ATTRS_85 has 16843958; otherwise the two arrays are equal element
	 * for element.
	 */
	public static final int[] ATTRS_86 = {16842804, 16844159, 2130969451};
	public static final int ATTRS_86_INDEX_0 = 0;
	public static final int ATTRS_86_INDEX_1 = 1;
	public static final int ATTRS_86_INDEX_2 = 2;

	public static final int[] ATTRS_87 = {2130968889, 2130969337};

	public static final int[] ATTRS_88 = {2130969471, 2130969473, 2130969765, 2130970048, 2130970206};
	public static final int ATTRS_88_INDEX_0 = 0;
	public static final int ATTRS_88_INDEX_1 = 1;
	public static final int ATTRS_88_INDEX_2 = 2;
	public static final int ATTRS_88_INDEX_3 = 3;
	public static final int ATTRS_88_INDEX_4 = 4;

	/**
	 * Six ids. Five of them also appear in ATTRS_90, which lacks 16843232; 16842766 sits at
	 * position 0 here but at position 1 there.
	 */
	public static final int[] ATTRS_89 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};

	public static final int[] ATTRS_90 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231,
			16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968638,
			2130968970, 2130969269, 2130969270, 2130969778, 2130969954, 2130970231};

	public static final int[] ATTRS_91 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057,
			2130969859, 2130970040};

	/**
	 * Six consecutive ids from 2130969708 to 2130969713, so entry k is 2130969708 + k.
	 */
	public static final int[] ATTRS_92 = {2130969708, 2130969709, 2130969710, 2130969711, 2130969712, 2130969713};

	public static final int[] ATTRS_93 = {2130968642, 2130968646, 2130969075, 2130969754, 2130969756, 2130969820,
			2130969866, 2130969867, 2130969868, 2130970251};

	public static final int[] ATTRS_94 = {2130969780, 2130969783};

	public static final int[] ATTRS_95 = {2130968651, 2130969008, 2130969346, 2130969715, 2130969755, 2130969966};

	public static final int[] ATTRS_96 = {2130969024, 2130969347};

	public static final int[] ATTRS_97 = {2130970098, 2130970099, 2130970100};

	/**
	 * Five ids, all named. Position 2 holds 16843173, the first entry of ATTRS_36 and ATTRS_58,
	 * and position 4 holds 2130969938.
	 */
	public static final int[] ATTRS_98 = {16843093, 16843097, 16843173, 2130969593, 2130969938};
	public static final int ATTRS_98_INDEX_0 = 0;
	public static final int ATTRS_98_INDEX_1 = 1;
	public static final int ATTRS_98_INDEX_2 = 2;
	public static final int ATTRS_98_INDEX_3 = 3;
	public static final int ATTRS_98_INDEX_4 = 4;

	/**
	 * Fourteen ids, every position from 0 to 13 named. Position 1 holds 2130969101. The id
	 * 2130969331 at position 11 also closes ATTRS_77, where ATTRS_77_INDEX_9 reaches it.
	 */
	public static final int[] ATTRS_99 = {2130968677, 2130969101, 2130969304, 2130969305, 2130969310, 2130969311,
			2130969315, 2130969316, 2130969317, 2130969329, 2130969330, 2130969331, 2130969342, 2130969697};
	public static final int ATTRS_99_INDEX_0 = 0;
	public static final int ATTRS_99_INDEX_1 = 1;
	public static final int ATTRS_99_INDEX_2 = 2;
	public static final int ATTRS_99_INDEX_3 = 3;
	public static final int ATTRS_99_INDEX_4 = 4;
	public static final int ATTRS_99_INDEX_5 = 5;
	public static final int ATTRS_99_INDEX_6 = 6;
	public static final int ATTRS_99_INDEX_7 = 7;
	public static final int ATTRS_99_INDEX_8 = 8;
	public static final int ATTRS_99_INDEX_9 = 9;
	public static final int ATTRS_99_INDEX_10 = 10;
	public static final int ATTRS_99_INDEX_11 = 11;
	public static final int ATTRS_99_INDEX_12 = 12;
	public static final int ATTRS_99_INDEX_13 = 13;

	public static final int[] ATTRS_100 = {2130969237, 2130969313, 2130969699, 2130969792, 2130969798};

	/**
	 * Thirty-five ids at positions 0 to 34. The constants name positions 0 to 27 and 30 to 34.
	 * Positions 28 and 29, which hold 2130969938 and 2130969946, have no named constant.
	 */
	public static final int[] ATTRS_101 = {16842931, 16842964, 16842973, 16843039, 2130968723, 2130969053,
			2130969054, 2130969088, 2130969101, 2130969237, 2130969305, 2130969307, 2130969309, 2130969310, 2130969311,
			2130969312, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324,
			2130969328, 2130969331, 2130969332, 2130969697, 2130969938, 2130969946, 2130970042, 2130970043, 2130970044,
			2130970045, 2130970232};
	/**
	 * ATTRS_101_INDEX_0 reaches 16842931, the value of ATTRS_2[0]. ATTRS_101_INDEX_34 reaches the
	 * last entry, 2130970232, so every constant for this array stays within its length of 35.
	 */
	public static final int ATTRS_101_INDEX_0 = 0;
	public static final int ATTRS_101_INDEX_1 = 1;
	public static final int ATTRS_101_INDEX_2 = 2;
	public static final int ATTRS_101_INDEX_3 = 3;
	public static final int ATTRS_101_INDEX_4 = 4;
	public static final int ATTRS_101_INDEX_5 = 5;
	public static final int ATTRS_101_INDEX_6 = 6;
	public static final int ATTRS_101_INDEX_7 = 7;
	public static final int ATTRS_101_INDEX_8 = 8;
	public static final int ATTRS_101_INDEX_9 = 9;
	public static final int ATTRS_101_INDEX_10 = 10;
	public static final int ATTRS_101_INDEX_11 = 11;
	public static final int ATTRS_101_INDEX_12 = 12;
	public static final int ATTRS_101_INDEX_13 = 13;
	public static final int ATTRS_101_INDEX_14 = 14;
	public static final int ATTRS_101_INDEX_15 = 15;
	public static final int ATTRS_101_INDEX_16 = 16;
	public static final int ATTRS_101_INDEX_17 = 17;
	public static final int ATTRS_101_INDEX_18 = 18;
	public static final int ATTRS_101_INDEX_19 = 19;
	public static final int ATTRS_101_INDEX_20 = 20;
	public static final int ATTRS_101_INDEX_21 = 21;
	public static final int ATTRS_101_INDEX_22 = 22;
	public static final int ATTRS_101_INDEX_23 = 23;
	public static final int ATTRS_101_INDEX_24 = 24;
	public static final int ATTRS_101_INDEX_25 = 25;
	public static final int ATTRS_101_INDEX_26 = 26;
	public static final int ATTRS_101_INDEX_27 = 27;
	public static final int ATTRS_101_INDEX_30 = 30;
	public static final int ATTRS_101_INDEX_31 = 31;
	public static final int ATTRS_101_INDEX_32 = 32;
	public static final int ATTRS_101_INDEX_33 = 33;
	public static final int ATTRS_101_INDEX_34 = 34;

	public static final int[] ATTRS_102 = {2130968886, 2130970097};

	public static final int[] ATTRS_103 = {2130968656, 2130969072, 2130969073, 2130969074, 2130969450, 2130969652,
			2130969661, 2130969760, 2130969772, 2130969785, 2130969900, 2130970010, 2130970011, 2130970012, 2130970013,
			2130970014, 2130970233, 2130970234, 2130970235};

	public static final int[] ATTRS_104 = {16843126, 16843465, 2130969789};

	public static final int[] ATTRS_105 = {2130970026};

	/**
	 * Five ids with no named positions. The ids 16843551 and 2130969755 here also appear in
	 * ATTRS_61, ATTRS_62 and ATTRS_64.
	 */
	public static final int[] ATTRS_106 = {16842972, 16843551, 2130969391, 2130969755, 2130970280};

	/**
	 * A single id at named position 0. It is the same id that ATTRS_33[ATTRS_33_INDEX_1] returns.
	 */
	public static final int[] ATTRS_107 = {2130969635};
	public static final int ATTRS_107_INDEX_0 = 0;

	public static final int[] ATTRS_108 = {2130969704, 2130970271};

	public static final int[] ATTRS_109 = {2130969791, 2130969797};

	public static final int[] ATTRS_110 = {16842948, 16842987, 16842993, 2130969165, 2130969166, 2130969167,
			2130969168, 2130969169, 2130969348, 2130969897, 2130970001, 2130970017};

	/**
	 * One id at named position 0; reading ATTRS_111[1] or any higher index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int[] ATTRS_111 = {2130969295};
	public static final int ATTRS_111_INDEX_0 = 0;

	public static final int[] ATTRS_112 = {2130968701};
	public static final int ATTRS_112_INDEX_0 = 0;

	/**
	 * Twelve ids with no named positions; 2130969101 sits at position 5.
	 */
	public static final int[] ATTRS_113 = {16842804, 16843087, 16843088, 2130969025, 2130969027, 2130969101,
			2130969223, 2130969246, 2130969765, 2130970038, 2130970039, 2130970204};

	public static final int[] ATTRS_114 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364,
			2130968643, 2130968644, 2130968659, 2130968891, 2130968958, 2130969026, 2130969230, 2130969237, 2130969246,
			2130969271, 2130969345, 2130969869, 2130969870, 2130969919, 2130969920, 2130969921, 2130970046, 2130970055,
			2130970265, 2130970281};

	/**
	 * Ten ids, every position named. They run from 2130968990 to 2130969000 but skip 2130968995,
	 * which appears at position 8 of ATTRS_74. So entry k is 2130968990 + k for positions 0 to 4
	 * and 2130968991 + k for positions 5 to 9.
	 */
	public static final int[] ATTRS_115 = {2130968990, 2130968991, 2130968992, 2130968993, 2130968994, 2130968996,
			2130968997, 2130968998, 2130968999, 2130969000};
	public static final int ATTRS_115_INDEX_0 = 0;
	public static final int ATTRS_115_INDEX_1 = 1;
	public static final int ATTRS_115_INDEX_2 = 2;
	public static final int ATTRS_115_INDEX_3 = 3;
	public static final int ATTRS_115_INDEX_4 = 4;
	public static final int ATTRS_115_INDEX_5 = 5;
	public static final int ATTRS_115_INDEX_6 = 6;
	public static final int ATTRS_115_INDEX_7 = 7;
	public static final int ATTRS_115_INDEX_8 = 8;
	public static final int ATTRS_115_INDEX_9 = 9;

	/**
	 * Eleven ids. The first seven are consecutive, 2130968977 to 2130968983, and they are followed
	 * by 2130969938, 2130969946, 2130970038 and 2130970039.
	 */
	public static final int[] ATTRS_116 = {2130968977, 2130968978, 2130968979, 2130968980, 2130968981, 2130968982,
			2130968983, 2130969938, 2130969946, 2130970038, 2130970039};

	/**
	 * Eight ids at positions 0 to 7, but only positions 2 to 6 are named. Positions 0 and 1, which
	 * hold 16843039 and 16843040, and position 7, which holds 2130969946, have no named constant.
	 * ATTRS_117_INDEX_6 reaches 2130969938.
	 */
	public static final int[] ATTRS_117 = {16843039, 16843040, 16843840, 2130968677, 2130968696, 2130968989,
			2130969938, 2130969946};
	public static final int ATTRS_117_INDEX_2 = 2;
	public static final int ATTRS_117_INDEX_3 = 3;
	public static final int ATTRS_117_INDEX_4 = 4;
	public static final int ATTRS_117_INDEX_5 = 5;
	public static final int ATTRS_117_INDEX_6 = 6;

	public static final int[] ATTRS_118 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130969233, 2130969234,
			2130969340, 2130969341, 2130969706, 2130970179, 2130970182, 2130970186, 2130970187, 2130970188, 2130970192,
			2130970193, 2130970194, 2130970200, 2130970238, 2130970239, 2130970240, 2130970245};

	public static final int[] ATTRS_119 = {2130969998, 2130969999, 2130970000};

	/**
	 * Ten ids, every position named. Position 6 holds 2130969101, and positions 8 and 9 hold the
	 * pair 2130969938 and 2130969946 that ATTRS_83 lists at positions 0 and 1.
	 */
	public static final int[] ATTRS_120 = {16843039, 2130968612, 2130968647, 2130968674, 2130968677, 2130968678,
			2130969101, 2130969653, 2130969938, 2130969946};
	public static final int ATTRS_120_INDEX_0 = 0;
	public static final int ATTRS_120_INDEX_1 = 1;
	public static final int ATTRS_120_INDEX_2 = 2;
	public static final int ATTRS_120_INDEX_3 = 3;
	public static final int ATTRS_120_INDEX_4 = 4;
	public static final int ATTRS_120_INDEX_5 = 5;
	public static final int ATTRS_120_INDEX_6 = 6;
	public static final int ATTRS_120_INDEX_7 = 7;
	public static final int ATTRS_120_INDEX_8 = 8;
	public static final int ATTRS_120_INDEX_9 = 9;

	public static final int[] ATTRS_121 = {16842930, 16843126, 16843131, 16843362, 2130969842};

	public static final int[] ATTRS_122 = {16842960, 2130968968};

	public static final int[] ATTRS_123 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

	public static final int[] ATTRS_124 = {16843161};

	public static final int[] ATTRS_125 = {2130969028};

	public static final int[] ATTRS_126 = {16843044, 16843045, 16843074, 2130969969, 2130970009, 2130970060,
			2130970061, 2130970065, 2130970189, 2130970190, 2130970191, 2130970237, 2130970247, 2130970248};

	/**
	 * One id at named position 0. ATTRS_127[ATTRS_127_INDEX_0] gives 2130970266, the same id that
	 * ATTRS_82_INDEX_1 reaches in ATTRS_82.
	 */
	public static final int[] ATTRS_127 = {2130970266};
	public static final int ATTRS_127_INDEX_0 = 0;

	public static final int[] ATTRS_128 = {16842754, 16842994, 16843087};

	/**
	 * Twenty-seven ids, every position from 0 to 26 named. They rise without gaps from 2130970068
	 * to 2130970089 at position 21. After that, 2130970090 and 2130970093 are absent, so position
	 * 22 is 2130970091 and position 24 is 2130970094.
	 */
	public static final int[] ATTRS_129 = {2130970068, 2130970069, 2130970070, 2130970071, 2130970072, 2130970073,
			2130970074, 2130970075, 2130970076, 2130970077, 2130970078, 2130970079, 2130970080, 2130970081, 2130970082,
			2130970083, 2130970084, 2130970085, 2130970086, 2130970087, 2130970088, 2130970089, 2130970091, 2130970092,
			2130970094, 2130970095, 2130970096};
	public static final int ATTRS_129_INDEX_0 = 0;
	public static final int ATTRS_129_INDEX_1 = 1;
	public static final int ATTRS_129_INDEX_2 = 2;
	public static final int ATTRS_129_INDEX_3 = 3;
	public static final int ATTRS_129_INDEX_4 = 4;
	public static final int ATTRS_129_INDEX_5 = 5;
	public static final int ATTRS_129_INDEX_6 = 6;
	public static final int ATTRS_129_INDEX_7 = 7;
	public static final int ATTRS_129_INDEX_8 = 8;
	public static final int ATTRS_129_INDEX_9 = 9;
	public static final int ATTRS_129_INDEX_10 = 10;
	public static final int ATTRS_129_INDEX_11 = 11;
	public static final int ATTRS_129_INDEX_12 = 12;
	public static final int ATTRS_129_INDEX_13 = 13;
	public static final int ATTRS_129_INDEX_14 = 14;
	public static final int ATTRS_129_INDEX_15 = 15;
	public static final int ATTRS_129_INDEX_16 = 16;
	public static final int ATTRS_129_INDEX_17 = 17;
	public static final int ATTRS_129_INDEX_18 = 18;
	public static final int ATTRS_129_INDEX_19 = 19;
	public static final int ATTRS_129_INDEX_20 = 20;
	public static final int ATTRS_129_INDEX_21 = 21;
	public static final int ATTRS_129_INDEX_22 = 22;
	public static final int ATTRS_129_INDEX_23 = 23;
	public static final int ATTRS_129_INDEX_24 = 24;
	public static final int ATTRS_129_INDEX_25 = 25;
	public static final int ATTRS_129_INDEX_26 = 26;

	/**
	 * Sixteen ids at positions 0 to 15. The constants name positions 0 to 10, 12 and 14. Positions
	 * 11, 13 and 15, which hold 16844165, 2130969220 and 2130970159, have no named constant.
	 */
	public static final int[] ATTRS_130 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105,
			16843106, 16843107, 16843108, 16843692, 16844165, 2130969210, 2130969220, 2130970102, 2130970159};
	public static final int ATTRS_130_INDEX_0 = 0;
	public static final int ATTRS_130_INDEX_1 = 1;
	public static final int ATTRS_130_INDEX_2 = 2;
	public static final int ATTRS_130_INDEX_3 = 3;
	public static final int ATTRS_130_INDEX_4 = 4;
	public static final int ATTRS_130_INDEX_5 = 5;
	public static final int ATTRS_130_INDEX_6 = 6;
	public static final int ATTRS_130_INDEX_7 = 7;
	public static final int ATTRS_130_INDEX_8 = 8;
	public static final int ATTRS_130_INDEX_9 = 9;
	public static final int ATTRS_130_INDEX_10 = 10;
	public static final int ATTRS_130_INDEX_12 = 12;
	public static final int ATTRS_130_INDEX_14 = 14;

	public static final int[] ATTRS_131 = {2130970154};
	public static final int ATTRS_131_INDEX_0 = 0;

	/**
	 * Seventy-two ids at positions 0 to 71. Positions 0 to 6 hold the small ids, and positions 7
	 * to 17 run consecutively from 2130968728 to 2130968738. The constants name every position
	 * except 60 and 61, which hold 2130969938 and 2130969946.
	 */
	public static final int[] ATTRS_132 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098,
			2130968728, 2130968729, 2130968730, 2130968731, 2130968732, 2130968733, 2130968734, 2130968735, 2130968736,
			2130968737, 2130968738, 2130969001, 2130969002, 2130969003, 2130969004, 2130969005, 2130969006, 2130969111,
			2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969125, 2130969126,
			2130969127, 2130969128, 2130969129, 2130969130, 2130969132, 2130969133, 2130969136, 2130969240, 2130969241,
			2130969242, 2130969243, 2130969252, 2130969253, 2130969254, 2130969255, 2130969815, 2130969816, 2130969817,
			2130969818, 2130969819, 2130969832, 2130969833, 2130969834, 2130969856, 2130969857, 2130969858, 2130969938,
			2130969946, 2130970019, 2130970020, 2130970021, 2130970022, 2130970023, 2130970024, 2130970025, 2130970052,
			2130970053, 2130970054};
	/**
	 * ATTRS_132_INDEX_59 reaches 2130969858 and ATTRS_132_INDEX_62 reaches 2130970019, the entries
	 * on each side of the unnamed pair. ATTRS_132_INDEX_71 reaches the last entry, 2130970054.
	 */
	public static final int ATTRS_132_INDEX_0 = 0;
	public static final int ATTRS_132_INDEX_1 = 1;
	public static final int ATTRS_132_INDEX_2 = 2;
	public static final int ATTRS_132_INDEX_3 = 3;
	public static final int ATTRS_132_INDEX_4 = 4;
	public static final int ATTRS_132_INDEX_5 = 5;
	public static final int ATTRS_132_INDEX_6 = 6;
	public static final int ATTRS_132_INDEX_7 = 7;
	public static final int ATTRS_132_INDEX_8 = 8;
	public static final int ATTRS_132_INDEX_9 = 9;
	public static final int ATTRS_132_INDEX_10 = 10;
	public static final int ATTRS_132_INDEX_11 = 11;
	public static final int ATTRS_132_INDEX_12 = 12;
	public static final int ATTRS_132_INDEX_13 = 13;
	public static final int ATTRS_132_INDEX_14 = 14;
	public static final int ATTRS_132_INDEX_15 = 15;
	public static final int ATTRS_132_INDEX_16 = 16;
	public static final int ATTRS_132_INDEX_17 = 17;
	public static final int ATTRS_132_INDEX_18 = 18;
	public static final int ATTRS_132_INDEX_19 = 19;
	public static final int ATTRS_132_INDEX_20 = 20;
	public static final int ATTRS_132_INDEX_21 = 21;
	public static final int ATTRS_132_INDEX_22 = 22;
	public static final int ATTRS_132_INDEX_23 = 23;
	public static final int ATTRS_132_INDEX_24 = 24;
	public static final int ATTRS_132_INDEX_25 = 25;
	public static final int ATTRS_132_INDEX_26 = 26;
	public static final int ATTRS_132_INDEX_27 = 27;
	public static final int ATTRS_132_INDEX_28 = 28;
	public static final int ATTRS_132_INDEX_29 = 29;
	public static final int ATTRS_132_INDEX_30 = 30;
	public static final int ATTRS_132_INDEX_31 = 31;
	public static final int ATTRS_132_INDEX_32 = 32;
	public static final int ATTRS_132_INDEX_33 = 33;
	public static final int ATTRS_132_INDEX_34 = 34;
	public static final int ATTRS_132_INDEX_35 = 35;
	public static final int ATTRS_132_INDEX_36 = 36;
	public static final int ATTRS_132_INDEX_37 = 37;
	public static final int ATTRS_132_INDEX_38 = 38;
	public static final int ATTRS_132_INDEX_39 = 39;
	public static final int ATTRS_132_INDEX_40 = 40;
	public static final int ATTRS_132_INDEX_41 = 41;
	public static final int ATTRS_132_INDEX_42 = 42;
	public static final int ATTRS_132_INDEX_43 = 43;
	public static final int ATTRS_132_INDEX_44 = 44;
	public static final int ATTRS_132_INDEX_45 = 45;
	public static final int ATTRS_132_INDEX_46 = 46;
	public static final int ATTRS_132_INDEX_47 = 47;
	public static final int ATTRS_132_INDEX_48 = 48;
	public static final int ATTRS_132_INDEX_49 = 49;
	public static final int ATTRS_132_INDEX_50 = 50;
	public static final int ATTRS_132_INDEX_51 = 51;
	public static final int ATTRS_132_INDEX_52 = 52;
	public static final int ATTRS_132_INDEX_53 = 53;
	public static final int ATTRS_132_INDEX_54 = 54;
	public static final int ATTRS_132_INDEX_55 = 55;
	public static final int ATTRS_132_INDEX_56 = 56;
	public static final int ATTRS_132_INDEX_57 = 57;
	public static final int ATTRS_132_INDEX_58 = 58;
	public static final int ATTRS_132_INDEX_59 = 59;
	public static final int ATTRS_132_INDEX_62 = 62;
	public static final int ATTRS_132_INDEX_63 = 63;
	public static final int ATTRS_132_INDEX_64 = 64;
	public static final int ATTRS_132_INDEX_65 = 65;
	public static final int ATTRS_132_INDEX_66 = 66;
	public static final int ATTRS_132_INDEX_67 = 67;
	public static final int ATTRS_132_INDEX_68 = 68;
	public static final int ATTRS_132_INDEX_69 = 69;
	public static final int ATTRS_132_INDEX_70 = 70;
	public static final int ATTRS_132_INDEX_71 = 71;

	/**
	 * Three ids, all named. ATTRS_133_INDEX_0 reaches 16842804, and positions 1 and 2 hold the
	 * consecutive ids 2130969119 and 2130969120.
	 */
	public static final int[] ATTRS_133 = {16842804, 2130969119, 2130969120};
	public static final int ATTRS_133_INDEX_0 = 0;
	public static final int ATTRS_133_INDEX_1 = 1;
	public static final int ATTRS_133_INDEX_2 = 2;

	/**
	 * Thirty ids with no named positions. The six consecutive ids 2130968971 to 2130968976 sit at
	 * positions 5 to 10 here and at positions 3 to 8 in ATTRS_1.
	 */
	public static final int[] ATTRS_134 = {16842927, 16843072, 2130968747, 2130968899, 2130968900, 2130968971,
			2130968972, 2130968973, 2130968974, 2130968975, 2130968976, 2130969470, 2130969472, 2130969654, 2130969697,
			2130969763, 2130969764, 2130969842, 2130970047, 2130970049, 2130970050, 2130970205, 2130970210, 2130970211,
			2130970212, 2130970213, 2130970214, 2130970215, 2130970218, 2130970219};

	/**
	 * Eight ids: seven small ones in ascending order, followed by 2130968677.
	 */
	public static final int[] ATTRS_135 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087,
			2130968677};

	/**
	 * Twelve ids. The first nine, 16843552 to 16843560, are consecutive. Unlike ATTRS_61, this
	 * array does not hold 16843551, so each shared small id sits one position earlier here.
	 */
	public static final int[] ATTRS_136 = {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558,
			16843559, 16843560, 16843770, 16843840, 2130970249};

	public static final int[] ATTRS_137 = {16842960, 2130968665, 2130968964, 2130968965, 2130969095, 2130969347,
			2130969752, 2130969820, 2130970018, 2130970250, 2130970252};

	public static final int[] ATTRS_138 = {2130968968, 2130969889, 2130969890, 2130969891, 2130969892};

	public static final int[] ATTRS_139 = {16842752, 16842970, 2130969793, 2130969796, 2130970173};

	/**
	 * Three ids, the same ones found at positions 0, 6 and 7 of ATTRS_74, where named constants
	 * reach them.
	 */
	public static final int[] ATTRS_140 = {16842964, 2130968677, 2130968678};

	/**
	 * A single id, 16842948, which is also the first entry of ATTRS_38, ATTRS_39, ATTRS_41 and
	 * ATTRS_66.
	 */
	public static final int[] ATTRS_141 = {16842948};

	/**
	 * Three ids, the last two consecutive. The id 16842994 at position 1 also opens ATTRS_7 and
	 * sits at position 1 of ATTRS_128.
	 */
	public static final int[] ATTRS_142 = {16842960, 16842994, 16842995};
}
