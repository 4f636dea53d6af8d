/*
 * A photo entry with id, path and name that can be passed between Android components as a
 * Parcelable. Equality depends on the path alone, compared ignoring case.
 */
package ru.elbedex.www.elbedex.user;

import android.os.Parcel;
import android.os.Parcelable;

public class PhotoUser implements Parcelable {
    public final int pid;
    public final String path;
    public final String name;

    public PhotoUser(int pid, String path, String name) {
        this.pid = pid;
        this.path = path;
        this.name = name;
    }

    private String getPath(){
        return path;
    }

    @Override
    public boolean equals(Object o) {
        // pid and name are not compared; entries with paths "/a.jpg" and "/A.JPG" are equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PhotoUser photoUser = (PhotoUser) o;

        return photoUser.getPath().equalsIgnoreCase(getPath());
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order pid, name, path must match the read order in the private Parcel
        // constructor, or fields come back swapped.
        dest.writeInt       (pid);
        dest.writeString    (name);
        dest.writeString    (path);
    }

    public static final Creator<PhotoUser> CREATOR = new Creator<PhotoUser>() {
        @Override
        public PhotoUser createFromParcel(Parcel in) {
            return new PhotoUser(in);
        }

        @Override
        public PhotoUser[] newArray(int size) {
            return new PhotoUser[size];
        }
    };

    private PhotoUser(Parcel in){
        pid     = in.readInt();
        name    = in.readString();
        path    = in.readString();
    }
}
