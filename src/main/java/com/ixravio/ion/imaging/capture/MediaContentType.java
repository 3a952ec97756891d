/*
 * Pairs a media content type's display label with its key and orders types by a locale-aware
 * comparison of labels.
 */
package com.ixravio.ion.imaging.capture;

import java.text.Collator;

public class MediaContentType implements Comparable<MediaContentType>
{
    public static final Collator collator;

    static
    {
        collator = Collator.getInstance();
        // SECONDARY strength ignores case but keeps accents, so "photo" and "Photo" tie while "e"
        // and "é" differ.
        collator.setStrength(Collator.SECONDARY);
    }

    public String display;

    public String key;

    public String getDisplay()
    {
        return display;
    }

    public String getKey()
    {
        return key;
    }

    public void setDisplay(String display)
    {
        this.display = display;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    @Override
    public int compareTo(MediaContentType another)
    {
        return collator.compare(this.display, another.display);
    }
}
