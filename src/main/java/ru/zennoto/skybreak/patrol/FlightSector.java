/*
 * Sector numbers map to name keys, an opaque colour and a terrain region. Generated sectors take
 * their region, feature and colour from different bit ranges of one mixed seed. The terrain region
 * is chosen separately, from the orbital cycle, three fixed sectors and the seed's low bits, and
 * name resolves the keys through FlightAssets.text.
 */
package ru.zennoto.skybreak.patrol;

/**
 * A campaign sector. The first fifteen have authored names and colours; later ones combine seeded
 * region and feature names, with a fleet leader name on every fifth sector.
 */
record FlightSector(String nameKey, String featureKey, int color) {
    private static final String[] NAMES = {"ORBITAL GATE", "COPPER GORGE", "OBSIDIAN RAIL", "LANTERN STRAIT",
            "RAIDER CARRIER", "DRIFTING ATOLLS", "POLAR TRENCH", "SHARD GARDEN", "MAGNETIC TIDE",
            "STORM DREADNOUGHT", "ASH MERIDIAN", "REACTOR VALE", "NULL HORIZON", "RED UMBRA",
            "ECLIPSE FORTRESS"};
    private static final int[] COLORS = {0x45DDE7, 0xFF8F57, 0xA19AFF, 0x54EDAD, 0xFF7956,
            0x63C8FF, 0x9FEFFF, 0xB9E85B, 0xCE91FF, 0xE09AFF, 0xF8AF69, 0xB7F75F, 0x8298FF,
            0xFF748D, 0xFF9D5C};
    private static final String[] REGIONS = {"TIDAL", "BASALT", "AURORA", "CORAL", "ION", "RUBY",
            "SHADOW"};
    private static final String[] FEATURES = {"DELTA", "RIFT", "GATE", "BASTION", "REEF", "VALE",
            "SPIRE"};
    private static final String[] LEADERS = {"CARRIER", "DREADNOUGHT", "FORTRESS"};
    private static final Region[] SURFACE = {Region.COAST, Region.GLACIER, Region.CANYON, Region.VOLCANIC};

    /**
     * Numbers 15 and below index the fixed tables, with zero and negatives clamped to the first
     * entry.
     */
    static FlightSector at(long sector) {
        if (sector <= 15) {
            int index = (int) Math.max(0, sector - 1);
            return new FlightSector(NAMES[index], null, 0xFF000000 | COLORS[index]);
        }
        long seed = seed(sector);
        String region = REGIONS[(int) (seed & 0xFFFF) % REGIONS.length];
        // Multiples of five from 20 on cycle CARRIER, DREADNOUGHT, FORTRESS: 20 gives (4 − 1) % 3
        // = 0, 25 gives 1 and 30 gives 2. This continues the leaders named at authored sectors 5,
        // 10 and 15.
        String feature = sector % 5 == 0 ? LEADERS[(int) ((sector / 5 - 1) % LEADERS.length)]
                : FEATURES[(int) ((seed >>> 24) & 0xFFFF) % FEATURES.length];
        // The unsigned remainder keeps the colour index non-negative even when the seed's top bit
        // is set.
        return new FlightSector(region, feature, 0xFF000000 | COLORS[(int) Long.remainderUnsigned(seed, COLORS.length)]);
    }

    /**
     * Authored names are whole keys, while generated ones join the translated region and feature
     * with a space.
     */
    String name(FlightAssets assets) {
        String region = assets.text(nameKey);
        return featureKey == null ? region : region + " " + assets.text(featureKey);
    }

    /**
     * Three rounds of multiplying and xor-shifting spread the sector number over all 64 bits.
     * Sectors below 1 share the seed of sector 1.
     */
    static long seed(long sector) {
        long value = Math.max(1, sector) * 0x9E3779B97F4A7C15L;
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    /**
     * Sectors that leave 0, 1 or 3 after division by five are orbital: 1, 3, 5, 6, 8, 10 and so
     * on.
     */
    static boolean orbital(long sector) {
        return sector % 5 == 0 || sector % 5 == 1 || sector % 5 == 3;
    }

    /**
     * Surface sectors 2, 4 and 7 are fixed. Other surface sectors use the low two seed bits to
     * pick one of the four surface regions, so the region of sector 9 depends on its seed alone.
     */
    static Region region(long sector) {
        if (orbital(sector)) {
            return Region.ORBIT;
        }
        if (sector == 2) {
            return Region.CANYON;
        }
        if (sector == 4) {
            return Region.COAST;
        }
        if (sector == 7) {
            return Region.GLACIER;
        }
        return SURFACE[(int) (seed(sector) & 3)];
    }

    static int recommended(long sector) {
        return CombatSession.recommendedPower(sector);
    }

    enum Region {
        ORBIT("\u041e\u0420\u0411\u0418\u0422\u0410", -7034369, 0.74f, 0.75f, 0.61f, 0.67f),
        COAST("\u0410\u0420\u0425\u0418\u041f\u0415\u041b\u0410\u0413", -10888756, 0.25f, 0.32f, 0.12f, 0.23f),
        GLACIER("\u041b\u0415\u0414\u041d\u0418\u041a", -5902849, 0.62f, 0.26f, 0.53f, 0.14f),
        CANYON("\u041a\u0410\u041d\u042c\u041e\u041d", -1267102, 0.76f, 0.49f, 0.7f, 0.43f),
        VOLCANIC("\u0412\u0423\u041b\u041a\u0410\u041d\u0418\u0427\u0415\u0421\u041a\u0418\u0419 \u0420\u0410\u0417\u041b\u041e\u041c",
                -32160, 0.29f, 0.73f, 0.17f, 0.68f);

        final String label;
        final int ink;
        final float cropX;
        final float cropY;
        final float reliefX;
        final float reliefY;

        Region(String label, int ink, float cropX, float cropY, float reliefX, float reliefY) {
            this.label = label;
            this.ink = ink;
            this.cropX = cropX;
            this.cropY = cropY;
            this.reliefX = reliefX;
            this.reliefY = reliefY;
        }
    }
}
