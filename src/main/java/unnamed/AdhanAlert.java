/*
 * Immutable value that AdhanController builds from each map in a "scheduleAlarms" call; playAdhan
 * forwards only its id to the adhan service.
 */
package unnamed;

/**
 * One scheduled adhan: its AlarmManager id, the time it is due and what its notification shows.
 * With sound off, the alarm only notifies.
 */
public final class AdhanAlert {
    public final int id;
    public final long atMillis;
    public final String title;
    public final String body;
    public final boolean sound;

    public AdhanAlert(int id, long atMillis, String title, String body, boolean sound) {
        this.id = id;
        this.atMillis = atMillis;
        this.title = title;
        this.body = body;
        this.sound = sound;
    }
}
