package telvetro.listenyou.helpers;

import java.util.ArrayList;
import java.util.List;

import telvetro.listenyou.ListenYouApplication;

/**
 * A named, ordered list of tracks: the library, a user playlist or a page of YouTube results. The
 * current index follows its track when tracks before it are removed or moved.
 */
public class Playlist {

    public enum Status {
        PREPARING,
        PLAYING,
        STOPPED
    }

    private int id;
    private String name;
    private final ArrayList<Track> tracks = new ArrayList<>();
    private int currentIndex;
    private Status status = Status.STOPPED;
    private String url;
    private String nextPageUrl;

    public Playlist(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getNextPageUrl() {
        return nextPageUrl;
    }

    public void setNextPageUrl(String nextPageUrl) {
        this.nextPageUrl = nextPageUrl;
    }

    public int size() {
        return tracks.size();
    }

    public Track getTrack(int position) {
        return tracks.get(position);
    }

    /**
     * Looks a track up by its YouTube id; null when none has it
     */
    public Track getTrack(String ytid) {
        for (Track track : tracks) {
            if (track.getYtid().equals(ytid)) {
                return track;
            }
        }
        return null;
    }

    /**
     * Looks a track up by its library row id; null when none has it
     */
    public Track getTrackById(int trackId) {
        for (Track track : tracks) {
            if (track.getId() == trackId) {
                return track;
            }
        }
        return null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public Track getCurrentTrack() {
        return tracks.get(currentIndex);
    }

    public void addTrack(Track track) {
        tracks.add(track);
    }

    public void addTrack(int position, Track track) {
        tracks.add(position, track);
        if (position <= currentIndex && tracks.size() > 1) {
            currentIndex++;
        }
    }

    public void addTracks(List<Track> newTracks) {
        tracks.addAll(newTracks);
    }

    /**
     * Removes the first occurrence of the track; false when the list does not hold it
     */
    public boolean removeTrack(Track track) {
        int position = tracks.indexOf(track);
        if (position >= 0) {
            removeTrackAt(position);
        }
        return position >= 0;
    }

    public void removeTrackAt(int position) {
        tracks.remove(position);
        if (position < currentIndex) {
            currentIndex--;
        }
    }

    public void moveTrack(int fromPosition, int toPosition) {
        tracks.add(toPosition, tracks.remove(fromPosition));
        if (currentIndex == fromPosition) {
            currentIndex = toPosition;
        } else if (fromPosition < currentIndex && currentIndex <= toPosition) {
            currentIndex--;
        } else if (toPosition <= currentIndex && currentIndex < fromPosition) {
            currentIndex++;
        }
    }

    public void clear() {
        tracks.clear();
        currentIndex = 0;
    }

    /**
     * Refuses an empty name, the name of a stored playlist and the reserved names, as the dialogs
     * that add a playlist do; otherwise renames the playlist here and in the store.
     */
    public boolean rename(ListenYouApplication app, String newName) {
        if (newName.trim().isEmpty() || app.getLibraryStore().playlistExists(newName)
                || newName.equals("_Downloaded") || newName.equals("_Favourites")) {
            return false;
        }
        name = newName;
        app.getLibraryStore().renamePlaylist(this);
        return true;
    }
}
