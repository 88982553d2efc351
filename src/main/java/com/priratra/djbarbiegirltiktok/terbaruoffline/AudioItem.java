/*
 * Plain mutable holder that the player screens read when playing a track or showing its info.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

/**
 * One track of a playlist: its title, where it is, a description and its type.
 */
public class AudioItem {
	public String title;
	public String location;
	public String description;
	public String type;
}
