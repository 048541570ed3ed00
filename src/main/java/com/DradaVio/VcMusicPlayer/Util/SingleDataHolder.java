package com.DradaVio.VcMusicPlayer.Util;

import java.io.Serializable;

/**
 * SingleDataHolder class is use to hold a single song information.
 */
public class SingleDataHolder implements Serializable {
    public String name;
    public int id;
    public String album;
    public int albumId;
    public String artist;
    public int artistId;
    /**
     * Time holds a long and time a String; they are separate fields that differ only in case.
     */
    public long Time;
    public String time;
    public String path;
    public String genre;
    public int av, rank;
    public long createdAt;
}
