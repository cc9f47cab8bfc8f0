/*
 * Base for portals that wrap a required port value and a display name, with name used as the
 * string form.
 */
package cfm.link;

/**
 * This abstract class defines toString and implements getPortal.
 * 
 *
 */

public abstract class AbstractPortal<P> implements Portal<P>
{
	protected final P port;
	private final String name;
	
	
	public AbstractPortal( P port, String name ) 
	{
		if ( port == null )
		{
			throw new NullPointerException( "Port can not be Null" );
		}
		this.port = port;
		// A null name becomes "<unnamed>", while a null port is refused, so getPortal never
		// returns null.
		if ( name == null )
		{
			name = "<unnamed>";
		}
		this.name = name;
	}
	
	@Override
	public P getPortal() {	return port; }
	
	@Override
	public String toString() { return name; }
	
	public String getTypeAndName()
	{
		return getType() + " called " + this.toString();
	}
}
