/*
 * A command record for the connection threads' queues: op selects the action, and data with length
 * carries the bytes for eWrite.
 */
package net.selladex.voip;

public class SslMessage {
   public enum Operation{
	   eOpen,
	   eWrite,
	   eCancel,
	   eClose,
	   eReportError
   }
   public Operation op;
   public byte[] data = new byte[256];
   public int length;
   
   /**
    * data grows only when it is too small: 300 bytes replace the 256-byte array, while 10 bytes
    * reuse it and set length to 10.
    */
   public void setData(byte[] other){
	   if(data.length < other.length){
		   data = other.clone();
	   }
	   System.arraycopy(other, 0, data, 0, other.length);
	   length = other.length;
   }
}
