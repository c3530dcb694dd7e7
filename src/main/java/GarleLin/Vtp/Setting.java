/*
 * Parcels one key/value string pair. The key is written and read first and the value second, and
 * CREATOR rebuilds the pair from a Parcel.
 */
package GarleLin.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Client setting as a key/value pair
 */
public class Setting implements Parcelable {

	private String m_key;
	private String m_value;


    public Setting(String _key, String _value) {

    	m_key = _key;
    	m_value = _value;
    }


    public String getKey() {
    	return m_key;
    }


    public String getValue() {
    	return m_value;
    }


	// Parcelable interface methods

	@Override
	public int describeContents() {
		return 0;
	}


	/**
	 * Reads key then value, the same order writeToParcel uses. Either string may come back null if
	 * null was written.
	 */
	private Setting(Parcel in) {
		m_key = in.readString();
		m_value = in.readString();
	}


	public static final Parcelable.Creator<Setting> CREATOR = new Parcelable.Creator<Setting>()
	{
		public Setting createFromParcel(Parcel in) {
			return new Setting(in);
		}

		public Setting[] newArray(int size) {
			return new Setting[size];
		}
	};


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(m_key);
		dest.writeString(m_value);
	}

}
