/*
 * Holds where a motion photo's still image and embedded video lie, with their sizes and the
 * photo's presentation time, as an immutable Metadata.Entry. equals and hashCode cover all five
 * values. The parcel constructor reads the longs in the same order that writeToParcel writes them.
 */
package app.metadata;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.primitives.Longs;

import androidx.media3.common.Format;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;

/** Metadata for a motion photo file. */
public final class MotionPhotoMetadata implements Metadata.Entry {

  /** The presentation timestamp of the photo, in microseconds. */
  public final long photoPresentationTimestampUs;

  /** The start position of the embedded photo still image. */
  public final long photoStartPosition;
  /** The still photo size. */
  public final long photoSize;

  /** The start position of the embedded video file. */
  public final long videoStartPosition;
  /** The video size. */
  public final long videoSize;

  /** Constructs an instance. */
  public MotionPhotoMetadata(
      long photoStartPosition,
      long photoSize,
      long photoPresentationTimestampUs,
      long videoStartPosition,
      long videoSize) {
    // The constructor's argument order differs from the field declaration order, so callers must
    // pass the photo timestamp third.
    this.photoStartPosition = photoStartPosition;
    this.photoSize = photoSize;
    this.photoPresentationTimestampUs = photoPresentationTimestampUs;
    this.videoStartPosition = videoStartPosition;
    this.videoSize = videoSize;
  }

  private MotionPhotoMetadata(Parcel in) {
    // The read order must match writeToParcel exactly; swapping two reads would silently exchange
    // values.
    photoStartPosition = in.readLong();
    photoSize = in.readLong();
    photoPresentationTimestampUs = in.readLong();
    videoStartPosition = in.readLong();
    videoSize = in.readLong();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    MotionPhotoMetadata other = (MotionPhotoMetadata) obj;
    // Two entries are equal only if all five longs match and both are exactly this class.
    return photoStartPosition == other.photoStartPosition
        && photoSize == other.photoSize
        && photoPresentationTimestampUs == other.photoPresentationTimestampUs
        && videoStartPosition == other.videoStartPosition
        && videoSize == other.videoSize;
  }

  @Override
  public int hashCode() {
    // Uses the usual 17/31 fold. Longs.hashCode first reduces each 64-bit value to an int.
    int result = 17;
    result = 31 * result + Longs.hashCode(photoStartPosition);
    result = 31 * result + Longs.hashCode(photoSize);
    result = 31 * result + Longs.hashCode(photoPresentationTimestampUs);
    result = 31 * result + Longs.hashCode(videoStartPosition);
    result = 31 * result + Longs.hashCode(videoSize);
    return result;
  }

  @Override
  public String toString() {
    return "Motion photo metadata: photoStartPosition="
        + photoStartPosition
        + ", photoSize="
        + photoSize
        + ", photoPresentationTimestampUs="
        + photoPresentationTimestampUs
        + ", videoStartPosition="
        + videoStartPosition
        + ", videoSize="
        + videoSize;
  }

  @Override
  public int describeContents() {
    // 0 means the parcel carries no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(photoStartPosition);
    dest.writeLong(photoSize);
    dest.writeLong(photoPresentationTimestampUs);
    dest.writeLong(videoStartPosition);
    dest.writeLong(videoSize);
  }

  /**
   * Used by Parcel to rebuild instances through the private parcel constructor.
   */
  public static final Parcelable.Creator<MotionPhotoMetadata> CREATOR =
      new Parcelable.Creator<MotionPhotoMetadata>() {

        @Override
        public MotionPhotoMetadata createFromParcel(Parcel in) {
          return new MotionPhotoMetadata(in);
        }

        @Override
        public MotionPhotoMetadata[] newArray(int size) {
          return new MotionPhotoMetadata[size];
        }
      };

    @Override
    public byte[] getWrappedMetadataBytes() {
        // Delegates to the Metadata.Entry default. The three overrides below add no behaviour of
        // their own.
        return Metadata.Entry.super.getWrappedMetadataBytes();
    }

    @Override
    public void populateMediaMetadata(MediaMetadata.Builder builder) {
        Metadata.Entry.super.populateMediaMetadata(builder);
    }

    @Override
    public Format getWrappedMetadataFormat() {
        return Metadata.Entry.super.getWrappedMetadataFormat();
    }
}
