/*
 * Checks that MotionPhotoMetadata and SmtaMetadata survive a write to and read from a Parcel with
 * equal value and equal hash code.
 */
package app.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataParcelTest {

	private static <T extends Parcelable> T throughParcel(T entry, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		entry.writeToParcel(parcel, 0);
		// Rewinds to the start; otherwise the creator would read from the end of the written data.
		parcel.setDataPosition(0);
		T copy = creator.createFromParcel(parcel);
		// The copy is already built, so the parcel can go back to the pool.
		parcel.recycle();
		return copy;
	}

	@Test
	public void motionPhotoAndSmtaEntriesComeBackFromAParcelUnchanged() {
		MotionPhotoMetadata photo = new MotionPhotoMetadata(1, 2, 3, 4, 5);
		MotionPhotoMetadata photoCopy = throughParcel(photo, MotionPhotoMetadata.CREATOR);
		assertEquals(photo, photoCopy);
		assertEquals(photo.hashCode(), photoCopy.hashCode());
		assertEquals(3, photoCopy.photoPresentationTimestampUs);
		// Swapping the fourth and fifth arguments must break equality, so equals compares each
		// field in its own place.
		assertNotEquals(photo, new MotionPhotoMetadata(1, 2, 3, 5, 4));
		SmtaMetadata smta = new SmtaMetadata(240f, 4);
		SmtaMetadata smtaCopy = throughParcel(smta, SmtaMetadata.CREATOR);
		assertEquals(smta, smtaCopy);
		assertEquals(smta.hashCode(), smtaCopy.hashCode());
	}
}
