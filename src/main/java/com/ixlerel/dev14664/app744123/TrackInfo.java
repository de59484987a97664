/*
 * A mutable holder with public fields; nothing is checked or copied when a field is assigned.
 */
package com.ixlerel.dev14664.app744123;

/**
 * The tags a track carries in its own file. A value the file does not hold is null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String genre;
    /** free text about the track; MediaMetadataRetriever has no key for it, so the tag tasks leave it null */
    public String comment;
}
