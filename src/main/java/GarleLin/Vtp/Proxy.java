/*
 * Carries an IP address, a service name and a port through a Parcel. writeToParcel and the private
 * Parcel constructor use the same order: address, service name, port. CREATOR builds instances
 * from the parcel.
 */
package GarleLin.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

public class Proxy implements Parcelable {

	private String m_ipAddress;
	private int m_port;
	private String m_serviceName;


    public Proxy(String _ipAddress, String _serviceName, int _port) {

    	m_ipAddress = _ipAddress;
    	m_port = _port;
    	m_serviceName = _serviceName;
    }


		public String getIPAddress() {
			return m_ipAddress;
		}

		
		public int getPort() {
			return m_port;
		}
		
		
		public String getServiceName() {
			return m_serviceName;
		}
		
		
		// Parcelable interface methods
		
		@Override
		public int describeContents() {
			return 0;
		}

	 
		/**
		 * The read order is address, service name, port. It must match writeToParcel below, not
		 * the order of the assignments in the public constructor.
		 */
		private Proxy(Parcel in) {
			
			m_ipAddress = in.readString();
			m_serviceName = in.readString();
			m_port = in.readInt();
		}

	 
	    public static final Parcelable.Creator<Proxy> CREATOR = new Parcelable.Creator<Proxy>() 
		{
	        public Proxy createFromParcel(Parcel in) {
	            return new Proxy(in);
	        }
	 
	        public Proxy[] newArray(int size) {
	            return new Proxy[size];
	        }
	    };

	    
		/**
		 * This is the write side of that order. Adding a field means appending it in both places
		 * at the same position.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			
			dest.writeString(m_ipAddress);
			dest.writeString(m_serviceName);
			dest.writeInt(m_port);
		}	

}
