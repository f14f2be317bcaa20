/*
 * Builds the open helper for works.db around one `works` table and returns a single WorkDao, a
 * WorkInfoDaoImpl. RoomOpenHelper calls the delegate to create, migrate, validate and open the
 * file. The identity hash written at creation must match the one passed to RoomOpenHelper.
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
 * Room 1.1.1's generated database class for WorkDataBase (works.db, version 3), written by hand in
 * the processor's style because no Room processor runs in this build.
 * Room.databaseBuilder(...).build() loads it by name and calls its no-arg constructor. The `works`
 * table holds the columns that WorkInfoDaoImpl's SQL writes and reads.
 */
public class WorkDataBase_Impl extends WorkDataBase {
  /**
   * volatile so that workDao's unlocked read sees a fully built DAO.
   */
  private volatile WorkDao _workDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 3; files at a lower version go through the builder's migrations before
    // validateMigration runs.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // updateTime is the primary key, so no two rows may share one updateTime, while
        // template_id can repeat across rows. Both template_id and updateTime are NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `works` (`template_id` TEXT NOT NULL, `image_url` TEXT, `gif_url` TEXT, `title` TEXT, `updateTime` INTEGER NOT NULL, PRIMARY KEY(`updateTime`))");
        _db.execSQL(RoomMasterTable.CREATE_QUERY);
        // Records the identity hash that later opens compare against.
        _db.execSQL(RoomMasterTable.createInsertQuery("49802ff32d9170ed978ad66974fd144c"));
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Room's destructive fallback drops the table, and every saved work with it, before
        // recreating it.
        _db.execSQL("DROP TABLE IF EXISTS `works`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            // Builder callbacks see the newly created database once.
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeps the connection, then sets up invalidation tracking on it before the callbacks run.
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
        // Five expected columns: updateTime is INTEGER NOT NULL at key position 1, and template_id
        // is NOT NULL with no key position. If a migration kept template_id as the key, the read
        // table differs and the open throws.
        final HashMap<String, TableInfo.Column> _columnsWorks = new HashMap<String, TableInfo.Column>(5);
        _columnsWorks.put("template_id", new TableInfo.Column("template_id", "TEXT", true, 0));
        _columnsWorks.put("image_url", new TableInfo.Column("image_url", "TEXT", false, 0));
        _columnsWorks.put("gif_url", new TableInfo.Column("gif_url", "TEXT", false, 0));
        _columnsWorks.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsWorks.put("updateTime", new TableInfo.Column("updateTime", "INTEGER", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWorks = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWorks = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWorks = new TableInfo("works", _columnsWorks, _foreignKeysWorks, _indicesWorks);
        final TableInfo _existingWorks = TableInfo.read(_db, "works");
        if (! _infoWorks.equals(_existingWorks)) {
          throw new IllegalStateException("Migration didn't properly handle works.\n"
                  + " Expected:\n" + _infoWorks + "\n"
                  + " Found:\n" + _existingWorks);
        }
      }
    }, "49802ff32d9170ed978ad66974fd144c", "49802ff32d9170ed978ad66974fd144c");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Invalidation covers only the works table.
    return new InvalidationTracker(this, "works");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Rows are deleted inside a transaction that the finally block ends whether or not the
      // delete succeeds.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `works`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run after the transaction so that the file shrinks. VACUUM is
      // skipped while an outer transaction is open, as SQLite forbids it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public WorkDao workDao() {
    // The first calls take the lock and build the one WorkInfoDaoImpl; later ones return it
    // directly.
    if (_workDao != null) {
      return _workDao;
    } else {
      synchronized(this) {
        if(_workDao == null) {
          _workDao = new WorkInfoDaoImpl(this);
        }
        return _workDao;
      }
    }
  }
}
