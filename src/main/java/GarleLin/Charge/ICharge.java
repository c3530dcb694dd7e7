/*
 * Callback pair keyed by system reference. Success gives the call start, the per-minute cost and
 * the tariff interval; failure gives only the reference.
 */
package GarleLin.Charge;

/**
 * Results of a Charge.ChargeRequest, delivered by the core through CGarleLin.
 */
public interface ICharge
{
    void IChargeInfoSuccess( int iSystemReference, long lCallStart, long lCostsPerMinute, int iTariffInterval );

    void IChargeInfoFailed( int iSystemReference );
}
