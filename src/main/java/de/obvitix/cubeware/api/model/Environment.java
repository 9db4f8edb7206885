package de.obvitix.cubeware.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An environment offered by the server at login. Parcelable, so the list of them can travel in a
 * Bundle to the environment dialog.
 */
public class Environment implements Parcelable {

	private final String mName;
	private final String mDescription;

	public Environment(String name, String description) {
		mName = name;
		mDescription = description;
	}

	public String getEnvironmentName() {
		return mName;
	}

	/**
	 * The environment dialog's spinner shows this text, so it is the name.
	 */
	@Override
	public String toString() {
		return mName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);
		dest.writeString(mDescription);
	}

	public static final Parcelable.Creator<Environment> CREATOR = new Parcelable.Creator<Environment>() {
		@Override
		public Environment createFromParcel(Parcel source) {
			return new Environment(source.readString(), source.readString());
		}

		@Override
		public Environment[] newArray(int size) {
			return new Environment[size];
		}
	};
}
