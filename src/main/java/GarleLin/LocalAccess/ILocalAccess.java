/*
 * Callback interface for a local access number request. ILocalAccessResultOk gives the number to
 * dial, and ILocalAccessResultError gives an ELocalAccessResult plus a description, both under the
 * request's system reference. The enum pairs each outcome with the integer code the core sends.
 */
package GarleLin.LocalAccess;

/**
 * Results of LocalAccess.RequestLocalAccessNumber: the number to dial, or why there is none.
 */
public interface ILocalAccess
{
    enum ELocalAccessResult
    {
        Unspecified( 0 ),
        DecodeError( 1 ),
        DecodeErrorFromQs( 2 ),
        EncodeErrorToQs( 3 ),
        MissingIE( 4 ),
        MissingMessageType( 5 ),
        UnsupportedMessageType( 6 ),
        NoQueryServerAvailable( 7 ),
        QueryServerTimeout( 8 ),
        LoginFailed( 9 ),
        GeoCallServerNotAvailable( 10 ),
        GeoCallServerRespTimeout( 11 ),
        ServiceNotAllowdForThisLabel( 12 ),
        AllGeoNumbersInUseForThisSource( 13 ),
        NoGeoNumberForThisArea( 14 ),
        GeoNumberNotRecognized( 15 ),
        InvalidNumber( 16 ),
        DestinationNotSupported( 17 ),
        MaxFreeCallsReached( 18 ),
        MaxTariffReached( 19 ),
        NotFree( 20 ),
        Blocked( 21 ),
        ConditionRed( 22 ),
        LowBalance( 23 ),
        Unknown( 24 );

        /**
         * The numeric code, numbered 0 to 24 in declaration order; parse and getId convert between
         * code and constant.
         */
        private final int value;

        ELocalAccessResult( int id )
        {
            value = id;
        }

        /**
         * Any code without a constant maps to Unknown.
         */
        public static ELocalAccessResult parse( int id )
        {
            // Linear scan of all 25 constants. Example: parse(14) gives NoGeoNumberForThisArea.
            // parse(24) and parse(99) both give Unknown, and getId on that result returns 24, so
            // the original unmatched code is not kept.
            for ( ELocalAccessResult result : values() )
            {
                if ( result.value == id )
                {
                    return result;
                }
            }
            return Unknown;
        }

        public int getId()
        {
            return value;
        }
    }

    void ILocalAccessResultOk( int iSystemReference, String sLocalAccessNumberToUse );

    void ILocalAccessResultError( int iSystemReference, ELocalAccessResult eLocalAccessResult, String sLocalAccessResultDescription );
}
