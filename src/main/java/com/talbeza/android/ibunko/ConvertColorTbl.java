/*
 * Turns a BookColor whose channels are each 0 to 100 into an opaque ARGB int. Each channel's value
 * indexes percentTable to give its 8-bit component.
 */
package com.talbeza.android.ibunko;

public class ConvertColorTbl {
    public static final int[] percentTable = {0, 2, 5, 7, 10, 12, 15, 17, 20, 22, 25, 27, 30, 32, 35, 37, 40, 42, 45, 47, 50, 52, 55, 57, 60, 62, 65, 67, 70, 72, 75, 77, 80, 82, 85, 87, 90, 92, 95, 97, 100, 102, 105, 107, 110, 112, 115, 117, 120, 122, 125, 127, 130, 132, 135, 137, 140, 142, 145, 147, 150, 152, 155, 157, 160, 162, 165, 167, 170, 172, 175, 177, 180, 182, 185, 187, 190, 192, 195, 197, 200, 202, 205, 207, 210, 212, 215, 217, 220, 222, 225, 227, 230, 232, 235, 237, 240, 242, 245, 247, 250, 252, 254, 255};

    /**
     * If any channel is outside 0 to 100, the result is 0. Otherwise alpha is 0xFF and red, green
     * and blue are shifted to 16, 8 and 0; for example, all channels at 0 give 0xFF000000.
     */
    public static int toArgb(BookColor color) {
        if (color.red < 0 || 100 < color.red || color.green < 0 || 100 < color.green || color.blue < 0 || 100 < color.blue) {
            return 0;
        }
        return (percentTable[color.blue]) | (-16777216) | (percentTable[color.red] << 16) | (percentTable[color.green] << 8);
    }
}
