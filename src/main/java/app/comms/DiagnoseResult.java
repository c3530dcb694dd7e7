/*
 * Immutable holder set once in the constructor. All five fields are public and final, so a result
 * cannot change after it is handed on for showing or mailing.
 */
package app.comms;

/**
 * What a failed core test reports: whether a connection and audio were possible, and the report
 * the user is asked to mail, with its recipient and subject.
 */
public class DiagnoseResult {
    public final boolean connectionPossible;
    public final boolean audioPossible;
    public final String email;
    public final String subject;
    public final String report;

    public DiagnoseResult(boolean connectionPossible, boolean audioPossible, String email, String subject, String report) {
        this.connectionPossible = connectionPossible;
        this.audioPossible = audioPossible;
        this.email = email;
        this.subject = subject;
        this.report = report;
    }
}
