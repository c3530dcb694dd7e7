/*
 * Two text callbacks: an alert to raise and a status line to display.
 */
package GarleLin.UserAlert;

/**
 * Alerts and status texts the core wants shown to the user.
 */
public interface IUserAlert
{
    void IUserAlertAlert( String sAlertMessage );

    void IUserAlertStatus( String sStatusText );
}
