/*
 * Pairs one media file path with its gallery selection flag.
 */
package com.norvitro.micfiplusv;

public class MediaItem {

    // file path
    public String path;

    // selected
    public boolean selected = false;
}
