/**
 * Holds only constant int tables. fullPalette and bluePalette8 each have eight entries, with the
 * first value repeated at index 6. Each shorter table in those two families lists entries of the
 * longest one in the same order with some left out, down to four. greenPalette3 and greenPalette1
 * are prefixes of greenPalette4, while greenPalette2 swaps its first two entries. stepIds has 20
 * entries, noteIdsA and noteIdsB have 20 with the last five zero, and noteIdsC has 18, four of
 * them zero. Being interface fields, all are public, static and final, yet the array contents can
 * still be changed.
 */
public interface Palettes {
    public static final int[] fullPalette = new int[]{13882323, 4794489, 6041498, 6960563, 8341961, 5713297, 13882323, 5066575};
    public static final int[] palette7 = new int[]{13882323, 4794489, 6960563, 8341961, 5713297, 13882323, 5066575};
    public static final int[] palette6 = new int[]{13882323, 6960563, 8341961, 5713297, 13882323, 5066575};
    public static final int[] palette5 = new int[]{6960563, 8341961, 5713297, 13882323, 5066575};
    public static final int[] palette4 = new int[]{6960563, 8341961, 13882323, 5066575};
    public static final int[] bluePalette8 = new int[]{10933973, 2453905, 3049384, 3189444, 7261412, 3049384, 10933973, 3232353};
    public static final int[] bluePalette7 = new int[]{10933973, 2453905, 3189444, 7261412, 3049384, 10933973, 3232353};
    public static final int[] bluePalette6 = new int[]{10933973, 3189444, 7261412, 3049384, 10933973, 3232353};
    public static final int[] bluePalette5 = new int[]{3189444, 7261412, 3049384, 10933973, 3232353};
    public static final int[] bluePalette4 = new int[]{3189444, 7261412, 10933973, 3232353};
    public static final int[] greenPalette4 = new int[]{5131854, 7697268, 3289650, 2105376};
    public static final int[] greenPalette3 = new int[]{5131854, 7697268, 3289650};
    public static final int[] greenPalette2 = new int[]{7697268, 5131854};
    public static final int[] greenPalette1 = new int[]{5131854};
    public static final int[] stepIds = new int[]{101, 111, 121, 131, 141, 202, 212, 222, 232, 242, 303, 313, 323, 333, 343, 401, 412, 423, 431, 442};
    public static final int[] noteIdsA = new int[]{184549921, 184549908, 184549785, 184549871, 184549751, 184549772, 184549850, 184549779, 184549855, 184549761, 184549835, 184549771, 184549843, 184549827, 184549876, 0, 0, 0, 0, 0};
    public static final int[] noteIdsB = new int[]{50332076, 50332128, 50332032, 50332112, 50332187, 50332201, 50332151, 50332194, 50332134, 50332084, 50332108, 50332197, 50332086, 50332103, 50332121, 0, 0, 0, 0, 0};
    public static final int[] noteIdsC = new int[]{570360227, 570360226, 570360232, 0, 0, 0, 570360231, 570360234, 570360233, 570360229, 570360228, 570360230, 570360222, 570360221, 570360220, 570360219, 570360223, 0};
}
