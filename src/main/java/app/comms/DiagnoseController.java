/*
 * Runs a diagnose sequence and reports progress by broadcast. startDiagnose first asks the
 * application for a dynamic bridge test; that test's onSuccess or onError callback then starts the
 * regular test cases. If the bridge test cannot be launched, the test cases start at once. Step,
 * success and failure callbacks update state and the text log, and broadcast the state code each
 * time. The handle written by Test.Start is kept so cancelDiagnose can cancel that run.
 */
package app.comms;

import GarleLin.Test.ITest;
import GarleLin.Test.Test;

import android.content.Context;
import android.content.Intent;

import dynamictest.DynamicTester.RunTestListener;

import java.util.Locale;

import shared.MobileVoip.MobileApplication;

import app.log.TraceLog;

public class DiagnoseController implements ITest, RunTestListener {
    /**
     * Overwritten by each Test.Start call; cancelDiagnose passes it to Test.Cancel.
     */
    private int testHandle = 0;
    StepStatus state = StepStatus.idle;
    /**
     * Seeded by startDiagnose with the caller's status text, then extended by one line per step or
     * bridge outcome.
     */
    String resultLog = null;
    DiagnoseResult result = null;
    Context context;
    String testId = null;

    public DiagnoseController(Context context) {
        this.context = context;
    }

    private void broadcastState() {
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.TEST_CHANGED");
        intent.putExtra("solredor.MobileVoip.Value.TEST_STATE", state.getCode());
        context.sendBroadcast(intent);
    }

    @Override
    public void ITestResultFailed(int iTestHandle,
                                  boolean bIsOutgoingCall,
                                  boolean bRetransmissionCheckSuccess,
                                  String strPassedNumbers,
                                  String strAccessNumbers,
                                  String strPayload) {
        // Only the failure callback sets a result object; a success leaves getResult returning
        // whatever was stored before.
        result = new DiagnoseResult(bIsOutgoingCall, bRetransmissionCheckSuccess, strPassedNumbers, strAccessNumbers, strPayload);
        state = StepStatus.finished_failed;
        broadcastState();
    }

    @Override
    public void ITestResultOk(int iTestHandle) {
        state = StepStatus.finished_success;
        broadcastState();
    }

    @Override
    public void ITestTestDataEachStep(int iTestHandle, String strStep, String strData) {
        // Example: step A with data 1, then step B with data 2, gives "A ...1" and "B ...2" on
        // separate lines.
        if (resultLog == null) {
            resultLog = String.format(Locale.US, "%s ...%s", strStep, strData);
        } else {
            resultLog += String.format(Locale.US, "\n%s ...%s", strStep, strData);
        }

        state = StepStatus.inStep;
        broadcastState();
    }

    @Override
    public void onError(Throwable error) {
        // A one-element array receives the handle that Test.Start writes.
        int[] testHandle = new int[1];

        // A bridge failure is only logged as Nok; the regular test cases still start below.
        if (resultLog == null) {
            resultLog = String.format(Locale.US, "ISO bridge test ...Nok");
        } else {
            resultLog += String.format(Locale.US, "\nISO bridge test ...Nok");
        }

        state = StepStatus.inStep;
        broadcastState();

        Test.getInstance().Start(testHandle, testId);
        this.testHandle = testHandle[0];
    }

    @Override
    public void onSuccess(String name, String version) {
        int[] testHandle = new int[1];

        TraceLog.verbose("DYCOLO", "Test SUCCESSFUL, name: " + name + ", version: " + version);

        if (resultLog == null) {
            resultLog = String.format(Locale.US, "ISO bridge test ...Ok");
        } else {
            resultLog += String.format(Locale.US, "\nISO bridge test ...Ok");
        }

        state = StepStatus.inStep;
        broadcastState();

        // Start remaining Test Cases
        TraceLog.verbose("DYCOLO", "--== Dynamic test DONE, start remaining tests ==--");
        Test.getInstance().Start(testHandle, testId);
        this.testHandle = testHandle[0];
    }

    /**
     * Cancels both the dynamic run and the test behind the stored handle, then sets idle without
     * broadcasting that state.
     */
    public void cancelDiagnose() {
        TraceLog.verbose("DYCOLO", "--== CANCEL DIAGNOSE tests ==--");
        MobileApplication.instance.cancelDynamicTestRun();

        // then also stop the running test
        Test.getInstance().Cancel(testHandle);
        state = StepStatus.idle;
    }

    public void startDiagnose(String status, String id) {
        resultLog = status;
        testId = id;

        state = StepStatus.inStep;
        broadcastState();

        // start the ISO bridge test first; on completion it starts the normal test cases
        boolean success = MobileApplication.instance.startDynamicTestRun("Diagnose", this, false, null);
        if (success == false) {
            // the bridge test could not be started: run the test cases directly
            int[] t = new int[1];
            Test.getInstance().Start(t, this.testId);
            this.testHandle = t[0];
        }
    }

    public DiagnoseResult getResult() {
        return result;
    }

    public String getResultLog() {
        return resultLog;
    }
    /**
     * True between startDiagnose and a final result or cancel; the finished states and idle all
     * read as not running.
     */
    public boolean isRunning() {
        return state == StepStatus.inStep;
    }
}
