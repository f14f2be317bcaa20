/*
 * Stores and reads TemplateProtocol objects in the templateProtocol table through a RoomDatabase,
 * mapping the seven string fields of each object to seven columns in the same order. insertAll
 * writes a whole list in one transaction and replaces any conflicting row. getAll returns every
 * row as an array each time its Single is subscribed.
 */
package com.evnenix.android.iemoji.database;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.evnenix.android.iemoji.data.TemplateProtocol;

import io.reactivex.Single;

import java.util.List;
import java.util.concurrent.Callable;

public class TemplateProtocolDaoImpl implements TemplateProtocolDao {
  private final RoomDatabase __db;

  /**
   * Binds and executes one TemplateProtocol at a time; insertAll passes it the whole list, and it
   * runs the INSERT once per element.
   */
  private final EntityInsertionAdapter __insertionAdapterOfTemplateProtocol;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfTemplateProtocol;

  public TemplateProtocolDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTemplateProtocol = new EntityInsertionAdapter<TemplateProtocol>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE makes a row that conflicts with an existing one, for example on a
        // unique key, replace it instead of failing the batch. The placeholder order must match
        // bind indexes 1 to 7.
        return "INSERT OR REPLACE INTO `templateProtocol`(`template_id`,`title`,`image_url`,`gif_url`,`video_url`,`subtitles_url`,`place_holders`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TemplateProtocol value) {
        if (value.getTemplateId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getTemplateId());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        if (value.getImageUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getImageUrl());
        }
        if (value.getGifUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getGifUrl());
        }
        if (value.getVideoUrl() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getVideoUrl());
        }
        if (value.getSubtitlesUrl() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSubtitlesUrl());
        }
        if (value.getPlaceHolders() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getPlaceHolders());
        }
      }
    };
    this.__updateAdapterOfTemplateProtocol = new EntityDeletionOrUpdateAdapter<TemplateProtocol>(__db) {
      @Override
      public String createQuery() {
        // Eight placeholders: seven for the new values and an eighth for the template_id that
        // selects the row. OR ABORT rolls back this statement on a constraint failure.
        return "UPDATE OR ABORT `templateProtocol` SET `template_id` = ?,`title` = ?,`image_url` = ?,`gif_url` = ?,`video_url` = ?,`subtitles_url` = ?,`place_holders` = ? WHERE `template_id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, TemplateProtocol value) {
        if (value.getTemplateId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getTemplateId());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        if (value.getImageUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getImageUrl());
        }
        if (value.getGifUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getGifUrl());
        }
        if (value.getVideoUrl() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getVideoUrl());
        }
        if (value.getSubtitlesUrl() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSubtitlesUrl());
        }
        if (value.getPlaceHolders() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getPlaceHolders());
        }
        // The eighth value reuses the object's own id, so the update targets the row with that id;
        // with a null id, template_id = NULL matches no row.
        if (value.getTemplateId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getTemplateId());
        }
      }
    };
  }

  @Override
  public void insertAll(List<TemplateProtocol> templateProtocols) {
    // The whole list is written between one beginTransaction() and one endTransaction().
    // setTransactionSuccessful() is skipped if the insert of any row throws.
    __db.beginTransaction();
    try {
      // An empty list executes no INSERT and still commits an empty transaction.
      __insertionAdapterOfTemplateProtocol.insert(templateProtocols);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Single<TemplateProtocol[]> getAll() {
    // There is no ORDER BY, so rows come back in whatever order SQLite returns them. The query is
    // acquired once per getAll call.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM templateProtocol", 0);
    // Nothing runs until subscription, and each subscriber gets a fresh query and cursor.
    return Single.fromCallable(new Callable<TemplateProtocol[]>() {
      @Override
      public TemplateProtocol[] call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Indexes are resolved by column name, so the mapping does not depend on the table's
          // column order; a missing column throws, and the Single emits an error.
          final int _cursorIndexOfTemplateId = _cursor.getColumnIndexOrThrow("template_id");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfImageUrl = _cursor.getColumnIndexOrThrow("image_url");
          final int _cursorIndexOfGifUrl = _cursor.getColumnIndexOrThrow("gif_url");
          final int _cursorIndexOfVideoUrl = _cursor.getColumnIndexOrThrow("video_url");
          final int _cursorIndexOfSubtitlesUrl = _cursor.getColumnIndexOrThrow("subtitles_url");
          final int _cursorIndexOfPlaceHolders = _cursor.getColumnIndexOrThrow("place_holders");
          // Sized to the row count and filled in cursor order; an empty table gives an empty
          // array.
          final TemplateProtocol[] _result = new TemplateProtocol[_cursor.getCount()];
          int _index = 0;
          while(_cursor.moveToNext()) {
            final TemplateProtocol _item;
            _item = new TemplateProtocol();
            final String _tmpTemplateId;
            _tmpTemplateId = _cursor.getString(_cursorIndexOfTemplateId);
            _item.setTemplateId(_tmpTemplateId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            _item.setTitle(_tmpTitle);
            final String _tmpImageUrl;
            _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            _item.setImageUrl(_tmpImageUrl);
            final String _tmpGifUrl;
            _tmpGifUrl = _cursor.getString(_cursorIndexOfGifUrl);
            _item.setGifUrl(_tmpGifUrl);
            final String _tmpVideoUrl;
            _tmpVideoUrl = _cursor.getString(_cursorIndexOfVideoUrl);
            _item.setVideoUrl(_tmpVideoUrl);
            final String _tmpSubtitlesUrl;
            _tmpSubtitlesUrl = _cursor.getString(_cursorIndexOfSubtitlesUrl);
            _item.setSubtitlesUrl(_tmpSubtitlesUrl);
            final String _tmpPlaceHolders;
            _tmpPlaceHolders = _cursor.getString(_cursorIndexOfPlaceHolders);
            _item.setPlaceHolders(_tmpPlaceHolders);
            _result[_index] = _item;
            _index ++;
          }
          if(_result == null) {
            throw new android.arch.persistence.room.EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          // Closed on every path, including when a column read throws.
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
