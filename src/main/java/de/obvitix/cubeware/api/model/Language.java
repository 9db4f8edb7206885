package de.obvitix.cubeware.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A language offered by the server at login. The name is what connecting sends; the alias is
 * what the user reads. Parcelable, so the list of them can travel in a Bundle to the environment
 * dialog.
 */
public class Language implements Parcelable {

	private final String mAlias;
	private final String mName;
	private final boolean mIsDefault;

	public Language(String alias, String name, boolean isDefault) {
		mAlias = alias;
		mName = name;
		mIsDefault = isDefault;
	}

	public String getName() {
		return mName;
	}

	public boolean isDefault() {
		return mIsDefault;
	}

	/**
	 * The environment dialog's spinner shows this text: the alias, or the name when there is no
	 * alias.
	 */
	@Override
	public String toString() {
		return mAlias != null && mAlias.length() > 0 ? mAlias : mName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mAlias);
		dest.writeString(mName);
		dest.writeInt(mIsDefault ? 1 : 0);
	}

	public static final Parcelable.Creator<Language> CREATOR = new Parcelable.Creator<Language>() {
		@Override
		public Language createFromParcel(Parcel source) {
			return new Language(source.readString(), source.readString(), source.readInt() != 0);
		}

		@Override
		public Language[] newArray(int size) {
			return new Language[size];
		}
	};
}
