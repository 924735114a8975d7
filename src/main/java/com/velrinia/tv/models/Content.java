/*
 * A Parcelable news item holding a title and a nested main image (url, width, height). Its
 * hand-written parcel layout lets it travel between activities in an Intent.
 */
package com.velrinia.tv.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A news item: its title and its main image (address and size).
 */
public class Content implements Parcelable {

    private String title;
    private Images images;

    public String getTitle() {
        return title;
    }

    public Images getImages() {
        return images;
    }

    public static class Images {
        private Image mainImage;

        public Image getMainImage() {
            return mainImage;
        }
    }

    public static class Image {
        private String url;
        /**
         * Width and height are Numbers that may be null, but the parcel carries them as ints. A
         * null arrives as 0, and 12.7 arrives as 12.
         */
        private Number width;
        private Number height;

        public String getUrl() {
            return url;
        }

        public Number getWidth() {
            return width;
        }

        public Number getHeight() {
            return height;
        }
    }

    public Content() {
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them: title, a presence byte for
     * images, then a presence byte for the main image followed by its url, width and height.
     */
    protected Content(Parcel in) {
        title = in.readString();
        if (in.readByte() != 0) {
            images = new Images();
            if (in.readByte() != 0) {
                Image image = new Image();
                image.url = in.readString();
                image.width = in.readInt();
                image.height = in.readInt();
                images.mainImage = image;
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        // The presence bytes (1 present, 0 absent) let a null images or a null main image come
        // back as null rather than as empty objects.
        dest.writeByte((byte) (images != null ? 1 : 0));
        if (images != null) {
            Image image = images.mainImage;
            dest.writeByte((byte) (image != null ? 1 : 0));
            if (image != null) {
                dest.writeString(image.url);
                dest.writeInt(image.width == null ? 0 : image.width.intValue());
                dest.writeInt(image.height == null ? 0 : image.height.intValue());
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Content> CREATOR = new Creator<Content>() {
        @Override
        public Content createFromParcel(Parcel in) {
            return new Content(in);
        }

        @Override
        public Content[] newArray(int size) {
            return new Content[size];
        }
    };
}
