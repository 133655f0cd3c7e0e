/*
 * Implements VersionedParcel over an Android Parcel. Each field is written as a header of two
 * ints, the byte length and the field id, followed by its data. setOutputField opens a field and
 * records where its header sits, and closeField later goes back to fill in the length. On reading,
 * readField walks these headers from readPosition up to end to find a field id, leaving the parcel
 * at that field's data. Primitive reads and writes go straight to the Parcel.
 */
package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;
import androidx.versionedparcelable.VersionedParcel;

import java.lang.reflect.Method;

public class ParcelBackedVersionedParcel extends VersionedParcel {
    /**
     * readField stops scanning at end; start is where this parcel's fields begin.
     */
    public final int end;
    public final String prefix;
    public final Parcel parcel;
    public final int start;
    /**
     * Maps a field id to the position of its header; setOutputField fills it and closeField reads
     * it back.
     */
    public final SparseIntArray offsets = new SparseIntArray();
    /**
     * currentFieldIndex is the id of the field being written, and currentFieldId is the id from
     * the last header read; both are -1 before any field. readPosition is where the next header is
     * read.
     */
    public int currentFieldIndex = -1;
    public int readPosition = 0;
    public int currentFieldId = -1;

    public ParcelBackedVersionedParcel(Parcel parcel) {
        // Covers the parcel from its current position up to its data size, with an empty prefix
        // and new caches.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<String, Method>(),
                new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
    }

    public ParcelBackedVersionedParcel(Parcel parcel, int start, int end, String prefix,
                                       ArrayMap<String, Method> readCache, ArrayMap<String, Method> writeCache,
                                       ArrayMap<String, Class> sParcelableWrappers) {
        super(readCache, writeCache, sParcelableWrappers);
        this.parcel = parcel;
        this.start = start;
        this.end = end;
        this.readPosition = start;
        this.prefix = prefix;
    }

    @Override
    public void closeField() {
        // The length covers header plus data: a header at 100 with data ending at 120 gets 20
        // written into its first int. The position is then restored so writing continues after the
        // data. Nothing happens before the first field is opened.
        if (this.currentFieldIndex >= 0) {
            int headerPosition = this.offsets.get(this.currentFieldIndex);
            int dataPosition = this.parcel.dataPosition();
            this.parcel.setDataPosition(headerPosition);
            this.parcel.writeInt(dataPosition - headerPosition);
            this.parcel.setDataPosition(dataPosition);
        }
    }

    @Override
    public VersionedParcel createSubParcel() {
        // The child starts at the current data position and ends at this parcel's readPosition,
        // the next header. If no header has been read yet, it inherits this parcel's end. The
        // caches are shared, and the prefix grows by two spaces.
        int childEnd = this.readPosition;
        if (childEnd == this.start) {
            childEnd = this.end;
        }
        return new ParcelBackedVersionedParcel(this.parcel, this.parcel.dataPosition(), childEnd, this.prefix + "  ",
                this.mReadCache, this.mWriteCache, this.mParcelizerCache);
    }

    @Override
    public boolean readField(int fieldId) {
        // Each pass reads the header at readPosition and moves readPosition ahead by that header's
        // length, which closeField made the start of the next header. It returns true when the
        // last header read matches, with the parcel just after that header. It returns false once
        // the current id's decimal string sorts after the wanted one, or when end is reached
        // without a match.
        while (true) {
            if (this.readPosition >= this.end) {
                return this.currentFieldId == fieldId;
            } else if (this.currentFieldId == fieldId) {
                return true;
            } else if (String.valueOf(this.currentFieldId).compareTo(String.valueOf(fieldId)) > 0) {
                return false;
            } else {
                this.parcel.setDataPosition(this.readPosition);
                int length = this.parcel.readInt();
                this.currentFieldId = this.parcel.readInt();
                this.readPosition += length;
            }
        }
    }

    @Override
    public void setOutputField(int fieldId) {
        // Closing first finishes the previous field. The zero written next is a placeholder that
        // closeField replaces with the length, so the last field keeps 0 until closeField runs.
        closeField();
        this.currentFieldIndex = fieldId;
        this.offsets.put(fieldId, this.parcel.dataPosition());
        writeInt(0);
        writeInt(fieldId);
    }

    @Override
    public void writeBoolean(boolean val) {
        // Booleans are stored as an int; readBoolean treats any non-zero value as true.
        this.parcel.writeInt(val ? 1 : 0);
    }

    @Override
    public void writeByteArray(byte[] b) {
        if (b != null) {
            // The leading length, or -1 for null, lets readByteArray return null or size its array
            // before Parcel.readByteArray fills it.
            this.parcel.writeInt(b.length);
            this.parcel.writeByteArray(b);
            return;
        }
        this.parcel.writeInt(-1);
    }

    @Override
    public void writeByteArray(byte[] b, int offset, int len) {
        if (b != null) {
            // Only len bytes starting at offset are written, and len is the stored length, so
            // readByteArray reads them back as a standalone array.
            this.parcel.writeInt(len);
            this.parcel.writeByteArray(b, offset, len);
            return;
        }
        this.parcel.writeInt(-1);
    }

    @Override
    public void writeCharSequence(CharSequence charSequence) {
        // Pairs with TextUtils.CHAR_SEQUENCE_CREATOR in readCharSequence.
        TextUtils.writeToParcel(charSequence, this.parcel, 0);
    }

    @Override
    public void writeInt(int val) {
        this.parcel.writeInt(val);
    }

    @Override
    public void writeLong(long val) {
        this.parcel.writeLong(val);
    }

    @Override
    public void writeFloat(float val) {
        this.parcel.writeFloat(val);
    }

    @Override
    public void writeDouble(double val) {
        this.parcel.writeDouble(val);
    }

    @Override
    public void writeStrongBinder(IBinder val) {
        this.parcel.writeStrongBinder(val);
    }

    @Override
    public void writeStrongInterface(IInterface val) {
        this.parcel.writeStrongInterface(val);
    }

    @Override
    public void writeBundle(Bundle val) {
        this.parcel.writeBundle(val);
    }

    @Override
    public void writeParcelable(Parcelable p) {
        this.parcel.writeParcelable(p, 0);
    }

    @Override
    public void writeString(String val) {
        this.parcel.writeString(val);
    }

    @Override
    public boolean readBoolean() {
        return this.parcel.readInt() != 0;
    }

    @Override
    public byte[] readByteArray() {
        int length = this.parcel.readInt();
        // A negative length, as written for a null array, yields null.
        if (length < 0) {
            return null;
        } else {
            byte[] bytes = new byte[length];
            this.parcel.readByteArray(bytes);
            return bytes;
        }
    }

    @Override
    public CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.parcel);
    }

    @Override
    public int readInt() {
        return this.parcel.readInt();
    }

    @Override
    public long readLong() {
        return this.parcel.readLong();
    }

    @Override
    public float readFloat() {
        return this.parcel.readFloat();
    }

    @Override
    public double readDouble() {
        return this.parcel.readDouble();
    }

    @Override
    public IBinder readStrongBinder() {
        return this.parcel.readStrongBinder();
    }

    @Override
    public Bundle readBundle() {
        // Unparcels using this class's class loader, like readParcelable.
        return this.parcel.readBundle(ParcelBackedVersionedParcel.class.getClassLoader());
    }

    @Override
    public <T extends Parcelable> T readParcelable() {
        return this.parcel.readParcelable(ParcelBackedVersionedParcel.class.getClassLoader());
    }

    @Override
    public String readString() {
        return this.parcel.readString();
    }
}
