/*
 * Holds one snapshot of a stream server's listener counts, bitrate and current song. parse builds
 * it from the server's comma-separated status reply and gives null for anything else, so callers
 * fall back to empty(), whose fields all stay at their defaults.
 */
package com.evvelin.mobilelegendsringtone;

/**
 * Statistics of a live stream's server.
 */
public class ShoutcastInfo
{
    /**
     * All counters are 0 and the title is "", so by the status rule this instance reads as an
     * offline source.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** 0 when the source is offline. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * "No statistics": the same object every time, so callers compare it by reference.
     */
    public static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    /**
     * Reads a Shoutcast status line, "current,status,peak,max,unique,bitrate,song title"; null
     * when the text is not one.
     */
    static ShoutcastInfo parse(String text)
    {
        // Tags are stripped first, so a reply wrapped in HTML still parses. The limit of 7 keeps
        // commas inside the title: "5,1,9,100,7,128,A, B" gives the title "A, B".
        String[] fields = text.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Six numbers are required; any non-number also returns null below.
        if (fields.length < 6)
            return null;
        ShoutcastInfo info = new ShoutcastInfo();
        try
        {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        // With exactly six fields the title stays "".
        if (fields.length == 7)
            info.songTitle = fields[6].trim();
        return info;
    }

    /**
     * The song on air; "" when none.
     */
    public String getSongTitle()
    {
        return songTitle;
    }
}
