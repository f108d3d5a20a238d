/*
 * Holds one image ad: the base class's id, name and link, plus an image URL fixed at construction
 * and a publicly settable icon and description.
 */
package com.pelnotra.apptowx.sdk;

/**
 * 图片广告的信息
 *
 */

public class PelnoTraAppToWxADImageInfo extends PelnoTraAppToWxADInfo {

    public String getDesc() {
        return desc;
    }

    public String getIcon() {
        return icon;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String icon;
    public String desc;

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * There is no setter, so only the constructor, subclasses or the same package can change this
     * value.
     */
    protected String imageUrl;

    /**
     *
     * @param id 广告ID
     * @param name 广告名
     * @param url 广告跳转链接
     * @param imageUrl 图片URL
     */
    public PelnoTraAppToWxADImageInfo(String id, String name, String url, String imageUrl) {
        super(id, name, url);
        this.imageUrl = imageUrl;
    }

    @Override
    public String toString() {
        // Fields are concatenated as they are, so an unset field prints as null.
        return "{" +
                "imageUrl='" + imageUrl + '\'' +
                ", icon='" + icon + '\'' +
                ", desc='" + desc + '\'' +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
