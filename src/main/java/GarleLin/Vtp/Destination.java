/*
 * Holds an address string and a port number that can be carried in an Android Parcel.
 * writeToParcel writes the string and then the int. The private Parcel constructor reads them back
 * in that same order, and CREATOR uses it to rebuild instances.
 */
package GarleLin.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

public class Destination implements Parcelable {


	private String m_ipAddress;
	private int m_port;


    public Destination(String _ipAddress, int _port) {

    	m_ipAddress = _ipAddress;
    	m_port = _port;
    }


		public String getIpAddress() {
			return m_ipAddress;
		}


		public int getPort() {
			return m_port;
		}


		// Parcelable interface methods

		@Override
		public int describeContents() {
			return 0;
		}


		private Destination(Parcel in) {

			m_ipAddress = in.readString();
			m_port = in.readInt();
		}


	    public static final Parcelable.Creator<Destination> CREATOR = new Parcelable.Creator<Destination>()
		{
	        public Destination createFromParcel(Parcel in) {
	            return new Destination(in);
	        }

	        public Destination[] newArray(int size) {
	            return new Destination[size];
	        }
	    };


		/**
		 * If this write order changes, the private constructor must change too. Otherwise the port
		 * is read from the string's bytes.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {

			dest.writeString(m_ipAddress);
			dest.writeInt(m_port);
		}

}
