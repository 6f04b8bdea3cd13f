package de.dalredor.abasoftlogger.configuration;

/**
 * This exception is generally thrown when something is wrong with a
 * {@link ConfigureableObject} or its implementation.
 */
public class ConfigureableObjectException extends Exception {

	private static final long serialVersionUID = -1387545725115383060L;

	public ConfigureableObjectException() {
		super();
	}

	public ConfigureableObjectException(String message) {
		super(message);
	}

	/**
	 * Wraps a cause such as the BackingStoreException thrown by flush in writeConfig.
	 */
	public ConfigureableObjectException(Throwable cause) {
		super(cause);
	}

	public ConfigureableObjectException(String message, Throwable cause) {
		super(message, cause);
	}

	
}
