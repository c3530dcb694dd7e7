package app.calllog;

import java.util.Date;

public interface CallLogWriter
{
    /**
     *	Insert a calllog into the calllog list.
     * @param data - data of call
     * @param type - type of call
     * @param label - label of call
     * @param phoneNumber - phoneNumber of call
     * @param name - name of remote callee
     * @param duration - duration of call
     * @return success of operation
     */
    boolean insertCallLog(Date data, int type, String label, String phoneNumber, String name, Long charge, Long duration);
}
