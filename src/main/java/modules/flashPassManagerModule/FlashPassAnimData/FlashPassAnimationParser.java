/*
 * Replaces the contents of the FPAnimations table with the animations in a server response. Table
 * creation, clearing and every insert run inside one transaction. That transaction is committed
 * only after the whole FlashPassAnimations array is stored, so a bad entry leaves the previous
 * rows in place. Returns 0 on success, or 2 with a ParserException under "exception".
 */
package modules.flashPassManagerModule.FlashPassAnimData;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import core.TicketDatabase;
import core.communication.DownloadUtils;
import core.util.JsonDateConverter;
import core.util.Logger;

import exceptions.ParserException;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlashPassAnimationParser extends DownloadUtils.Parser {
    private TicketDatabase database;
    private ContentValues contentValues;

    @Override
    public int parse(Context context, JSONObject response, Bundle bundle) {
        try {
            Logger.info(response.toString());

            database = TicketDatabase.getInstance(context);
            contentValues = new ContentValues();
            database.beginTransaction();

            if (!database.tableExists("FPAnimations")) {
                // FPAnimations_Id is never set below, so SQLite fills it as the INTEGER PRIMARY
                // KEY rowid. The Date column is UNIQUE.
                database.execSql("CREATE TABLE FPAnimations ("
                        + "FPAnimations_Id INTEGER PRIMARY KEY, "
                        + "FPAnimations_ColorCode INTEGER, "
                        + "FPAnimations_ShapeCode INTEGER, "
                        + "FPAnimations_Date INTEGER UNIQUE );");
            }

            database.deleteAllRows("FPAnimations");

            JSONArray array = response.getJSONArray("FlashPassAnimations");

            for (int i = 0; i < array.length(); ++i) {
                // One ContentValues object is shared across entries, so it is emptied before each
                // entry is filled.
                contentValues.clear();

                JSONObject animation = array.getJSONObject(i);

                // Server codes are one-based; subtracting 1 turns them into FlashPassAnimation
                // table indexes. For example, ShapeCode 4 becomes 3, the circle pattern row.
                int colorCode = animation.getInt("ColorCode") - 1;
                // The date string becomes the long stored in FPAnimations_Date, which
                // FlashPassAnimationQuery later compares against the server time.
                long date = JsonDateConverter.parseDate(animation.getString(
                        "Date"));
                int shapeCode = animation.getInt("ShapeCode") - 1;

                contentValues.put("FPAnimations_ColorCode", colorCode);
                contentValues.put("FPAnimations_ShapeCode", shapeCode);
                contentValues.put("FPAnimations_Date", date);

                database.insertRow("FPAnimations", contentValues);
            }

            // An empty array still reaches this point, committing an empty table and returning 0.
            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (Exception e) {
            database.endTransaction();

            Logger.error(e.toString());
            bundle.putSerializable("exception", new ParserException(e.getMessage()));
            return 2;
        }

        return 0;
    }
}
