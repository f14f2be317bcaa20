/*
 * Persists WorkInfo records in the works table through a RoomDatabase. insert writes a full row,
 * deleteByGifUrl removes rows by their gif_url value, and getAll returns every row with the newest
 * updateTime first. Writes bind the five fields by position, and reads build each WorkInfo through
 * its five-argument constructor in that same field order. Each write runs in its own transaction,
 * which commits only if the statement does not throw.
 */
package com.evnenix.android.iemoji.database;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.evnenix.android.iemoji.data.WorkInfo;

import io.reactivex.Single;

import java.util.concurrent.Callable;

public class WorkInfoDaoImpl implements WorkDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfWorkInfo;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfWorkInfo;

  /**
   * The one DELETE statement; deleteByGifUrl acquires it for a call and releases it afterwards so
   * it can be reused.
   */
  private final SharedSQLiteStatement __deleteAdapter;

  public WorkInfoDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWorkInfo = new EntityInsertionAdapter<WorkInfo>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE makes a conflicting row replace the existing one. Column 2, image_url,
        // is filled from getImgUrl.
        return "INSERT OR REPLACE INTO `works`(`template_id`,`image_url`,`gif_url`,`title`,`updateTime`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WorkInfo value) {
        if (value.getTemplateId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getTemplateId());
        }
        if (value.getImgUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getImgUrl());
        }
        if (value.getGifUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getGifUrl());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTitle());
        }
        // updateTime is a primitive long, so it is bound without a null check.
        stmt.bindLong(5, value.getUpdateTime());
      }
    };
    this.__updateAdapterOfWorkInfo = new EntityDeletionOrUpdateAdapter<WorkInfo>(__db) {
      @Override
      public String createQuery() {
        // Rows here are matched by updateTime, not by template_id.
        return "UPDATE OR ABORT `works` SET `template_id` = ?,`image_url` = ?,`gif_url` = ?,`title` = ?,`updateTime` = ? WHERE `updateTime` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, WorkInfo value) {
        if (value.getTemplateId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getTemplateId());
        }
        if (value.getImgUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getImgUrl());
        }
        if (value.getGifUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getGifUrl());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTitle());
        }
        stmt.bindLong(5, value.getUpdateTime());
        // Position 6 is the WHERE value and repeats updateTime, so the row updated is the one
        // whose updateTime equals the object's. Every column, updateTime included, is overwritten
        // with the object's values.
        stmt.bindLong(6, value.getUpdateTime());
      }
    };
    this.__deleteAdapter = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches by gif_url, so every row that shares the given gif_url is deleted, not just one.
        return "DELETE FROM works WHERE gif_url = ?";
      }
    };
  }

  @Override
  public void insert(WorkInfo work) {
    // The insert commits only if it does not throw; endTransaction in finally always closes the
    // transaction.
    __db.beginTransaction();
    try {
      __insertionAdapterOfWorkInfo.insert(work);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByGifUrl(String gifUrl) {
    final SupportSQLiteStatement _stmt = __deleteAdapter.acquire();
    __db.beginTransaction();
    try {
      // A null gifUrl binds NULL, and gif_url = NULL is never true in SQL, so no row is deleted,
      // not even rows whose gif_url is NULL.
      if (gifUrl == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, gifUrl);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction runs before the statement is released, and both run even if the delete
      // throws.
      __db.endTransaction();
      __deleteAdapter.release(_stmt);
    }
  }

  @Override
  public Single<WorkInfo[]> getAll() {
    // Newest first by updateTime; the query has no parameters and is acquired once per getAll
    // call.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM works ORDER BY updateTime DESC", 0);
    return Single.fromCallable(new Callable<WorkInfo[]>() {
      @Override
      public WorkInfo[] call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfTemplateId = _cursor.getColumnIndexOrThrow("template_id");
          final int _cursorIndexOfImageUrl = _cursor.getColumnIndexOrThrow("image_url");
          final int _cursorIndexOfGifUrl = _cursor.getColumnIndexOrThrow("gif_url");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfUpdateTime = _cursor.getColumnIndexOrThrow("updateTime");
          final WorkInfo[] _result = new WorkInfo[_cursor.getCount()];
          int _index = 0;
          while(_cursor.moveToNext()) {
            final WorkInfo _item;
            final String _tmpTemplateId;
            _tmpTemplateId = _cursor.getString(_cursorIndexOfTemplateId);
            final String _tmpImgUrl;
            _tmpImgUrl = _cursor.getString(_cursorIndexOfImageUrl);
            final String _tmpGifUrl;
            _tmpGifUrl = _cursor.getString(_cursorIndexOfGifUrl);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final long _tmpUpdateTime;
            _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
            // Values are read into locals first because WorkInfo is built through its constructor;
            // the argument order of template id, image url, gif url, title and updateTime must
            // match that constructor.
            _item = new WorkInfo(_tmpTemplateId,_tmpImgUrl,_tmpGifUrl,_tmpTitle,_tmpUpdateTime);
            _result[_index] = _item;
            _index ++;
          }
          if(_result == null) {
            throw new android.arch.persistence.room.EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          // Closed on every path, so the cursor is freed even if a column read throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

}
