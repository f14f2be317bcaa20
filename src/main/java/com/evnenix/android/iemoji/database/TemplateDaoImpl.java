/*
 * Reads and writes rows of the template table for Template objects through a RoomDatabase. On
 * write, each Template becomes one flat row of 17 columns: the plain strings go in as they are,
 * the four File fields go in as path strings made by a FilePaths converter, and the nested
 * TemplateProtocol is spread over seven protocol_ columns. getAll reverses that mapping,
 * rebuilding the Files from their paths and the protocol from its columns, and returns rows with
 * the newest updateTime first. Each insert and delete runs in its own transaction, which commits
 * only if the statement does not throw.
 */
package com.evnenix.android.iemoji.database;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.evnenix.android.iemoji.data.Template;
import com.evnenix.android.iemoji.data.TemplateProtocol;

import io.reactivex.Single;

import java.io.File;
import java.util.concurrent.Callable;

public class TemplateDaoImpl implements TemplateDao {
  private final RoomDatabase __db;

  /**
   * Built once in the constructor; insert hands each Template to it, and it binds the row through
   * the bind method below before executing the INSERT.
   */
  private final EntityInsertionAdapter __insertionAdapterOfTemplate;

  /**
   * Built with the row-matching UPDATE below; its bind repeats the insert binding and adds the
   * WHERE key as an eighteenth value.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfTemplate;

  /**
   * The single converter turns File fields into column strings on write and turns column strings
   * back into File objects in getAll.
   */
  private final FilePaths converter = new FilePaths();

  /**
   * Holds the one DELETE statement; deleteById acquires it, binds the id and releases it, so the
   * compiled statement is reused across calls.
   */
  private final SharedSQLiteStatement __deleteAdapter;

  /**
   * Builds both adapters and the delete statement once against the same __db, so every later call
   * on this DAO reuses them instead of preparing new SQL.
   */
  public TemplateDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTemplate = new EntityInsertionAdapter<Template>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE means a row that conflicts with an existing one, for example on a
        // unique key, deletes the old row and takes its place instead of failing. The 17
        // placeholders are filled by position in bind, so the column order here must match the
        // indexes used there.
        return "INSERT OR REPLACE INTO `template`(`template_id`,`title`,`image_url`,`gif_url`,`placeholders`,`video`,`assFile`,`local_image`,`local_gif`,`updateTime`,`protocol_template_id`,`protocol_title`,`protocol_image_url`,`protocol_gif_url`,`protocol_video_url`,`protocol_subtitles_url`,`protocol_place_holders`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Template value) {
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
        if (value.getPlaceholders() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPlaceholders());
        }
        final String _tmp;
        // File fields are stored as whatever string pathOf returns; if that is null, the column
        // gets NULL.
        _tmp = converter.pathOf(value.getVideo());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = converter.pathOf(value.getAssFile());
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = converter.pathOf(value.getLocalImage());
        if (_tmp_2 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_2);
        }
        final String _tmp_3;
        _tmp_3 = converter.pathOf(value.getLocalGif());
        if (_tmp_3 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_3);
        }
        // updateTime is a primitive long, so it is always bound and needs no null check; getAll
        // sorts on this column.
        stmt.bindLong(10, value.getUpdateTime());
        // The protocol is flattened into columns 11 to 17. With no protocol, all seven get NULL,
        // which getAll reads back as a null protocol.
        final TemplateProtocol _tmpProtocol = value.getProtocol();
        if (_tmpProtocol != null) {
          if (_tmpProtocol.getTemplateId() == null) {
            stmt.bindNull(11);
          } else {
            stmt.bindString(11, _tmpProtocol.getTemplateId());
          }
          if (_tmpProtocol.getTitle() == null) {
            stmt.bindNull(12);
          } else {
            stmt.bindString(12, _tmpProtocol.getTitle());
          }
          if (_tmpProtocol.getImageUrl() == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, _tmpProtocol.getImageUrl());
          }
          if (_tmpProtocol.getGifUrl() == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindString(14, _tmpProtocol.getGifUrl());
          }
          if (_tmpProtocol.getVideoUrl() == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _tmpProtocol.getVideoUrl());
          }
          if (_tmpProtocol.getSubtitlesUrl() == null) {
            stmt.bindNull(16);
          } else {
            stmt.bindString(16, _tmpProtocol.getSubtitlesUrl());
          }
          if (_tmpProtocol.getPlaceHolders() == null) {
            stmt.bindNull(17);
          } else {
            stmt.bindString(17, _tmpProtocol.getPlaceHolders());
          }
        } else {
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
          stmt.bindNull(16);
          stmt.bindNull(17);
        }
      }
    };
    this.__updateAdapterOfTemplate = new EntityDeletionOrUpdateAdapter<Template>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT overwrites every column of the row whose template_id equals the
        // eighteenth placeholder; on a constraint violation, this statement's changes are rolled
        // back and it fails.
        return "UPDATE OR ABORT `template` SET `template_id` = ?,`title` = ?,`image_url` = ?,`gif_url` = ?,`placeholders` = ?,`video` = ?,`assFile` = ?,`local_image` = ?,`local_gif` = ?,`updateTime` = ?,`protocol_template_id` = ?,`protocol_title` = ?,`protocol_image_url` = ?,`protocol_gif_url` = ?,`protocol_video_url` = ?,`protocol_subtitles_url` = ?,`protocol_place_holders` = ? WHERE `template_id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Template value) {
        // Positions 1 to 17 are bound exactly as in the insert adapter; only position 18, the
        // WHERE key, is new.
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
        if (value.getPlaceholders() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPlaceholders());
        }
        final String _tmp;
        _tmp = converter.pathOf(value.getVideo());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = converter.pathOf(value.getAssFile());
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = converter.pathOf(value.getLocalImage());
        if (_tmp_2 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_2);
        }
        final String _tmp_3;
        _tmp_3 = converter.pathOf(value.getLocalGif());
        if (_tmp_3 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_3);
        }
        stmt.bindLong(10, value.getUpdateTime());
        final TemplateProtocol _tmpProtocol = value.getProtocol();
        if (_tmpProtocol != null) {
          if (_tmpProtocol.getTemplateId() == null) {
            stmt.bindNull(11);
          } else {
            stmt.bindString(11, _tmpProtocol.getTemplateId());
          }
          if (_tmpProtocol.getTitle() == null) {
            stmt.bindNull(12);
          } else {
            stmt.bindString(12, _tmpProtocol.getTitle());
          }
          if (_tmpProtocol.getImageUrl() == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, _tmpProtocol.getImageUrl());
          }
          if (_tmpProtocol.getGifUrl() == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindString(14, _tmpProtocol.getGifUrl());
          }
          if (_tmpProtocol.getVideoUrl() == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _tmpProtocol.getVideoUrl());
          }
          if (_tmpProtocol.getSubtitlesUrl() == null) {
            stmt.bindNull(16);
          } else {
            stmt.bindString(16, _tmpProtocol.getSubtitlesUrl());
          }
          if (_tmpProtocol.getPlaceHolders() == null) {
            stmt.bindNull(17);
          } else {
            stmt.bindString(17, _tmpProtocol.getPlaceHolders());
          }
        } else {
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
          stmt.bindNull(16);
          stmt.bindNull(17);
        }
        // Position 18 repeats the template's own id, so the row matched is the one with that id. A
        // null id binds NULL, and template_id = NULL matches no row in SQL.
        if (value.getTemplateId() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getTemplateId());
        }
      }
    };
    this.__deleteAdapter = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The single placeholder is filled on each call in deleteById.
        return "DELETE FROM template where template_id= ?";
      }
    };
  }

  @Override
  public void insert(Template template) {
    // setTransactionSuccessful() is reached only when the insert does not throw. endTransaction()
    // runs in finally either way, so every beginTransaction() is paired with exactly one end.
    __db.beginTransaction();
    try {
      __insertionAdapterOfTemplate.insert(template);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteById(String id) {
    // The shared statement is acquired before the transaction and released in finally after
    // endTransaction, so it is handed back even when the delete throws.
    final SupportSQLiteStatement _stmt = __deleteAdapter.acquire();
    __db.beginTransaction();
    try {
      // A null id binds NULL, and template_id = NULL is never true in SQL, so such a call deletes
      // nothing.
      if (id == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, id);
      }
      // The count of deleted rows is dropped; deleting an id with no matching row is not an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __deleteAdapter.release(_stmt);
    }
  }

  @Override
  public Single<Template[]> getAll() {
    // Acquired once, when getAll is called rather than per subscription; the 0 is the number of
    // bind arguments, since the query has none.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM template ORDER BY updateTime DESC", 0);
    // fromCallable defers the work: nothing touches the database until the Single is subscribed,
    // and each subscription runs the query again on the subscribing thread unless a scheduler is
    // applied.
    return Single.fromCallable(new Callable<Template[]>() {
      @Override
      public Template[] call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up by name once per query, not once per row;
          // getColumnIndexOrThrow throws if a column is missing, and the Single then emits an
          // error.
          final int _cursorIndexOfTemplateId = _cursor.getColumnIndexOrThrow("template_id");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfImageUrl = _cursor.getColumnIndexOrThrow("image_url");
          final int _cursorIndexOfGifUrl = _cursor.getColumnIndexOrThrow("gif_url");
          final int _cursorIndexOfPlaceholders = _cursor.getColumnIndexOrThrow("placeholders");
          final int _cursorIndexOfVideo = _cursor.getColumnIndexOrThrow("video");
          final int _cursorIndexOfAssFile = _cursor.getColumnIndexOrThrow("assFile");
          final int _cursorIndexOfLocalImage = _cursor.getColumnIndexOrThrow("local_image");
          final int _cursorIndexOfLocalGif = _cursor.getColumnIndexOrThrow("local_gif");
          final int _cursorIndexOfUpdateTime = _cursor.getColumnIndexOrThrow("updateTime");
          final int _cursorIndexOfProtocolTemplateId = _cursor.getColumnIndexOrThrow("protocol_template_id");
          final int _cursorIndexOfProtocolTitle = _cursor.getColumnIndexOrThrow("protocol_title");
          final int _cursorIndexOfProtocolImageUrl = _cursor.getColumnIndexOrThrow("protocol_image_url");
          final int _cursorIndexOfProtocolGifUrl = _cursor.getColumnIndexOrThrow("protocol_gif_url");
          final int _cursorIndexOfProtocolVideoUrl = _cursor.getColumnIndexOrThrow("protocol_video_url");
          final int _cursorIndexOfProtocolSubtitlesUrl = _cursor.getColumnIndexOrThrow("protocol_subtitles_url");
          final int _cursorIndexOfProtocolPlaceHolders = _cursor.getColumnIndexOrThrow("protocol_place_holders");
          // The array is sized to the row count up front and filled in cursor order, so index 0
          // holds the newest updateTime. With no rows, the Single emits an empty array.
          final Template[] _result = new Template[_cursor.getCount()];
          int _index = 0;
          while(_cursor.moveToNext()) {
            final TemplateProtocol _tmpProtocol;
            final boolean _tmp;
            // A protocol is rebuilt only when at least one of its seven columns is non-null.
            // Example: a row with only protocol_title set yields a TemplateProtocol with that
            // title and six null fields, while a row with all seven NULL yields a null protocol.
            // So a protocol whose fields were all null on write comes back as null.
            _tmp = _cursor.isNull(_cursorIndexOfProtocolTemplateId) && _cursor.isNull(_cursorIndexOfProtocolTitle) && _cursor.isNull(_cursorIndexOfProtocolImageUrl) && _cursor.isNull(_cursorIndexOfProtocolGifUrl) && _cursor.isNull(_cursorIndexOfProtocolVideoUrl) && _cursor.isNull(_cursorIndexOfProtocolSubtitlesUrl) && _cursor.isNull(_cursorIndexOfProtocolPlaceHolders);
            if (_tmp) {
              _tmpProtocol = null;
            } else {
              _tmpProtocol = new TemplateProtocol();
              _tmpProtocol.setTemplateId(_cursor.getString(_cursorIndexOfProtocolTemplateId));
              _tmpProtocol.setTitle(_cursor.getString(_cursorIndexOfProtocolTitle));
              _tmpProtocol.setImageUrl(_cursor.getString(_cursorIndexOfProtocolImageUrl));
              _tmpProtocol.setGifUrl(_cursor.getString(_cursorIndexOfProtocolGifUrl));
              _tmpProtocol.setVideoUrl(_cursor.getString(_cursorIndexOfProtocolVideoUrl));
              _tmpProtocol.setSubtitlesUrl(_cursor.getString(_cursorIndexOfProtocolSubtitlesUrl));
              _tmpProtocol.setPlaceHolders(_cursor.getString(_cursorIndexOfProtocolPlaceHolders));
            }
            final Template _item;
            _item = new Template();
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
            final String _tmpPlaceholders;
            _tmpPlaceholders = _cursor.getString(_cursorIndexOfPlaceholders);
            _item.setPlaceholders(_tmpPlaceholders);
            final String _tmpVideo;
            _tmpVideo = _cursor.getString(_cursorIndexOfVideo);
            final File _tmpVideo_1;
            // Stored paths go back through the same converter to become File objects; what a NULL
            // column turns into is decided by fileFromPath.
            _tmpVideo_1 = converter.fileFromPath(_tmpVideo);
            _item.setVideo(_tmpVideo_1);
            final String _tmpAssFile;
            _tmpAssFile = _cursor.getString(_cursorIndexOfAssFile);
            final File _tmpAssFile_1;
            _tmpAssFile_1 = converter.fileFromPath(_tmpAssFile);
            _item.setAssFile(_tmpAssFile_1);
            final String _tmpLocalImage;
            _tmpLocalImage = _cursor.getString(_cursorIndexOfLocalImage);
            final File _tmpLocalImage_1;
            _tmpLocalImage_1 = converter.fileFromPath(_tmpLocalImage);
            _item.setLocalImage(_tmpLocalImage_1);
            final String _tmpLocalGif;
            _tmpLocalGif = _cursor.getString(_cursorIndexOfLocalGif);
            final File _tmpLocalGif_1;
            _tmpLocalGif_1 = converter.fileFromPath(_tmpLocalGif);
            _item.setLocalGif(_tmpLocalGif_1);
            final long _tmpUpdateTime;
            _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
            _item.setUpdateTime(_tmpUpdateTime);
            _item.setProtocol(_tmpProtocol);
            _result[_index] = _item;
            _index ++;
          }
          if(_result == null) {
            throw new android.arch.persistence.room.EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor whether the mapping finishes or throws.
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
