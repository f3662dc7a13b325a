/*
 * Parcelable wrapper around one Bundle, written as field 1 inside a header block that is opened
 * with 20293 and closed once the field is written; CREATOR reads it back.
 */
package app.measure;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.measure.parcel.ParcelableBase;
import app.measure.util.ThemeUtils;

public final class ParcelableBundle extends ParcelableBase {
    public final Bundle bundle;
    public static final Parcelable.Creator<ParcelableBundle> CREATOR = new BundleParcelableCreator(2);

    public ParcelableBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerPosition = ThemeUtils.beginHeader(parcel, 20293);
        ThemeUtils.writeBundle(parcel, 1, this.bundle);
        // Takes the position returned by beginHeader, so the two calls must pair around every
        // field written.
        ThemeUtils.finishHeader(parcel, headerPosition);
    }
}
