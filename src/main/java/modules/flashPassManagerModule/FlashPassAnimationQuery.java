/*
 * Reads the current flash pass animation from the FPAnimations table and builds a
 * FlashPassAnimation from the row's stored codes and date. Every failure, whether a null cursor,
 * no matching row or a database error, reaches the caller as NoFlashPassAnimationsException.
 */
package modules.flashPassManagerModule;

import android.database.Cursor;

import core.TicketDatabase;
import core.util.Logger;

import exceptions.NoFlashPassAnimationsException;

import modules.flashPassManagerModule.FlashPassAnimData.FlashPassAnimation;
import modules.serverTimeCorrectionModule.ServerTime;

public class FlashPassAnimationQuery {
    /**
     * Returns the last cursor row dated before the current server time, ServerTime.getServerTime(0).
     */
    public static FlashPassAnimation loadLatestAnimation(TicketDatabase db)
            throws NoFlashPassAnimationsException {
        int colorCode;
        int shapeCode;
        long date;

        try {
            Logger.info("animation: date " + Long.toString(ServerTime.getServerTime(0)));
            // The three arrays line up column, value and operator, forming the condition
            // FPAnimations_Date < server time, with the time passed as a string argument.
            Cursor cursor = db.queryTable("FPAnimations",
                    new String[] { "FPAnimations_Date" },
                    new String[] { Long.toString(ServerTime.getServerTime(0)) },
                    new String[] { " < ?" });

            // moveToLast takes the final row in cursor order; an empty result falls through to the
            // else branch.
            if (cursor != null && cursor.moveToLast()) {
                colorCode = cursor.getInt(cursor.getColumnIndex(
                        "FPAnimations_ColorCode"));
                shapeCode = cursor.getInt(cursor.getColumnIndex(
                        "FPAnimations_ShapeCode"));
                date = cursor.getLong(cursor.getColumnIndex(
                        "FPAnimations_Date"));

                FlashPassAnimation flashPassAnimation = new FlashPassAnimation(colorCode, shapeCode,
                        date);

                cursor.close();

                return flashPassAnimation;
            } else {
                cursor.close();
                throw new NoFlashPassAnimationsException();
            }
        } catch (Exception e) {
            // This also catches the exception thrown in the else branch, so callers see a single
            // NoFlashPassAnimationsException type that carries no cause.
            throw new NoFlashPassAnimationsException();
        }
    }
}
