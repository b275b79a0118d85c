/*
 * Writes one category's book count as an upsert: an update keyed on the id, then an insert only
 * when no row matched. The load mode picks the table and key column; any mode other than 1 or 2
 * writes nothing.
 */
package com.bravano.vvportal.task;

import android.content.ContentValues;
import android.os.AsyncTask;

import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;

/**
 * Keeps the number of books a category shows once all its pages are loaded. Run with
 * (count, categoryId, loadMode): load mode 2 is a whole category, 1 a child category.
 */
public class StatTask extends AsyncTask<Integer, Void, Void> {

    @Override
    protected Void doInBackground(Integer... params) {
        // All three parameters are positional and required. Fewer than three throw
        // ArrayIndexOutOfBoundsException, and a null one throws NullPointerException on unboxing.
        int count = params[0];
        int categoryId = params[1];
        int loadMode = params[2];
        ContentValues v = new ContentValues();
        v.put("category_open_book_count", count);
        DbConnection conn = DbSessionManager.getInstance().openDatabase();
        try {
            // A category no page data stored (a book's category link) gets its row here.
            if (loadMode == 2) {
                if (conn.update("category_new", v, "category_id =?", new String[]{String.valueOf(categoryId)}) == 0) {
                    // The key column is added only for the insert, because the update already
                    // matched rows through its where clause. For example, category 12 with no row
                    // updates 0 rows, so a new row holding the count and id 12 is inserted.
                    v.put("category_id", categoryId);
                    conn.insert("category_new", null, v);
                }
            } else if (loadMode == 1) {
                if (conn.update("category_child_new", v, "category_child_id =?", new String[]{String.valueOf(categoryId)}) == 0) {
                    v.put("category_child_id", categoryId);
                    conn.insert("category_child_new", null, v);
                }
            }
        } finally {
            DbSessionManager.getInstance().closeDatabase();
        }
        return null;
    }
}
