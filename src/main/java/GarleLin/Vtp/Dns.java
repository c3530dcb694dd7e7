/*
 * Groups a server name with an array of Destination entries so both can be sent through a Parcel.
 * writeToParcel writes the name and then the array. The private Parcel constructor reads them back
 * in that order and turns the untyped array it gets into a Destination array.
 */
package GarleLin.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class Dns implements Parcelable {

	/** Name of the domain */
	private String m_serverName;

	/** List of Destination entries containing ip address and port number for DNS */
	private Destination[] m_destinations;


    public Dns(String _serverName, Destination[] _destinations) {

    	m_serverName = _serverName;
    	m_destinations = _destinations;
    }


		public Destination[] getDestinations() {
			return m_destinations;
		}


		public String getServerName() {
			return m_serverName;
		}


		// Parcelable interface methods

		@Override
		public int describeContents() {
			return 0;
		}


		private Dns(Parcel in) {
			m_serverName = in.readString();
			// readParcelableArray returns a plain Parcelable[], so copyOf with Destination[].class
			// is needed to get a typed array. Any element that is not a Destination would throw
			// ArrayStoreException.
			Parcelable[] destinationArray = in.readParcelableArray(Destination.class.getClassLoader());
			if (destinationArray != null) {
				m_destinations = Arrays.copyOf(destinationArray, destinationArray.length, Destination[].class);
			} else {
				// A null array was written as null, and it comes back as an empty array here.
				// getDestinations on an unparcelled Dns is therefore never null, but on one built
				// directly it can be.
				m_destinations = new Destination[0];
			}
		}


	    public static final Parcelable.Creator<Dns> CREATOR = new Parcelable.Creator<Dns>()
		{
	        public Dns createFromParcel(Parcel in) {
	            return new Dns(in);
	        }

	        public Dns[] newArray(int size) {
	            return new Dns[size];
	        }
	    };


		@Override
		public void writeToParcel(Parcel dest, int flags) {

			dest.writeString(m_serverName);
			dest.writeParcelableArray(m_destinations, flags);
		}

}
