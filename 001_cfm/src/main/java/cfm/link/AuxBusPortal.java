package cfm.link;

/**
 * A portal object which represents an aux bus device.  The portal holds the devices
 * aux bus address.
 * 
 *
 */

public class AuxBusPortal extends AbstractPortal<Integer>
{
	AuxBusPortal( Integer p, String name )
	{
		super( p, name );
		// Masking with 0xFF leaves the value unchanged only for 0 to 255, so negatives and larger
		// values are rejected.
		if ( ( p & 0xFF ) != p )
		{
			throw new IllegalArgumentException( "address must be 0-255. value = " + p );
		}
	}
	
	@Override
	public PortalType getType()
	{	
		return PortalType.AUXBUS_PORT;
	}	
}
