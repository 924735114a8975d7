// Stand-in for Google Cast (a device): the description of the media sent to a receiver.
package com.google.android.gms.cast;

public class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    private MediaInfo() {
    }

    public static class Builder {
        public Builder(String contentId) {
        }

        public Builder setContentType(String contentType) {
            return this;
        }

        public Builder setStreamType(int streamType) {
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            return this;
        }

        /**
         * Keeps nothing set on the builder, unlike Cast's builder.
         */
        public MediaInfo build() {
            return new MediaInfo();
        }
    }
}
