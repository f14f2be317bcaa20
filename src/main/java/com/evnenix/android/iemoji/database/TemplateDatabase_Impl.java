/*
 * Builds the open helper for template.db and hands out one TemplateDao. RoomOpenHelper drives the
 * delegate: a new file gets createAllTables and then the onCreate callbacks, an older one runs the
 * builder's migrations and then validateMigration, and every open ends in onOpen. The hash written
 * at creation must equal the one passed to RoomOpenHelper, so the table text and the hash change
 * together.
 */
package com.evnenix.android.iemoji.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomMasterTable;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Room 1.1.1's generated database class for TemplateDatabase (template.db, version 3), written by
 * hand in the processor's style because no Room processor runs in this build.
 * Room.databaseBuilder(...).build() loads it by name and calls its no-arg constructor. The
 * `template` table holds the columns that TemplateDaoImpl's SQL writes and reads.
 */
public class TemplateDatabase_Impl extends TemplateDatabase {
  /**
   * volatile lets the unlocked first check in templateDao see a fully built DAO made by another
   * thread.
   */
  private volatile TemplateDao _templateDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 3 is the schema version; opening a file at a lower version makes RoomOpenHelper look for
    // migrations up to 3.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The seventeen columns must match validateMigration's list exactly. Only updateTime is
        // NOT NULL, and the seven protocol_ columns repeat templateProtocol's column names with a
        // prefix.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `template` (`template_id` TEXT, `title` TEXT, `image_url` TEXT, `gif_url` TEXT, `placeholders` TEXT, `video` TEXT, `assFile` TEXT, `local_image` TEXT, `local_gif` TEXT, `updateTime` INTEGER NOT NULL, `protocol_template_id` TEXT, `protocol_title` TEXT, `protocol_image_url` TEXT, `protocol_gif_url` TEXT, `protocol_video_url` TEXT, `protocol_subtitles_url` TEXT, `protocol_place_holders` TEXT, PRIMARY KEY(`template_id`))");
        _db.execSQL(RoomMasterTable.CREATE_QUERY);
        // Writes the identity hash into room_master_table. On later opens RoomOpenHelper compares
        // it to the hash passed below and throws IllegalStateException on a mismatch.
        _db.execSQL(RoomMasterTable.createInsertQuery("e16dfe029863e62f81f35af7f6b6ed89"));
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used when Room falls back to destructive migration: the table and its rows are dropped,
        // and createAllTables builds it anew.
        _db.execSQL("DROP TABLE IF EXISTS `template`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs the RoomDatabase.Callback objects added on the builder, once, right after the
        // tables are first created.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeps the open connection on the database object, then installs the invalidation tracker
        // on it, both before the user callbacks can issue queries.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // The fourth Column argument is the primary key position: 1 for template_id and 0 for the
        // rest. The capacity of 17 is the column count.
        final HashMap<String, TableInfo.Column> _columnsTemplate = new HashMap<String, TableInfo.Column>(17);
        _columnsTemplate.put("template_id", new TableInfo.Column("template_id", "TEXT", false, 1));
        _columnsTemplate.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsTemplate.put("image_url", new TableInfo.Column("image_url", "TEXT", false, 0));
        _columnsTemplate.put("gif_url", new TableInfo.Column("gif_url", "TEXT", false, 0));
        _columnsTemplate.put("placeholders", new TableInfo.Column("placeholders", "TEXT", false, 0));
        _columnsTemplate.put("video", new TableInfo.Column("video", "TEXT", false, 0));
        _columnsTemplate.put("assFile", new TableInfo.Column("assFile", "TEXT", false, 0));
        _columnsTemplate.put("local_image", new TableInfo.Column("local_image", "TEXT", false, 0));
        _columnsTemplate.put("local_gif", new TableInfo.Column("local_gif", "TEXT", false, 0));
        _columnsTemplate.put("updateTime", new TableInfo.Column("updateTime", "INTEGER", true, 0));
        _columnsTemplate.put("protocol_template_id", new TableInfo.Column("protocol_template_id", "TEXT", false, 0));
        _columnsTemplate.put("protocol_title", new TableInfo.Column("protocol_title", "TEXT", false, 0));
        _columnsTemplate.put("protocol_image_url", new TableInfo.Column("protocol_image_url", "TEXT", false, 0));
        _columnsTemplate.put("protocol_gif_url", new TableInfo.Column("protocol_gif_url", "TEXT", false, 0));
        _columnsTemplate.put("protocol_video_url", new TableInfo.Column("protocol_video_url", "TEXT", false, 0));
        _columnsTemplate.put("protocol_subtitles_url", new TableInfo.Column("protocol_subtitles_url", "TEXT", false, 0));
        _columnsTemplate.put("protocol_place_holders", new TableInfo.Column("protocol_place_holders", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTemplate = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTemplate = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTemplate = new TableInfo("template", _columnsTemplate, _foreignKeysTemplate, _indicesTemplate);
        final TableInfo _existingTemplate = TableInfo.read(_db, "template");
        if (! _infoTemplate.equals(_existingTemplate)) {
          throw new IllegalStateException("Migration didn't properly handle template.\n"
                  + " Expected:\n" + _infoTemplate + "\n"
                  + " Found:\n" + _existingTemplate);
        }
      }
    }, "e16dfe029863e62f81f35af7f6b6ed89", "e16dfe029863e62f81f35af7f6b6ed89");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Observers registered for "template" are told when a write through this database touches that
    // table.
    return new InvalidationTracker(this, "template");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete runs in a transaction; if it throws, endTransaction in the finally block rolls
      // it back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `template`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The full WAL checkpoint moves the emptied pages into the main file, and VACUUM then
      // shrinks it. SQLite refuses VACUUM inside a transaction, hence the check for an outer one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public TemplateDao templateDao() {
    // Double-checked locking: later calls return without taking the lock, while the first ones
    // serialize on this and build exactly one TemplateDaoImpl.
    if (_templateDao != null) {
      return _templateDao;
    } else {
      synchronized(this) {
        if(_templateDao == null) {
          _templateDao = new TemplateDaoImpl(this);
        }
        return _templateDao;
      }
    }
  }
}
