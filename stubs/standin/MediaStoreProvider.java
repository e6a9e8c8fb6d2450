// Stand-in for Android's media provider (MediaStore, authority "media"), which on a phone answers from the files on
// its storage. Each query scans external storage at that moment: images (jpg, jpeg, png), audio (mp3, m4a) and video
// (mp4); the internal audio volume is empty. Rows go into an in-memory SQLite table on which the caller's projection,
// selection, arguments and sort order run. Durations and audio tags come from Debian's ffprobe (package ffmpeg).
// An id keeps naming the same file for the life of the process. Delete removes the matching files (and so their rows).
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    private static final Map<String, Long> IDS = new HashMap<>();
    private static final Map<String, Map<String, String>> PROBED = new HashMap<>();
    private static final String IMAGES = "_id,_data,_display_name,bucket_id,bucket_display_name,date_added,datetaken,orientation,mime_type";
    private static final String AUDIO = "_id,_data,title,artist,album,_size,duration,is_ringtone,is_alarm,is_notification,is_music,title_key";
    private static final String VIDEO = "_id,_data,_display_name,_size,duration,date_added,datetaken";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        SQLiteDatabase db = table(uri);
        try {
            Cursor c = db.query("media", projection, where(uri, selection), args, null, null, sortOrder);
            MatrixCursor out = new MatrixCursor(c.getColumnNames(), c.getCount());
            while (c.moveToNext()) {
                Object[] row = new Object[c.getColumnCount()];
                for (int i = 0; i < row.length; i++)
                    row[i] = c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i) : c.getString(i);
                out.addRow(row);
            }
            c.close();
            return out;
        } finally {
            db.close();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        Cursor c = query(uri, new String[]{"_data"}, selection, args, null);
        int n = 0;
        while (c.moveToNext())
            if (new File(c.getString(0)).delete()) n++;
        c.close();
        return n;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = file(uri);
        if (f == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    // a video's thumbnail (what MediaStore.Video.Thumbnails asks for): its first picture, made by ffmpeg
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        File f = file(uri);
        if (f == null || !ext(f).equals("mp4") || !mimeTypeFilter.startsWith("image/"))
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        File thumb = new File(getContext().getCacheDir(), "thumb_" + id(f) + "_" + f.lastModified() + ".jpg");
        try {
            if (!thumb.exists())
                new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-i", f.getAbsolutePath(), "-frames:v", "1",
                        thumb.getAbsolutePath()).redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        } catch (Exception e) {
            throw new FileNotFoundException(e.toString());
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(thumb, ParcelFileDescriptor.MODE_READ_ONLY), 0, thumb.length());
    }

    @Override
    public String getType(Uri uri) {
        String kind = uri.getPathSegments().get(1);
        File f = file(uri);
        if (f == null) return "vnd.android.cursor.dir/" + (kind.equals("images") ? "image" : kind);
        String ext = ext(f);
        if (kind.equals("images")) return ext.equals("png") ? "image/png" : "image/jpeg";
        if (kind.equals("audio")) return ext.equals("mp3") ? "audio/mpeg" : "audio/mp4";
        return "video/mp4";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored and null comes back, unlike MediaStore, which adds the row and returns
        // its content Uri; rows here only ever come from files found on storage at query time.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // No row changes and 0 comes back, whereas MediaStore writes the given values and returns
        // how many rows it changed; a later query still shows only what the files themselves give.
        return 0;
    }

    private static String where(Uri uri, String selection) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() < 4) return selection;
        String byId = "_id = " + Long.parseLong(seg.get(3));
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    private static File file(Uri uri) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() < 4) return null;
        long id = Long.parseLong(seg.get(3));
        synchronized (IDS) {
            for (Map.Entry<String, Long> e : IDS.entrySet())
                if (e.getValue() == id && new File(e.getKey()).exists()) return new File(e.getKey());
        }
        return null;
    }

    private static SQLiteDatabase table(Uri uri) {
        String kind = uri.getPathSegments().get(1);
        String cols = kind.equals("images") ? IMAGES : kind.equals("audio") ? AUDIO : VIDEO;
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE media (" + cols.replaceFirst("^_id,", "_id INTEGER PRIMARY KEY,") + ")");
        List<File> files = new ArrayList<>();
        if (uri.getPathSegments().get(0).equals("external"))
            scan(Environment.getExternalStorageDirectory(), kind, files);
        for (File f : files) {
            ContentValues v = new ContentValues();
            v.put("_id", id(f));
            v.put("_data", f.getAbsolutePath());
            if (kind.equals("audio")) {
                Map<String, String> p = probe(f);
                String title = p.containsKey("TAG:title") ? p.get("TAG:title") : f.getName().replaceFirst("\\.[^.]*$", "");
                v.put("title", title);
                // title_key here is just the lowercased title, not the key MediaStore.Audio.keyFor
                // builds for grouping and sorting, so ordering by it follows plain string order.
                v.put("title_key", title.toLowerCase());
                v.put("artist", p.containsKey("TAG:artist") ? p.get("TAG:artist") : "<unknown>");
                v.put("album", p.containsKey("TAG:album") ? p.get("TAG:album") : f.getParentFile().getName());
                v.put("duration", p.get("duration"));
                v.put("_size", f.length());
                // These flags are fixed for every track, so each counts as music and none as a
                // ringtone, alarm or notification, while MediaStore sets them from the folder a
                // file lies in, such as Ringtones, Alarms or Notifications.
                v.put("is_ringtone", 0);
                v.put("is_alarm", 0);
                v.put("is_notification", 0);
                v.put("is_music", 1);
            } else {
                v.put("_display_name", f.getName());
                v.put("date_added", f.lastModified() / 1000);
                v.put("datetaken", f.lastModified());
            }
            if (kind.equals("video")) {
                v.put("_size", f.length());
                v.put("duration", probe(f).get("duration"));
            }
            if (kind.equals("images")) {
                File dir = f.getParentFile();
                v.put("bucket_id", dir.getAbsolutePath().toLowerCase().hashCode());
                v.put("bucket_display_name", dir.getName());
                v.put("orientation", orientation(f));
                v.put("mime_type", ext(f).equals("png") ? "image/png" : "image/jpeg");
            }
            db.insert("media", null, v);
        }
        return db;
    }

    private static void scan(File dir, String kind, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            String ext = ext(f);
            if (f.isDirectory()) scan(f, kind, out);
            else if (kind.equals("images") ? ext.matches("jpe?g|png") : kind.equals("audio") ? ext.matches("mp3|m4a") : ext.equals("mp4"))
                out.add(f);
        }
    }

    private static String ext(File f) {
        String n = f.getName();
        return n.substring(n.lastIndexOf('.') + 1).toLowerCase();
    }

    private static long id(File f) {
        synchronized (IDS) {
            Long id = IDS.get(f.getAbsolutePath());
            if (id == null) IDS.put(f.getAbsolutePath(), id = (long) IDS.size() + 1);
            return id;
        }
    }

    private static int orientation(File f) {
        try {
            int o = new ExifInterface(f.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            return o == 6 ? 90 : o == 3 ? 180 : o == 8 ? 270 : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    // ffprobe's duration (in ms) and tags of a media file, once per version of the file
    private static Map<String, String> probe(File f) {
        String key = f.getAbsolutePath() + ":" + f.lastModified() + ":" + f.length();
        synchronized (PROBED) {
            if (PROBED.containsKey(key)) return PROBED.get(key);
        }
        Map<String, String> m = new HashMap<>();
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "format=duration:format_tags=title,artist,album", "-of", "default=nw=1", f.getAbsolutePath()).start();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            for (String line; (line = r.readLine()) != null; )
                if (line.contains("=")) m.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            p.waitFor();
            m.put("duration", "" + Math.round(Double.parseDouble(m.get("duration")) * 1000));
        } catch (Exception e) {
            m.put("duration", "0");
        }
        synchronized (PROBED) {
            PROBED.put(key, m);
        }
        return m;
    }
}
