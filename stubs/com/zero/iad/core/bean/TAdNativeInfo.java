/*
 * Stand-in for the ad service's SDK: the texts and image addresses of one native ad.
 */
package com.zero.iad.core.bean;

import com.zero.iad.core.compatible.Ad;

public class TAdNativeInfo implements Ad {
    private final String title;
    private final String description;
    private final String adCallToAction;
    private final Icon icon;
    private final Image image;

    public TAdNativeInfo(String title, String description, String adCallToAction, String iconUrl, String imageUrl) {
        this.title = title;
        this.description = description;
        this.adCallToAction = adCallToAction;
        this.icon = iconUrl == null ? null : new Icon(iconUrl);
        this.image = imageUrl == null ? null : new Image(imageUrl);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAdCallToAction() {
        return adCallToAction;
    }

    public Icon getIcon() {
        return icon;
    }

    public Image getImage() {
        return image;
    }

    public static class Icon {
        private final String iconUrl;

        Icon(String iconUrl) {
            this.iconUrl = iconUrl;
        }

        public String getIconUrl() {
            return iconUrl;
        }
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
