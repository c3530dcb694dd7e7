/*
 * Lists four step states, each tied to an int code from 0 to 3. fromCode turns a code back into
 * its constant and throws InvalidParameterException for any other value, such as 4 or -1.
 */
package app.comms;

import java.security.InvalidParameterException;

public enum StepStatus {
    idle( 0 ),
    inStep( 1 ),
    finished_failed( 2 ),
    finished_success( 3 ),
    ;

    private final int code;
    StepStatus( int code ) { this.code = code; }
    public int getCode() { return( code ); }
    public static StepStatus fromCode( int code ) {
        switch( code ) {
            case 0:
                return( idle );
            case 1:
                return( inStep );
            case 2:
                return( finished_failed );
            case 3:
                return( finished_success );
        }
        throw( new InvalidParameterException() );
    }
}
