/*
 * When enabled, drives the echo canceller trace in Media: applyTraceBufferSize hands it a buffer
 * limit, and exportEchoTrace drains its recorded frames into a raw PCM file in the app's external
 * files directory. Both public entry points return at once while enabled is false, act only when
 * external storage reports MEDIA_MOUNTED, and bracket their Media work between CLock myLock and
 * myUnlock. The class is a lazily created singleton reached through getInstance.
 */
package app.calls;

import GarleLin.CLock;
import GarleLin.Media.Media;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import shared.MobileVoip.MobileApplication;

public class AnalyticsTracker {
    private static AnalyticsTracker instance;
    /**
     * Gate for both public methods; while false they return without touching Media or storage.
     */
    private boolean enabled=false;
    private int maxBufferSize=60;

    /**
     * Each frame becomes interleaved 16-bit little-endian pairs, reference sample then output
     * sample, so a 160-sample frame fills 640 bytes; the stream is opened without append, so each
     * export replaces the previous file.
     */
    private void writeEchoTraceFile(){

        Context context= MobileApplication.instance.getBaseContext();
        File myDir=context.getExternalFilesDir(null);

        FileOutputStream outEcho;

        File fEcho= new File(myDir,"echo_spkmic.pcm");

        try {

            outEcho = new FileOutputStream(fEcho);

            int echoFrameSize=Media.getInstance().GetEchoCancellerSamplesPerFrame();

            byte buffer[]=new byte[echoFrameSize<<2];//EC presum 16b samples

            short refData[]=new short[echoFrameSize];
            short outData[]=new short[echoFrameSize];

            // Loops until Media reports no further trace frame, writing one full buffer per frame.
            while (Media.getInstance().GetEchoCancellerTraceFrame(refData,outData)){
                for(int i=0,j=0;i<echoFrameSize;i++){
                    buffer[j++]=(byte)(refData[i] & 0x00ff);
                    buffer[j++]=(byte)((refData[i] & 0xff00)>>8);

                    buffer[j++]=(byte)(outData[i] & 0x00ff);
                    buffer[j++]=(byte)((outData[i] & 0xff00)>>8);
                }

                outEcho.write(buffer);
            }

            outEcho.close();

        } catch (IOException e) {
            System.out.println("Error storing EC output:"+ e.getMessage());
        }
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static AnalyticsTracker getInstance(){
        if (instance==null)
            instance=new AnalyticsTracker();
        return instance;
    }

    public void applyTraceBufferSize(){
        if(!enabled)
            return;
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)){
            CLock.getInstance().myLock();
            Media.getInstance().SetEchoCancellerTraceMaxBufferSize(maxBufferSize);
            CLock.getInstance().myUnlock();
        }
    }

    public void exportEchoTrace(){
        if(!enabled)
            return;
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)){
            CLock.getInstance().myLock();
            writeEchoTraceFile();
            CLock.getInstance().myUnlock();
        }
    }
}
