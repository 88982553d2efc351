/*
 * Fields stay null when the file has no such tag; TrackLoader.readInfo fills them.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

/**
 * What a track's file says of it.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String genre;
	public String year;
}
