package app.shell;

/** One playable item of the player screen, as PlayerActivity fills it from its payload. */
public final class MediaItem {
    /**
     * The fields start empty, not null, so string use needs no null check.
     */
    public String url = "";
    public String title = "";
    public String subtitle = "";
    public String id = "";
    public String logo = "";
}
