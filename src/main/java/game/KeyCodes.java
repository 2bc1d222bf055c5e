/*
 * Fills the shared key-code fields of DataReader with fixed values: the digits use 48 to 57, the
 * character codes of '0' to '9', and the soft and direction keys use negative codes.
 */
package game;

import app.image.DataReader;
import app.image.GeometryUtil;

public final class KeyCodes {
    public static final long degreeScale;

    static {
        int[] values = { 26, 198 };
        // GeometryUtil.period is negated, then divided by 180 in long integer arithmetic, so any
        // remainder is dropped.
        degreeScale = -GeometryUtil.period / 180L;
    }

    public static void setKeyCodes() {
        DataReader.keyNum0 = 48;
        DataReader.keyNum1 = 49;
        DataReader.keyNum2 = 50;
        DataReader.keyNum3 = 51;
        DataReader.keyNum4 = 52;
        DataReader.keyNum5 = 53;
        DataReader.keyNum6 = 54;
        DataReader.keyNum7 = 55;
        DataReader.keyNum8 = 56;
        DataReader.keyNum9 = 57;

        DataReader.keySoftLeft = -6;
        DataReader.keySoftRight = -7;
        DataReader.keyUp = -1;
        DataReader.keyDown = -2;
        DataReader.keyLeft = -3;
        DataReader.keyRight = -4;
    }

}
