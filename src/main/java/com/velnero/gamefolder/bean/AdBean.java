/*
 * Public-field holder for an ad's text, two bitmaps, placement id and refresh flag.
 */
package com.velnero.gamefolder.bean;

import android.graphics.Bitmap;

public class AdBean {
    public String title;
    public String desc;
    public Bitmap icon;
    public String placementId;
    public Bitmap imageview;
    public boolean needRefresh;
}
