/*
 * Holds a screen's sounds, a cursor and the repeat and shuffle modes that decide where playback
 * goes next. A playlist is built either from a PlaylistExpander, which fills items from four
 * parallel resource arrays, or from the JSON that a PlaylistLoader read; the loader also writes a
 * playlist back through toJson. The cursor methods advance and previous move currentIndex within
 * items. Shuffling uses a Random shared by all instances, which reset replaces. The loader's load
 * must have reached FINISHED before the JSON-reading constructor runs, because json is set only
 * then.
 */
package com.garvevik.crying;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The sounds of a screen, with the cursor and the modes that playback follows.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum Source {
        MANUAL
    }

    /** Who moves the cursor on: the listener (MANUAL) or the end of a track (AUTO). */
    public enum Advance {
        MANUAL,
        AUTO
    }

    private static Random random = new Random();

    public List<AudioItem> items = new ArrayList<>();
    public String id;
    public String name;
    public String playlistId;
    public String key;
    /** The assets folder of the sounds; "" for the assets' root. */
    public String folder = "";
    public String owner;
    public Source source = Source.MANUAL;
    public int order;
    public long stamp;
    public boolean shuffle;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public int currentIndex;
    public int position;
    public float volume = 1.0f;

    private Playlist() {
    }

    /** The playlist that the loader read. */
    public Playlist(PlaylistLoader loader, Context context) {
        // json is null unless load finished, so this constructor needs a completed load.
        JSONObject json = loader.json;
        id = string(json, "id");
        name = string(json, "name");
        playlistId = string(json, "playlistId");
        key = string(json, "key");
        folder = string(json, "folder");
        owner = string(json, "owner");
        // optString gives "" for a missing key, and valueOf throws IllegalArgumentException for
        // that or any unknown name, so the file must hold the enum names that toJson writes.
        source = Source.valueOf(json.optString("source"));
        order = json.optInt("order");
        stamp = json.optLong("stamp");
        shuffle = json.optBoolean("shuffle");
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode"));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode"));
        currentIndex = json.optInt("currentIndex");
        position = json.optInt("position");
        // A file without a volume plays at full volume, 1.0.
        volume = (float) json.optDouble("volume", 1.0);
        JSONArray array = json.optJSONArray("items");
        // A missing items array leaves the list empty instead of failing.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            AudioItem audioItem = new AudioItem(string(item, "address"), string(item, "title"),
                    string(item, "description"), AudioItem.Type.valueOf(item.optString("type")));
            audioItem.artist = string(item, "artist");
            audioItem.album = string(item, "album");
            audioItem.year = string(item, "year");
            items.add(audioItem);
        }
    }

    private static String string(JSONObject json, String name) {
        // isNull is true both for a JSON null and for an absent key. JSONObject.put with a null
        // value writes no key, so a null field round-trips as null rather than as the text "null".
        return json.isNull(name) ? null : json.optString(name);
    }

    /**
     * The item's uri is written under "address", the key the constructor reads it back from; the
     * keys here must stay in step with the constructor.
     */
    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("address", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.type.name()).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year));
        }
        return new JSONObject().put("id", id).put("name", name).put("playlistId", playlistId)
                .put("key", key).put("folder", folder).put("owner", owner).put("source", source.name())
                .put("order", order).put("stamp", stamp).put("shuffle", shuffle)
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex).put("position", position).put("volume", volume)
                .put("items", array);
    }

    /** Starts shuffled playback afresh. */
    static void reset() {
        // Swaps the shared generator for a fresh unseeded one, so later shuffle picks start a new
        // sequence for every playlist.
        random = new Random();
    }

    /** Whether the screen of that context has saved its playlist. */
    static boolean hasSavedPlaylist(Context context) {
        // The name comes from the context's simple class name, so a screen class Foo checks for
        // "Foo_playlist.json" in the app's files directory.
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including any index into an empty list, give null instead of
        // throwing, so currentItem is null when the cursor is stale.
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The file or address of the item at that index, or null. */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isPlayable(int index) {
        String uri = getItemUri(index);
        // An item whose address is the empty string counts as not playable, as does an index with
        // no item.
        return uri != null && uri.length() > 0;
    }

    public AudioItem currentItem() {
        return getItem(currentIndex);
    }

    public int currentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored and the cursor keeps its old value.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    /** Moves the cursor back one item, from the first to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Wraps round: with 3 items, index 0 goes to 2.
        currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        return true;
    }

    /**
     * Moves the cursor on. At the end of a track (AUTO) ONE_TRACK stays on it, and past the last
     * item only ALL_TRACKS starts again at the first; a MANUAL step always goes round.
     * @return whether the cursor is on an item to play.
     */
    public boolean advance(Advance how) {
        if (items.isEmpty()) {
            return false;
        }
        // At a track's end in ONE_TRACK the cursor stays put so the same item plays again; the
        // result only says whether it still points at an item.
        if (how == Advance.AUTO && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Any index may come up, including the current one. This branch never returns false,
            // so shuffled playback does not stop by itself, whatever the repeat mode.
            currentIndex = random.nextInt(items.size());
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // With 3 items at index 2, an AUTO step in OFF returns false and leaves the cursor on 2,
        // while ALL_TRACKS or a MANUAL step moves it to 0.
        if (how == Advance.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Whether the other is this playlist, perhaps reloaded or expanded again. */
    public boolean matches(Playlist other) {
        // Equality rests on id alone, so two playlists that both have a null id also match.
        return other != null && FieldComparator.same(id, other.id);
    }

    /**
     * Builds a playlist from the four resource arrays of a screen.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {
            STARTED,
            RUNNING,
            RESOURCES,
            FINISHED,
            CANCELLED
        }

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        public String key;
        public Source source = Source.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String owner;
        public boolean shuffle;
        public int currentIndex;
        public float volume = 1.0f;
        public volatile ExpanderState state = ExpanderState.STARTED;

        /** For the playlist of that screen. */
        public PlaylistExpander(Context context) {
            // The id is the fully qualified class name and the name the simple one; build also
            // copies the id into playlistId.
            this(context.getClass().getName(), context.getClass().getSimpleName());
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Takes the tracks from the arrays, index by index, until cancelled. */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            // titles, descriptions and types are indexed by the position in files, so each must be
            // at least as long as files. A cancel stops the loop and leaves the items read so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
            }
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // state is volatile, so a cancel from another thread is seen by the loop in setTracks.
            state = ExpanderState.RUNNING;
            setTracks(files, titles, descriptions, types);
            // A cancel made during setTracks keeps the state at CANCELLED rather than being
            // overwritten by FINISHED.
            if (!isCancelled()) {
                state = ExpanderState.FINISHED;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.playlistId = id;
            playlist.key = key;
            playlist.owner = owner;
            playlist.source = source;
            playlist.shuffle = shuffle;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.volume = volume;
            // The stamp is the time of building, not of the arrays.
            playlist.stamp = System.currentTimeMillis();
            playlist.items.addAll(items);
            // Set after the items are added so the index is checked against them; an out-of-range
            // index leaves the cursor at 0.
            playlist.setCurrentIndex(currentIndex);
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            STARTED,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        public volatile LoaderState state = LoaderState.STARTED;
        /** When the loaded file was saved. */
        public long timestampMillis;
        private JSONObject json;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** For saving that playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            // The loop checks for a cancel between reads. After a cancel no JSON is parsed, the
            // state stays CANCELLED and nothing is thrown.
            state = LoaderState.RUNNING;
            File file = context.getFileStreamPath(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (!isCancelled()) {
                    json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                    // The saved time is taken from the file's last-modified time, not from the
                    // playlist's stamp field.
                    timestampMillis = file.lastModified();
                    state = LoaderState.FINISHED;
                }
            } catch (FileNotFoundException e) {
                // Other IOExceptions from reading pass out of the method with the state left at
                // RUNNING.
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // A malformed file is wrapped in an IOException, so callers handle both bad and
                // unreadable files the same way.
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Needs the constructor that takes a playlist. MODE_PRIVATE replaces any earlier
                // file of that name with this playlist's full JSON.
                out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }
}
