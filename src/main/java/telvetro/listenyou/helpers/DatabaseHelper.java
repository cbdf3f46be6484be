/*
 * Stores the app's tracks, playlists and HTTP cookies in one SQLite database and turns rows into
 * Playlist, Track and HttpCookie objects. The constructor opens the writable database once, and
 * every method runs on that shared handle. Tracks belong to playlists through track_playlist rows,
 * which also carry each track's position. The library is itself a playlist row named _Library,
 * created along with the schema. loadLibrary has to run before loadPlaylists, because the other
 * playlists take their Track objects from the loaded library; cookies are kept per address, with
 * one uri row each and cookie rows pointing to it through uri_id.
 */
package telvetro.listenyou.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import telvetro.listenyou.ListenYouApplication;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Writable handle used by all the query methods below; the schema callbacks use the handle
     * passed to them instead.
     */
    private SQLiteDatabase db = null;

    public DatabaseHelper(Context context) {
        super(context, "ly_db", null, 2);
        // Opening here runs onCreate or onUpgrade at once, so the schema exists before any other
        // method is called; the version 2 given to super is what starts the upgrade path on older
        // databases.
        db = getWritableDatabase();
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String query = "CREATE TABLE IF NOT EXISTS track(Id INTEGER PRIMARY KEY AUTOINCREMENT,type INTEGER,ytid TEXT,title TEXT,view_count TEXT,duration TEXT,duration_int INTEGER,downloading_queue INTEGER DEFAULT 0);";
        db.execSQL(query);
        query = "CREATE TABLE playlist(Id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,position INTEGER);";
        db.execSQL(query);
        query = "CREATE TABLE track_playlist(Id INTEGER PRIMARY KEY AUTOINCREMENT,id_track INTEGER,id_playlist INTEGER,position INTEGER,FOREIGN KEY(id_track) REFERENCES track(Id) ON DELETE CASCADE ON UPDATE CASCADE,FOREIGN KEY(id_playlist) REFERENCES playlist(Id) ON DELETE CASCADE ON UPDATE CASCADE);";
        db.execSQL(query);
        // Seeds the library playlist that loadLibrary finds by name; without this row,
        // fillPlaylistId has nothing to read.
        query = "INSERT INTO playlist('name') VALUES ('_Library');";
        db.execSQL(query);
        // A fresh install gets the cookie tables from the same helper that the version 1 to 2
        // upgrade uses.
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from version 1 to 2 is handled: it adds the cookie and uri tables and
        // leaves existing tables and their data in place. Any other pair of versions changes
        // nothing.
        if (newVersion == 2 && oldVersion == 1)
            createTables(db);
    }

    private void createTables(SQLiteDatabase db) {
        // uri_id is a plain integer with no declared foreign key, so nothing cascades between
        // cookie and uri rows.
        String query = "CREATE TABLE cookie(Id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,value TEXT,comment TEXT,commentURL TEXT,toDiscard INTEGER,domain TEXT,maxAge INTEGER,path TEXT,portlist TEXT,secure INTEGER,version INTEGER,uri_id INTEGER);";
        db.execSQL(query);
        query = "CREATE TABLE uri(Id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT);";
        db.execSQL(query);
    }

    /**
     * Copies the Id of the row with the playlist's name into the object. The row must exist,
     * because getInt on an empty cursor throws. If several rows share the name, the first row
     * SQLite returns wins.
     */
    private void fillPlaylistId(Playlist playlist) {
        String query = "SELECT Id FROM playlist WHERE name=?";
        Cursor c = db.rawQuery(query, new String[]{playlist.getName()});
        c.moveToFirst();
        playlist.setId(c.getInt(c.getColumnIndex("Id")));
        c.close();
    }

    /**
     * Loads every playlist except the given one, in stored position order, each filled with its
     * tracks in track_playlist position order. Tracks are not rebuilt from columns: each Id is
     * resolved through excludedPlaylist.getTrackById, so the returned playlists share Track
     * objects with the playlist passed in.
     */
    public ArrayList<Playlist> loadPlaylists(Playlist excludedPlaylist) {
        ArrayList<Playlist> playlists = new ArrayList<>();
        Cursor playlistsCursor = db.rawQuery("SELECT * FROM playlist WHERE Id != ? ORDER BY position;", new String[]{String.valueOf(excludedPlaylist.getId())});

        playlistsCursor.moveToFirst();
        while (!playlistsCursor.isAfterLast()) {
            Playlist pl = new Playlist(playlistsCursor.getString(playlistsCursor.getColumnIndex("name")));
            pl.setId(playlistsCursor.getInt(playlistsCursor.getColumnIndex("Id")));
            playlists.add(pl);

            // Runs one query per playlist; it returns only track Ids, ordered by their position in
            // this playlist.
            Cursor trackPlaylistCursor = db.rawQuery("SELECT track.Id AS Id FROM track INNER JOIN track_playlist ON track.Id=track_playlist.id_track INNER JOIN playlist ON track_playlist.id_playlist=playlist.Id WHERE playlist.Id=? ORDER BY track_playlist.position;", new String[]{String.valueOf(pl.getId())});

            trackPlaylistCursor.moveToFirst();
            while (!trackPlaylistCursor.isAfterLast()) {
                int trackId = trackPlaylistCursor.getInt(trackPlaylistCursor.getColumnIndex("Id"));
                pl.addTrack(excludedPlaylist.getTrackById(trackId));
                trackPlaylistCursor.moveToNext();
            }
            trackPlaylistCursor.close();
            playlistsCursor.moveToNext();
        }
        playlistsCursor.close();

        return playlists;
    }

    public Playlist loadLibrary(ListenYouApplication app) {
        Playlist pl = new Playlist("_Library");
        fillPlaylistId(pl);
        // Setting 0, which is also the default, orders by title. Any other value orders by
        // descending Id, newest insert first; for example, 1 gives "track.Id DESC;".
        int sort = app.getSettings().getInt("sortLibraryTracks", 0);
        String orderQuery = sort == 0 ? "track.title;" : "track.Id DESC;";
        // Reads only the tracks linked to the library row. downloading_queue is not selected, so
        // the queue flag is not restored on the loaded tracks.
        Cursor tracksCursor = db.rawQuery("SELECT track.Id AS Id, track.type AS type, track.ytid AS ytid,track.view_count AS view_count, track.duration AS duration, track.duration_int AS duration_int, track.title AS title FROM track INNER JOIN track_playlist ON track.Id=track_playlist.id_track INNER JOIN playlist ON playlist.Id=track_playlist.id_playlist WHERE playlist.Id=?" +
                "ORDER BY " + orderQuery, new String[]{String.valueOf(pl.getId())});
        tracksCursor.moveToFirst();
        while (!tracksCursor.isAfterLast()) {
            String ytid = tracksCursor.getString(tracksCursor.getColumnIndex("ytid"));
            String title = tracksCursor.getString(tracksCursor.getColumnIndex("title"));
            String duration = tracksCursor.getString(tracksCursor.getColumnIndex("duration"));
            String viewCount = tracksCursor.getString(tracksCursor.getColumnIndex("view_count"));
            Track t = new Track(ytid, title, duration);
            t.setId(tracksCursor.getInt(tracksCursor.getColumnIndex("Id")));
            t.setDuration(tracksCursor.getInt(tracksCursor.getColumnIndex("duration_int")));
            t.setViewCount(viewCount);
            t.setType(tracksCursor.getInt(tracksCursor.getColumnIndex("type")));
            pl.addTrack(t);
            tracksCursor.moveToNext();
        }
        tracksCursor.close();
        return pl;
    }

    /**
     * Empties only the two cookie tables; tracks and playlists stay.
     */
    public void clearAll() {
        db.delete("cookie", null, null);
        db.delete("uri", null, null);
    }

    public void deleteCookie(HttpCookie cookie) {
        // Matches on name and value only, so the cookie is removed under every URI it was saved
        // for.
        db.delete("cookie", "name=? AND value=?", new String[]{cookie.getName(), cookie.getValue()});
    }

    /**
     * Rebuilds the in-memory store: for each uri row, the list of its cookies is put into the map,
     * replacing any list already there for that URI. A URI with no cookie rows gets an empty list.
     * URI.create throws IllegalArgumentException if a stored name is not a valid URI.
     */
    public void loadCookies(Map<URI, List<HttpCookie>> cookieStore) {
        Cursor uriCursor = db.rawQuery("SELECT * FROM uri", null);
        uriCursor.moveToFirst();
        while (!uriCursor.isAfterLast()) {
            String uriName = uriCursor.getString(uriCursor.getColumnIndex("name"));
            URI uri = URI.create(uriName);
            int uriId = uriCursor.getInt(uriCursor.getColumnIndex("Id"));
            List<HttpCookie> cookiesToAdd = new ArrayList<>();
            Cursor cookieCursor = db.rawQuery("SELECT * FROM cookie WHERE uri_id=?", new String[]{String.valueOf(uriId)});
            cookieCursor.moveToFirst();
            while (!cookieCursor.isAfterLast()) {
                String name = cookieCursor.getString(cookieCursor.getColumnIndex("name"));
                String value = cookieCursor.getString(cookieCursor.getColumnIndex("value"));
                HttpCookie cookie = new HttpCookie(name, value);
                cookie.setComment(cookieCursor.getString(cookieCursor.getColumnIndex("comment")));
                cookie.setCommentURL(cookieCursor.getString(cookieCursor.getColumnIndex("commentURL")));
                // Flags are stored as integers, and only 1 reads back as true.
                cookie.setDiscard(cookieCursor.getInt(cookieCursor.getColumnIndex("toDiscard")) == 1);
                cookie.setDomain(cookieCursor.getString(cookieCursor.getColumnIndex("domain")));
                cookie.setMaxAge(cookieCursor.getInt(cookieCursor.getColumnIndex("maxAge")));
                cookie.setPath(cookieCursor.getString(cookieCursor.getColumnIndex("path")));
                cookie.setPortlist(cookieCursor.getString(cookieCursor.getColumnIndex("portlist")));
                cookie.setSecure(cookieCursor.getInt(cookieCursor.getColumnIndex("secure")) == 1);
                cookie.setVersion(cookieCursor.getInt(cookieCursor.getColumnIndex("version")));

                cookiesToAdd.add(cookie);
                cookieCursor.moveToNext();
            }
            cookieCursor.close();

            cookieStore.put(uri, cookiesToAdd);
            uriCursor.moveToNext();
        }
        uriCursor.close();
    }

    /**
     * Finds or creates the uri row, then always inserts a new cookie row, so saving the same
     * cookie twice stores it twice.
     */
    public void saveCookie(URI uri, HttpCookie cookie) {
        int uriId = findUriId(uri.toString());
        if (uriId == -1) {
            ContentValues cv = new ContentValues();
            cv.put("name", uri.toString());
            db.insert("uri", null, cv);
            uriId = findUriId(uri.toString());
        }
        ContentValues cookieValues = new ContentValues();
        cookieValues.put("name", cookie.getName());
        cookieValues.put("value", cookie.getValue());
        cookieValues.put("comment", cookie.getComment());
        cookieValues.put("commentURL", cookie.getCommentURL());
        cookieValues.put("toDiscard", cookie.getDiscard() ? 1 : 0);
        cookieValues.put("domain", cookie.getDomain());
        cookieValues.put("maxAge", cookie.getMaxAge());
        cookieValues.put("path", cookie.getPath());
        cookieValues.put("portlist", cookie.getPortlist());
        cookieValues.put("secure", cookie.getSecure());
        cookieValues.put("version", cookie.getVersion());
        cookieValues.put("uri_id", uriId);
        db.insert("cookie", null, cookieValues);
    }

    /**
     * Returns the Id of the uri row whose name equals the string exactly, or -1 when there is
     * none; saveCookie relies on -1 to decide whether to insert a row.
     */
    private int findUriId(String uri) {
        int uriId = -1;
        Cursor uriCursor = db.rawQuery("SELECT Id FROM uri WHERE name=?", new String[]{uri});
        if (uriCursor.moveToFirst())
            uriId = uriCursor.getInt(uriCursor.getColumnIndex("Id"));
        uriCursor.close();
        return uriId;
    }

    /**
     * The new Id is read back by name, so the name should not already exist; playlistExists can
     * check that first.
     */
    public void insertPlaylist(Playlist pl, int position) {
        ContentValues cv = new ContentValues();
        cv.put("name", pl.getName());
        cv.put("position", position);
        db.insert("playlist", null, cv);
        fillPlaylistId(pl);
    }

    /**
     * Swaps the rows at oldPos and newPos within one playlist. For oldPos 2 and newPos 5: the row
     * at 2 becomes -1, the row at 5 becomes 2, then the row at -1 becomes 5. Writing 5 directly in
     * the first step would leave two rows at 5, and the next update would move both of them.
     */
    public void swapTrackPositions(Playlist pl, int oldPos, int newPos) {
        // -1 temporarily marks the row being moved
        ContentValues cv = new ContentValues();
        cv.put("position", -1);
        db.update("track_playlist", cv, "id_playlist = ? AND position = ?", new String[]{String.valueOf(pl.getId()), String.valueOf(oldPos)});

        cv = new ContentValues();
        cv.put("position", oldPos);
        db.update("track_playlist", cv, "id_playlist = ? AND position = ?", new String[]{String.valueOf(pl.getId()), String.valueOf(newPos)});

        cv = new ContentValues();
        cv.put("position", newPos);
        db.update("track_playlist", cv, "id_playlist = ? AND position = ?", new String[]{String.valueOf(pl.getId()), String.valueOf(-1)});
    }

    /**
     * Rows are chosen by Id rather than by position, so no temporary value is needed. The
     * positions are written crosswise: the first playlist gets secondPlaylistPos and the second
     * gets firstPlaylistPos.
     */
    public void swapPlaylistPositions(Playlist firstPlaylist, int firstPlaylistPos, Playlist secondPlaylist, int secondPlaylistPos) {
        ContentValues cv = new ContentValues();
        cv.put("position", secondPlaylistPos);
        db.update("playlist", cv, "Id = ?", new String[]{String.valueOf(firstPlaylist.getId())});

        cv = new ContentValues();
        cv.put("position", firstPlaylistPos);
        db.update("playlist", cv, "Id = ?", new String[]{String.valueOf(secondPlaylist.getId())});
    }

    public void updateTrackTitle(Track track) {
        ContentValues cv = new ContentValues();
        cv.put("title", track.getTitle());

        db.update("track", cv, "Id=?", new String[]{String.valueOf(track.getId())});
    }

    /**
     * Inserts the track row and stores the returned row Id in the track, cast to int (-1 if the
     * insert failed). It then links the track to the playlist; that link gets no position, so the
     * column stays NULL, and loadLibrary does not order by it.
     */
    void insertTrack(Track track, Playlist pl) {
        ContentValues cv = new ContentValues();
        cv.put("ytid", track.getYtid());
        cv.put("title", track.getTitle());
        cv.put("duration", track.getDuration());
        cv.put("duration_int", track.getDuration());
        cv.put("type", track.getType());
        cv.put("view_count", track.getViewCount());
        if (track.isQueuedForDownload())
            cv.put("downloading_queue", 1);
        else
            cv.put("downloading_queue", 0);
        track.setId((int) db.insert("track", null, cv));
        cv = new ContentValues();
        cv.put("id_track", track.getId());
        cv.put("id_playlist", pl.getId());
        db.insert("track_playlist", null, cv);
    }

    /**
     * Links an already stored track to a playlist at the given position. The track needs its Id
     * from insertTrack or from a load.
     */
    public void insertTrackPlaylist(Track track, Playlist pl, int position) {
        ContentValues cv = new ContentValues();
        cv.put("id_playlist", pl.getId());
        cv.put("id_track", track.getId());
        cv.put("position", position);
        db.insert("track_playlist", null, cv);
    }

    public boolean playlistExists(String name) {
        // Any row with exactly that name counts. String.valueOf turns a null name into the text
        // "null".
        Cursor cursor = db.rawQuery("SELECT name FROM playlist WHERE name=?", new String[]{String.valueOf(name)});
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    public void deletePlaylist(Playlist pl) {
        // The cascade on track_playlist removes this playlist's links; the tracks themselves stay
        // in the track table.
        db.delete("playlist", "Id = ?", new String[]{String.valueOf(pl.getId())});
    }

    void deleteTrack(Track track) {
        // The cascade removes the track from every playlist, including the library.
        db.delete("track", "Id = ?", new String[]{String.valueOf(track.getId())});
    }

    /**
     * The rows after the removed one move up, so stored positions stay equal to list indexes.
     */
    public void deleteTrackPlaylist(Track track, Playlist pl) {
        String[] args = new String[]{String.valueOf(track.getId()), String.valueOf(pl.getId())};
        Cursor c = db.rawQuery("SELECT position FROM track_playlist WHERE id_track = ? AND id_playlist = ?", args);
        // The shift runs before the delete and matches only position > removed, so the removed row
        // keeps its value until it is deleted. For positions 0 to 4 with 2 removed, rows 3 and 4
        // become 2 and 3. If the pair is not linked, nothing shifts and the delete matches no row.
        if (c.moveToFirst()) {
            db.execSQL("UPDATE track_playlist SET position = position - 1 WHERE id_playlist = ? AND position > ?",
                    new Object[]{pl.getId(), c.getInt(0)});
        }
        c.close();
        db.delete("track_playlist", "id_track = ? AND id_playlist = ?", args);
    }

    /**
     * Writes the name already set on the object; the Id selects the row.
     */
    void renamePlaylist(Playlist pl) {
        ContentValues cv = new ContentValues();
        cv.put("name", pl.getName());
        db.update("playlist", cv, "Id = ?", new String[]{String.valueOf(pl.getId())});
    }

    /**
     * The queue flag is only ever written as 1 or 0, here, in unmarkDownloading, insertTrack and
     * markTrackReady.
     */
    void markDownloading(Track track) {
        ContentValues cv = new ContentValues();
        cv.put("downloading_queue", 1);
        db.update("track", cv, "Id = ?", new String[]{String.valueOf(track.getId())});
    }

    void unmarkDownloading(Track track) {
        ContentValues cv = new ContentValues();
        cv.put("downloading_queue", 0);
        db.update("track", cv, "Id = ?", new String[]{String.valueOf(track.getId())});
    }

    /**
     * One update stores the current duration, clears the queue flag and sets type to 2.
     */
    public void markTrackReady(Track track) {
        ContentValues cv = new ContentValues();
        cv.put("duration_int", track.getDuration());
        cv.put("downloading_queue", 0);
        cv.put("type", 2);
        db.update("track", cv, "Id = ?", new String[]{String.valueOf(track.getId())});
    }
}
