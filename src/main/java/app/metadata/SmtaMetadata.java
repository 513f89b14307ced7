/*
 * Holds a capture frame rate and an SVC temporal layer count as an immutable Metadata.Entry. It
 * compares, hashes and prints both values. It writes them to a parcel as a float followed by an
 * int, and the private constructor reads them back in that order.
 */
package app.metadata;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.primitives.Floats;

import androidx.media3.common.Format;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;

/** Holds smta metadata: capture frame rate and SVC temporal layer count. */
public final class SmtaMetadata implements Metadata.Entry {

  public final float captureFrameRate;

  public final int svcTemporalLayerCount;

  /** Creates a new instance with the specified capture frame rate and SVC temporal layer count. */
  public SmtaMetadata(float captureFrameRate, int svcTemporalLayerCount) {
    this.captureFrameRate = captureFrameRate;
    this.svcTemporalLayerCount = svcTemporalLayerCount;
  }

  private SmtaMetadata(Parcel in) {
    // The float must be read before the int to match writeToParcel.
    captureFrameRate = in.readFloat();
    svcTemporalLayerCount = in.readInt();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    SmtaMetadata other = (SmtaMetadata) obj;
    // The frame rates are compared with float ==, not bit for bit.
    return captureFrameRate == other.captureFrameRate
        && svcTemporalLayerCount == other.svcTemporalLayerCount;
  }

  @Override
  public int hashCode() {
    int result = 17;
    // The float goes through Floats.hashCode. The int layer count is added directly, since it already
    // fits the hash.
    result = 31 * result + Floats.hashCode(captureFrameRate);
    result = 31 * result + svcTemporalLayerCount;
    return result;
  }

  @Override
  public String toString() {
    return "smta: captureFrameRate=" + captureFrameRate + ", svcTemporalLayerCount=" + svcTemporalLayerCount;
  }

  @Override
  public int describeContents() {
    // 0 means the parcel carries no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeFloat(captureFrameRate);
    dest.writeInt(svcTemporalLayerCount);
  }

  /**
   * Used by Parcel to rebuild instances through the private parcel constructor.
   */
  public static final Parcelable.Creator<SmtaMetadata> CREATOR =
      new Parcelable.Creator<SmtaMetadata>() {

        @Override
        public SmtaMetadata createFromParcel(Parcel in) {
          return new SmtaMetadata(in);
        }

        @Override
        public SmtaMetadata[] newArray(int size) {
          return new SmtaMetadata[size];
        }
      };

    @Override
    public byte[] getWrappedMetadataBytes() {
        // Delegates to the Metadata.Entry default. The overrides below do the same.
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
