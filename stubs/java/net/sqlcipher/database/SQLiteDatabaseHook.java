/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabaseHook (stubs/, see README):
 * called around keying a database; the stand-in calls it when a database is opened.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
