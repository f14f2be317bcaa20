/*
 * Builds the open helper for template_protocol.db around one `templateProtocol` table and hands
 * out a single TemplateProtocolDao. RoomOpenHelper drives the delegate: createAllTables on a new
 * file, migrations and then validateMigration on an older one, and onOpen on every open. The hash
 * written at creation must equal the one passed to RoomOpenHelper, so changing the table means
 * changing both.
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
 * Room 1.1.1's generated database class for TemplateProtocolDatabase (template_protocol.db,
 * version 2), written by hand in the processor's style because no Room processor runs in this
 * build. Room.databaseBuilder(...).build() loads it by name and calls its no-arg constructor. The
 * `templateProtocol` table holds the columns that TemplateProtocolDaoImpl's SQL writes and reads.
 */
public class TemplateProtocolDatabase_Impl extends TemplateProtocolDatabase {
  /**
   * volatile so that protocolDao's lock-free check sees a DAO another thread finished building.
   */
  private volatile TemplateProtocolDao _protocolDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 2: a file at version 1 needs a registered migration, or the destructive fallback,
    // before it can open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // template_id is the key. Every column, the key included, is nullable TEXT, matching
        // validateMigration below.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `templateProtocol` (`template_id` TEXT, `title` TEXT, `image_url` TEXT, `gif_url` TEXT, `video_url` TEXT, `subtitles_url` TEXT, `place_holders` TEXT, PRIMARY KEY(`template_id`))");
        _db.execSQL(RoomMasterTable.CREATE_QUERY);
        // Stores the identity hash that RoomOpenHelper checks on each later open; a file carrying
        // another hash fails to open.
        _db.execSQL(RoomMasterTable.createInsertQuery("b2330059eee5e206716871320150e8f8"));
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Called by Room's destructive fallback before createAllTables, so all saved protocols are
        // lost.
        _db.execSQL("DROP TABLE IF EXISTS `templateProtocol`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs the builder's callbacks once, right after first creation.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored before the tracker is set up, and both happen before the
        // builder's onOpen callbacks.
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
        // Expected schema after a migration: seven TEXT columns, none NOT NULL, with template_id
        // at key position 1. A migration that made place_holders NOT NULL, for instance, would no
        // longer compare equal, and the open throws.
        final HashMap<String, TableInfo.Column> _columnsTemplateProtocol = new HashMap<String, TableInfo.Column>(7);
        _columnsTemplateProtocol.put("template_id", new TableInfo.Column("template_id", "TEXT", false, 1));
        _columnsTemplateProtocol.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsTemplateProtocol.put("image_url", new TableInfo.Column("image_url", "TEXT", false, 0));
        _columnsTemplateProtocol.put("gif_url", new TableInfo.Column("gif_url", "TEXT", false, 0));
        _columnsTemplateProtocol.put("video_url", new TableInfo.Column("video_url", "TEXT", false, 0));
        _columnsTemplateProtocol.put("subtitles_url", new TableInfo.Column("subtitles_url", "TEXT", false, 0));
        _columnsTemplateProtocol.put("place_holders", new TableInfo.Column("place_holders", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTemplateProtocol = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTemplateProtocol = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTemplateProtocol = new TableInfo("templateProtocol", _columnsTemplateProtocol, _foreignKeysTemplateProtocol, _indicesTemplateProtocol);
        final TableInfo _existingTemplateProtocol = TableInfo.read(_db, "templateProtocol");
        if (! _infoTemplateProtocol.equals(_existingTemplateProtocol)) {
          throw new IllegalStateException("Migration didn't properly handle templateProtocol.\n"
                  + " Expected:\n" + _infoTemplateProtocol + "\n"
                  + " Found:\n" + _existingTemplateProtocol);
        }
      }
    }, "b2330059eee5e206716871320150e8f8", "b2330059eee5e206716871320150e8f8");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only the templateProtocol table is watched for invalidation.
    return new InvalidationTracker(this, "templateProtocol");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The DELETE sits in a transaction so that a failure rolls back in the finally block.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `templateProtocol`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, the WAL checkpoint and VACUUM return the freed space. VACUUM
      // is skipped while an outer transaction is still open, since SQLite rejects it there.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public TemplateProtocolDao protocolDao() {
    // Lazily builds one TemplateProtocolDaoImpl; only the first callers take the lock.
    if (_protocolDao != null) {
      return _protocolDao;
    } else {
      synchronized(this) {
        if(_protocolDao == null) {
          _protocolDao = new TemplateProtocolDaoImpl(this);
        }
        return _protocolDao;
      }
    }
  }
}
