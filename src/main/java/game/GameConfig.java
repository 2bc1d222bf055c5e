/*
 * Holds fixed game tuning tables as interface constants: angle steps taken from
 * GeometryUtil.period, speed and percentage ladders, item weight rows, colour and bound tables and
 * the tutorial texts. Most tables have eight entries; the minimap and route tables have twelve.
 */
package game;

import app.image.GeometryUtil;

public interface GameConfig {
    /**
     * Eight values falling from 100 to 20, each drop smaller than the one before.
     */
    int[] speedSteps = new int[]{100, 63, 46, 36, 30, 25, 22, 20};
    /**
     * Each angle is a fixed fraction of GeometryUtil.period: bump 1/90, steer 1/100, speed steer
     * 1/120, view range 1/6, truncated by integer division.
     */
    long bumpAngle = GeometryUtil.period / (9 * 10);
    long steerAngle = GeometryUtil.period / (10 * 10);
    long speedSteerAngle = GeometryUtil.period / (12 * 10);
    long viewAngleRange = GeometryUtil.period / (1 * 6);
    /**
     * Twelve ascending percentages; the step is 10 up to 70, then 7 or 8.
     */
    short[] percentSteps = new short[]{
            0, 10, 20, 30, 40, 50, 60, 70, 77, 85, 92, 100
    };
    /**
     * Seven rows of eight weights; rows one to six each sum to 100, while row zero sums to 28.
     */
    short[][] itemWeights = new short[][]{
            {4, 3, 2, 6, 7, 5, 1, 0},
            {0, 20, 0, 20, 0, 60, 0, 0},
            {35, 15, 15, 15, 0, 20, 0, 0},
            {35, 15, 25, 10, 0, 5, 10, 0},
            {25, 5, 30, 5, 0, 0, 25, 10},
            {30, 0, 0, 0, 15, 0, 20, 35},
            {20, 0, 0, 0, 40, 0, 0, 40}
    };
    int[] skyColors = new int[]{
            0x8DCA2A, 0xA8B728, 0x2B4654, 0xFFEFBD, 0x6DAB2F,
            0xFCD98F, 0x45A609, 0xAEC84D
    };
    int[] groundColors = new int[]{
            0x0A65FE, 0x8DDEFF, 0x271D6E, 0x03A7EF, 0x3672EE,
            0x53D6E8, 0x3DAEFF, 0x61D8BF
    };
    /**
     * Every entry is 17 except index 9, which is 18.
     */
    int[] minimapShifts = new int[]{
            17, 17, 17, 17, 17, 17, 17, 17, 17, 18, 17, 17
    };
    int[][][] emptyRoutes = new int[][][]{
            new int[][]{},
            new int[][]{},
            new int[][]{},
            new int[][]{},
            new int[][]{},
            new int[][]{},
            new int[][]{},
            new int[][]{},
            new int[][]{},
            new int[][]{},
            new int[][]{},
            new int[][]{}
    };
    /**
     * Each entry is either empty or an ascending pair.
     */
    int[][] segmentBounds = new int[][]{
            {},
            {152, 170},
            {10,60},
            {132,147},
            {72,106},
            {},
            {82,98},
            {}
    };
    /**
     * Like segmentBounds, but only entries 1 and 3 keep their pairs.
     */
    int[][] altSegmentBounds = new int[][]{
            {},
            {152, 170},
            {},
            {132,147},
            {},
            {},
            {},
            {}
    };
    /**
     * Both colours in each pair match; entry 2 is a darker shade.
     */
    int[][] segmentColors = new int[][]{
            {0x607288, 0x607288},
            {0x607288, 0x607288},
            {0x47596F, 0x47596F},
            {0x607288, 0x607288},
            {0x607288, 0x607288},
            {0x607288, 0x607288},
            {0x607288, 0x607288},
            {0x607288, 0x607288}
    };
    int[][] fillColors = new int[][]{
            {0xefefef, 0xefefef},
            {0xefefef, 0xefefef},
            {0xefefef, 0xefefef},
            {0xefefef, 0xefefef},
            {0xefefef, 0xefefef},
            {0xefefef, 0xefefef},
            {0xefefef, 0xefefef},
            {0xefefef, 0xefefef}
    };
    int[][] lineColors = new int[][]{
            {0x4B7143, 0x4B7143},
            {0x6D800C, 0x6D800C},
            {0x312C5B, 0x312C5B},
            {0xD6B651, 0xD6B651},
            {0x4E8C10, 0x4E8C10},
            {0x694E1D, 0x694E1D},
            {0x0A5700, 0x0A5700},
            {0x809A1F, 0x809A1F}
    };
    int[] markerColors = new int[]{
            0xFF0000, 0x0000FF
    };
    /**
     * Tutorial steps in order, from steering and braking through ramps, nitro, items and mines to
     * the closing message.
     */
    String[] helpTexts = new String[]{
            "赛车的行驶是自动的，在行驶的过程中，【方向键左右】控制着车的转向。尝试控制一下吧。",
            "赛车的行驶中按【方向键下】是刹车，也体验一下吧。",
            "前面地面上有一种带方向的斜坡，其实是弹射板，可以将赛车弹飞越过一些障碍，遇到可别错过了啊。",
            "每辆赛车都有一个四级氮气充能加速器，随着时间的流逝，也会自动充能，利用道具也能获得一些能量，去尝试充满它吧。",
            "使用【方向键上】可以启动加速器，但是至少需要满一级才能启动。启动后能量槽会不断的消耗，当消耗完1级能量的时候会自动结束加速状态。加速一次看看吧。",
            "在行驶的过程中还会遇到道具晶片，会随机获得一个道具，现在就去获得一个吧。",
            "恭喜你获得了一个道具，按【确定键】可以使用他。具体道具的功能在帮助中可以查看。",
            "以后地面上还会遇到地雷，要注意躲避，还有非公路的地形行驶上去都会造成减速，也要注意避免在上面行驶。",
            "教学模式完毕，欢迎游戏。"
    };
    /**
     * Eight values from 30000 to 60000, written as multiples of 1000.
     */
    int[] rampRanges = new int[]{
            60 * 1000,
            36 * 1000,
            60 * 1000,
            30 * 1000,
            48 * 1000,
            36 * 1000,
            30 * 1000,
            30 * 1000
    };
}
