/*
 * Describes one flash pass animation as a color index, a shape index and a date. It resolves the
 * indexes to color, drawable and name string resources through two fixed tables.
 * FlashPassAnimationQuery builds instances from FPAnimations rows, which FlashPassAnimationParser
 * writes with zero-based codes. Being Serializable, an instance can be put into a Bundle.
 */
package modules.flashPassManagerModule.FlashPassAnimData;

import android.content.Context;

import java.io.Serializable;

import modules.serverTimeCorrectionModule.ServerTime;
import modules.util.StringCodec;

import garvovia.vixtechnology.com.vixmticketingsdk.R;

public class FlashPassAnimation implements Serializable {

    public static class FlashPassAnimationKeys {
        public final static String latestAnimationsKey = StringCodec.encode("latest_animations_key");
    }

    /**
     * Each row pairs a color resource (column 0) with its name string resource (column 1), and
     * colorIndex selects the row.
     */
    private static final int[][] colorTable = {
        {R.color.flash_pass_yellow, R.string.yellow},
        {R.color.flash_pass_orange, R.string.orange},
        {R.color.flash_pass_magenta, R.string.magenta},
        {R.color.flash_pass_purple, R.string.purple},
        {R.color.flash_pass_blue, R.string.blue},
        {R.color.flash_pass_green, R.string.green}
    };

    /**
     * Column 0 is the pattern drawable and column 1 its name string. Valid indexes are 0 to 3; any
     * other shapeIndex makes the getters throw ArrayIndexOutOfBoundsException.
     */
    private static final int[][] shapeTable = {
        {R.drawable.flash_pass_pattern_zig_zag, R.string.zig_zag},
        {R.drawable.flash_pass_pattern_triangle, R.string.triangle},
        {R.drawable.flash_pass_pattern_rectangle, R.string.rectangle},
        {R.drawable.flash_pass_pattern_circle, R.string.circle}
    };

    /**
     * Zero-based: the parser subtracts 1 from the server code, so ColorCode 1 becomes 0 and
     * selects the flash_pass_yellow row.
     */
    private int colorIndex;
    private int shapeIndex;
    /**
     * Raw value read from FPAnimations_Date; getDate passes it through ServerTime.correctTime on
     * every call rather than once at construction.
     */
    private long date;

    public FlashPassAnimation(int colorIndex, int shapeIndex, long date) {
        this.colorIndex = colorIndex;
        this.shapeIndex = shapeIndex;
        this.date = date;
    }

    public String getColorName(Context context) {
        return context.getResources().getString(colorTable[colorIndex][1]);
    }

    public int getColorNameRes() {
        return colorTable[colorIndex][1];
    }

    public int getColorRes() {
        return colorTable[colorIndex][0];
    }

    public long getDate() {
        return ServerTime.correctTime(date);
    }

    public String getShapeName(Context context) {
        return context.getResources().getString(shapeTable[shapeIndex][1]);
    }

    public int getShapeNameRes() {
        return shapeTable[shapeIndex][1];
    }

    public int getShapeRes() {
        return shapeTable[shapeIndex][0];
    }
}
