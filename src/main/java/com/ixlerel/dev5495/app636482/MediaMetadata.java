package com.ixlerel.dev5495.app636482;

/**
 * Tags of one media file as the retriever reports them; a tag it does not report is null.
 */
public final class MediaMetadata {

    private static final MediaMetadata EMPTY = new MediaMetadataBuilder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String duration;
    public final String genre;

    private MediaMetadata(final MediaMetadataBuilder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    /** No tags at all; handed over when a file gives none or cannot be read. */
    public static MediaMetadata empty() {
        return EMPTY;
    }

    /** Collects the tags one by one. */
    public static final class MediaMetadataBuilder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        public MediaMetadataBuilder setTitle(final String title) {
            this.title = title;
            return this;
        }

        public MediaMetadataBuilder setArtist(final String artist) {
            this.artist = artist;
            return this;
        }

        public MediaMetadataBuilder setAlbum(final String album) {
            this.album = album;
            return this;
        }

        public MediaMetadataBuilder setYear(final String year) {
            this.year = year;
            return this;
        }

        public MediaMetadataBuilder setDuration(final String duration) {
            this.duration = duration;
            return this;
        }

        public MediaMetadataBuilder setGenre(final String genre) {
            this.genre = genre;
            return this;
        }

        public MediaMetadata build() {
            return new MediaMetadata(this);
        }
    }
}
