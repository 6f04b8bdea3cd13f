package de.dalredor.abasoftlogger;

/**
 * Class Version
 */
public class Version
{
	/**
	 * Method getVersion
	 * @return the value
	 */
	public static String getVersion()
	{
		// Returned unchanged on every call; edit this literal to change the reported version.
		return "248.7.0";
	}

}
