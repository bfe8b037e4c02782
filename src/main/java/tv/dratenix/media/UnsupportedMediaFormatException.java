/*
 * Unchecked exception for media that cannot be handled, carrying two extra facts beside the usual
 * message and cause: whether the media is audio-only and its file extension, which may be null.
 * The four constructors cover each pairing of optional message and optional cause, and every one
 * sets both extra fields, so the getters always return what the thrower passed.
 */
package tv.dratenix.media;

import android.support.annotation.Nullable;

public class UnsupportedMediaFormatException extends RuntimeException {
    private final boolean mAudioOnly;

    @Nullable
    private final String mFileExtension;

    public UnsupportedMediaFormatException(final boolean isAudioOnly,
                                           @Nullable final String fileExtension) {
        mAudioOnly = isAudioOnly;
        mFileExtension = fileExtension;
    }

    public UnsupportedMediaFormatException(final String detailMessage,
                                           final boolean isAudioOnly,
                                           @Nullable final String fileExtension) {
        super(detailMessage);
        mAudioOnly = isAudioOnly;
        mFileExtension = fileExtension;
    }

    public UnsupportedMediaFormatException(final String detailMessage,
                                           final boolean isAudioOnly,
                                           @Nullable final String fileExtension,
                                           final Throwable throwable) {
        super(detailMessage, throwable);
        mAudioOnly = isAudioOnly;
        mFileExtension = fileExtension;
    }

    public UnsupportedMediaFormatException(final boolean isAudioOnly,
                                           @Nullable final String fileExtension,
                                           final Throwable throwable) {
        super(throwable);
        mAudioOnly = isAudioOnly;
        mFileExtension = fileExtension;
    }

    public boolean isAudioOnly() {
        return mAudioOnly;
    }

    @Nullable
    public String getFileExtension() {
        return mFileExtension;
    }
}
